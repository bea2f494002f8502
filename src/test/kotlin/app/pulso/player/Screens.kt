/*
 * Test helpers that flatten a view tree depth-first, each parent before its children, then keep
 * only the views now shown, their texts, or those whose content description starts with a prefix.
 */
package app.pulso.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The views of a screen, as the tests look them up. */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
fun Activity.shown() = views(window.decorView).filter { it.isShown }
fun Activity.texts() = shown().filterIsInstance<TextView>().map { it.text.toString() }
fun Activity.described(prefix: String) = shown().filter { it.contentDescription?.startsWith(prefix) == true }
