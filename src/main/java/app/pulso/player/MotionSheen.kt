/*
 * Turns device tilt into smoothed offsets and pushes them to Sheen views and to MotionSurface
 * observers. start resets all tracking state and registers for sensor events; stop unregisters and
 * sends a zero tilt. Each event yields a target tilt, taken either from a rotation matrix remapped
 * to the display rotation and passed through RelativeTilt, or from gravity readings compared with
 * the first one. filter smooths and throttles the targets, and emit drops dead weak references
 * before updating views.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.view.WindowManager
import java.lang.ref.WeakReference
import kotlin.math.abs

class MotionSheen(private val context: Context) : SensorEventListener {
    private val manager = context.getSystemService(SensorManager::class.java)!!
    /**
     * Prefers the game rotation vector, then the rotation vector, then gravity; if none exists,
     * start does nothing.
     */
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        ?: manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        ?: manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private val surfaces = mutableListOf<WeakReference<Sheen>>()
    private val observers = mutableListOf<WeakReference<MotionSurface>>()
    private val relative = RelativeTilt()
    private var gravity: FloatArray? = null
    /**
     * -1 matches no display rotation, so the first rotation-vector event records the real rotation
     * and resets relative.
     */
    private var rotation = -1
    private var x = 0f
    private var y = 0f
    private var sentX = 0f
    private var sentY = 0f
    private var lastDispatch = 0L
    internal var receivedFrames = 0
        private set
    var running = false
        private set

    fun observe(target: MotionSurface) {
        observers.add(WeakReference(target))
    }

    fun start() {
        if (running || sensor == null) return
        if (!ValueAnimator.areAnimatorsEnabled()) return
        if (!Library(context).prefs.getBoolean("motionSheen", true)) return
        relative.reset(); gravity = null; rotation = -1; x = 0f; y = 0f
        sentX = 0f; sentY = 0f; lastDispatch = 0L
        // 50000 is the sampling period in microseconds, so 50 ms; running stays false if
        // registration fails.
        running = manager.registerListener(this, sensor, 50000)
    }

    fun stop() {
        manager.unregisterListener(this); running = false; emit(0f, 0f)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    override fun onSensorChanged(event: SensorEvent) {
        receivedFrames++
        if (event.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR || event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val matrix = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(matrix, event.values)
            val currentRotation = context.getSystemService(WindowManager::class.java)!!.defaultDisplay.rotation
            if (rotation != currentRotation) {
                rotation = currentRotation
                relative.reset()
            }
            val remapped = FloatArray(9)
            val axes = when (currentRotation) {
                Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
            }
            SensorManager.remapCoordinateSystem(matrix, axes.first, axes.second, remapped)
            val (targetX, targetY) = relative.sample(remapped)
            filter(targetX, targetY)
            return
        }
        // The first gravity reading after start becomes the baseline. Later readings are offsets
        // from it, divided by 3 and clamped to ±1.2, so a change of 1.5 gives 0.5.
        val baseline = gravity ?: event.values.copyOf().also { gravity = it }
        val right = ((event.values[0] - baseline[0]) / 3f).coerceIn(-1.2f, 1.2f)
        // When baseline z outweighs y, the y change drives the down offset; otherwise the z change
        // does.
        val down = if (abs(baseline[2]) > abs(baseline[1])) (event.values[1] - baseline[1]) / 3f else (event.values[2] - baseline[2]) / 3f
        filter(right.coerceIn(-1.2f, 1.2f), down.coerceIn(-1.2f, 1.2f))
    }

    private fun filter(targetX: Float, targetY: Float) {
        x += (targetX - x) * 0.28f
        y += (targetY - y) * 0.28f
        val now = SystemClock.uptimeMillis()
        // Each event moves 28% of the way to the target: from 0 toward 1 gives 0.28, then 0.4816.
        // Dispatch needs at least 50 ms since the last one and a combined move of at least 0.012.
        if (now - lastDispatch < 50L || abs(x - sentX) + abs(y - sentY) < 0.012f) return
        lastDispatch = now; sentX = x; sentY = y; emit(x, y)
    }

    private fun emit(x: Float, y: Float) {
        // Sheens are dropped once detached, but observers only once collected; observers get no
        // tilt while their view is hidden.
        surfaces.removeAll { it.get()?.isAttachedToWindow != true }
        for (reference in surfaces) reference.get()?.also {
            it.tiltX = x
            it.tiltY = y
            if (it.isShown) it.invalidate()
        }
        observers.removeAll { it.get() == null }
        for (reference in observers) reference.get()?.takeIf { it.surface.isShown }?.onTilt(x, y)
    }

    /**
     * A non-interactive overlay hidden from accessibility. It rechecks the preference on every
     * draw and passes its size, radius and tilt to LiquidRipples.
     */
    private class Sheen(c: Context, private val radius: Float) : View(c) {
        var tiltX = 0f
        var tiltY = 0f
        private val water = LiquidRipples()
        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            isClickable = false
            isFocusable = false
        }
        override fun onDraw(canvas: Canvas) {
            if (!Library(context).prefs.getBoolean("motionSheen", true)) return
            water.draw(canvas, width.toFloat(), height.toFloat(), radius, tiltX, tiltY)
        }
    }
}
