/*
 * Drives AccountActivity under Robolectric against the accounts service at project, and checks the
 * AccountAccessUi and LicenseStatus models with a fixed clock. Confirmation and recovery codes are
 * read back from the service's inbox endpoint for the test's address. The helpers find views by
 * hint or label among the activity's shown views, and wait up to a minute for a text to appear.
 * Sessions persist through AccountStore, so a reopened activity starts from whatever an earlier
 * step or test stored.
 */
package app.pulso.player

import android.widget.Button
import android.widget.EditText
import app.pulso.device.Host
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The account screen against the accounts stand-in, its access card and its licence check. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val project = "https://auth.pulso.test"
    /**
     * JUnit builds a new instance for each test method, so the nanoTime suffix gives every test
     * its own account on the server.
     */
    private val mail = "t${System.nanoTime()}@pulso.test"
    /**
     * Milliseconds in a day. With the fixed now, LicenseStatus day counts come out the same on
     * every run.
     */
    private val day = 86_400_000L
    private val now = 1_700_000_000_000L

    /** The codes the stand-in has "e-mailed" to [mail], oldest first. */
    private fun codes() = JSONArray(URL("$project/_inbox?email=$mail").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("code") } }

    /**
     * setup() runs create, start and resume. The controller is returned so a test can later pause,
     * stop and destroy the activity.
     */
    private fun open() = Robolectric.buildActivity(AccountActivity::class.java).setup()
    /**
     * single fails the test if no field, or more than one field, carries the hint.
     */
    private fun AccountActivity.field(hint: String) = shown().filterIsInstance<EditText>().single { it.hint == hint }
    private fun AccountActivity.press(label: String) = shown().filterIsInstance<Button>().single { it.text == label }.performClick()
    /**
     * Polls for up to 60 000 ms and returns false on timeout, so every call is wrapped in
     * assertTrue.
     */
    private fun AccountActivity.says(text: String) = Host.until(60_000) { text in texts() }

    @Test
    fun signUpConfirmSignInRecoverAndResume() {
        // The controller is kept so that the activity can be torn down before the final reopen.
        val first = open()
        val a = first.get()
        a.press("Crear una cuenta")
        a.field("Correo electrónico").setText(mail)
        a.field("Cómo te llamamos").setText("Nico")
        a.field("Contraseña").setText("secreto123")
        a.press("Crear cuenta")
        assertTrue(a.says("Confirmá tu correo."))
        a.press("Reenviar confirmación")
        assertTrue(a.says("Si corresponde, te llegará un nuevo correo."))
        // Sign-up and the resend each leave one code, so the newest one (last) is the one entered
        // next.
        assertEquals(2, codes().size)
        a.field("Código del correo").setText(codes().last())
        a.press("Confirmar código")
        // The confirmed account shows its name while the licence check is refused, which is why
        // the check message appears right after sign-in.
        assertTrue(a.says("No pudimos verificarlo.") && "Nico" in a.texts())
        a.press("Cerrar sesión")
        assertTrue(a.says("Sesión cerrada.") && "Iniciar sesión" in a.texts())
        // Signing out also removes the stored session, not only the screen state.
        assertNull(AccountStore(a).read())
        // The e-mail field still holds the address, so only the password is typed.
        a.field("Contraseña").setText("equivocada")
        a.press("Iniciar sesión")
        assertTrue(a.says("El correo o la contraseña no son correctos."))
        a.press("Olvidé mi contraseña")
        a.press("Enviar recuperación")
        assertTrue(a.says("Si el correo corresponde a una cuenta, recibirás instrucciones para recuperarla."))
        a.field("Código del correo").setText(codes().last())
        a.field("Nueva contraseña").setText("otrosecreto9")
        a.press("Guardar nueva contraseña")
        assertTrue(a.says("No pudimos verificarlo."))
        a.press("Cerrar sesión")
        assertTrue(a.says("Sesión cerrada."))
        a.field("Contraseña").setText("otrosecreto9")
        a.press("Iniciar sesión")
        // The new password signs in; only the licence check fails again.
        assertTrue(a.says("No pudimos verificarlo."))
        // Destroying the first activity means the next one can only learn of the session from
        // AccountStore.
        first.pause().stop().destroy()
        val again = open().get()
        // These texts are checked without waiting, so the signed-in card is drawn from the stored
        // session before any answer arrives.
        assertTrue("Tu cuenta." in again.texts() && mail in again.texts())
        assertTrue(again.says("No pudimos verificarlo."))
        assertEquals(mail, AccountStore(again).read()!!.email)
    }

    @Test
    fun theLicenceCheckIsRefusedAndNothingPassesIt() {
        // Signs up and verifies through the API without the UI. The "signup" verify returns the
        // session that is saved before the screen opens, so the screen starts signed in.
        val api = AccountApi(AccountConfig(project, "pulso-publishable-key"))
        api.signUp(mail, "secreto123", "Ana")
        val session = api.verify(mail, codes().last(), "signup")
        AccountStore(RuntimeEnvironment.getApplication()).save(session)
        val a = open().get()
        assertTrue(a.says("No pudimos verificarlo."))
        a.press("Volver a consultar")
        // Read at once after the press: the loading title replaces the card before the check
        // finishes.
        assertTrue("Un momento…" in a.texts())
        // The refresh label coming back marks the end of the check.
        assertTrue(a.says("Volver a consultar"))
        assertTrue("SIN CONFIRMAR" in a.texts())
        // Asking for activation directly is refused with status 403 as well.
        assertEquals(403, assertThrows(AccountFailure::class.java) { LicenseApi(api.config).fetch(session, activate = true) }.status)
    }

    @Test
    fun theAccessCardFollowsConfigurationSessionAndLicence() {
        // The default user u1 matches the signed-in id that ui passes, so user = "u2" gives a
        // status that belongs to someone else.
        fun status(state: String, end: Long? = null, user: String = "u1") = LicenseStatus(user, state, now, end)
        // ui fixes the first argument to true and the signed-in id to u1. The first two cases
        // below call from directly to vary exactly those.
        fun ui(status: LicenseStatus?, loading: Boolean = false, error: Boolean = false) = AccountAccessUi.from(true, "u1", status, loading, error)
        // Each case pairs a model with its title, action name and action label. Loading wins over
        // error, and error wins over a valid status. A trial ending 3 days after now reads "Te
        // quedan 3 días.", one ending half a day after now reads as the last day, and a status for
        // u2 asks to check access.
        val cases = listOf(
            AccountAccessUi.from(false, "u1", status("lifetime")) to listOf("", "NONE", ""),
            AccountAccessUi.from(true, null, status("lifetime")) to listOf("Dale lugar a tus temas.", "NONE", ""),
            ui(null, loading = true, error = true) to listOf("Un momento…", "NONE", ""),
            ui(status("lifetime"), error = true) to listOf("No pudimos verificarlo.", "REFRESH", "Volver a consultar"),
            ui(status("not_started")) to listOf("Cuando quieras, arrancamos.", "ACTIVATE", "Empezar mis 15 días"),
            ui(status("trial", now + 3 * day)) to listOf("Te quedan 3 días.", "REFRESH", "Actualizar estado"),
            ui(status("trial", now + day / 2)) to listOf("Tu último día de prueba.", "REFRESH", "Actualizar estado"),
            ui(status("expired")) to listOf("¿Seguimos escuchando?", "REFRESH", "Actualizar estado"),
            ui(status("revoked")) to listOf("Necesitamos revisar tu acceso.", "REFRESH", "Actualizar estado"),
            ui(status("lifetime", user = "u2")) to listOf("Veamos cómo venís.", "REFRESH", "Consultar acceso"),
        )
        cases.forEach { (model, expected) -> assertEquals(expected, listOf(model.title, model.action.name, model.actionLabel)) }
        assertEquals("ACCESO PERMANENTE", ui(status("lifetime")).badge)
        assertEquals(200, ui(status("trial", now + 3 * day)).remaining)
    }

    @Test
    fun trialDaysRoundUpAndNameTheirUnit() {
        // A trial that ends left milliseconds after the fixed now.
        fun trial(left: Long) = LicenseStatus("u1", "trial", now, now + left)
        // Days round up: 1 ms left is 1 día, exactly 2 days is 2 días, and 2 days plus 1 ms is 3.
        // An expired status whose end is already past gives 0.
        assertEquals(1L to "Prueba activa · 1 día restantes", trial(1).let { it.remainingDays to it.label })
        assertEquals(2L to "Prueba activa · 2 días restantes", trial(2 * day).let { it.remainingDays to it.label })
        assertEquals(3L, trial(2 * day + 1).remainingDays)
        assertEquals(0L, LicenseStatus("u1", "expired", now, now - day).remainingDays)
        // The constructor throws IllegalArgumentException for a trial with no end, a trial that
        // ends exactly at now, the unknown state "gratis" and an empty user id.
        listOf<() -> Unit>({ LicenseStatus("u1", "trial", now, null) }, { LicenseStatus("u1", "trial", now, now) },
            { LicenseStatus("u1", "gratis", now, null) }, { LicenseStatus("", "expired", now, null) })
            .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun aRejectedSessionIsWipedAndAnUnreachableOneKept() {
        val store = AccountStore(RuntimeEnvironment.getApplication())
        // It expires an hour from now, so it is not dropped as locally expired. Its tokens are
        // ones the server does not know.
        val stored = AccountSession(project, "u1", "ana@pulso.test", "Ana", "at_vencido", "rt_vencido", System.currentTimeMillis() + 3_600_000)
        // Another project's session is not shown as signed in.
        store.save(stored.copy(project = "https://otro.pulso.test"))
        assertTrue("Qué bueno verte." in open().get().texts())
        store.save(stored)
        // No server can be trusted: the call fails before any answer.
        val refuse = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, type: String): Unit = throw CertificateException("sin red")
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        // The default socket factory is process-wide. It is saved here and restored in finally;
        // otherwise later tests could not reach any server.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(refuse), null) }.socketFactory)
        try {
            val offline = open().get()
            assertTrue(offline.says("No pudimos conectar con tu cuenta. Revisá tu conexión e intentá de nuevo."))
            assertTrue("Tu cuenta." in offline.texts())
            // A connection failure leaves the stored session exactly as saved.
            assertEquals(stored, store.read())
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        }
        // The stand-in refuses the unknown token (401): the stored session goes.
        val rejected = open().get()
        assertTrue(rejected.says("Tu sesión venció. Iniciá sesión de nuevo."))
        assertTrue("Qué bueno verte." in rejected.texts())
        assertNull(store.read())
    }
}
