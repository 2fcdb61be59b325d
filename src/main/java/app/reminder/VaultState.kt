/*
 * Vault status values, a result wrapping a VaultKeyStore, and two unchecked exceptions that carry
 * only a message.
 */
package app.reminder

enum class VaultState { UNAVAILABLE, READY }

class VaultResult(@JvmField val store: VaultKeyStore)

class VaultException(message: String) : RuntimeException(message)

class VaultLockedException(message: String) : RuntimeException(message)
