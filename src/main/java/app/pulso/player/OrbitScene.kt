/*
 * Draws one frame of the orbit mode and routes touch input into the orbit state. Each call to draw
 * measures a clamped time step and advances OrbitKinematics, which may return a pulse that starts
 * a shockwave in MandalaScene. It then reads one snapshot of the kinematics fields. If the AGSL
 * shader compiled and the canvas is hardware-accelerated, those values become uniforms for a
 * single full-screen ray-marched tunnel rectangle. Otherwise it paints a near-black background and
 * layers the fluid surfaces, the mandala and the SacredJourney on top. Frame timing and the three
 * tint buffers persist from one draw call to the next.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.os.Build
import android.util.Log

/**
 * Orquestador del modo Órbita. Avanza la cinemática y dibuja el túnel AGSL
 * cuando el lienzo tiene aceleración por hardware; si no, delega el dibujo en
 * [MandalaScene] y [SacredJourney].
 */
class OrbitScene(context: Context) {

    /** Cinemática del orbe. */
    internal val kinematics = OrbitKinematics()

    /** Viaje sagrado. */
    internal val journey = SacredJourney()

    /** Mandala sacro y superficies fluidas. */
    private val mandala = MandalaScene(context)

    /**
     * Reused for every shader frame; the shader is attached only for the duration of one drawRect.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Solid-colour paint used only on the non-shader path.
     */
    private val fallback = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Zero means no frame has been drawn yet, which makes the first draw use a fixed 1/60 s step.
     */
    private var lastFrame = 0L

    /**
     * Compiled once at construction. It stays null below API 33 or when compilation throws (logged
     * as a warning), and in that case every frame takes the fallback path.
     */
    private val psychedelicShader: RuntimeShader? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        runCatching {
            RuntimeShader(AGSL_PSYCHEDELIC_TUNNEL)
        }.onFailure { Log.w("ChetukifyOrbit", "AGSL compilation failed", it) }.getOrNull()
    } else null

    /**
     * Per-frame RGB outputs of updateTints in the 0..1 range, kept as fields so nothing is
     * allocated while drawing.
     */
    private val tintA = FloatArray(3)
    private val tintB = FloatArray(3)
    private val tintC = FloatArray(3)

    /**
     * Read straight from the kinematics on each access; the fallback drawers receive it as the
     * discrete dimension, while the shader uses the continuous smoothDim.
     */
    val dimensionIndex: Int
        get() = kinematics.dimensionIndex

    /**
     * The size of DIMENSION_NAMES is passed as the dimension count. When the kinematics call
     * returns true, a fixed-strength 0.82 shockwave is started in the mandala.
     */
    fun onTouchInteraction(x: Float, y: Float, active: Boolean, resetRequested: Boolean) {
        if (kinematics.onTouchInteraction(x, y, active, resetRequested, DIMENSION_NAMES.size)) {
            mandala.triggerShockwave(0.82f)
        }
    }

    /**
     * Must be called once per rendered frame, because each call advances time and kinematics. size
     * only offsets the camera on the shader path but is passed on to the mandala in the fallback
     * path.
     */
    fun draw(
        canvas: Canvas,
        w: Float,
        h: Float,
        cx: Float,
        cy: Float,
        size: Float,
        playing: Boolean,
        source: AudioFrame,
        smoothed: FloatArray,
        phase: Float,
        animatorsEnabled: Boolean,
    ) {
        val now = System.nanoTime()
        // The elapsed time is converted from nanoseconds to seconds and clamped to 0.001..0.05.
        // For example, 20 ms gives 0.02, a 300 ms stall after a pause is capped at 0.05 so motion
        // does not jump, and identical timestamps give 0.001 rather than zero.
        val dt = if (lastFrame != 0L) ((now - lastFrame) / 1_000_000_000f).coerceIn(0.001f, 0.05f) else 0.016666668f
        lastFrame = now

        // Avance de la cinemática; un valor positivo dispara una onda de choque.
        val impactPulse = kinematics.advanceState(dt, playing, source, animatorsEnabled)
        // Only a positive pulse starts a shockwave, and its strength is the pulse value itself.
        if (impactPulse > 0f) {
            mandala.triggerShockwave(impactPulse)
        }
        // The values are read after advanceState so that both rendering paths see this frame's
        // updated state, taken once from the same snapshot.
        val stateTime = kinematics.time
        val bass = kinematics.bass
        val mids = kinematics.mids
        val treble = kinematics.treble
        val impact = kinematics.impact
        val smoothDim = kinematics.smoothDim
        val camX = kinematics.cameraX
        val camY = kinematics.cameraY

        val shader = psychedelicShader
        // All three conditions are required. The shader is null below API 33 or after a compile
        // failure, and RuntimeShader drawing is supported only on hardware-accelerated canvases,
        // such as a software-rendered bitmap canvas would not be.
        val canUseShader = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shader != null && canvas.isHardwareAccelerated

        if (canUseShader) {
            // Clamping to 1 keeps the resolution positive, since the shader divides by the short
            // side and by the height.
            shader!!.setFloatUniform("uResolution", w.coerceAtLeast(1f), h.coerceAtLeast(1f))
            // The shader measures pixel coordinates from this point. A camera offset of 1 on a
            // size of 400 moves the tunnel centre by 20 px.
            shader.setFloatUniform("uCenter", cx + camX * size * 0.05f, cy + camY * size * 0.05f)
            shader.setFloatUniform("uTime", stateTime)
            // In the shader, bass and impact enlarge the fractal fold scale, shrink the tunnel
            // radius and shorten the focal length, which widens the view. Treble scales the
            // specular highlight, and mids add twist and neon seams.
            shader.setFloatUniform("uBass", bass)
            shader.setFloatUniform("uMids", mids)
            shader.setFloatUniform("uTreble", treble)
            shader.setFloatUniform("uImpact", impact)
            // The shader takes this value mod 4 and smoothstep-blends two adjacent world presets,
            // wrapping from preset 3 back to 0; for example, 3.5 mixes presets 3 and 0 equally.
            shader.setFloatUniform("uDim", smoothDim)
            shader.setFloatUniform("uMorph", kinematics.morph)
            shader.setFloatUniform("uIntensity", kinematics.intensity)
            // The shader uses only the positive part of build, which raises the kaleidoscope
            // amount, twist rate, roll, centre flare and glow gain.
            shader.setFloatUniform("uBuild", kinematics.build)
            // Four shock slots are sent as float4, so both arrays need at least four entries. The
            // shader adds a slot only when its radius is above zero, placing the ring at camera
            // depth plus radius times 5.2 and weighting it by the matching strength.
            shader.setFloatUniform("uShockR", kinematics.shockRadii[0], kinematics.shockRadii[1], kinematics.shockRadii[2], kinematics.shockRadii[3])
            shader.setFloatUniform("uShockS", kinematics.shockStrengths[0], kinematics.shockStrengths[1], kinematics.shockStrengths[2], kinematics.shockStrengths[3])

            // This must run before the three uploads below, because they read the tint buffers
            // this call fills.
            updateTints(smoothDim)
            shader.setFloatUniform("uTintA", tintA[0], tintA[1], tintA[2])
            shader.setFloatUniform("uTintB", tintB[0], tintB[1], tintB[2])
            shader.setFloatUniform("uTintC", tintC[0], tintC[1], tintC[2])

            paint.shader = shader
            canvas.drawRect(0f, 0f, w, h, paint)
            // The shader is cleared after the draw so the reused paint does not keep a reference
            // to it between frames.
            paint.shader = null
        } else {
            // The near-black background is painted first because the three fallback drawers layer
            // on top of it.
            fallback.color = Color.rgb(1, 2, 5)
            canvas.drawRect(0f, 0f, w, h, fallback)

            // Superficies fluidas.
            mandala.drawFluidSurfaces(canvas, w, h, cx, cy, bass, mids, source.energy, animatorsEnabled, dimensionIndex, impact, smoothDim)
            // Mandala sacro.
            mandala.drawSacredMandala(canvas, w, h, cx, cy, size, bass, mids, treble, source.energy, stateTime, animatorsEnabled, smoothed, camX, camY, dimensionIndex, false, impact, dt, smoothDim)
            // Viaje sagrado.
            journey.draw(canvas, w, h, stateTime, bass, impact, dimensionIndex, camX, camY, mids, treble, smoothed, smoothDim, false)
        }
    }

    /**
     * Interpolates each of the three palettes between the current dimension and the next one,
     * using the fractional part of smoothDim eased by quinticSmooth. Each palette must therefore
     * have at least four entries.
     */
    private fun updateTints(smoothDim: Float) {
        // Kotlin's mod with a positive divisor never returns a negative result, so -0.5 maps to
        // 3.5 and 5.5 maps to 1.5.
        val dimPos = smoothDim.mod(4f)
        // The clamp keeps the index inside the four palette slots even if dimPos truncates to 4.
        val t = dimPos.toInt().coerceIn(0, 3)
        // Masking with 3 wraps the index, so dimension 3 blends toward 0; for smoothDim 2.25, t is
        // 2, nextDim is 3 and the raw blend factor is 0.25 before easing.
        val nextDim = (t + 1) and 3
        val mSmooth = SacredJourney.quinticSmooth(dimPos - t)

        writeTint(tintA, SacredJourney.lerpColor(SacredJourney.PALETTE_PRIMARY[t], SacredJourney.PALETTE_PRIMARY[nextDim], mSmooth))
        writeTint(tintB, SacredJourney.lerpColor(SacredJourney.PALETTE_SECONDARY[t], SacredJourney.PALETTE_SECONDARY[nextDim], mSmooth))
        writeTint(tintC, SacredJourney.lerpColor(SacredJourney.PALETTE_TERTIARY[t], SacredJourney.PALETTE_TERTIARY[nextDim], mSmooth))
    }

    /**
     * Unpacks a packed colour into three 0..1 floats; for example, a channel of 255 becomes 1.0
     * and 128 becomes about 0.502.
     */
    private fun writeTint(out: FloatArray, color: Int) {
        out[0] = SacredJourney.redOf(color) / 255f
        out[1] = SacredJourney.greenOf(color) / 255f
        out[2] = SacredJourney.blueOf(color) / 255f
    }

    companion object {
        /**
         * Every pixel is mapped to coordinates centred on uCenter and scaled by the shorter side,
         * then rolled, kaleidoscope-folded and lens-pumped. A camera flying along splinePath looks
         * three units ahead and marches up to 54 steps, or until the distance passes 26. The scene
         * is a folded fractal whose distance is intersected with a tube around the spline, and
         * glow plus shock-ring light build up along the way. Hits are shaded with normals,
         * fresnel, specular and seams. Then fog, a rational tone curve, a rim, a vignette, a
         * vertical falloff and a small dither are applied.
         */
        const val AGSL_PSYCHEDELIC_TUNNEL = """
uniform float2 uResolution;
uniform float2 uCenter;
uniform float uTime;
uniform float uBass;
uniform float uMids;
uniform float uTreble;
uniform float uImpact;
uniform float uDim;
uniform float uMorph;
uniform float uIntensity;
uniform float uBuild;
uniform float4 uShockR;
uniform float4 uShockS;
uniform float3 uTintA;
uniform float3 uTintB;
uniform float3 uTintC;

float3 palette(float t, float3 a, float3 b, float3 c, float3 d) {
    return a + b * cos(6.2831853 * (c * t + d));
}

float2 splinePath(float z) {
    return float2(sin(z * 0.13) * 1.1 + sin(z * 0.041) * 1.7,
                  cos(z * 0.11) * 0.9 + sin(z * 0.057) * 1.2);
}

float2 rotate2d(float2 p, float a) {
    float ca = cos(a), sa = sin(a);
    return float2(ca * p.x - sa * p.y, sa * p.x + ca * p.y);
}

float2 kaleido(float2 p, float n) {
    float a = atan(p.y, p.x + 1e-5);
    float r = length(p);
    float seg = 6.2831853 / max(n, 1.0);
    a = mod(a, seg);
    a = abs(a - seg * 0.5);
    return float2(cos(a), sin(a)) * r;
}

void getWorld(int idx, out float s, out float tun, out float kseg, out float kamt, out float twistK,
              out float3 a, out float3 b, out float3 c, out float3 d, out float3 fog) {
    if (idx == 0) {
        s = 1.12; tun = 1.15; kseg = 1.0; kamt = 0.0; twistK = 0.020;
        a = float3(0.55, 0.50, 0.62); b = float3(0.45, 0.45, 0.42);
        c = float3(1.0, 1.0, 1.0);    d = float3(0.00, 0.33, 0.67); fog = float3(0.020, 0.012, 0.050);
    } else if (idx == 1) {
        s = 1.25; tun = 1.10; kseg = 6.0; kamt = 0.85; twistK = 0.035;
        a = float3(0.50, 0.55, 0.56); b = float3(0.50, 0.45, 0.42);
        c = float3(1.0, 1.0, 0.80);   d = float3(0.15, 0.20, 0.35); fog = float3(0.000, 0.026, 0.040);
    } else if (idx == 2) {
        s = 1.32; tun = 1.20; kseg = 8.0; kamt = 1.00; twistK = 0.050;
        a = float3(0.62, 0.42, 0.36); b = float3(0.50, 0.40, 0.40);
        c = float3(1.0, 0.90, 0.80);   d = float3(0.00, 0.10, 0.25); fog = float3(0.060, 0.012, 0.030);
    } else {
        s = 1.18; tun = 1.05; kseg = 12.0; kamt = 0.72; twistK = 0.080;
        a = float3(0.45, 0.40, 0.60); b = float3(0.50, 0.45, 0.50);
        c = float3(0.90, 1.0, 1.10);   d = float3(0.60, 0.75, 0.90); fog = float3(0.020, 0.000, 0.060);
    }
}

void blendWorld(float m, out float s, out float tun, out float kseg, out float kamt, out float twistK,
                out float3 a, out float3 b, out float3 c, out float3 d, out float3 fog) {
    float pos = mod(m, 4.0);
    if (pos < 0.0) pos += 4.0;
    int i0 = int(floor(pos));
    int i1 = (i0 + 1) - 4 * int(floor(float(i0 + 1) * 0.25));
    float f = pos - float(i0);
    f = f * f * (3.0 - 2.0 * f);

    float s0, tun0, kseg0, kamt0, twistK0;
    float3 a0, b0, c0, d0, fog0;
    getWorld(i0, s0, tun0, kseg0, kamt0, twistK0, a0, b0, c0, d0, fog0);

    float s1, tun1, kseg1, kamt1, twistK1;
    float3 a1, b1, c1, d1, fog1;
    getWorld(i1, s1, tun1, kseg1, kamt1, twistK1, a1, b1, c1, d1, fog1);

    s = mix(s0, s1, f);
    tun = mix(tun0, tun1, f);
    kseg = mix(kseg0, kseg1, f);
    kamt = mix(kamt0, kamt1, f);
    twistK = mix(twistK0, twistK1, f);
    a = mix(a0, a1, f);
    b = mix(b0, b1, f);
    c = mix(c0, c1, f);
    d = mix(d0, d1, f);
    fog = mix(fog0, fog1, f);
}

float4 fractalDE(float3 p, float sVal) {
    float sc = 1.0;
    float4 orb = float4(1000.0);
    for (int i = 0; i < 6; i++) {
        p = -1.0 + 2.0 * fract(0.5 * p + 0.5);
        float r2 = dot(p, p);
        orb = min(orb, float4(abs(p), r2));
        float k = sVal / max(r2, 1e-4);
        p *= k;
        sc *= k;
    }
    float d = 0.25 * abs(p.y) / sc;
    return float4(d, orb.x, orb.y, orb.w);
}

float4 mapScene(float3 p, float sVal, float tunVal, float twistKVal, float twistVal) {
    float3 q = p;
    q.xy -= splinePath(q.z);
    float tun = tunVal - length(q.xy);
    q.xy = rotate2d(q.xy, q.z * twistKVal + twistVal);
    float4 f = fractalDE(q * 0.5 + float3(0.0, 0.0, 0.37), sVal);
    f.x = max(f.x * 2.0, tun);
    return f;
}

float3 calcNormal(float3 p, float t, float sVal, float tunVal, float twistKVal, float twistVal) {
    float e = 0.0008 * t + 0.0004;
    float2 k = float2(1.0, -1.0);
    return normalize(k.xyy * mapScene(p + k.xyy * e, sVal, tunVal, twistKVal, twistVal).x +
                     k.yyx * mapScene(p + k.yyx * e, sVal, tunVal, twistKVal, twistVal).x +
                     k.yxy * mapScene(p + k.yxy * e, sVal, tunVal, twistKVal, twistVal).x +
                     k.xxx * mapScene(p + k.xxx * e, sVal, tunVal, twistKVal, twistVal).x);
}

float shockWave(float z, float camZ, float4 r, float4 s) {
    float total = 0.0;
    if (r.x > 0.0) total += exp(-abs(z - (camZ + r.x * 5.2)) * 2.2) * s.x;
    if (r.y > 0.0) total += exp(-abs(z - (camZ + r.y * 5.2)) * 2.2) * s.y;
    if (r.z > 0.0) total += exp(-abs(z - (camZ + r.z * 5.2)) * 2.2) * s.z;
    if (r.w > 0.0) total += exp(-abs(z - (camZ + r.w * 5.2)) * 2.2) * s.w;
    return total;
}

half4 main(float2 fragCoord) {
    float shortSide = max(1.0, min(uResolution.x, uResolution.y));
    float2 uv = (fragCoord - uCenter) / shortSide * 2.0;

    float s, tun, kseg, kamt, twistK;
    float3 palA, palB, palC, palD, fogCol;
    blendWorld(uDim, s, tun, kseg, kamt, twistK, palA, palB, palC, palD, fogCol);

    // Reactividad acústica amplificada en geometría y arquitectura
    float sEff = s + uBass * 0.12 + uImpact * 0.08;
    float tunEff = tun - uBass * 0.18 - uImpact * 0.12;
    float kamtEff = kamt * (0.75 + 0.25 * max(uBuild, 0.0));
    float twistKEff = twistK * (1.0 + max(uBuild, 0.0) + uMids * 0.35);

    float roll = 0.22 * sin(uTime * 0.13) + max(uBuild, 0.0) * sin(uTime * 0.8) * 0.35;
    uv = rotate2d(uv, roll);
    float2 kuv = kaleido(rotate2d(uv, uTime * 0.03), kseg);
    uv = mix(uv, kuv, kamtEff);

    // Bombeo radial dinámico de lente con graves y golpes
    float r2 = dot(uv, uv);
    float lensPump = uBass * 0.18 + uImpact * 0.22;
    uv *= 1.0 - lensPump * 0.04 + r2 * (0.06 + lensPump * 0.18);

    float travel = uTime * 1.25;
    float twist = uTime * 0.14 + uMids * 0.40;
    float focal = 1.60 - uBass * 0.32 - uImpact * 0.25;

    float3 ro = float3(splinePath(travel), travel);
    float3 ta = float3(splinePath(travel + 3.0), travel + 3.0);
    float3 fw = normalize(ta - ro);
    float3 rt = normalize(cross(fw, float3(0.0, 1.0, 0.0)));
    float3 up = cross(rt, fw);
    float3 rd = normalize(uv.x * rt + uv.y * up + focal * fw);

    float t = 0.03;
    float stepsUsed = 0.0;
    bool hit = false;
    float4 lastHitData = float4(0.0);
    float3 glow = float3(0.0);
    float3 waveCol = palette(0.55 + uTime * 0.05, palA, palB, palC, palD);

    const int STEPS = 54;
    for (int i = 0; i < STEPS; i++) {
        float3 p = ro + rd * t;
        float4 res = mapScene(p, sEff, tunEff, twistKEff, twist);
        float d = res.x;
        float gk = exp(-d * 14.0);
        glow += palette(res.w * 1.5 + t * 0.035 + uTime * 0.02, palA, palB, palC, palD) * gk * 0.012;
        float w = shockWave(p.z, ro.z, uShockR, uShockS);
        glow += waveCol * w * exp(-d * 4.5) * 0.20;
        stepsUsed = float(i);
        if (d < 0.001 * t) {
            hit = true;
            lastHitData = res;
            break;
        }
        if (t > 26.0) break;
        t += d * 0.82;
    }

    float3 col = float3(0.0);
    if (hit) {
        float3 p = ro + rd * t;
        float3 n = calcNormal(p, t, sEff, tunEff, twistKEff, twist);
        float trap = lastHitData.w;
        float3 alb = palette(trap * 2.2 + lastHitData.y * 1.3 + uTime * 0.015, palA, palB, palC, palD);
        float fres = pow(clamp(1.0 + dot(rd, n), 0.0, 1.0), 3.0);
        float3 irid = palette(fres * 1.6 + trap * 3.0 + 0.3 + uTime * 0.04, palA, palB, palC, palD);
        float occ = mix(0.22, 1.0, clamp(2.2 * trap - 0.1, 0.0, 1.0));

        float3 l1 = normalize(-rd + 0.5 * up + 0.2 * rt);
        float dif = clamp(dot(n, l1), 0.0, 1.0);
        float3 h = normalize(l1 - rd);
        float spe = pow(clamp(dot(n, h), 0.0, 1.0), 32.0) * (0.32 + uTreble * 3.0);

        float3 la = normalize(float3(splinePath(travel + 8.0), travel + 8.0) - p);
        float difA = clamp(dot(n, la), 0.0, 1.0);

        col = alb * (0.12 + 0.88 * dif) * occ;
        col += irid * fres * 1.25 * occ;
        col += palette(0.62 + uTime * 0.03, palA, palB, palC, palD) * difA * 0.32 * occ;
        col += float3(1.0, 0.95, 0.90) * spe * occ * 0.70;

        // Nervaduras de neón reactivas a medios y voz
        float seam = smoothstep(0.10, 0.0, lastHitData.y);
        col += palette(trap * 3.5 + uTime * 0.1 + 0.5, palA, palB, palC, palD) * seam * (0.35 + uMids * 3.6 + uImpact * 2.0);

        // Anillos de onda de choque sobre la superficie
        float sw = shockWave(p.z, ro.z, uShockR, uShockS);
        col += waveCol * sw * 1.8;

        col *= 1.0 - (stepsUsed / float(STEPS)) * 0.40;
    }

    float fogAmt = 1.0 - exp(-t * 0.085);
    col = mix(col, fogCol, fogAmt);
    col += palette(0.2 + uTime * 0.02, palA, palB, palC, palD) * pow(max(dot(rd, fw), 0.0), 60.0) * (0.25 + max(uBuild, 0.0) * 0.9);
    col += glow * (0.35 + uIntensity * 0.9 + uImpact * 0.8 + max(uBuild, 0.0) * 0.45);

    col = clamp((col * (2.51 * col + 0.03)) / (col * (2.43 * col + 0.59) + 0.14), 0.0, 1.0);

    // Borde cromático pulsante en graves y ataques
    float rim = pow(clamp(r2 * 0.45, 0.0, 1.0), 2.0) * (uBass * 0.45 + uImpact * 0.55);
    col += palette(0.85 + uTime * 0.05, palA, palB, palC, palD) * rim;

    float2 dc = (fragCoord - uCenter) / shortSide;
    float distFromCenter = dot(dc, dc);
    col *= 1.0 - clamp(distFromCenter * 0.28, 0.0, 0.65);

    float yNorm = fragCoord.y / max(uResolution.y, 1.0);
    col *= 0.70 + 0.30 * sin(yNorm * 3.14159265);

    float dither = fract(sin(dot(fragCoord, float2(12.9898, 78.233))) * 43758.5453);
    col += (dither - 0.5) * 0.015;

    return half4(clamp(col, 0.0, 1.0), 1.0);
}
"""

        /**
         * Its size, 4, is the dimension count handed to the kinematics. It matches the four world
         * presets in the shader and the four-slot wrap in updateTints.
         */
        val DIMENSION_NAMES = arrayOf(
            "CATEDRAL DE CRISTAL",
            "JARDÍN DE MERCURIO",
            "TEMPLO SOLAR",
            "VÓRTICE ASTRAL",
        )
    }
}
