package app.pulso.player

// The accounts backend; it is ready only when both its url and public key are set.
data class AccountConfig(val url: String, val publicKey: String) {
    val ready: Boolean get() = url.isNotBlank() && publicKey.isNotBlank()
}
