/*
 * Wraps a cover ImageView in a container that centres it as a square and draws a glass rim over
 * it, which moves with device tilt while playback is live. Tilt arrives through onTilt and is
 * eased toward its target by the tick runnable, and frame() pushes the eased tilt to the rim and,
 * on API 33 and later, to the warp. Three preference keys feed refreshFinish, which copies
 * strength and palette into the rim. Visibility, focus, attach and playback changes cancel the
 * pending tick or force a fresh frame.
 */
package app.pulso.player

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.abs

// Frames an album cover with a liquid-glass rim that follows the device tilt while playing.
internal class AlbumGlass(c: Context, private val image: ImageView) : FrameLayout(c), MotionSurface {

    /**
     * Built only on API 33 and later; otherwise every warp call is skipped through the null check.
     */
    private val warp = if (Build.VERSION.SDK_INT >= 33) AlbumRefraction(image) else null
    /**
     * Invoked after the rim has been invalidated, each time an AlbumArtwork cover changes its
     * drawable or bitmap.
     */
    var artworkChanged: (()->Unit)? = null
    private val rim = Rim(c, image)
    /**
     * Read by refreshFinish; the listener below is registered only while the view is attached.
     */
    private val prefs = Library(c).prefs
    /**
     * These defaults match the preference defaults in refreshFinish, so the first frame before any
     * read looks the same.
     */
    private var motionEnabled = true
    private var holoAmount = .55f
    private var warm = 0f
    /**
     * A null key also triggers a reread, so a change that names no key still refreshes the finish.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if(key == null || key == "motionSheen" || key == "coverHoloAmount" || key == "coverHoloPalette") refreshFinish()
    }
    /**
     * tx and ty hold the eased tilt, each in -1..1, and lastFrame is the uptime of the last
     * accepted frame; zero forces the next one through.
     */
    private var live = false; private var tx = 0f; private var ty = 0f; private var lastFrame = 0L
    /**
     * scheduled keeps at most one tick posted. Every path that removes the tick clears it,
     * otherwise onTilt would never post again. frames counts only frames that passed every check
     * in frame().
     */
    private var phase = 0f; private var scheduled = false; private var targetX = 0f; internal var frames = 0; private set; private var targetY = 0f
    // Eases the current tilt toward the latest target, rescheduling itself every 33 ms until it settles.
    private val tick = object : Runnable { override fun run() { scheduled = false; if(!live || !isShown() || !hasWindowFocus() || !enabledMotion()) return; tx += (targetX - tx) * .30f; ty += (targetY - ty) * .30f; if(abs(targetX - tx) + abs(targetY - ty) > .003f) { frame(); scheduled = true; postDelayed(this, 33) } else { tx = targetX; ty = targetY; frame() } } }

    init {
        // Rounded, hardware-layered cover with the rim drawn on top of it.
        image.background = PulsoUi.surface(0, PulsoUi.dp(c,26)); image.clipToOutline = true; image.setLayerType(LAYER_TYPE_HARDWARE, null)
        // The rim extends past the image bounds, so neither children nor padding may clip it.
        clipChildren = false; clipToPadding = false
        // onLayout positions the image itself, centring it without reading these margins.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { val e=PulsoUi.dp(c,7); setMargins(e,e,e,e) })
        addView(rim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // A relayout resets the throttle so the rim follows the new bounds at once. A new cover
        // redraws the rim, which rebuilds its tile, before the outer callback runs.
        image.addOnLayoutChangeListener { _,_,_,_,_,_,_,_,_ -> lastFrame=0L; frame() }; (image as? AlbumArtwork)?.artworkChanged = { rim.invalidate(); artworkChanged?.invoke() }; contentDescription = "Portada de cristal líquido"; refreshFinish()
    }

    override val surface: View get() = this

    override fun onMeasure(w: Int, h: Int) {
        val W = MeasureSpec.getSize(w); val H = MeasureSpec.getSize(h); setMeasuredDimension(W,H)
        // The image is a square 16dp smaller than the shorter side, at least 1px. For example, at
        // density 2 with 360×500px, it is min(328, 468) = 328px.
        val s = minOf(W - PulsoUi.dp(context,16), H - PulsoUi.dp(context,16)).coerceAtLeast(1)
        image.measure(MeasureSpec.makeMeasureSpec(s,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(s,MeasureSpec.EXACTLY))
        rim.measure(MeasureSpec.makeMeasureSpec(W,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(H,MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Centres the square image and lets the rim cover the whole container.
        val x = (width-image.measuredWidth)/2; val y = (height-image.measuredHeight)/2; image.layout(x,y,x+image.measuredWidth,y+image.measuredHeight); rim.layout(0,0,width,height)
    }

    /**
     * The animator check follows the system animation setting; both it and the preference must
     * allow motion.
     */
    private fun enabledMotion() = android.animation.ValueAnimator.areAnimatorsEnabled() && motionEnabled

    private fun frame() {
        // Skips work while detached, hidden or unfocused, or before the image has a size.
        if (!isAttachedToWindow || !isShown() || !hasWindowFocus() || image.width<=0 || image.height<=0) return
        // Throttled to one frame per 25ms, which is shorter than the 33ms tick, so tick frames are
        // never dropped.
        val now=SystemClock.uptimeMillis(); if(now-lastFrame<25) return; lastFrame=now
        // The phase is derived from the tilt alone, so no separate clock or animator is needed.
        phase = tx * .25f + ty * .20f; rim.phase = phase; rim.tx = tx*1.5f; rim.ty = ty*1.5f; rim.invalidate()
        // The warp gets the same 1.5× tilt as the rim, plus the current finish values.
        if (Build.VERSION.SDK_INT >= 33) warp?.frame(phase,tx*1.5f,ty*1.5f,holoAmount,warm)
        frames++
    }

    /**
     * warm is 1 only for the "brand" palette. Turning motion off cancels the pending tick but
     * keeps the last tilt, then forces a frame.
     */
    fun refreshFinish() { motionEnabled = prefs.getBoolean("motionSheen", true); holoAmount = prefs.getFloat("coverHoloAmount",.55f); warm=if(prefs.getString("coverHoloPalette","holo")=="brand") 1f else 0f; rim.holoAmount = holoAmount; rim.warm = warm; if(!motionEnabled) { removeCallbacks(tick); scheduled=false }; lastFrame=0L; frame() }

    /**
     * When playback stops, the tilt returns to rest at once, on the rim and on the warp. A frame is
     * forced only on the switch into playing.
     */
    fun update(playing: Boolean) { val was=live; live=playing; if(was && !playing) { tx=0f; ty=0f; targetX=0f; targetY=0f; rim.tx=0f; rim.ty=0f; rim.invalidate(); if (Build.VERSION.SDK_INT >= 33) warp?.frame(phase,0f,0f,holoAmount,warm) }; if(playing && isShown() && android.animation.ValueAnimator.areAnimatorsEnabled()) { if(!was) { lastFrame=0L; frame() } } else { removeCallbacks(tick); scheduled=false } }

    /**
     * Targets are clamped to -1..1. Easing from 0 to a target of 1, the gap shrinks by 0.7 per
     * tick (0.7^16 ≈ 0.0033, 0.7^17 ≈ 0.0023), so it snaps on the 17th tick, about 530ms later.
     */
    override fun onTilt(x: Float, y: Float) { if(!live || !isShown() || !hasWindowFocus() || !enabledMotion()) return; targetX=x.coerceIn(-1f,1f); targetY=y.coerceIn(-1f,1f); if(!scheduled) { scheduled=true; post(tick) } }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w,h,oldw,oldh); lastFrame=0L; frame() }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); prefs.registerOnSharedPreferenceChangeListener(preferenceListener); refreshFinish() }

    /**
     * Losing focus cancels easing; regaining it forces a frame that bypasses the throttle.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) { super.onWindowFocusChanged(hasWindowFocus); if(hasWindowFocus) { lastFrame=0L; frame() } else { removeCallbacks(tick); scheduled=false } }

    // Stops the tilt animation whenever the view is no longer visible.
    override fun onVisibilityAggregated(isVisible: Boolean) { super.onVisibilityAggregated(isVisible); if(isVisible) { lastFrame=0L; frame() } else { removeCallbacks(tick); scheduled=false } }

    /**
     * Unregisters and cancels before the superclass detaches, so no tick runs on a detached view.
     */
    override fun onDetachedFromWindow() { prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener); removeCallbacks(tick); scheduled=false; super.onDetachedFromWindow() }

    // Draws the rim around the artwork: a RuntimeShader sampling a 256px copy of the cover on API 33+,
    // otherwise a collar filled with that copy plus a tinted sweep gradient.
    private class Rim(c: Context, private val artwork: ImageView) : View(c) {
        /**
         * cached is compared by identity to detect a new cover; tile is its 256px square copy.
         */
        private var cached: android.graphics.Bitmap? = null; private var tile: android.graphics.Bitmap? = null
        /**
         * Both bitmap shaders wrap the same tile. The runtime shader samples in tile space
         * (0..256), so its input stays unmapped, while snapshotShader gets a local matrix for the
         * fallback.
         */
        private var bitmapShader: BitmapShader? = null; private var snapshotShader: BitmapShader? = null; private var sweepShader: SweepGradient? = null
        /**
         * The shader computes a signed distance d to the rounded artwork square, positive outside
         * it. It draws a wavy lip about 5.5dp wide beyond the edge and a band inside, and is
         * transparent further out or deeper than 14% of the side. It samples the cover folded back
         * inward, adds gleams and a holographic film shifted by tilt, and outputs premultiplied
         * colour.
         */
        private val liquid = if (Build.VERSION.SDK_INT >= 33) RuntimeShader(
            """
            uniform shader cover;
            uniform float2 origin;
            uniform float side;
            uniform float density;
            uniform float2 tilt;
            uniform float holoStrength;
            uniform float warm;
            float sd(float2 p,float r) {
                float2 q=abs(p-side*.5)-(side*.5-r);
                return length(max(q,float2(0)))+min(max(q.x,q.y),0)-r;
            }
            half4 main(float2 xy) {
                float2 p=xy-origin;
                float2 uv=p/side;
                float d=sd(p,26*density);
                // Broad shallow menisci on EVERY edge, rather than dangling droplets.
                float waves=sin(uv.x*12+uv.y*5+tilt.x*1.7)*1.8
                           +sin(uv.y*15-uv.x*4+tilt.y*1.7)*1.5;
                float lip=(5.5+waves+dot(tilt,(uv-.5))*3)*density;
                float outside=1-smoothstep(lip-.8*density,lip+.8*density,d);
                if(outside<.001 || d < -side*.14) return half4(0);
                float edge=exp(-abs(d)/(side*.032));
                float2 outward=normalize(p-side*.5+float2(.001));
                float fold=sin(d/(density*4.8)+waves*.38+dot(tilt,outward)*1.8);
                // Fold back into the actual image: the fringe carries image details, not a flat tint.
                float2 at=p-outward*(max(d,0)*2.1+fold*edge*10*density)
                          +tilt*edge*7*density;
                float2 tileAt=clamp(at/side,float2(.006),float2(.994))*256;
                half4 col=cover.eval(tileAt);
                float halo=exp(-pow((d-lip+1.4*density)/(1.3*density),2));
                float crease=exp(-pow((d+8*density+waves*density)/(3*density),2));
                float2 light=uv+tilt*.22;
                float caustic=exp(-pow((light.x-.64)/.105,2)-pow((light.y-.025)/.055,2))
                             +exp(-pow((light.x-.025)/.035,2)-pow((light.y-.27)/.22,2));
                float gleam=clamp(halo*(.13+.12*sin(uv.x*8-uv.y*9))+crease*.12+caustic*.48,0,.65);
                float alpha=outside*(d>0?.86:clamp(edge*.20+gleam,0,.65));
                float3 rgb=mix(float3(col.rgb)*(.88+fold*.09),float3(.94,.99,.97),gleam);
                float film=uv.x*.8-uv.y*.6+fold*.16+tilt.x*.50+tilt.y*.36;
                float3 holo=.62+.32*cos(6.283*(film+float3(.05,.38,.70)));
                holo=mix(holo,float3(1.,.65,.38),warm);
                rgb=mix(rgb,holo,clamp(.075+edge*.08+gleam*.10,0,.25)*holoStrength);
                return half4(rgb*alpha,alpha);
            }
        """) else null
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private val inner = RectF(); private val outer = RectF(); private val collar = Path(); private val matrix = Matrix()
        /**
         * NaN compares unequal to everything, so the first draw always builds the geometry and the
         * sweep.
         */
        private var geometryDensity = Float.NaN; private var lastCx = Float.NaN; private var lastCy = Float.NaN
        /**
         * The first and last colours are equal so the sweep closes without a seam.
         */
        private val sweepColors = intArrayOf(0xFF86D9EF.toInt(), 0xFFB6A1EF.toInt(), 0xFFFFA8D4.toInt(), 0xFFAAE5BD.toInt(), 0xFF86D9EF.toInt())
        var phase = 0f; var tx = 0f; var ty = 0f
        var holoAmount = .55f; var warm = 0f

        override fun onDraw(canvas: Canvas) {
            // Nothing is drawn until the artwork holds a BitmapDrawable with a bitmap and has been
            // laid out.
            val d=artwork.drawable as? BitmapDrawable ?: return; val b=d.bitmap ?: return; if(artwork.width<=0) return
            // Rebuild the 256px tile and its shaders only when the bitmap changes.
            val bitmapChanged = cached!==b
            if(bitmapChanged) {
                cached=b
                val side=256; tile=Bitmap.createBitmap(side,side,Bitmap.Config.ARGB_8888)
                // The crop copies the artwork's 105% centre crop. For example, with a 512×384
                // bitmap, scale = max(0.5, 0.667)×1.05 = 0.7, giving 358.4×268.8 offset by (-51.2,
                // -6.4).
                val scale=maxOf(side/b.width.toFloat(), side/b.height.toFloat())*1.05f
                val matrix=Matrix(); matrix.setScale(scale,scale); matrix.postTranslate((side-b.width*scale)/2f,(side-b.height*scale)/2f)
                // The shader is cleared so the copy is a plain bitmap draw.
                paint.shader=null; Canvas(tile!!).drawBitmap(b,matrix,paint)
                bitmapShader=BitmapShader(tile!!,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP); snapshotShader=BitmapShader(tile!!,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP)
                if(Build.VERSION.SDK_INT >= 33) liquid?.setInputShader("cover",bitmapShader!!)
            }
            // Rebuild the collar path and the tile matrix only when density or artwork bounds change.
            val density = resources.displayMetrics.density
            val inputGeometryChanged = geometryDensity!=density || inner.left!=artwork.left.toFloat() || inner.top!=artwork.top.toFloat() || inner.right!=artwork.right.toFloat() || inner.bottom!=artwork.bottom.toFloat()
            if(inputGeometryChanged) {
                // The collar reaches 6dp beyond the artwork on every side.
                geometryDensity=density; inner.set(artwork.left.toFloat(),artwork.top.toFloat(),artwork.right.toFloat(),artwork.bottom.toFloat()); outer.set(inner); outer.inset(-6f*density,-6f*density)
                // EVEN_ODD turns the two rounded rectangles into a ring between the 30dp and 26dp
                // corners.
                collar.rewind(); collar.fillType=Path.FillType.EVEN_ODD; collar.addRoundRect(outer,30f*density,30f*density,Path.Direction.CW); collar.addRoundRect(inner,26f*density,26f*density,Path.Direction.CW)
                // Maps tile coordinates 0..256 onto the artwork bounds.
                matrix.setScale(inner.width()/256f,inner.height()/256f); matrix.postTranslate(inner.left,inner.top)
            }
            // A snapshotShader rebuilt after a bitmap change starts without the matrix, so it is
            // set on either change.
            if(inputGeometryChanged || bitmapChanged) snapshotShader?.setLocalMatrix(matrix)
            // The runtime shader is used only on a hardware-accelerated canvas; software drawing
            // takes the fallback.
            if(Build.VERSION.SDK_INT >= 33 && liquid!=null && canvas.isHardwareAccelerated) {
                // side takes the width alone, relying on onMeasure keeping the image square.
                liquid.setFloatUniform("origin",artwork.left.toFloat(),artwork.top.toFloat()); liquid.setFloatUniform("side",artwork.width.toFloat()); liquid.setFloatUniform("density",density)
                // tilt arrives already scaled by 1.5 in frame(), so it spans -1.5..1.5.
                liquid.setFloatUniform("tilt",tx,ty)
                // Normalised so that the default amount (.55) gives a strength of 1.
                liquid.setFloatUniform("holoStrength",holoAmount.coerceIn(0f,1f)/.55f)
                // Covers the whole view, since the shader itself masks everything but the rim.
                // Clearing the shader afterwards keeps the next tile copy plain.
                liquid.setFloatUniform("warm",warm); paint.shader=liquid; canvas.drawRect(0f,0f,width.toFloat(),height.toFloat(),paint); paint.shader=null
            } else {
                // Fallback: collar filled with the cover tile, then a tinted sweep gradient.
                paint.shader=snapshotShader; paint.alpha=210; canvas.drawPath(collar,paint)
                val cx=inner.centerX(); val cy=inner.centerY()
                // The sweep is rebuilt only when the artwork centre moves.
                if(cx!=lastCx || cy!=lastCy || sweepShader==null) { lastCx=cx; lastCy=cy; sweepShader=SweepGradient(cx,cy,sweepColors,null) }
                // Alpha scales with holoAmount: 40 at the default .55, and 72 at 1.
                paint.shader=sweepShader; paint.alpha=(40f*holoAmount/.55f).toInt().coerceIn(0,255); canvas.drawPath(collar,paint); paint.shader=null; paint.alpha=255
            }
        }

        /**
         * Only the container, which carries the description, is exposed to accessibility.
         */
        init { importantForAccessibility=IMPORTANT_FOR_ACCESSIBILITY_NO }
    }
}
