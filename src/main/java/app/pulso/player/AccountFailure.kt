package app.pulso.player

// A rejected account request. The message is shown to the user as it is.
class AccountFailure(val status: Int, val code: String) : Exception(describe(status, code)) {
    private companion object {
        fun describe(status: Int, code: String) = when (code) {
            "invalid_credentials" -> "El correo o la contraseña no son correctos."
            "email_not_confirmed" -> "Confirmá tu correo con el código que te enviamos."
            "user_already_exists", "email_exists" -> "Ya existe una cuenta con ese correo."
            "weak_password" -> "La contraseña es demasiado débil."
            "otp_expired" -> "El código venció o no es correcto."
            "over_email_send_rate_limit", "over_request_rate_limit" -> "Demasiados intentos. Esperá un momento."
            "session_not_found", "refresh_token_not_found", "bad_jwt" -> "Tu sesión venció. Iniciá sesión de nuevo."
            "license_unavailable" -> "No pudimos consultar tu acceso."
            else -> if (status >= 500) "El servicio de cuentas no está disponible." else "No se pudo completar la operación ($status)."
        }
    }
}
