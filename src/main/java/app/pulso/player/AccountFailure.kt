package app.pulso.player

// A rejected account request. The message is shown to the user as it is.
class AccountFailure(val status: Int, val code: String) : Exception(describe(status, code)) {
    private companion object {
        fun describe(status: Int, code: String) = when (code) {
            "invalid_credentials" -> "El correo o la contraseña no son correctos."
            "email_not_confirmed" -> "Confirmá tu correo con el código que te enviamos."
            "user_already_exists" -> "Ya existe una cuenta con ese correo."
            "weak_password" -> "La contraseña es demasiado débil."
            "same_password" -> "La contraseña nueva tiene que ser distinta de la anterior."
            "validation_failed" -> "Revisá los datos e intentá de nuevo."
            "otp_expired" -> "El código venció o no es correcto."
            "refresh_token_not_found", "bad_jwt", "no_authorization" -> "Tu sesión venció. Iniciá sesión de nuevo."
            "license_unavailable" -> "No pudimos consultar tu acceso."
            else -> if (status >= 500) "El servicio de cuentas no está disponible." else "No se pudo completar la operación ($status)."
        }
    }
}
