/*
 * Holds an offline lease's identity, plan and issue time; expiry may be null.
 */
package app.pulso.player

data class OfflineLease(
    val id: String,
    val userId: String,
    val installationId: String,
    val nonce: String,
    val plan: String,
    val issuedAtMs: Long,
    val expiresAtMs: Long?,
)
