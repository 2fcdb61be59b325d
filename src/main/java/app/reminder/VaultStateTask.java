/*
 * Callable with two modes over the vault key store. Mode 0 makes the activity's vault load its key
 * and returns a map of the store's state name, failure reason and set-aside time. Any other mode
 * returns a VaultResult wrapping one process-wide VaultKeyStore, created lazily under a lock. The
 * store's key file is kept in the app's no-backup directory, so it is excluded from backups.
 */
package app.reminder;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.landevia.freeware.coupon.MainActivity;

import java.io.File;
import java.util.concurrent.Callable;

public final class VaultStateTask implements Callable {
    public final int mode;
    public final MainActivity activity;

    public VaultStateTask(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public Object call() {
        switch (this.mode) {
            case 0:
                VaultResult vaultResult = (VaultResult) this.activity.vault.get();
                vaultResult.store.ensureKeyLoaded();
                // mapOf keeps insertion order, so the keys come out as state, reason and then
                // keyLostAt.
                return MapsKt.mapOf(new Pair[]{new Pair("state", vaultResult.store.state.name()), new Pair("reason", vaultResult.store.failureName), new Pair("keyLostAt", vaultResult.store.setAsideTime)});
            default:
                Context context = this.activity;
                // The store's companion object serves as the lock.
                Object lock = VaultKeyStore.Companion;
                Intrinsics.checkNotNullParameter(context, "ctx");
                VaultKeyStore vaultKeyStore = VaultKeyStore.instance;
                // Double-checked on lock, so only one thread creates the store and
                // later calls reuse VaultKeyStore.instance.
                if (vaultKeyStore == null) {
                    synchronized (lock) {
                        vaultKeyStore = VaultKeyStore.instance;
                        if (vaultKeyStore == null) {
                            // The file is placed under the application context's no-backup
                            // directory, so the path does not depend on which context was passed
                            // in.
                            vaultKeyStore = new VaultKeyStore(new File(context.getApplicationContext().getNoBackupFilesDir(), "vita_vault.key"));
                            VaultKeyStore.instance = vaultKeyStore;
                        }
                    }
                }
                return new VaultResult(vaultKeyStore);
        }
    }
}
