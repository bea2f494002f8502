/*
 * Maps account and licence facts to the text, optional action and progress value shown on the
 * access card. The from factory checks its conditions in a fixed priority order: accounts not
 * configured, then no signed-in user, then loading, then error, and only then the server licence
 * state. Each case returns a complete model, and any state it does not recognise falls back to a
 * suspended-access message.
 */
package app.pulso.player

data class AccountAccessUi(
    val badge: String,
    val title: String,
    val description: String,
    val note: String,
    val action: Action = Action.NONE,
    val actionLabel: String = "",
    val remaining: Int? = null,
) {
    /**
     * NONE shows no button. ACTIVATE starts the trial. REFRESH asks the server for the status
     * again.
     */
    enum class Action { NONE, ACTIVATE, REFRESH }

    companion object {
        fun from(configured: Boolean, userId: String?, status: LicenseStatus?, loading: Boolean = false, error: Boolean = false): AccountAccessUi {
            if (!configured) return AccountAccessUi("", "", "Estamos preparando las cuentas y la prueba de 15 días.", "Por ahora podés seguir escuchando sin registrarte.")
            if (userId == null) return AccountAccessUi("BIENVENIDO A CHETUKIFY", "Dale lugar a tus temas.", "Creá tu cuenta para activar 15 días de prueba, sin tarjeta.", "Después, un pago único. Sin renovación automática.")
            if (loading) return AccountAccessUi("TU ACCESO", "Un momento…", "Estamos consultando el estado de tu cuenta.", "No se realizará ningún cobro.")
            if (error) return AccountAccessUi("SIN CONFIRMAR", "No pudimos verificarlo.", "Revisá tu conexión y volvé a consultar. Esto no significa que tu prueba haya vencido.", "Tus listas y favoritos se conservan.", Action.REFRESH, "Volver a consultar")
            // A status that belongs to a different user is discarded. It then counts as null and
            // reaches the generic prompt instead of showing another account's state.
            val current = status.takeIf { it?.userId == userId }
            when (current?.state) {
                "not_started" -> return AccountAccessUi("", "Cuando quieras, arrancamos.", "La prueba empieza al tocar el botón y se cuenta por tu cuenta.", "Sin tarjeta ni cobro automático.", Action.ACTIVATE, "Empezar mis 15 días")
                "trial" -> {
                    val days = current.remainingDays
                    // Uses the server's time rather than the device clock, clamps the remaining
                    // time to 0–15 days in milliseconds and scales it to 0–1000. For example, 7.5
                    // days left gives 648,000,000 / 1,296,000,000 × 1000 = 500, and an end time
                    // already passed gives 0.
                    val progress = ((current.trialEnd!! - current.serverTime).coerceIn(0, 15L * 86_400_000L) / (15.0 * 86_400_000.0) * 1000).toInt()
                    // Any value of one day or less, including zero, shows the last-day title
                    // instead of a count.
                    return AccountAccessUi("PRUEBA ACTIVA", if (days > 1) "Te quedan $days días." else "Tu último día de prueba.", "Disfrutá tus temas. El plazo se conserva aunque reinstales con la misma cuenta.", "Estado del servidor al consultar. Sin cobro automático.", Action.REFRESH, "Actualizar estado", progress)
                }
                "expired" -> return AccountAccessUi("PRUEBA FINALIZADA", "¿Seguimos escuchando?", "Tus 15 días terminaron. Tus listas y favoritos siguen siendo tuyos.", "El pago único todavía no está habilitado en esta versión.", Action.REFRESH, "Actualizar estado")
                "lifetime" -> return AccountAccessUi("ACCESO PERMANENTE", "", "Esta cuenta tiene el acceso permanente confirmado.", "Un único pago. Sin renovación automática.", Action.REFRESH, "Actualizar estado")
                // A missing state leaves the when block without returning, so control reaches the
                // generic prompt below.
                null -> Unit
                else -> return AccountAccessUi("ACCESO SUSPENDIDO", "Necesitamos revisar tu acceso.", "El servidor indica que esta cuenta no tiene acceso habilitado.", "Tus listas y favoritos se conservan.", Action.REFRESH, "Actualizar estado")
            }
            // Reached when no status matches the signed-in user, offering a first status check.
            return AccountAccessUi("TU ACCESO", "Veamos cómo venís.", "Consultá el estado de tu cuenta para continuar.", "Tus listas y favoritos se conservan.", Action.REFRESH, "Consultar acceso")
        }
    }
}
