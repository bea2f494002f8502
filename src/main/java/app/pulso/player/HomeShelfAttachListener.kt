/*
 * Ties a scroll-change observer to the view's attachment: attaching registers it once and posts
 * the start callback, and detaching unregisters it.
 */
package app.pulso.player

import android.view.View
import android.view.ViewTreeObserver

class HomeShelfAttachListener(
    private val observer: ViewTreeObserver.OnScrollChangedListener,
    private val start: () -> Unit,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        // Quitar antes de añadir evita registrar el observador dos veces.
        v.viewTreeObserver.removeOnScrollChangedListener(observer)
        v.viewTreeObserver.addOnScrollChangedListener(observer)
        // Posting runs start after this attach callback returns, not inside it.
        v.post(start)
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Removing from a dead observer throws, so the check skips it.
        if (v.viewTreeObserver.isAlive) {
            v.viewTreeObserver.removeOnScrollChangedListener(observer)
        }
    }
}
