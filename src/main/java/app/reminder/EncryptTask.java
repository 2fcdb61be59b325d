/*
 * Callable that seals or opens data with the key held by the activity's vault. Both modes first
 * fetch the VaultResult from the activity and make its store load the key. Mode 0 encrypts with
 * AES-GCM, binding the aad string as authenticated data, and returns the sealed blob, or null when
 * the store is not ready. Any other mode asks the store to decrypt and maps vault errors to
 * VaultLockedException. Every throwable leaves call() unwrapped through sneakyThrow.
 */
package app.reminder;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import android.util.Base64;

import com.landevia.freeware.coupon.MainActivity;

import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptTask implements Callable {
    /**
     * 0 selects encryption, and every other value selects decryption.
     */
    public final int mode;
    public final MainActivity activity;
    public final byte[] data;
    /**
     * In mode 0 this is authenticated but not encrypted; in other modes it is passed as the label
     * to the store's decrypt.
     */
    public final String aad;

    public EncryptTask(MainActivity mainActivity, byte[] bArr, String str, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.data = bArr;
        this.aad = str;
    }

    @Override
    public Object call() {
        try {
            switch (this.mode) {
                case 0:
                    VaultResult vaultResult = (VaultResult) this.activity.vault.get();
                    byte[] plaintext = this.data;
                    String aadText = this.aad;
                    vaultResult.store.ensureKeyLoaded();
                    VaultKeyStore vaultKeyStore = vaultResult.store;
                    SecretKeySpec aesKey = vaultKeyStore.aesKey;
                    byte[] sealed = null;
                    // Without a loaded key or a READY state, mode 0 returns null instead of
                    // throwing.
                    if (!(aesKey == null || vaultKeyStore.state != VaultState.READY)) {
                        byte[] magic = VaultKeyStore.dataMagic;
                        byte[] decode = Base64.decode(vaultKeyStore.keyAlias, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        Intrinsics.checkNotNullExpressionValue(decode, "access$unb64(...)");
                        // Output: magic + decoded key alias, then the 12-byte IV, then the GCM ciphertext.
                        byte[] header = ArraysKt.plus(magic, decode);
                        // A fresh random 12-byte IV on every call, because reusing an IV with the
                        // same GCM key breaks GCM's guarantees.
                        byte[] iv = new byte[12];
                        VaultKeyStore.random.nextBytes(iv);
                        Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                        // doFinal appends a 128-bit tag, so 20
                        // plaintext bytes become 36, and the blob is header + 12 + 36 bytes.
                        instance.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
                        // The aad text goes in as UTF-8 bytes before doFinal, because GCM needs
                        // additional data before the payload.
                        byte[] bytes = aadText.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        instance.updateAAD(bytes);
                        byte[] doFinal = instance.doFinal(plaintext);
                        Intrinsics.checkNotNullExpressionValue(doFinal, "doFinal(...)");
                        sealed = ArraysKt.plus(header, ArraysKt.plus(iv, doFinal));
                    }
                    return sealed;
                default:
                    VaultResult vaultResult2 = (VaultResult) this.activity.vault.get();
                    byte[] sealedInput = this.data;
                    String label = this.aad;
                    vaultResult2.store.ensureKeyLoaded();
                    // Decryption refuses early, with an unavailable error, whenever the store is
                    // not READY.
                    if (vaultResult2.store.state != VaultState.READY) {
                        throw new VaultLockedException("unavailable");
                    }
                    try {
                        return vaultResult2.store.decrypt(label, sealedInput);
                    } catch (VaultException e) {
                        // A vault error whose message is exactly unavailable stays unavailable,
                        // and every other message becomes locked.
                        throw new VaultLockedException(!Intrinsics.areEqual(e.getMessage(), "unavailable") ? "locked" : "unavailable");
                    }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable as it is, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the throwable propagates as its real type;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }
}
