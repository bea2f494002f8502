/*
 * Helpers for removal: awaitAbsent waits for a condition to clear within a timeout, and attemptAll
 * runs every action and reports all errors together.
 */
package app.pulso.player

import java.io.IOException

internal object DownloadRemoval {
    @Throws(IOException::class)
    fun awaitAbsent(
        timeoutMs: Long,
        pending: () -> Boolean,
        now: () -> Long = { System.nanoTime() / 1_000_000 },
        pause: () -> Unit = { Thread.sleep(150) },
    ) {
        val deadline = now() + timeoutMs
        while (pending()) {
            // Example: timeout 1000 with the default 150 ms pause checks up to 900 and throws at
            // 1050.
            if (now() >= deadline) {
                throw IOException("La eliminación sigue pendiente o falló. Revisá las descargas y reintentá.")
            }
            pause()
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun attemptAll(actions: List<() -> Unit>) {
        val errors = mutableListOf<Exception>()
        for (action in actions) {
            try {
                action()
            } catch (interrupted: InterruptedException) {
                // Interruption restores the flag and skips the remaining actions; other errors are
                // collected and the loop continues.
                Thread.currentThread().interrupt()
                throw interrupted
            } catch (error: Exception) {
                errors += error
            }
        }
        if (errors.isNotEmpty()) {
            throw IOException(errors.joinToString(" · ") { it.message ?: "Error al eliminar" })
        }
    }
}
