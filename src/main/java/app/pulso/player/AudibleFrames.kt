/*
 * Keeps the last 160 timestamped audio frames in a synchronized ring buffer. at() returns the
 * newest frame at or before a requested time.
 */
package app.pulso.player

import kotlin.math.min

class AudibleFrames {
    private val times = LongArray(160)
    private val frames = arrayOfNulls<AudioFrame>(times.size)
    private var next = 0
    private var count = 0

    @Synchronized
    fun clear() {
        frames.fill(null)
        next = 0
        count = 0
    }

    @Synchronized
    fun add(timeUs: Long, frame: AudioFrame) {
        times[next] = timeUs
        frames[next] = frame
        next = (next + 1) % frames.size
        count = min(count + 1, frames.size)
    }

    @Synchronized
    fun at(timeUs: Long): AudioFrame? {
        // Scans backwards from the newest entry. It returns null when the buffer is empty or every
        // stored time is later than timeUs.
        for (offset in 1..count) {
            val index = (next - offset + frames.size) % frames.size
            if (times[index] <= timeUs) return frames[index]
        }
        return null
    }
}
