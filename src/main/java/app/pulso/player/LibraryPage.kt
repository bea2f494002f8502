package app.pulso.player

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

/**
 * The library page: liked tracks (dragged by their grip or moved from its choices), playlists
 * (imported ones too; a tap plays one, its sheet edits it) and the history. Every track and
 * playlist has its download ring.
 */
internal fun MainActivity.libraryPage(): View = pageScroll { content ->
    pageTitle(content, "Biblioteca")
    val entries = library.entries().associateBy { it.id }
    val collection = CollectionStore(this)
    val liked = collection.likedIds()
    content.addView(PulsoUi.mono(this, "ME GUSTA"))
    if (liked.none(entries::containsKey)) content.addView(PulsoUi.text(this, "Tocá el corazón de un tema para guardarlo acá.", 13, PulsoUi.muted))
    content.addView(PulsoUi.column(this).apply {
        liked.mapNotNull(entries::get).forEach { entry ->
            // Both ways of moving check the order drawn here against the stored one; a refused move
            // only redraws.
            val move = { before: String? ->
                before?.let(CollectionMoveFunction(collection, liked, entry, this@libraryPage))
                    ?: run { collection.moveLiked(liked, entry.id, null); renderPage() }
            }
            addView(SongGestures(trackRow(entry, liked, true, ::renderPage), entry.id, "Quitar", {
                collection.toggleLike(entry.id); renderPage()
            }, move) {
                sheet(entry.title, "ME GUSTA") { sheet ->
                    if (CollectionOrder.canMoveUp(liked, entry.id)) sheet.action("Subir") { move(CollectionOrder.moveUpTarget(liked, entry.id)) }
                    if (CollectionOrder.canMoveDown(liked, entry.id)) sheet.action("Bajar") { move(CollectionOrder.moveDownTarget(liked, entry.id)) }
                    PlaylistStore(this@libraryPage).all().filter { entry.id !in it.tracks }.forEach { playlist ->
                        sheet.action("Agregar a ${playlist.title}") { PlaylistStore(this@libraryPage).addTrack(playlist.id, entry.id); renderPage() }
                    }
                }
            })
        }
    })
    playlists(content)
    val history = collection.historyIds()
    content.addView(PulsoUi.row(this).apply {
        setPadding(0, dp(18), 0, 0)
        addView(PulsoUi.mono(context, "HISTORIAL"), LinearLayout.LayoutParams(0, -2, 1f))
        if (history.isNotEmpty()) addView(PulsoUi.button(context, "Borrar historial") { collection.clearHistory(); renderPage() })
    })
    history.mapNotNull(entries::get).forEach { content.addView(trackRow(it, history, it.id in liked, ::renderPage)) }
}

/** A track: a tap plays [queue] from it; its heart likes or unlikes it, then [changed] redraws. */
private fun MainActivity.trackRow(entry: LibraryEntry, queue: List<String>, liked: Boolean, changed: () -> Unit) = PulsoUi.row(this).apply {
    setPadding(0, dp(6), 0, dp(6))
    addView(Artwork.view(context, entry.sourceUrl, 48))
    addView(PulsoUi.column(context).apply {
        setPadding(dp(12), 0, dp(4), 0)
        addView(PulsoUi.text(context, entry.title, 15, PulsoUi.white, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        addView(PulsoUi.text(context, entry.artist, 12, PulsoUi.muted).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    }, LinearLayout.LayoutParams(0, -2, 1f))
    addView(PulsoUi.icon(context, "heart", (if (liked) "Quitar de Me gusta: " else "Me gusta: ") + entry.title, 40) {
        CollectionStore(context).toggleLike(entry.id); changed()
    }.apply { tint = if (liked) PulsoUi.orange else PulsoUi.muted })
    addView(DownloadButton(context, listOf(entry.id), "Descargar ${entry.title}"), LinearLayout.LayoutParams(dp(44), dp(44)))
    contentDescription = "Reproducir ${entry.title}"
    setOnClickListener { play(queue, entry.id) }
}

private fun MainActivity.playlists(content: LinearLayout) {
    val store = PlaylistStore(this)
    content.addView(PulsoUi.mono(this, "PLAYLISTS").apply { setPadding(0, dp(18), 0, dp(4)) })
    val name = field("Nombre de la playlist nueva", "")
    content.addView(PulsoUi.row(this).apply {
        addView(name, LinearLayout.LayoutParams(0, -2, 1f))
        addView(PulsoUi.button(context, "Crear", true) { store.create(name.text.toString()); renderPage() })
    })
    store.all().forEach { playlist ->
        content.addView(PulsoUi.row(this).apply {
            setPadding(0, dp(8), 0, dp(8))
            addView(PulsoUi.column(context).apply {
                addView(PulsoUi.text(context, playlist.title, 15, PulsoUi.white, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                addView(PulsoUi.text(context, (if (playlist.tracks.size == 1) "1 tema" else "${playlist.tracks.size} temas") + if (playlist.source.isBlank()) "" else " · importada", 12, PulsoUi.muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(DownloadButton(context, playlist.tracks, "Descargar ${playlist.title}"), LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(PulsoUi.icon(context, "more", "Opciones de ${playlist.title}", 44) { playlistSheet(playlist.id) })
            contentDescription = "Reproducir ${playlist.title}"
            setOnClickListener { playlist.tracks.firstOrNull()?.let { play(playlist.tracks, it) } }
        })
    }
}

/**
 * Renames, copies or deletes a playlist, and lists its tracks: dragged by their grip, swiped away
 * with an undo that the store refuses once the playlist has changed.
 */
private fun MainActivity.playlistSheet(id: String) {
    val store = PlaylistStore(this)
    val title = store.all().firstOrNull { it.id == id }?.title ?: return
    sheet(title, "PLAYLIST") { sheet ->
        var undo: PlaylistEdits.Undo? = null
        fun fill() {
            sheet.body.removeAllViews()
            val playlist = store.all().firstOrNull { it.id == id } ?: return sheet.dismiss()
            val entries = library.entries().associateBy { it.id }
            val liked = CollectionStore(this).likedIds()
            val changed = { renderPage(); fill() }
            val name = field("Nuevo nombre", playlist.title)
            sheet.body.addView(PulsoUi.row(this).apply {
                addView(name, LinearLayout.LayoutParams(0, -2, 1f))
                addView(PulsoUi.button(context, "Renombrar") {
                    if (runCatching { store.rename(id, name.text.toString()) }.isSuccess) { sheet.dismiss(); renderPage() }
                    else Toast.makeText(context, "Poné un nombre para la playlist.", Toast.LENGTH_SHORT).show()
                })
            })
            sheet.action("Duplicar") { store.duplicate(id); renderPage() }
            sheet.action("Eliminar") { store.remove(id); renderPage() }
            undo?.let { removed ->
                sheet.body.addView(PulsoUi.row(this).apply {
                    addView(PulsoUi.text(context, "Quitaste ${entries[removed.entry]?.title ?: "un tema"}.", 13, PulsoUi.muted), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(PulsoUi.button(context, "Deshacer", true) {
                        if (!store.undo(removed)) Toast.makeText(context, "Ya no se puede deshacer: la playlist cambió.", Toast.LENGTH_LONG).show()
                        undo = null; changed()
                    })
                })
            }
            sheet.body.addView(PulsoUi.column(this).apply {
                playlist.occurrences.zip(playlist.tracks).forEach { (token, track) ->
                    val entry = entries[track] ?: return@forEach
                    addView(SongGestures(trackRow(entry, playlist.tracks, track in liked, changed), token, "Quitar", {
                        undo = store.removeTrack(id, playlist.occurrences, token); changed()
                    }, { before -> store.move(id, playlist.occurrences, token, before); changed() }))
                }
            })
        }
        fill()
    }
}

private fun MainActivity.field(hint: String, value: String) = EditText(this).apply {
    this.hint = hint
    setText(value)
    setHintTextColor(PulsoUi.muted)
    setTextColor(PulsoUi.white)
    isSingleLine = true
    background = PulsoUi.surface(PulsoUi.panel, dp(14))
    setPadding(dp(16), dp(12), dp(16), dp(12))
}

private fun MainActivity.sheet(title: String, subtitle: String, fill: (GlassSheet) -> Unit) =
    GlassSheet(findViewById<FrameLayout>(android.R.id.content)!!, title, subtitle).also(fill).show()

/** A choice in a sheet: the sheet closes, then it runs. */
private fun GlassSheet.action(label: String, run: () -> Unit) = body.addView(
    PulsoUi.button(body.context, label) { dismiss(); run() },
    LinearLayout.LayoutParams(-1, -2).apply { topMargin = PulsoUi.dp(body.context, 8) })
