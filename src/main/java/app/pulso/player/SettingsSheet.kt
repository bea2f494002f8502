package app.pulso.player

/** The settings sheet. */
internal fun MainActivity.openSettings() = Unit
