package app.pulso.player

/** One offline job projected into a plain value. */
data class StoredDownload(val bytes: Long, val state: String, val complete: Boolean)
