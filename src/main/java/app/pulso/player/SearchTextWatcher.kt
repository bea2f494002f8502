/*
 * Handles each edit of the search field, keeping all state on MainActivity. It stores the query
 * and cancels any pending lookup. It refreshes up to five library suggestions. For queries under
 * three characters it clears the results; otherwise it schedules a lookup 350 ms later. Each edit
 * removes the previous runnable, so only one debounced lookup is pending at a time.
 */
package app.pulso.player

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class SearchTextWatcher(
    private val activity: MainActivity,
    private val message: TextView,
    private val suggestions: LinearLayout,
    private val query: EditText,
    private val results: LinearLayout,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        activity.searchQuery = s.toString()
                        activity.searchOperation++
                        activity.searchDebounce?.let(activity.handler::removeCallbacks)
                        // The query is trimmed, so "  ab " counts as two letters and gets no
                        // lookup.
                        val value = activity.searchQuery.trim()
                        // Suggestions are artist and title strings that contain the query,
                        // ignoring case, with duplicates kept and capped at five.
                        renderSearchSuggest(
                            suggestions, activity, query,
                            if (value.isBlank()) emptyList()
                            else activity.library.entries()
                                .flatMap { listOf(it.artist, it.title) }
                                .filter { it.contains(value, ignoreCase = true) }
                                .take(5),
                        )
                        if (value.length < 3) {
                            activity.searchResults = emptyList(); activity.searchChannels = emptyList(); renderSearchResults(results, activity, emptyList())
                            message.text = "Escribí al menos 3 letras para buscar."
                        } else {
                            // Búsqueda diferida: solo se lanza si el usuario deja de escribir.
                            activity.searchDebounce = Runnable {
                                // The field may have left the window, or the page may have
                                // changed, during the 350 ms wait; in that case the lookup is
                                // dropped.
                                if (query.isAttachedToWindow && activity.page == "search") {
                                    startSearchLookup(query, activity, message, results, suggestions)
                                }
                            }.also { activity.handler.postDelayed(it, 350) }
                        }
                    }

    override fun afterTextChanged(s: Editable?) = Unit
}
