/*
 * Robolectric tests that reach the coupon vault only through the app's vaultSeal, vaultOpen and
 * vaultState calls. Clearing VaultKeyStore.instance, both before each test and in restart(), makes
 * the next call build the key store again.
 */
package com.landevia.freeware.coupon

import app.reminder.VaultKeyStore
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private var app = launch().get()
    /**
     * Kotlin encodes this as UTF-8: two 3-byte Hangul syllables, a space and four digits make 11
     * bytes.
     */
    private val secret = "쿠폰 1234".toByteArray()

    /** A new process: the key store is made again from the key file, the device keystore stays. */
    private fun restart() {
        VaultKeyStore.instance = null
        app = launch().get()
    }

    private fun seal(bytes: ByteArray, aad: String) = app.call("vaultSeal", mapOf("bytes" to bytes, "aad" to aad)).await().value as ByteArray

    private fun open(bytes: ByteArray, aad: String) = app.call("vaultOpen", mapOf("bytes" to bytes, "aad" to aad)).await()

    @Before
    fun forgetStore() {
        // JUnit builds a new VaultTest for each test, which launches app again; clearing instance
        // keeps one test's key store out of the next.
        VaultKeyStore.instance = null
    }

    @Test
    fun vaultStateIsReadyOnceTheKeyIsMade() {
        assertEquals(mapOf("state" to "READY", "reason" to null, "keyLostAt" to 0L), app.call("vaultState").await().value)
    }

    @Test
    fun vaultSealGivesMagicKeyIdIvAndCiphertext() {
        val sealed = seal(secret, "coupon-1")
        assertEquals("VVD1", String(sealed, 0, 4))
        // Here 4 + 6 + 12 + 11 + 16 = 49: the ciphertext keeps the plaintext's length, and 16 more
        // bytes are added.
        assertEquals(4 + 6 + 12 + secret.size + 16, sealed.size)
        assertFalse(sealed.contentEquals(seal(secret, "coupon-1")))
    }

    @Test
    fun vaultOpenGivesBackTheBytesOnlyWithTheSameAad() {
        val sealed = seal(secret, "coupon-1")
        assertArrayEquals(secret, open(sealed, "coupon-1").value as ByteArray)
        assertEquals("vault: locked", open(sealed, "coupon-2").error)
        // Bytes that were never sealed fail with the same error as a wrong aad.
        assertEquals("vault: locked", open(secret, "coupon-1").error)
    }

    @Test
    fun theKeyFileIsReadBackAfterARestart() {
        val sealed = seal(secret, "coupon-1")
        restart()
        assertArrayEquals(secret, open(sealed, "coupon-1").value as ByteArray)
    }

    @Test
    fun aDamagedKeyFileIsSetAsideAndANewKeyMade() {
        val sealed = seal(secret, "coupon-1")
        // Twenty zero bytes replace the key file; after restart the vault is READY with a new key,
        // so the old blob stays locked.
        File(app.noBackupFilesDir, "vita_vault.key").writeBytes(ByteArray(20))
        restart()
        val state = app.call("vaultState").await().value as Map<*, *>
        assertEquals("READY", state["state"])
        assertTrue(state["keyLostAt"] as Long > 0)
        assertEquals("vault: locked", open(sealed, "coupon-1").error)
    }

    @Test
    fun withoutTheKeystoreTheVaultIsUnavailable() {
        val provider = Security.getProvider("AndroidKeyStore")
        Security.removeProvider("AndroidKeyStore")
        try {
            val state = app.call("vaultState").await().value as Map<*, *>
            assertEquals("UNAVAILABLE", state["state"])
            assertEquals("KeyStoreException", state["reason"])
            assertEquals("vault: unavailable", open(secret, "coupon-1").error)
        } finally {
            // Providers are shared across the whole JVM, so the removed one is put back even when
            // an assertion fails.
            Security.addProvider(provider)
        }
    }
}
