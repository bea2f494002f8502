package app.pulso.player

import android.content.Context

// The signed-in session, kept in the app's private preferences.
class AccountStore(context: Context) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun read(): AccountSession? {
        val access = prefs.getString("access", null) ?: return null
        return AccountSession(
            prefs.getString("project", "").orEmpty(), prefs.getString("userId", "").orEmpty(),
            prefs.getString("email", "").orEmpty(), prefs.getString("name", "").orEmpty(), access,
            prefs.getString("refresh", "").orEmpty(), prefs.getLong("expiresAt", 0L),
        )
    }

    fun save(session: AccountSession) {
        prefs.edit().putString("project", session.project).putString("userId", session.userId)
            .putString("email", session.email).putString("name", session.name).putString("access", session.access)
            .putString("refresh", session.refresh).putLong("expiresAt", session.expiresAt).apply()
    }

    fun clear() { prefs.edit().clear().apply() }
}
