/*
 * Validated license snapshot that derives the remaining trial days and a Spanish display label.
 */
package app.pulso.player

data class LicenseStatus(
    val userId: String, val state: String, val serverTime: Long, val trialEnd: Long?) {
    /**
     * Throws unless state is one of five known values and any trial ends after serverTime.
     */
    init { require(userId.isNotBlank() && state in setOf("not_started", "trial", "expired", "lifetime", "revoked") && serverTime > 0 && (state != "trial" || trialEnd != null && trialEnd > serverTime)) }
    /**
     * Partial days round up, so 36 hours left is 1 + 1 = 2. A past end or a null end gives 0.
     */
    val remainingDays get() = trialEnd?.let { ((it - serverTime).coerceAtLeast(0) / 86_400_000 + if ((it - serverTime) % 86_400_000 > 0) 1 else 0) } ?: 0L
    val label get() = when (state) { "trial" -> "Prueba activa · $remainingDays ${if (remainingDays == 1L) "día" else "días"} restantes"; "expired" -> "Tu prueba de 15 días terminó."; "lifetime" -> "Acceso permanente"; "revoked" -> "El acceso de esta cuenta está suspendido."; else -> "Tu prueba de 15 días todavía no empezó." }
}
