/*
 * Manages a 64-byte vault key kept in a file and wrapped by an AES-GCM key in the Android
 * keystore, and decrypts data blobs with the key's first 32 bytes. ensureKeyLoaded is the entry
 * point: it parses the key file, unwraps the material through ReminderManager.decryptWithKeyAlias
 * and installs it. If the file is unparsable or its keystore key is unusable, it sets the file
 * aside and creates a fresh key. createKey writes the new envelope to a temporary file and reads
 * it back to check it before renaming it into place. decrypt works only once state is READY, and
 * it rejects blobs whose 6-byte key id differs from the installed one.
 */
package app.reminder

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import vault.VaultBlob
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class VaultKeyStore(
    val keyFile: File
) {
    /**
     * Holds the 8-character id of the installed key, the Base64 of its 6 random bytes, not the
     * keystore alias; decrypt compares each blob's id with it.
     */
    @Volatile
    @JvmField
    var keyAlias = ""

    /**
     * Null until a key is installed, and reset to null after a failed load.
     */
    @Volatile
    @JvmField
    var aesKey: SecretKeySpec? = null

    /**
     * Set to READY only by installKey and to UNAVAILABLE when a load fails.
     */
    @Volatile
    @JvmField
    var state = VaultState.UNAVAILABLE
    /**
     * Simple class name of the exception from the last failed load; cleared by installKey.
     */
    @Volatile
    @JvmField
    var failureName: String? = null
    /**
     * Time of the last set-aside, the same value used in the renamed file's suffix.
     */
    @Volatile
    @JvmField
    var setAsideTime = 0L
    /**
     * Start time of the last load attempt; ensureKeyLoaded waits 60 seconds between attempts.
     */
    @Volatile
    var lastAttemptTime = 0L

    fun createKey() {
        // The 6 random salt bytes become the key id: Base64 without padding gives 8 characters, so
        // the alias is "vita_vault_" plus 8, 19 characters in all.
        val material = ByteArray(64).also { random.nextBytes(it) }
        val salt = ByteArray(6).also { random.nextBytes(it) }
        val name = Base64.encodeToString(salt, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val alias = "vita_vault_$name"

        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(alias)) {
            // Generates a 256-bit GCM keystore key under the new alias; randomized encryption
            // makes the keystore choose the IV.
            KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply {
                    init(
                        KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(true)
                            .build()
                    )
                }
                .generateKey()
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            val entry = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                .getEntry(alias, null) as KeyStore.SecretKeyEntry
            init(Cipher.ENCRYPT_MODE, entry.secretKey)
        }
        // The envelope layout and parseEnvelope assume a 12-byte IV, so any other length aborts
        // key creation here.
        require(cipher.iv.size == 12)
        val encrypted = cipher.iv + cipher.doFinal(material)
        val aliasRaw = alias.toByteArray(StandardCharsets.UTF_8)
        // Layout: magic | 6-byte key id | alias length | alias | IV + wrapped key material
        val envelope = keyMagic + salt + byteArrayOf(aliasRaw.size.toByte()) + aliasRaw + encrypted
        keyFile.parentFile?.mkdirs()
        val tmp = File(keyFile.parentFile, keyFile.name + ".tmp")
        tmp.outputStream().use { out ->
            out.write(envelope)
            out.fd.sync()
        }
        // The temp file is parsed, unwrapped and compared with the original material and id, so a
        // file that would fail to load never replaces the key file; a mismatch throws and leaves
        // the temp file behind.
        val blob = parseEnvelope(tmp.readBytes()) ?: throw IllegalStateException("key readback")
        val readBack = ReminderManager.decryptWithKeyAlias(blob.alias, blob.payload)
        if (!readBack.contentEquals(material) || blob.name != name) {
            throw IllegalStateException("key verify")
        }
        readBack.fill(0)
        check(tmp.renameTo(keyFile)) { "key rename" }
        // installKey zeroes the material array after taking copies.
        installKey(name, material)
    }

    @Synchronized
    fun ensureKeyLoaded() {
        if (state == VaultState.READY) return
        val now = System.currentTimeMillis()
        // For example, an attempt at time t blocks further attempts until t + 60,000 ms, and
        // callers in between see the state unchanged.
        if (lastAttemptTime != 0L && now - lastAttemptTime < 60_000L) return
        // Recorded before the work, so failed attempts are throttled as well.
        lastAttemptTime = now
        try {
            if (keyFile.isFile) {
                val blob = parseEnvelope(keyFile.readBytes())
                if (blob == null) {
                    // The unparsable file is kept under a new name, and the new key gets a new id,
                    // so blobs under the old id then fail with "other key".
                    setAsideCorruptFile("bad")
                    createKey()
                } else {
                    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    if (!ks.containsAlias(blob.alias)) {
                        // Without the keystore key the wrapped material cannot be unwrapped, so
                        // the file is set aside as lost.
                        setAsideCorruptFile("lost")
                        createKey()
                    } else {
                        val material = try {
                            ReminderManager.decryptWithKeyAlias(blob.alias, blob.payload)
                        } catch (_: javax.crypto.AEADBadTagException) {
                            // A tag mismatch is handled like a missing key; the return skips
                            // installKey because createKey has already installed the new key.
                            setAsideCorruptFile("lost")
                            createKey()
                            return
                        }
                        installKey(blob.name, material)
                    }
                }
            } else {
                createKey()
            }
        } catch (e: Exception) {
            // Any other failure, including one from createKey or setAsideCorruptFile, leaves no
            // key until a retry after 60 seconds.
            state = VaultState.UNAVAILABLE
            failureName = e.javaClass.simpleName
            aesKey = null
        }
    }

    fun installKey(alias: String, material: ByteArray) {
        // The parameter named alias receives the key id. The first 32 bytes become the AES key,
        // and the caller's array is zeroed afterwards, so it must not be reused.
        require(material.size == 64) { "key size" }
        aesKey = SecretKeySpec(material.copyOfRange(0, 32), "AES")
        SecretKeySpec(material.copyOfRange(32, 64), "HmacSHA256")
        material.fill(0)
        keyAlias = alias
        state = VaultState.READY
        failureName = null
    }

    // Layout: magic | 6-byte key id | IV + ciphertext and tag; the AAD binds the data to its context
    fun decrypt(aad: String, bs: ByteArray): ByteArray {
        // The minimum of 38 bytes is 4 magic + 6 id + 12 IV + 16 tag. Format is checked before
        // availability, so malformed input reports "format" even when no key is loaded.
        if (bs.size < dataMagic.size + 34 ||
            !bs.copyOfRange(0, dataMagic.size).contentEquals(dataMagic)
        ) {
            throw VaultException("format")
        }
        val key = aesKey
        if (state != VaultState.READY || key == null) throw VaultException("unavailable")
        // Uses the same encoding as createKey, so a blob's id can equal keyAlias.
        val alias = Base64.encodeToString(
            bs.copyOfRange(dataMagic.size, dataMagic.size + 6),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
        if (alias != keyAlias) throw VaultException("other key")
        val encrypted = bs.copyOfRange(dataMagic.size + 6, bs.size)
        if (encrypted.size < 28) throw VaultException("short")
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, encrypted, 0, 12))
                // The AAD must equal the string used at encryption; otherwise the tag check fails
                // and is reported as "tag".
                updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
            }.doFinal(encrypted, 12, encrypted.size - 12)
        } catch (_: javax.crypto.AEADBadTagException) {
            throw VaultException("tag")
        }
    }

    fun setAsideCorruptFile(reason: String) {
        val time = System.currentTimeMillis()
        // Renames the file to "<name>.<reason>-<millis>"; throwing here stops the caller before
        // createKey writes a new file.
        if (!keyFile.renameTo(File(keyFile.parentFile, "${keyFile.name}.$reason-$time"))) {
            throw IllegalStateException("set aside")
        }
        setAsideTime = time
    }

    companion object {
        @Volatile
        @JvmField
        var instance: VaultKeyStore? = null

        /**
         * keyMagic starts key envelopes and dataMagic starts data blobs.
         */
        val keyMagic = "VVK1".toByteArray(StandardCharsets.UTF_8)
        @JvmField
        val dataMagic = "VVD1".toByteArray(StandardCharsets.UTF_8)
        @JvmField
        val random = SecureRandom()

        fun parseEnvelope(bs: ByteArray): VaultBlob? {
            // Malformed input gives null instead of throwing. start is 11: 4 magic bytes, a 6-byte
            // id and one length byte, read unsigned as 0 to 255, with zero rejected. The 92 extra
            // bytes are 12 IV + 64 material + 16 tag, so a 19-byte alias needs at least 30 + 92 =
            // 122 bytes, and any trailing bytes become part of the payload.
            val start = keyMagic.size + 7
            if (bs.size < start) return null
            if (!bs.copyOfRange(0, keyMagic.size).contentEquals(keyMagic)) return null
            val aliasBytesLength = bs[keyMagic.size + 6].toInt() and 255
            if (aliasBytesLength == 0) return null
            val payloadStart = start + aliasBytesLength
            val entrySize = payloadStart + 92
            if (bs.size < entrySize) return null
            val name = Base64.encodeToString(
                bs.copyOfRange(keyMagic.size, keyMagic.size + 6),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
            val alias = String(bs.copyOfRange(start, start + aliasBytesLength), StandardCharsets.UTF_8)
            return VaultBlob(name = name, alias = alias, payload = bs.copyOfRange(payloadStart, bs.size))
        }
    }
}
