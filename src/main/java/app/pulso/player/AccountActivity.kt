/*
 * Runs the account screen: sign-in, sign-up, confirming an emailed code, password recovery and
 * reset, and, once a session exists, a profile view with an access card and logout. Every state
 * change rebuilds the whole column through render, which reads the mode string and the flag
 * fields. Network work goes through execute. It disables buttons, runs the action on one
 * background thread and posts the returned message back to the main thread. There the result is
 * dropped if the operation counter has moved on. After a successful submit or session check,
 * loadLicense reloads the access status.
 */
package app.pulso.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.util.concurrent.Executors

class AccountActivity : ComponentActivity() {
    private lateinit var store: AccountStore
    private lateinit var api: AccountApi
    private lateinit var content: LinearLayout
    /**
     * A single-thread executor runs actions one at a time in submission order, and the busy flag
     * also refuses a second execute while one is pending.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Expected values are "login", "signup", "confirm", "recover" and "reset". Any other value
     * falls into the sign-in branches of render and of the submit action.
     */
    private var mode = "login"
    private var busy = false
    private var checkingAccess = false
    private var accessError = false
    /**
     * Set once a recovery code has been verified. In reset mode it hides the code field, hides the
     * profile view, and lets the next submit reuse the session instead of verifying again.
     */
    private var recoveryVerified = false
    /**
     * Every execute and onDestroy increments this counter, and a posted result is applied only
     * while its captured token still equals it.
     */
    private var operation = 0
    /**
     * Keeps the typed email across render calls, because render recreates every field from
     * scratch.
     */
    private var emailValue = ""
    private var session: AccountSession? = null
    private var license: LicenseStatus? = null

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        store = AccountStore(this)
        api = AccountApi(AccountConfig(getString(R.string.auth_project_url), getString(R.string.auth_publishable_key)))

        val root = ScrollView(this).apply {
            background = PulsoUi.background()
            isFillViewport = true
        }
        content = PulsoUi.column(this).apply { setPadding(dp(24), dp(40), dp(24), dp(24)) }
        root.addView(content)
        setContentView(root)

        // Replaces the padding set above, adding the top and bottom system insets to 12 and 24 dp.
        root.setOnApplyWindowInsetsListener { _, insets ->
            content.setPadding(dp(24), dp(12) + insets.systemWindowInsetTop, dp(24), dp(24) + insets.systemWindowInsetBottom)
            insets
        }

        // A stored session only counts if it belongs to the configured project.
        val stored = store.read()
        // The configured URL is compared with trailing slashes trimmed. A stored session from
        // another project is ignored here but not removed from the store.
        session = stored?.takeIf { it.project == api.config.url.trimEnd('/') }
        render()
        // Only validates with a configured backend, since execute would return immediately
        // otherwise.
        if (api.config.ready && session != null) validateSession()
    }

    private fun dp(value: Int): Int = PulsoUi.dp(this, value)

    private fun text(value: String, size: Int = 14, color: Int = PulsoUi.muted, bold: Boolean = false): TextView =
        PulsoUi.text(this, value, size, color, bold)

    private fun addButton(label: String, primary: Boolean = false, action: () -> Unit) {
        val button = PulsoUi.button(this, label, primary, action)
        button.isEnabled = !busy
        // The tag lets render disable submit-type buttons when the backend is not configured. The
        // resend button is tagged by matching its label, so changing that text changes whether it
        // gets disabled.
        button.tag = if (primary || label == "Reenviar confirmación") "account-submit" else "account-navigation"
        content.addView(button, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
    }

    /**
     * Adding the field to content is a side effect, so the order of input calls is the on-screen
     * order.
     */
    private fun input(hint: String, type: Int): EditText = EditText(this).apply {
        this.hint = hint
        contentDescription = hint
        setSingleLine(true)
        inputType = type
        textSize = 15f
        setTextColor(PulsoUi.white)
        setHintTextColor(PulsoUi.muted)
        background = PulsoUi.surface(PulsoUi.panel, dp(14))
        setPadding(dp(14), 0, dp(14), 0)
        content.addView(this, LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(12) })
    }

    /**
     * A message is shown for one render only; the next call without an argument drops it.
     */
    private fun render(message: String = "") {
        content.removeAllViews()
        content.addView(PulsoUi.icon(this, "back", "Volver", 44) {
            // Back closes the screen while busy, on the login form or when signed in; from any
            // other form it returns to login.
            if (busy || mode == "login" || session != null) finish() else { mode = "login"; render() }
        })
        content.addView(PulsoUi.mono(this, "TU IDENTIDAD / CHETUKIFY"))
        content.addView(text(when {
            session != null -> "Tu cuenta."
            mode == "signup" -> "Hacete de acá."
            mode == "reset" -> "Volvé a tu cuenta."
            mode == "confirm" -> "Confirmá tu correo."
            mode == "recover" -> "Volvé a tu cuenta."
            else -> "Qué bueno verte."
        }, 30, PulsoUi.white, true))

        if (message.isNotBlank()) content.addView(text(message, 14, PulsoUi.white).apply {
            contentDescription = "Estado de la cuenta"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(0, dp(12), 0, dp(8))
        })

        val access = AccountAccessUi.from(
            api.config.ready,
            session?.userId,
            license,
            checkingAccess,
            accessError
        )
        // During reset after code verification a session already exists from verify, but the
        // new-password form must show instead of the profile.
        val activeSession = if (mode == "reset" && recoveryVerified) null else session
        if (activeSession != null) {
            content.addView(text(activeSession.name.ifBlank { "Tu espacio" }, 22, PulsoUi.white, true))
            content.addView(text(activeSession.email))
            content.addView(text("Tu música actual sigue guardada en este teléfono.", 13))

            renderAccessCard(access)
            when (access.action) {
                AccountAccessUi.Action.ACTIVATE -> addButton(access.actionLabel, primary = true) { loadLicense(true) }
                AccountAccessUi.Action.REFRESH -> addButton(access.actionLabel) { loadLicense(false) }
                else -> Unit
            }
            content.addView(text("Tu música sigue disponible mientras terminamos esta función.", 12))

            addButton("Cerrar sesión") {
                execute {
                    // A failed remote logout still clears local state. With no session the let
                    // yields null without throwing, which also counts as success.
                    val remote = runCatching { session?.let { api.logout(it.access) } }.isSuccess
                    store.clear()
                    session = null
                    // Back to sign-in, whichever form (sign-up, code) led here.
                    mode = "login"
                    license = null
                    accessError = false
                    if (remote) "Sesión cerrada." else "Sesión cerrada en este teléfono. No pudimos confirmar la revocación en el servidor."
                }
            }
            content.addView(text("Servicios musicales", 20, PulsoUi.white, true).apply { setPadding(0, dp(28), 0, 0) })
            content.addView(text("Spotify · YouTube · Apple Music\nLa vinculación de bibliotecas llegará en una siguiente etapa."))
            // Signed-in users never see the form fields below.
            return
        }

        if (mode == "login" || mode == "signup") {
            renderAccessCard(access)
        }

        // Outside login and signup, an unconfigured backend gets this note; those two modes show
        // the access card instead.
        if (!api.config.ready && mode !in listOf("login", "signup")) {
            content.addView(text("Las cuentas todavía están en preparación. Podés seguir escuchando sin registrarte."))
        }
        val emailField = input("Correo electrónico", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        emailField.setText(emailValue)
        val nameField = if (mode == "signup") input("Cómo te llamamos", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS) else null
        // The code field appears in confirm mode and in reset mode before the recovery code is
        // verified.
        val codeField = if (mode == "confirm" || (mode == "reset" && !recoveryVerified)) input("Código del correo", InputType.TYPE_CLASS_NUMBER) else null
        val passwordField = if (mode == "login" || mode == "signup" || mode == "reset") {
            input(if (mode == "reset") "Nueva contraseña" else "Contraseña", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).apply { importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO }
        } else null

        val submitLabel = when (mode) {
            "signup" -> "Crear cuenta"
            "reset" -> "Guardar nueva contraseña"
            "confirm" -> "Confirmar código"
            "recover" -> "Enviar recuperación"
            else -> "Iniciar sesión"
        }
        addButton(submitLabel, primary = true) {
            // Returns null after marking the offending field with an error, which aborts the
            // submit.
            val values = checked(emailField, passwordField) ?: return@addButton
            val name = nameField?.text?.toString()?.trim().orEmpty()
            val code = codeField?.text?.toString()?.trim().orEmpty()
            // Captures the mode now, so the worker branches on the form the user submitted.
            val action = mode
            // Accepts only 6 to 8 digits: "12345" is rejected, "123456" passes.
            if (codeField != null && !Regex("[0-9]{6,8}").matches(code)) { codeField.error = "Revisá el código"; return@addButton }
            execute(refreshAccess = true) {
                when (action) {
                    "signup" -> {
                        // A null result means no session came back, so the form switches to code
                        // confirmation.
                        val signedIn = api.signUp(values.first, values.second, name)
                        if (signedIn == null) {
                            mode = "confirm"
                            "Revisá tu correo para confirmar la cuenta. También podés usar el código si el correo lo incluye."
                        } else {
                            store.save(signedIn); session = signedIn; "Cuenta creada."
                        }
                    }
                    "reset" -> {
                        // On the first reset submit the recovery code is verified and the session
                        // is saved before the password call. If that call fails, recoveryVerified
                        // is already true, so a retry skips verification and uses the stored
                        // session.
                        val resetSession = if (recoveryVerified) session!! else api.verify(values.first, code, "recovery").also { store.save(it); session = it; recoveryVerified = true }
                        api.password(resetSession.access, values.second)
                        // The session from recovery remains, so the next render shows the profile
                        // view even though mode is login.
                        mode = "login"; recoveryVerified = false; "Contraseña actualizada."
                    }
                    "confirm" -> { session = api.verify(values.first, code, "signup"); store.save(session!!); "Correo confirmado." }
                    "recover" -> { api.recover(values.first); mode = "reset"; recoveryVerified = false; "Si el correo corresponde a una cuenta, recibirás instrucciones para recuperarla." }
                    else -> { session = api.signIn(values.first, values.second); store.save(session!!); "Sesión iniciada." }
                }
            }
        }

        if (mode == "login") {
            addButton("Crear una cuenta") { emailValue = emailField.text.toString(); mode = "signup"; render() }
            addButton("Olvidé mi contraseña") { emailValue = emailField.text.toString(); mode = "recover"; render() }
        } else if (mode == "confirm") {
            addButton("Reenviar confirmación") {
                // In confirm mode there is no password field, so only the email is validated.
                val values = checked(emailField, passwordField) ?: return@addButton
                execute { api.resend(values.first); "Si corresponde, te llegará un nuevo correo." }
            }
        }
        // Without a configured backend, fields and submit buttons stay disabled.
        if (!api.config.ready) for (index in 0 until content.childCount) {
            (content.getChildAt(index) as? EditText)?.isEnabled = false
            // Fields and submit-tagged buttons are disabled, while navigation buttons stay usable.
            if (content.getChildAt(index).tag == "account-submit") content.getChildAt(index).isEnabled = false
        }
    }

    private fun renderAccessCard(access: AccountAccessUi) {
        content.addView(
            AccountAccessCard(this, access),
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(16)
                bottomMargin = dp(12)
            }
        )
    }

    /**
     * Saves the trimmed email into emailValue even when it is invalid. Since && binds tighter than
     * ||, a blank password fails in every mode, and outside login fewer than 8 characters fails
     * too: "abcdefg" is rejected in signup.
     */
    private fun checked(email: EditText, password: EditText?): Pair<String, String>? {
        val mail = email.text.toString().trim()
        emailValue = mail
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) { email.error = "Revisá tu correo"; return null }
        val secret = password?.text?.toString().orEmpty()
        if (password != null && (secret.isBlank() || mode != "login" && secret.length < 8)) {
            password.error = if (mode == "login") "Ingresá tu contraseña" else "Usá al menos 8 caracteres"
            return null
        }
        return mail to secret
    }

    private fun execute(accessRequest: Boolean = false, refreshAccess: Boolean = false, action: () -> String) {
        // Requests made while busy or without a configured backend are silently ignored.
        if (busy || !api.config.ready) return
        busy = true
        operation += 1
        val token = operation
        if (accessRequest) {
            checkingAccess = true
            accessError = false
            // Access requests re-render first to show the checking state. Buttons built then are
            // already disabled because busy is true.
            render()
        }
        // Disables buttons left over from the previous render, which were created while busy was
        // false.
        for (index in 0 until content.childCount) (content.getChildAt(index) as? Button)?.isEnabled = false
        worker.execute {
            val result = runCatching { action() }
            handler.post {
                // A stale or destroyed-activity result is dropped without touching busy or the
                // view.
                if (isDestroyed || isFinishing || token != operation) return@post
                busy = false
                if (accessRequest) {
                    checkingAccess = false
                    accessError = result.isFailure
                }
                // On success the action's own string becomes the message, and an empty string
                // shows nothing. On failure, access requests get a generic access message and
                // AccountFailure supplies its own text. Anything else gets the connection message.
                val message = result.fold({ it }, {
                    if (accessRequest) "No pudimos consultar tu acceso. Volvé a intentar más tarde."
                    else if (it is AccountFailure) it.message.orEmpty()
                    else "No pudimos conectar con tu cuenta. Revisá tu conexión e intentá de nuevo."
                })
                render(message)
                // This chain loads access status after a successful submit or session check,
                // except while resetting a password.
                if (result.isSuccess && refreshAccess && session != null && mode != "reset") loadLicense(false)
            }
        }
    }

    /**
     * Requires session to be non-null; onCreate only calls this when it is.
     */
    private fun validateSession() = execute(refreshAccess = true) {
        val saved = session!!
        try {
            // Refresh when under 60 seconds remain. For example, expiresAt 30_000 ms from now
            // triggers a refresh before the user lookup. The refreshed session is kept in memory as
            // soon as it is stored, so a failed lookup leaves both with the same refresh token.
            val current = if (saved.expiresAt - System.currentTimeMillis() < 60_000L) {
                api.refresh(saved.refresh).also { store.save(it); session = it }
            } else saved
            // A user id mismatch clears the session and throws IllegalStateException, which
            // execute reports with the connection message.
            if (api.user(current.access).optString("id") != current.userId) {
                store.clear(); session = null; throw IllegalStateException("La sesión no corresponde al usuario.")
            }
            session = current
            ""
        } catch (error: AccountFailure) {
            // Only 400, 401 and 403 discard the stored session. A status such as 500 keeps it so a
            // later attempt can reuse it.
            if (error.status in listOf(400, 401, 403)) { store.clear(); session = null }
            throw error
        }
    }

    /**
     * Uses the same 60-second refresh threshold as validateSession.
     */
    private fun loadLicense(activate: Boolean) = execute(accessRequest = true) {
        val saved = session ?: throw IllegalStateException("Iniciá sesión para consultar tu acceso.")
        val current = if (saved.expiresAt - System.currentTimeMillis() < 60_000L) {
            api.refresh(saved.refresh).also { store.save(it) }
        } else saved
        // If the refreshed session belongs to another user, check throws before the in-memory
        // session is replaced, and execute shows the access error.
        check(current.userId == saved.userId)
        session = current
        // Clearing first means a failed fetch leaves no status rather than the previous one.
        license = null
        license = LicenseApi(api.config).fetch(current, activate)
        ""
    }

    override fun onDestroy() {
        // Bumping the counter makes any result already posted to the main thread stale, and
        // shutdownNow interrupts a running action.
        operation += 1
        worker.shutdownNow()
        super.onDestroy()
    }
}
