/*
 * Distorts a View's rendering with a tilt-driven ripple combined with a blur. Each frame call
 * writes the view's size and a tilt vector into one shared shader, then rebuilds and sets the
 * chained render effect.
 */
package app.pulso.player

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.view.View
import kotlin.ranges.coerceAtLeast

internal class WaterEffect(private val target: View, blurDp: Int) {
    private val blur = RenderEffect.createBlurEffect(PulsoUi.dp(target.context, blurDp).toFloat(), PulsoUi.dp(target.context, blurDp).toFloat(), Shader.TileMode.CLAMP)

    // Displaces the content by a tilt-driven wave before the blur is applied.
    private val shader = RuntimeShader(
        """
        uniform shader content;
        uniform float2 size;
        uniform float2 tilt;
        half4 main(float2 p) {
            float2 uv=p/max(size,float2(1));
            float energy=min(length(tilt),1.4);
            float2 wave=float2(sin(uv.y*10+tilt.x*4+tilt.y*2),cos(uv.x*9-tilt.y*4));
            float2 offset=(wave*energy*.022+tilt*.018)*size;
            return content.eval(clamp(p+offset,float2(0),size-float2(1)));
        }
    """,
    )

    fun frame(x: Float, y: Float) {
        // Sizes floored at 1 keep the shader's division and clamp bounds valid before layout.
        shader.setFloatUniform("size", target.width.coerceAtLeast(1).toFloat(), target.height.coerceAtLeast(1).toFloat())
        shader.setFloatUniform("tilt", x, y)
        // The chain applies its second argument first, so the shader displaces already-blurred
        // content.
        target.setRenderEffect(RenderEffect.createChainEffect(RenderEffect.createRuntimeShaderEffect(shader, "content"), blur))
    }
}
