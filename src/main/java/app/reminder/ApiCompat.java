/*
 * Groups one-line static wrappers, each of which makes a single call on a newer platform API. They
 * cover image reader setup, resolve flags, typed intent extras, sync fences, surface visibility,
 * handwriting and back-callback registration.
 */
package app.reminder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.net.Uri;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Static wrappers around newer platform APIs.
 */
public abstract class ApiCompat {

    public static PackageManager.ResolveInfoFlags defaultResolveInfoFlags() {
        // No resolve-info flags set: a value of zero requests no extra filtering or data.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder newImageReaderBuilder(int w, int h) {
        return new ImageReader.Builder(w, h);
    }

    public static void limitImageCount(ImageReader.Builder b) {
        // Caps the reader at 6 images held at once.
        b.setMaxImages(6);
    }

    public static Object getStreamExtra(Intent i) {
        // Typed lookup of the stream extra as a Uri, which returns null when the extra is absent.
        return i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static void noop() {
    }

    public static void awaitFence(SyncFence f) {
        // Blocks the calling thread until the fence signals, with no timeout.
        f.awaitForever();
    }

    public static void showSurface(SurfaceControl.Builder b) {
        b.setHidden(false);
    }

    public static void disableHandwriting(View v) {
        v.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(
            OnBackInvokedDispatcher d,
            OnBackInvokedCallback cb) {
        // Registered at default priority.
        d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
    }

    public static void setPrivateImageFormat(ImageReader.Builder b) {
        // PRIVATE format gives buffers whose layout is opaque to the CPU.
        b.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setDefaultUsage(ImageReader.Builder b) {
        // Buffers are allocated so the GPU can sample them.
        b.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
