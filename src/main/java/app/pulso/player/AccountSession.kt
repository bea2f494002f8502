package app.pulso.player

// A signed-in account: the project url it belongs to, the user, and its tokens (expiresAt in epoch ms).
data class AccountSession(
    val project: String,
    val userId: String,
    val email: String,
    val name: String,
    val access: String,
    val refresh: String,
    val expiresAt: Long,
)
