package app.pulso.player

import android.view.View

/** The library page. */
internal fun MainActivity.libraryPage(): View = pageScroll { pageTitle(it, "Biblioteca") }
