/*
 * Builds one animated frame of an audio-reactive membrane. The frame has a closed, wavy spine of
 * rings, a disc surface of SIDES vertices per ring stretched from near the centre out to that
 * spine and raised by a blend of standing-wave height patterns, and four-vertex petal quads
 * floating in front of it. evaluateFrameState drives the whole path in this order: palette and
 * camera blend, spine and transported normal frames, surface vertices with finite-difference
 * normals and curvature, petals, projection through projectPoint, lighting into ARGB colours, and
 * a far-to-near triangle list. Every result lands in the engine's preallocated arrays and fields,
 * and each call overwrites them, so a renderer must read them between calls.
 */
package app.pulso.player

import app.pulso.player.SacredJourney.Companion.PETAL_COUNT
import app.pulso.player.SacredJourney.Companion.RINGS
import app.pulso.player.SacredJourney.Companion.SIDES
import app.pulso.player.SacredJourney.Companion.TOTAL_VERTICES
import app.pulso.player.SacredJourney.Companion.TUBE_VERTICES
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds every buffer a frame needs as a field, sized from the SacredJourney constants, so
 * evaluateFrameState allocates no arrays; one instance carries one frame at a time.
 */
class SacredJourneyEngine {
    /**
     * The single FrameState reused and returned by every evaluateFrameState call, so a caller
     * keeping the reference sees its values change on the next call.
     */
    internal val state = FrameState()
    /**
     * Spine point per ring in world space; every surface vertex on a ring is this point scaled by
     * its radial zone, so the spine is the rim of the disc.
     */
    internal val spineX = FloatArray(RINGS)
    internal val spineY = FloatArray(RINGS)
    internal val spineZ = FloatArray(RINGS)
    /**
     * Thickness per ring: rimWaveBase times a ripple driven by bass and the ring's audio band.
     */
    internal val spineThick = FloatArray(RINGS)
    /**
     * Audio band level sampled for each ring, reused later to brighten that ring's shading.
     */
    internal val spineBand = FloatArray(RINGS)
    /**
     * Unit tangent per ring from the central difference of its two neighbours, wrapping around the
     * closed loop.
     */
    private val tangentX = FloatArray(RINGS)
    private val tangentY = FloatArray(RINGS)
    private val tangentZ = FloatArray(RINGS)
    /**
     * Frame vector per ring, kept unit length and perpendicular to that ring's tangent.
     */
    private val frameX = FloatArray(RINGS)
    private val frameY = FloatArray(RINGS)
    private val frameZ = FloatArray(RINGS)

    /**
     * World positions: entries below TUBE_VERTICES are surface vertices at ring*SIDES+side,
     * followed by four vertices per petal, so TOTAL_VERTICES must cover both parts.
     */
    internal val vx = FloatArray(TOTAL_VERTICES)
    internal val vy = FloatArray(TOTAL_VERTICES)
    internal val vz = FloatArray(TOTAL_VERTICES)
    /**
     * Unit normals, built to point toward negative z, which is toward the camera in projectPoint.
     */
    internal val vnx = FloatArray(TOTAL_VERTICES)
    internal val vny = FloatArray(TOTAL_VERTICES)
    internal val vnz = FloatArray(TOTAL_VERTICES)
    /**
     * Curvature-like shading term: 0 to 1.4 on the surface, 0.85 plus 0.35 times the band on
     * petals.
     */
    internal val vCurvature = FloatArray(TOTAL_VERTICES)

    /**
     * Projected screen coordinates interleaved, x at 2*i and y at 2*i+1.
     */
    internal val surface = FloatArray(TOTAL_VERTICES * 2)
    /**
     * Depth after rotation and before perspective; larger means farther, which every depth sort
     * below relies on.
     */
    internal val viewZ = FloatArray(TOTAL_VERTICES)
    internal val colours = IntArray(TOTAL_VERTICES)

    /**
     * Mean view depth of each ring's vertices.
     */
    internal val ringDepth = FloatArray(RINGS)
    /**
     * Ring indices sorted far to near. They are never reset, so each frame's insertion sort starts
     * from the previous frame's order and moves little when depths change slowly.
     */
    internal val ringOrder = IntArray(RINGS) { it }
    /**
     * Per-ring scratch; sideOrder is reset to identity before each ring's sort, unlike ringOrder
     * and petalOrder.
     */
    private val sideOrder = IntArray(SIDES) { it }
    private val sideDepth = FloatArray(SIDES)
    /**
     * Mean view depth of each petal's four vertices, and petal indices sorted far to near, kept
     * between frames like ringOrder.
     */
    internal val petalDepth = FloatArray(PETAL_COUNT)
    internal val petalOrder = IntArray(PETAL_COUNT) { it }
    // Pre-allocated buffer for depth-sorted triangle list (6 indices per quad).
    // Max: 24 petals × 6 indices + 128 rings × 8 sides × 6 indices = 6288.
    internal val sortedTriangles = ShortArray(6288)
    /**
     * Number of valid entries in sortedTriangles after the last frame; entries past it are stale.
     */
    internal var sortedTriangleCount = 0
        private set

    /**
     * Polar angle of each ring, a fixed step per ring; epsA below uses the same step.
     */
    private val angle = FloatArray(RINGS) { it * 0.049087387f }
    /**
     * Radial position of side j is (j+1)/8, running from 0.125 near the centre to 1.0 at the
     * spine; it is never zero.
     */
    private val radialZone = FloatArray(SIDES) { (it + 1f) / 8f }

    /**
     * Sine and cosine of pitch (x), yaw (y) and roll (z), set in evaluateFrameState and read by
     * projectPoint and rotateNormal.
     */
    internal var sx = 0f
    internal var cx = 1f
    internal var sy = 0f
    internal var cy = 1f
    internal var sz = 0f
    internal var cz = 1f
    /**
     * Camera distance added to rotated z before the perspective divide, and the perspective scale.
     */
    internal var camZOffset = 3f
    internal var fovScale = 3.4f
    /**
     * Screen centre and pixels per world unit, derived from the view size each frame.
     */
    internal var centerX = 0f
    internal var centerY = 0f
    internal var unit = 1f
    /**
     * Clamped bass and impact of the current frame, shared by the geometry and lighting steps.
     */
    internal var bassEnergy = 0f
    internal var pulse = 0f
    /**
     * Outputs of projectPoint (screen x, screen y, view depth); read them right after each call,
     * because the next call overwrites them.
     */
    internal var px = 0f
    internal var py = 0f
    internal var pz = 0f
    /**
     * Outputs of rotateNormal, overwritten on each call.
     */
    private var rnx = 0f
    private var rny = 0f
    private var rnz = 0f

    /**
     * Rotates about x by pitch, then about y by yaw, then about z by roll, then applies
     * perspective. Example: with camZOffset 3, fovScale 3.4 and rotated z of 0, perspective is
     * 3.4/3 ≈ 1.13, so x3 = 0.5 lands 0.57·unit pixels right of centerX.
     */
    internal fun projectPoint(x: Float, y: Float, z: Float) {
        val y1 = y * cx - z * sx
        val z1 = y * sx + z * cx
        val x2 = x * cy + z1 * sy
        val z2 = -x * sy + z1 * cy
        val x3 = x2 * cz - y1 * sz
        val y3 = x2 * sz + y1 * cz
        // The 0.85 floor keeps points near or behind the camera from dividing by zero or flipping
        // sign; such points are squashed instead.
        val denom = (camZOffset + z2).coerceAtLeast(0.85f)
        val perspective = fovScale / denom
        px = centerX + unit * x3 * perspective
        py = centerY + unit * y3 * perspective
        pz = z2
    }

    /**
     * Applies the same three rotations as projectPoint without translation or perspective, so
     * lighting sees normals in the camera's frame.
     */
    private fun rotateNormal(nx: Float, ny: Float, nz: Float) {
        val y1 = ny * cx - nz * sx
        val z1 = ny * sx + nz * cx
        val x2 = nx * cy + z1 * sy
        val z2 = -nx * sy + z1 * cy
        rnx = x2 * cz - y1 * sz
        rny = x2 * sz + y1 * cz
        rnz = z2
    }

    /**
     * act and 3 maps any act to 0..3; each act has its own small sinusoidal wobble plus a fixed
     * bias. The yaw, roll, distance and fov helpers follow the same pattern, and
     * evaluateFrameState blends two neighbouring acts.
     */
    private fun actPitchOffset(act: Int, time: Float): Float {
        return when (act and 3) {
            0 -> sin(time * 0.24f) * 0.042f
            1 -> cos(time * 0.21f) * 0.036f + 0.068f
            2 -> sin(time * 0.19f) * 0.038f - 0.054f
            else -> cos(time * 0.26f) * -0.040f + 0.032f
        }
    }

    private fun actYawOffset(act: Int, time: Float): Float {
        return when (act and 3) {
            0 -> cos(time * 0.22f) * 0.038f
            1 -> sin(time * 0.20f) * 0.035f - 0.062f
            2 -> cos(time * 0.23f) * 0.032f + 0.056f
            else -> sin(time * 0.25f) * 0.038f - 0.044f
        }
    }

    private fun actRollOffset(act: Int, time: Float): Float {
        return when (act and 3) {
            0 -> sin(time * 0.18f) * 0.045f
            1 -> cos(time * 0.22f) * 0.040f + 0.085f
            2 -> sin(time * 0.20f) * 0.042f - 0.075f
            else -> cos(time * 0.24f) * -0.038f + 0.050f
        }
    }

    /**
     * Per act, the distance stays within 0.04 of a base between 2.98 and 3.10, before pulse and
     * bass pull it closer.
     */
    private fun actCamZ(act: Int, time: Float): Float {
        return when (act and 3) {
            0 -> cos(time * 0.22f) * 0.04f + 3.04f
            1 -> sin(time * 0.20f) * 0.04f + 3.10f
            2 -> cos(time * 0.24f) * 0.04f + 2.98f
            else -> sin(time * 0.21f) * 0.04f + 3.06f
        }
    }

    /**
     * Per act, the scale stays within 0.03 of a base between 3.38 and 3.45.
     */
    private fun actFov(act: Int, time: Float): Float {
        return when (act and 3) {
            0 -> sin(time * 0.20f) * 0.03f + 3.42f
            1 -> cos(time * 0.19f) * 0.03f + 3.38f
            2 -> sin(time * 0.18f) * 0.03f + 3.45f
            else -> cos(time * 0.22f) * 0.03f + 3.40f
        }
    }

    /**
     * Height at normalised radius rNorm and angle theta: three standing-wave patterns mixed by wA,
     * wB and wC, plus a fine ripple, times the envelope and an audio amplitude. It runs four times
     * per surface vertex for finite differences and once per petal.
     */
    internal fun evaluateCymaticHeight(
        rNorm: Float,
        theta: Float,
        meshTime: Float,
        wA: Float,
        wB: Float,
        wC: Float,
        bass: Float,
        mids: Float,
        treble: Float,
        pulse: Float,
        localBand: Float,
    ): Float {
        // The radial wave number grows with bass and pulse, packing more wave rings into the disc
        // on loud frames.
        val radialFreq =
            (4.2f + bass * 1.15f + pulse * 0.65f) *
                PI.toFloat()

        // Pattern A has 6- and 12-fold angular symmetry, B 8- and 16-fold with a 4-fold phase
        // warp, and C 10- and 5-fold; the meshTime terms make each drift.
        val modeA =
            sin(radialFreq * rNorm - meshTime * 1.6f) *
                cos(theta * 6f + meshTime * 0.35f) +
                0.52f *
                cos(radialFreq * rNorm * 1.45f + meshTime * 1.1f) *
                cos(theta * 12f - meshTime * 0.28f)

        val modeB =
            sin(
                radialFreq * rNorm * 1.12f -
                    meshTime * 1.5f +
                    0.45f * cos(theta * 4f),
            ) * cos(theta * 8f - meshTime * 0.32f) +
                0.48f *
                cos(radialFreq * rNorm * 1.75f - meshTime * 0.95f) *
                sin(theta * 16f + meshTime * 0.22f)

        val modeC =
            cos(radialFreq * rNorm * 1.05f - meshTime * 1.40f) *
                cos(theta * 10f + meshTime * 0.30f) +
                0.56f *
                sin(radialFreq * rNorm * 1.60f + meshTime * 1.25f) *
                cos(theta * 5f - meshTime * 0.40f)

        // Fast fine ripple that strengthens with treble and the local band; it is added
        // unweighted, so it shows in every morph stage.
        val capillary =
            (0.22f + treble * 0.26f + localBand * 0.20f) *
                sin(18f * rNorm - meshTime * 3.2f + sin(theta * 8f) * 0.35f)

        // Fades the displacement to zero at the centre and the rim.
        val vesselEnvelope = rNorm.coerceIn(0f, 1f).let { r ->
            sin(PI.toFloat() * r).coerceAtLeast(0f).pow(0.85f)
        }

        // Example: with bass, mids and pulse at 0 the amplitude is 0.085; with bass 1, mids 0.25
        // and pulse 1 it is 0.085+0.045+0.008+0.042 = 0.18.
        val amp =
            0.085f +
                bass * 0.045f +
                mids * 0.032f +
                pulse * 0.042f

        return (modeA * wA + modeB * wB + modeC * wC + capillary) * vesselEnvelope * amp
    }

    /**
     * Each stage reads arrays filled by the stage before, so the order is fixed: spine, frames,
     * surface, petals, projection and colour, depth sorts, then the triangle list.
     */
    internal fun evaluateFrameState(
        w: Float,
        h: Float,
        time: Float,
        bass: Float,
        impact: Float,
        smoothDim: Float,
        focalX: Float = 0f,
        focalY: Float = 0f,
        mids: Float = 0.25f,
        treble: Float = 0.2f,
        bands: FloatArray? = null,
    ): FrameState {
        // Shortest view side, at least 1, scales the centre offset and unit.
        val size = minOf(w, h).coerceAtLeast(1f)
        pulse = impact.coerceIn(0f, 1.2f)
        bassEnergy = bass.coerceIn(0f, 1.5f)

        // Palette index from smoothDim wrapped into 0..4; coerceIn keeps it in range if mod rounds
        // up to 4. Example: smoothDim 2.3 gives dim0 2, dim1 3 and blend quinticSmooth(0.3);
        // smoothDim 3.6 blends palette 3 toward 0.
        val dim0 = smoothDim.mod(4f).toInt().coerceIn(0, 3)
        val dim1 = (dim0 + 1) and 3
        val hBlend = SacredJourney.quinticSmooth(smoothDim.mod(4f) - dim0)
        val primary = SacredJourney.lerpColor(SacredJourney.PALETTE_PRIMARY[dim0], SacredJourney.PALETTE_PRIMARY[dim1], hBlend)
        val secondary = SacredJourney.lerpColor(SacredJourney.PALETTE_SECONDARY[dim0], SacredJourney.PALETTE_SECONDARY[dim1], hBlend)
        val tertiary = SacredJourney.lerpColor(SacredJourney.PALETTE_TERTIARY[dim0], SacredJourney.PALETTE_TERTIARY[dim1], hBlend)

        // Act position advances with time and smoothDim. Example: time 10 with smoothDim 0 gives
        // stageTime 1.8, so act 1 blends toward act 2 with actTau 0.8.
        val stageTime = time * 0.18f + smoothDim * 0.65f
        val uAct = stageTime.mod(4f)
        val act0 = uAct.toInt().coerceIn(0, 3)
        val act1 = (act0 + 1) and 3
        val actTau = uAct - act0
        val sAct = SacredJourney.quinticSmooth(actTau)

        val pitchOffset =
            actPitchOffset(act0, time) * (1f - sAct) + actPitchOffset(act1, time) * sAct
        val yawOffset =
            actYawOffset(act0, time) * (1f - sAct) + actYawOffset(act1, time) * sAct
        val rollOffset =
            actRollOffset(act0, time) * (1f - sAct) + actRollOffset(act1, time) * sAct
        val baseCamZ =
            actCamZ(act0, time) * (1f - sAct) + actCamZ(act1, time) * sAct
        val baseFov =
            actFov(act0, time) * (1f - sAct) + actFov(act1, time) * sAct

        // The focal point tilts the camera by 0.16 rad per unit on top of the act offsets; only
        // roll keeps growing with time.
        val pitch =
            pitchOffset + 0.16f * focalY
        val yaw =
            yawOffset + 0.16f * focalX
        val roll =
            time * 0.035f + rollOffset + 0.18f * smoothDim

        // These must be set before projectPoint and rotateNormal run in the loops below.
        sx = sin(pitch)
        cx = cos(pitch)
        sy = sin(yaw)
        cy = cos(yaw)
        sz = sin(roll)
        cz = cos(roll)

        // Loud frames move the camera closer, clamped to 2.75..3.35; fovScale rises with them
        // unclamped.
        camZOffset =
            (baseCamZ - pulse * 0.08f - bassEnergy * 0.05f)
                .coerceIn(2.75f, 3.35f)
        fovScale =
            baseFov + pulse * 0.08f + bassEnergy * 0.04f
        // The centre sits slightly above mid-height and shifts by 5% of size per unit of focal
        // offset.
        centerX = w * 0.5f + focalX * size * 0.05f
        centerY = h * 0.46f + focalY * size * 0.05f
        unit = (0.35f + bassEnergy * 0.024f + pulse * 0.028f) * size

        // Morph cycles A to B to C and back to A, and the three weights sum to 1 in every branch.
        // Example: uMorph 1.5 gives mIdx 1, so A is 0 and weight moves from B to C by
        // quinticSmooth(0.5).
        val uMorph = (time * 0.12f + smoothDim * 0.55f).mod(3f)
        val mIdx = uMorph.toInt().coerceIn(0, 2)
        val mS = SacredJourney.quinticSmooth(uMorph - mIdx)
        val wA: Float; val wB: Float; val wC: Float
        when (mIdx) {
            0 ->  { wA = 1f - mS;  wB = mS;      wC = 0f        }
            1 ->  { wA = 0f;       wB = 1f - mS;  wC = mS        }
            else -> { wA = mS;     wB = 0f;       wC = 1f - mS   }
        }

        // Only camera, morph and palette values go into the snapshot; geometry stays in the
        // arrays.
        state.stageTime = stageTime
        state.actIndex = act0
        state.actBlend = sAct
        state.pitch = pitch
        state.yaw = yaw
        state.roll = roll
        state.camZOffset = camZOffset
        state.fovScale = fovScale
        state.centerX = centerX
        state.centerY = centerY
        state.unit = unit
        state.weightA = wA
        state.weightB = wB
        state.weightC = wC
        state.primaryColor = primary
        state.secondaryColor = secondary
        state.tertiaryColor = tertiary

        // rimWaveBase sets the thickness. dimWave is 1 at smoothDim 0, 0.5 at 1 and 0 at 2, fading
        // pattern A's 12-fold term.
        val meshTime = time * 0.25f
        val rimWaveBase =
            0.055f + bassEnergy * 0.028f + pulse * 0.032f
        val dimWave = 0.5f + 0.5f * cos(PI.toFloat() * 0.5f * smoothDim)
        var index = 0
        while (index < RINGS) {
            val theta = angle[index]
            // Spreads rings evenly over 20 bands; with 128 rings, ring 127 gives 127*20/128 = 19.
            // A null or short bands array falls back to mids.
            val bandIdx = (index * 20 / RINGS).coerceIn(0, 19)
            val localBand = bands?.let { if (bandIdx < it.size) it[bandIdx] else mids } ?: mids
            spineBand[index] = localBand

            // Three candidate spine shapes, each a radius near 0.85 with a 6-, 8- or 10-fold
            // ripple and a z wobble of matching symmetry. The morph weights blend them, so the
            // loop follows the active height pattern.
            val rModeA =
                0.84f +
                    (0.075f + pulse * 0.035f) * cos(6f * theta + 0.42f * meshTime) +
                    dimWave * 0.035f * cos(12f * theta - 0.3f * meshTime)
            val axX = rModeA * cos(theta)
            val axY = rModeA * sin(theta)
            val axZ = (0.065f + bassEnergy * 0.035f) * sin(6f * theta + 0.42f * meshTime)

            val rModeB =
                0.85f +
                    (0.07f + pulse * 0.035f) * cos(8f * theta - meshTime * 0.38f) +
                    sin(16f * theta + meshTime * 0.28f) * 0.032f
            val bxX = rModeB * cos(theta)
            val bxY = rModeB * sin(theta)
            val bxZ = (0.065f + bassEnergy * 0.035f) * cos(8f * theta - 0.38f * meshTime)

            val rModeC =
                0.84f +
                    (0.072f + pulse * 0.035f) * cos(10f * theta + 0.36f * meshTime) +
                    cos(5f * theta - 0.44f * meshTime) * 0.038f
            val cxX = rModeC * cos(theta)
            val cxY = rModeC * sin(theta)
            val cxZ = (0.065f + bassEnergy * 0.035f) * sin(10f * theta + 0.36f * meshTime)

            spineX[index] = axX * wA + bxX * wB + cxX * wC
            spineY[index] = axY * wA + bxY * wB + cxY * wC
            spineZ[index] = axZ * wA + bxZ * wB + cxZ * wC

            // Example: with bassEnergy 0, the sine at 1 and localBand 0, ripple is 0.24*0.35+1 =
            // 1.084.
            val ripple = 0.24f * sin(theta * 8f - meshTime * 2.1f) * (0.35f + bassEnergy * 0.65f) + 1f + 0.22f * localBand
            spineThick[index] = rimWaveBase * ripple
            index++
        }

        // Tangents and a transported normal frame along the closed spine.
        var b = 0
        // The hard-coded 127 for the wrap-around assumes RINGS is 128.
        while (b < RINGS) {
            val prevI = if (b == 0) 127 else b - 1
            val nextI = if (b == 127) 0 else b + 1
            var tx = spineX[nextI] - spineX[prevI]
            var ty = spineY[nextI] - spineY[prevI]
            var tz = spineZ[nextI] - spineZ[prevI]
            val tLen = sqrt(tx * tx + ty * ty + tz * tz).coerceAtLeast(0.0001f)
            tx /= tLen
            ty /= tLen
            tz /= tLen
            tangentX[b] = tx
            tangentY[b] = ty
            tangentZ[b] = tz

            // Ring 0 seeds its frame from the second difference, the direction the spine bends.
            // Each later ring reuses the previous frame, so the frame turns as little as possible
            // along the loop.
            val refX = if (b == 0) spineX[nextI] + spineX[prevI] - 2f * spineX[b] else frameX[b - 1]
            val refY = if (b == 0) spineY[nextI] + spineY[prevI] - 2f * spineY[b] else frameY[b - 1]
            val refZ = if (b == 0) spineZ[nextI] + spineZ[prevI] - 2f * spineZ[b] else frameZ[b - 1]
            // Removing the tangent component and renormalising keeps the frame perpendicular to
            // the tangent; the 0.0001 floor avoids dividing by zero when the reference lines up
            // with the tangent.
            val dotTR = tx * refX + ty * refY + tz * refZ
            var ux = refX - dotTR * tx
            var uy = refY - dotTR * ty
            var uz = refZ - dotTR * tz
            val uLen = sqrt(ux * ux + uy * uy + uz * uz).coerceAtLeast(0.0001f)
            ux /= uLen
            uy /= uLen
            uz /= uLen
            frameX[b] = ux
            frameY[b] = uy
            frameZ[b] = uz
            b++
        }

        // Angle between the last transported frame and the first one, spread over the loop below.
        val last = 127
        // The dot with tangent 0 is recomputed per axis; all three are the same value and project
        // the last frame onto ring 0's normal plane.
        var closeX = frameX[last] * tangentX[0] + frameY[last] * tangentY[0] + frameZ[last] * tangentZ[0]
        closeX = frameX[last] - closeX * tangentX[0]
        var closeY = frameX[last] * tangentX[0] + frameY[last] * tangentY[0] + frameZ[last] * tangentZ[0]
        closeY = frameY[last] - closeY * tangentY[0]
        var closeZ = frameX[last] * tangentX[0] + frameY[last] * tangentY[0] + frameZ[last] * tangentZ[0]
        closeZ = frameZ[last] - closeZ * tangentZ[0]
        val closeLen = sqrt(closeX * closeX + closeY * closeY + closeZ * closeZ).coerceAtLeast(0.00001f)
        closeX /= closeLen
        closeY /= closeLen
        closeZ /= closeLen

        // cross is close × frame0, so closure is the signed angle from the projected last frame to
        // the first frame about tangent 0, in -π..π.
        var crossX = frameZ[0] * closeY - frameY[0] * closeZ
        var crossY = frameX[0] * closeZ - frameZ[0] * closeX
        var crossZ = frameY[0] * closeX - frameX[0] * closeY
        var dot = frameX[0] * closeX + frameY[0] * closeY + frameZ[0] * closeZ
        val closure = atan2(
            tangentX[0] * crossX + tangentY[0] * crossY + tangentZ[0] * crossZ,
            dot,
        )

        val epsR = 0.025f
        val epsA = 0.049087387f
        index = 0
        while (index < RINGS) {
            val tx = tangentX[index]
            val ty = tangentY[index]
            val tz = tangentZ[index]
            // Each frame turns about its tangent by a share of closure proportional to its index:
            // ring 0 by none, ring 64 by half, ring 127 by 127/128. This spreads the twist along
            // the loop instead of leaving it at the seam.
            val correction = closure * index / RINGS
            val cosC = cos(correction)
            val sinC = sin(correction)
            // Rodrigues rotation without the tangent term, which is zero because the frame is
            // already perpendicular to the tangent.
            val ux = frameX[index] * cosC + (ty * frameZ[index] - tz * frameY[index]) * sinC
            val uy = frameY[index] * cosC + (tz * frameX[index] - tx * frameZ[index]) * sinC
            val uz = frameZ[index] * cosC + (tx * frameY[index] - ty * frameX[index]) * sinC

            val theta = angle[index]
            val localBand = spineBand[index]
            val rimX = spineX[index]
            val rimY = spineY[index]
            val rimZ = spineZ[index]
            var j = 0
            while (j < SIDES) {
                val vIdx = index * SIDES + j
                val rNorm = radialZone[j]
                // Four samples per vertex: here, one step outward, one step inward and one step
                // forward in angle.
                val h = evaluateCymaticHeight(
                    rNorm,
                    theta,
                    meshTime,
                    wA,
                    wB,
                    wC,
                    bassEnergy,
                    mids,
                    treble,
                    pulse,
                    localBand,
                )
                // The outer sample is clamped to 1.02, so for the rim side (rNorm 1.0) it is taken
                // at 1.02 while the inner one is at 0.975. The 0.02 inner clamp never binds, since
                // rNorm starts at 0.125.
                val hR =
                    evaluateCymaticHeight(
                        (rNorm + epsR).coerceAtMost(1.02f),
                        theta,
                        meshTime,
                        wA,
                        wB,
                        wC,
                        bassEnergy,
                        mids,
                        treble,
                        pulse,
                        localBand,
                    )
                val hRPrev =
                    evaluateCymaticHeight(
                        (rNorm - epsR).coerceAtLeast(0.02f),
                        theta,
                        meshTime,
                        wA,
                        wB,
                        wC,
                        bassEnergy,
                        mids,
                        treble,
                        pulse,
                        localBand,
                    )
                val hA =
                    evaluateCymaticHeight(
                        rNorm,
                        theta + epsA,
                        meshTime,
                        wA,
                        wB,
                        wC,
                        bassEnergy,
                        mids,
                        treble,
                        pulse,
                        localBand,
                    )

                // Central difference along the radius, forward difference along the angle, and the
                // second radial difference for the Laplacian.
                val dhdr = (hR - hRPrev) / (2f * epsR)
                val dhdtheta = (hA - h) / epsA
                val laplacian = (hR - 2f * h + hRPrev) / (epsR * epsR)
                // Radial slope nudges vertices in or out, and the frame adds a small sway peaking
                // at mid-radius, so the surface is not a pure height field.
                val radialDisplace =
                    1f + 0.14f * dhdr + 0.04f * ux * sin(PI.toFloat() * rNorm)

                // Each vertex lies on the line from the origin to its ring's spine point, scaled
                // by rNorm. z mixes the spine wobble (times rNorm squared, so the centre stays
                // flat), the wave height and a 0.02-scaled frame term.
                val pxWorld = rimX * rNorm * radialDisplace
                val pyWorld = rimY * rNorm * radialDisplace
                val pzWorld = rNorm * rNorm * rimZ + h + (ux * rNorm + uy * (1f - rNorm) + uz * 0.5f) * 0.02f

                vx[vIdx] = pxWorld
                vy[vIdx] = pyWorld
                vz[vIdx] = pzWorld

                val ca = cos(theta)
                val sa = sin(theta)
                // For the innermost side (rNorm 0.125), invR is 1/0.15 rather than 8, bounding the
                // angular term.
                val invR = 1f / rNorm.coerceAtLeast(0.15f)
                // Normal from the height gradient with z fixed at -1, then normalised; 2.4
                // exaggerates the radial slope and 0.65 damps the angular one.
                var nxLoc = -dhdr * ca * 2.4f + dhdtheta * sa * invR * 0.65f
                var nyLoc = -dhdr * sa * 2.4f - dhdtheta * ca * invR * 0.65f
                var nzLoc = -1f
                val nLen = sqrt(nxLoc * nxLoc + nyLoc * nyLoc + nzLoc * nzLoc).coerceAtLeast(0.0001f)
                vnx[vIdx] = nxLoc / nLen
                vny[vIdx] = nyLoc / nLen
                vnz[vIdx] = nzLoc / nLen

                // Concave dips (negative Laplacian) and steep slopes raise the value, clamped to
                // 0..1.4.
                vCurvature[vIdx] = (-0.045f * laplacian + 0.55f * abs(dhdr)).coerceIn(0f, 1.4f)
                j++
            }
            index++
        }

        // Petal vertices start at TUBE_VERTICES, in layers of eight. With 24 petals, layers 0, 1
        // and 2 centre near radius 0.28, 0.54 and 0.78.
        val pBase = TUBE_VERTICES
        var node = 0
        while (node < PETAL_COUNT) {
            val layer = node / 8
            val idxInLayer = node % 8
            // Eight petals per layer sit π/4 apart; layer 1 turns opposite to the others, and each
            // layer has a fixed angular offset.
            val symAngle = idxInLayer * (PI.toFloat() / 4f) + meshTime * (if (layer == 1) -0.16f else 0.14f) + layer * 0.392699f
            // node % 20 reaches 19. As in the ring loop, a bands array shorter than 20 falls back
            // to mids for the missing bands.
            val bandVal = bands?.getOrNull(node % 20) ?: mids
            val radialNorm =
                when (layer) {
                    0 -> 0.28f + 0.04f * cos(meshTime * 0.8f + idxInLayer)
                    1 -> 0.54f + 0.05f * sin(meshTime * 0.7f - idxInLayer)
                    else -> 0.78f + 0.04f * cos(meshTime * 0.9f + idxInLayer)
                }
            // The base is pulled back by 45% of length, so each petal straddles radialDist.
            val radialDist = radialNorm * (0.84f + bassEnergy * 0.05f + pulse * 0.06f)
            val nodeH = evaluateCymaticHeight(
                radialNorm,
                symAngle,
                meshTime,
                wA,
                wB,
                wC,
                bassEnergy,
                mids,
                treble,
                pulse,
                bandVal,
            )
            val nodeLen =
                0.095f + layer * 0.024f
            val length = nodeLen * (1f + pulse * 0.25f + bandVal * 0.2f)
            val width =
                0.052f + layer * 0.015f
            val pw = width * (1f + bassEnergy * 0.14f)

            // (tx, ty) is perpendicular to the petal's radial axis and spreads the two side
            // vertices by pw.
            val ca = cos(symAngle)
            val sa = sin(symAngle)
            val tx = -sa
            val ty = ca
            val baseX = (radialDist - length * 0.45f) * ca
            val baseY = (radialDist - length * 0.45f) * sa
            // Smaller z is nearer the camera, so petals sit in front of the surface height at
            // their node, outer layers more so; side vertices sit 0.012 further forward.
            val baseZ = nodeH - 0.03f - layer * 0.012f

            // Vertex 0 is the base, 1 and 2 are the sides at 52% of length, and 3 is the tip.
            val v0 = pBase + node * 4
            vx[v0] = baseX
            vy[v0] = baseY
            vz[v0] = baseZ

            vx[v0 + 1] = baseX + 0.52f * length * ca + tx * pw
            vy[v0 + 1] = baseY + 0.52f * length * sa + ty * pw
            vz[v0 + 1] = baseZ - 0.012f

            vx[v0 + 2] = baseX + 0.52f * length * ca - tx * pw
            vy[v0 + 2] = baseY + 0.52f * length * sa - ty * pw
            vz[v0 + 2] = baseZ - 0.012f

            vx[v0 + 3] = baseX + ca * length
            vy[v0 + 3] = baseY + sa * length
            vz[v0 + 3] = baseZ

            // All four vertices share a normal tilted inward from facing the camera; (0.35, 0.936)
            // is close to unit length.
            val nxFlow = -ca * 0.35f
            val nyFlow = -sa * 0.35f
            val nzFlow = -0.936f
            var k = 0
            while (k < 4) {
                vnx[v0 + k] = nxFlow
                vny[v0 + k] = nyFlow
                vnz[v0 + k] = nzFlow
                vCurvature[v0 + k] = 0.85f + bandVal * 0.35f
                k++
            }
            node++
        }

        val r1 = SacredJourney.redOf(primary)
        val g1 = SacredJourney.greenOf(primary)
        val b1 = SacredJourney.blueOf(primary)
        val r2 = SacredJourney.redOf(secondary)
        val g2 = SacredJourney.greenOf(secondary)
        val b2 = SacredJourney.blueOf(secondary)
        val r3 = SacredJourney.redOf(tertiary)
        val g3 = SacredJourney.greenOf(tertiary)
        val b3 = SacredJourney.blueOf(tertiary)

        // Two fixed light directions in view space; lighting negates the dot product because
        // normals face negative z.
        val lx1 = -0.38f
        val ly1 = -0.52f
        val lz1 = -0.76f
        val lx2 = 0.48f
        val ly2 = 0.36f
        val lz2 = -0.80f

        var i = 0
        while (i < TOTAL_VERTICES) {
            // Projection and colour share one pass, and the viewZ filled here feeds the depth
            // sorts.
            projectPoint(vx[i], vy[i], vz[i])
            surface[i * 2] = px
            surface[i * 2 + 1] = py
            viewZ[i] = pz

            rotateNormal(vnx[i], vny[i], vnz[i])
            // facing measures how directly the rotated normal points along the view axis; fresnel
            // grows toward grazing angles.
            val facing = abs(rnz).coerceIn(0f, 1f)
            val slope = (1f - facing).coerceIn(0f, 1f)
            val fresnel = slope.pow(1.65f)
            val curv = vCurvature[i]

            val ndotl1 = max(0f, -(rnx * lx1 + rny * ly1 + rnz * lz1))
            val ndotl2 = max(0f, -(rnx * lx2 + rny * ly2 + rnz * lz2))
            // A sharp key highlight boosted by pulse and treble, and a broader fill highlight
            // boosted by bass.
            val spec1 = ndotl1.pow(14f) * (0.62f + pulse * 0.48f + treble * 0.3f)
            val spec2 = ndotl2.pow(9f) * (0.38f + bassEnergy * 0.28f)
            val caustic = (0.68f * curv + 0.75f * fresnel).coerceIn(0f, 1.25f)
            val specTotal = (spec1 + spec2 + 0.38f * caustic).coerceIn(0f, 1.35f)

            // Surface index is ring*SIDES+side, so division and remainder recover both.
            if (i < TUBE_VERTICES) {
                val ringIdx = i / SIDES
                val sideIdx = i % SIDES
                val rNorm = radialZone[sideIdx]
                val bandBoost = spineBand[ringIdx]

                // The phase varies with slope, radius, ring and time, sweeping the tint across the
                // three palette colours; the third weight favours grazing and curved areas.
                val iridPhase =
                    2.4f * slope +
                        2.1f * rNorm +
                        0.049087387f * ringIdx +
                        0.18f * time
                val wCol1 = (0.5f + 0.5f * cos(iridPhase)).pow(1.1f)
                val wCol2 = (0.5f + 0.5f * sin(1.35f * iridPhase)).pow(1.1f)
                val wCol3 = fresnel + 0.25f * curv
                val sumW = (wCol1 + wCol2 + wCol3).coerceAtLeast(0.001f)

                val tintR = (r1 * wCol1 + r2 * wCol2 + r3 * wCol3) / sumW
                val tintG = (g1 * wCol1 + g2 * wCol2 + g3 * wCol3) / sumW
                val tintB = (b1 * wCol1 + b2 * wCol2 + b3 * wCol3) / sumW

                // Moves the tint 20% to 85% toward a near-white pearl colour, more where caustic
                // and highlight are strong.
                val pearlMix = (0.28f + 0.42f * caustic + specTotal * 0.25f).coerceIn(0.2f, 0.85f)
                val baseR = (1f - pearlMix) * tintR + pearlMix * 236f
                val baseG = (1f - pearlMix) * tintG + pearlMix * 244f
                val baseB = (1f - pearlMix) * tintB + pearlMix * 252f

                val shade =
                    (0.28f + 0.46f * ndotl1 +
                        0.44f * caustic + 0.16f * bandBoost)
                        .coerceIn(0.24f, 1.18f)

                val specHighlight = 76f * specTotal
                // Channel clamps stay below 255 and above small floors, so the surface never
                // reaches pure black or white.
                val rr = (baseR * shade + specHighlight).toInt().coerceIn(10, 244)
                val gg = (baseG * shade + specHighlight).toInt().coerceIn(14, 247)
                val bb = (baseB * shade + specHighlight * 1.04f).toInt().coerceIn(20, 252)

                // Alpha rises on concentric crests travelling across the radius, on highlights and
                // on pulse, kept within 22..182.
                val ringCrest = 0.5f + 0.5f * cos(4.5f * rNorm * PI.toFloat() - meshTime * 1.5f)
                val alpha = (
                    26f + 78f * caustic + 48f * specTotal +
                        28f * ringCrest + 16f * pulse
                    ).toInt().coerceIn(22, 182)

                colours[i] = SacredJourney.argbOf(alpha, rr, gg, bb)
            } else {
                // Base and tip (vertices 0 and 3) get coreFactor 0.45, side vertices 1.
                val petalIdx = (i - TUBE_VERTICES) / 4
                val vertInPetal = (i - TUBE_VERTICES) % 4
                val layer = petalIdx / 8
                val coreFactor =
                    when (vertInPetal) {
                        0, 3 -> 0.45f
                        else -> 1f
                    }

                // Layer 0 takes the primary colour, layer 1 the tertiary and others the secondary,
                // at 45% strength plus a fixed lift scaled by coreFactor.
                val cMixR =
                    0.45f *
                        when (layer) {
                            0 -> r1
                            1 -> r3
                            else -> r2
                        }
                val cMixG =
                    0.45f *
                        when (layer) {
                            0 -> g1
                            1 -> g3
                            else -> g2
                        }
                val cMixB =
                    0.45f *
                        when (layer) {
                            0 -> b1
                            1 -> b3
                            else -> b2
                        }

                val rr = (cMixR + 133.1f * coreFactor).toInt().coerceIn(24, 246)
                val gg = (cMixG + 135.3f * coreFactor).toInt().coerceIn(28, 248)
                val bb = (cMixB + 138.6f * coreFactor).toInt().coerceIn(34, 252)
                // Example: with pulse 0, a side vertex gets alpha 34+92 = 126 and a base vertex
                // 34+41.4, truncated to 75.
                val alpha = (34f + 92f * coreFactor + pulse * 36f).toInt().coerceIn(28, 176)
                colours[i] = SacredJourney.argbOf(alpha, rr, gg, bb)
            }
            i++
        }

        var ring = 0
        while (ring < RINGS) {
            var sumZ = 0f
            val base = ring * SIDES
            var j = 0
            while (j < SIDES) {
                sumZ += viewZ[base + j]
                j++
            }
            // 0.125 averages eight sides, so this assumes SIDES is 8.
            ringDepth[ring] = sumZ * 0.125f
            ring++
        }
        // Insertion sorts, farthest first.
        var ro = 1
        // Strict < keeps rings of equal depth in their previous order.
        while (ro < RINGS) {
            val keyRing = ringOrder[ro]
            val keyZ = ringDepth[keyRing]
            var so = ro - 1
            while (so >= 0 && ringDepth[ringOrder[so]] < keyZ) {
                ringOrder[so + 1] = ringOrder[so]
                so--
            }
            ringOrder[so + 1] = keyRing
            ro++
        }
        // Petal depth is the mean of its four vertices, sorted below the same way as rings.
        var p = 0
        while (p < PETAL_COUNT) {
            val v0 = pBase + p * 4
            petalDepth[p] = (viewZ[v0] + viewZ[v0 + 1] + viewZ[v0 + 2] + viewZ[v0 + 3]) * 0.25f
            p++
        }
        var po = 1
        while (po < PETAL_COUNT) {
            val keyPetal = petalOrder[po]
            val keyZ = petalDepth[keyPetal]
            var so = po - 1
            while (so >= 0 && petalDepth[petalOrder[so]] < keyZ) {
                petalOrder[so + 1] = petalOrder[so]
                so--
            }
            petalOrder[so + 1] = keyPetal
            po++
        }

        // Merge petals into the ring order by depth.
        var triIdx = 0
        // Both lists run farthest first. Before each ring goes out, every petal at least as far as
        // that ring is emitted, giving one painter's order; petals nearer than every ring follow
        // after the loop.
        var pCursor = 0
        ro = 0
        while (ro < RINGS) {
            val ringI = ringOrder[ro]
            val ringZ = ringDepth[ringI]
            while (pCursor < PETAL_COUNT && petalDepth[petalOrder[pCursor]] >= ringZ) {
                val pp = petalOrder[pCursor++]
                // v0 is the petal's base; its two triangles are base–side1–tip and base–tip–side2.
                val v0 = pBase + pp * 4
                // Petal quad → 2 triangles
                sortedTriangles[triIdx++] = v0.toShort()
                sortedTriangles[triIdx++] = (v0 + 1).toShort()
                sortedTriangles[triIdx++] = (v0 + 3).toShort()
                sortedTriangles[triIdx++] = v0.toShort()
                sortedTriangles[triIdx++] = (v0 + 3).toShort()
                sortedTriangles[triIdx++] = (v0 + 2).toShort()
            }
            // Each ring's quads join it to the next ring, wrapping the last ring back to 0, and
            // are sorted among themselves far to near.
            val nextI = (ringI + 1) % RINGS
            val baseA = ringI * SIDES
            val baseB = nextI * SIDES
            var j = 0
            while (j < SIDES) {
                val nextJ = (j + 1) % SIDES
                // The depth for side j averages four corners using side j+1, wrapping 7 to 0.
                sideDepth[j] = (viewZ[baseA + j] + viewZ[baseB + j] + viewZ[baseA + nextJ] + viewZ[baseB + nextJ]) * 0.25f
                sideOrder[j] = j
                j++
            }
            var so = 1
            while (so < SIDES) {
                val keySide = sideOrder[so]
                val keyZ = sideDepth[keySide]
                var sj = so - 1
                while (sj >= 0 && sideDepth[sideOrder[sj]] < keyZ) {
                    sideOrder[sj + 1] = sideOrder[sj]
                    sj--
                }
                sideOrder[sj + 1] = keySide
                so++
            }
            for (s2 in 0 until SIDES) {
                val j2 = sideOrder[s2]
                // Side 7 maps to 6, so no quad joins the rim back to the innermost side 0. Each
                // ring still emits SIDES quads, which the buffer size counts on; each quad spans
                // the two rings between sides jv and jv+1.
                val jv = if (j2 == 7) j2 - 1 else j2
                val a0 = baseA + jv
                val a1 = baseB + jv
                val c0 = baseA + jv + 1
                val c1 = baseB + jv + 1
                // Ring quad → 2 triangles
                sortedTriangles[triIdx++] = a0.toShort()
                sortedTriangles[triIdx++] = a1.toShort()
                sortedTriangles[triIdx++] = c0.toShort()
                sortedTriangles[triIdx++] = c0.toShort()
                sortedTriangles[triIdx++] = a1.toShort()
                sortedTriangles[triIdx++] = c1.toShort()
            }
            ro++
        }
        while (pCursor < PETAL_COUNT) {
            val pp = petalOrder[pCursor++]
            val v0 = pBase + pp * 4
            // Leftover petal quad → 2 triangles
            sortedTriangles[triIdx++] = v0.toShort()
            sortedTriangles[triIdx++] = (v0 + 1).toShort()
            sortedTriangles[triIdx++] = (v0 + 3).toShort()
            sortedTriangles[triIdx++] = v0.toShort()
            sortedTriangles[triIdx++] = (v0 + 3).toShort()
            sortedTriangles[triIdx++] = (v0 + 2).toShort()
        }
        // With 128 rings, 8 sides and 24 petals this reaches the full 6288.
        sortedTriangleCount = triIdx

        return state
    }

    /**
     * Last frame's values for the renderer; the defaults match the engine's initial camera and a
     * morph fully on pattern A.
     */
    class FrameState {
        var stageTime = 0f
        var actIndex = 0
        var actBlend = 0f
        var pitch = 0f
        var yaw = 0f
        var roll = 0f
        var camZOffset = 3f
        var fovScale = 3.4f
        var centerX = 0f
        var centerY = 0f
        var unit = 1f
        var weightA = 1f
        var weightB = 0f
        var weightC = 0f
        var primaryColor = 0
        var secondaryColor = 0
        var tertiaryColor = 0
    }
}
