package app.pulso.player

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.view.View

/**
 * Ondula y desenfoca la vista destino con un RuntimeShader encadenado a un
 * desenfoque.
 */
internal class LiquidWarp(private val target: View) {
    private val shader = RuntimeShader(
        """
        uniform shader content;
        uniform float2 size;
        uniform float time;
        half4 main(float2 p) {
            float2 uv=p/max(size,float2(1));
            float2 wave=float2(sin(uv.y*8.0+time),cos(uv.x*7.0-time*.7));
            return content.eval(p+wave*size*.038);
        }
    """
    )

    private val blurPx = PulsoUi.dp(target.context, 16).toFloat()
    private val blur = RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP)

    init {
        shader.setFloatUniform("size", 1f, 1f); shader.setFloatUniform("time", 0f)
        val warp = RenderEffect.createRuntimeShaderEffect(shader, "content")
        // Blur is the inner effect, so it runs first and the wave moves the blurred pixels.
        target.setRenderEffect(RenderEffect.createChainEffect(warp, blur))
    }

    /**
     * Call this every frame. Size is refreshed in case of a relayout. An effect keeps the uniforms
     * it was made with, so a new one is set for the new uniforms to show, and invalidate redraws.
     */
    fun frame(time: Float) {
        shader.setFloatUniform("size", target.width.coerceAtLeast(1).toFloat(),
            target.height.coerceAtLeast(1).toFloat())
        shader.setFloatUniform("time", time)
        target.setRenderEffect(RenderEffect.createChainEffect(RenderEffect.createRuntimeShaderEffect(shader, "content"), blur))
        target.invalidate()
    }
}
