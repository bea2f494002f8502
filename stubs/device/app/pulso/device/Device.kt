// The phone stand-in: runs the app under Robolectric as a phone would, and takes typed commands on
// standard input, one a line (see README). It launches MainActivity as the launcher does, binds
// PlaybackService for the MediaController, follows the activities the app starts, comes back on
// back, answers a document request with `pick`, and moves the paused main looper's clock only on `wait`.
package app.pulso.device

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.pulso.player.MainActivity
import app.pulso.player.PlaybackService
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

fun main() {
    val result = JUnitCore.runClasses(Device::class.java)
    result.failures.forEach { println("device stopped: ${it.exception}") }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Device {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val top get() = stack.last().get()
    private lateinit var playback: PlaybackService
    /** The document request that the app made last and nothing has answered: `pick` answers it. */
    private var picking: Pair<Activity, Intent>? = null
    private var toastShown: Toast? = null

    @Test
    fun run() {
        Host.warmGraphics()
        playback = Host.bindPlayback()
        Host.online(System.getenv("PHONE_NETWORK") == "wifi")
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        Host.advance(300)
        println("ready: ${top.javaClass.simpleName}")
        System.`in`.bufferedReader().lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val result = runCatching { command(line) }
            result.exceptionOrNull()?.let { println("error: ${it.message ?: it}") }
            follow()
            if (stack.isEmpty()) return
        }
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (word) {
            "tap" -> tap(find { it.label().contains(rest, ignoreCase = true) } ?: error("nothing shown says \"$rest\""))
            "type" -> {
                val field = find { it is EditText && it.hint?.toString().orEmpty().contains(rest.substringBefore(' '), true) } as? EditText
                    ?: error("no field with hint \"${rest.substringBefore(' ')}\"")
                field.requestFocus()
                field.setText(rest.substringAfter(' ', ""))
            }
            "swipe" -> swipe(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            "back" -> top.onBackPressedDispatcherOrFinish()
            "wait" -> Host.advance(rest.toLong())
            "screen" -> {
                screen(top.window.decorView, 0)
                // A toast floats over the screen until it times out; it is told once.
                ShadowToast.getLatestToast()?.takeIf { it !== toastShown }?.let { toastShown = it; println("toast: \"${ShadowToast.getTextOfLatestToast()}\"") }
                // What a phone's media notification would tell.
                playback.sessions.forEach { with(it.player) {
                    println("media: ${mediaMetadata.title ?: "-"} · ${if (isPlaying) "playing" else "state $playbackState"} · ${currentPosition / 1000}s of ${duration.coerceAtLeast(0) / 1000}s${playerError?.let { e -> " · error ${e.errorCodeName}" } ?: ""}")
                } }
            }
            "shot" -> shot(File(rest))
            "pick" -> {
                // As a phone's picker does once the user chooses a file: RESULT_OK with the file's Uri.
                val (activity, request) = picking?.takeIf { !it.first.isDestroyed } ?: error("no file picker is open")
                val file = File(rest).absoluteFile.takeIf { it.isFile } ?: error("no file $rest")
                picking = null
                // A real document picker returns a content Uri with read permission granted; this
                // one returns a file Uri pointing at the host's file.
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            "tilt" -> rest.split(' ').map(String::toFloat).let { (x, y, z) -> Host.tilt(x, y, z) }
            else -> error("commands: tap TEXT, type HINT TEXT, swipe left|right|up|down [TEXT], tilt X Y Z, pick PATH, back, wait MS, screen, shot FILE.png")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.onBackPressedDispatcherOrFinish() {
        // Only a ComponentActivity goes through its dispatcher; any other activity is finished
        // directly, where Android's back would first run that activity's own onBackPressed.
        if (this is androidx.activity.ComponentActivity) onBackPressedDispatcher.onBackPressed() else finish()
    }

    /** Starts what the app asked for, drops what finished, and resumes the one below. */
    private fun follow() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val finished = stack.lastOrNull()?.takeIf { it.get().isFinishing }
            if (finished != null) {
                stack.removeAt(stack.lastIndex)
                finished.pause().stop().destroy()
                // Android resumes the activity below before it stops and destroys the finishing
                // one; here the finishing one is destroyed first.
                stack.lastOrNull()?.restart()?.resume()?.visible()?.windowFocusChanged(true)
                println("now: ${stack.lastOrNull()?.get()?.javaClass?.simpleName ?: "closed"}")
                continue
            }
            val started = (stack.lastOrNull()?.let { shadowOf(it.get()).nextStartedActivity } ?: app.nextStartedActivity) ?: break
            // A request for another app has nothing to open on this phone, but for the file picker,
            // which waits for `pick`.
            if (started.component == null) {
                // Android hands an implicit intent to an installed app, or throws
                // ActivityNotFoundException when none can take it; here only the document picker
                // is kept, and the app gets no error.
                if (started.action == Intent.ACTION_OPEN_DOCUMENT) {
                    picking = top to started
                    println("file picker: pick PATH chooses a file")
                } else println("no app here for ${started.action}")
                continue
            }
            val reuse = stack.indexOfFirst { it.get().javaClass.name == started.component?.className }
            // On Android, CLEAR_TOP without SINGLE_TOP finishes and recreates a standard activity;
            // here the existing instance is kept and receives the intent through newIntent.
            if (reuse >= 0 && started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
                while (stack.size > reuse + 1) stack.removeAt(stack.lastIndex).pause().stop().destroy()
                stack.last().newIntent(started).restart().resume().visible().windowFocusChanged(true)
            } else {
                // Android pauses the activity below, shows the new one and only then stops the old
                // one; here it is paused and stopped before the launch.
                stack.lastOrNull()?.pause()?.stop()
                launch(started)
            }
            println("now: ${top.javaClass.simpleName}")
        }
        stack.lastOrNull()?.let { Host.show(it.get()) }
    }

    private fun launch(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The shown window has focus, as on a phone.
        stack += Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).also { Host.show(it.get()) }
    }

    private fun View.label(): String =
        listOfNotNull((this as? TextView)?.text?.toString(), contentDescription?.toString()).joinToString(" ")

    private fun views(v: View): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun find(test: (View) -> Boolean): View? = views(top.window.decorView).firstOrNull(test)

    /** A row of a list is clicked through its list; anything else gets the nearest clickable view. */
    private fun tap(view: View) {
        var v: View? = view
        while (v != null) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position)); return
            }
            // performClick is called directly, so a disabled view's listener still runs here,
            // while a real tap on a disabled view clicks nothing.
            if (v.isClickable) { v.performClick(); return }
            v = parent as? View
        }
        error("not clickable")
    }

    private fun swipe(direction: String, text: String) {
        val target = (if (text.isBlank()) null else find { it.label().contains(text, true) }) ?: top.window.decorView
        val at = IntArray(2).also(target::getLocationOnScreen)
        val x = at[0] + target.width / 2f
        val y = at[1] + target.height / 2f
        val d = RuntimeEnvironment.getApplication().resources.displayMetrics.density * 160
        val (dx, dy) = when (direction) {
            "left" -> -d to 0f; "right" -> d to 0f; "up" -> 0f to -d; "down" -> 0f to d
            else -> error("swipe left|right|up|down")
        }
        val root = top.window.decorView
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, f: Float, t: Long) =
            MotionEvent.obtain(start, start + t, action, x + dx * f, y + dy * f, 0).also { root.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, 0f, 0)
        for (i in 1..10) { Host.advance(16); send(MotionEvent.ACTION_MOVE, i / 10f, i * 16L) }
        send(MotionEvent.ACTION_UP, 1f, 176)
    }

    private fun screen(v: View, depth: Int) {
        if (!v.isShown) return
        val marks = listOfNotNull(
            (v as? Checkable)?.let { if (it.isChecked) "checked" else "unchecked" },
            "disabled".takeIf { !v.isEnabled },
        )
        val text = (v as? TextView)?.text?.toString().orEmpty()
        val hint = (v as? EditText)?.hint?.toString().orEmpty()
        val fieldError = (v as? TextView)?.error?.toString().orEmpty()
        if (text.isNotBlank() || hint.isNotBlank() || fieldError.isNotBlank() || !v.contentDescription.isNullOrBlank() || marks.isNotEmpty()) {
            println("  ".repeat(depth.coerceAtMost(12)) + buildString {
                append(v.javaClass.simpleName)
                if (text.isNotBlank()) append(" \"").append(text.replace('\n', ' ')).append('"')
                if (hint.isNotBlank()) append(" hint=\"").append(hint).append('"')
                if (fieldError.isNotBlank()) append(" error=\"").append(fieldError).append('"')
                if (!v.contentDescription.isNullOrBlank()) append(" [").append(v.contentDescription).append(']')
                marks.forEach { append(" (").append(it).append(')') }
            })
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) screen(v.getChildAt(i), depth + 1)
    }

    private fun shot(file: File) {
        val root = top.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.path} (${bitmap.width}x${bitmap.height})")
    }
}
