package vault

/** A parsed key file: the key id, the keystore alias and the wrapped key material. */
data class VaultBlob(val name: String, val alias: String, val payload: ByteArray)
