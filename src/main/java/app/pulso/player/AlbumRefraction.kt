/*
 * Draws a liquid-glass look over a view by installing an AGSL runtime shader as the view's render
 * effect. The constructor sets starting uniforms and attaches the effect. frame() is then called
 * repeatedly with animation phase, tilt and sheen controls. Each call refreshes size and corner
 * radius from the view, rebuilds the effect and asks for a redraw. The view's own drawing reaches
 * the shader as the child shader named image.
 */
package app.pulso.player

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.view.View

/**
 * AGSL shader applied to the target view. It derives a liquid surface from the
 * distance to the rounded edge, bends samples of the view along that surface,
 * adds reflections and a holographic thin-film sheen over the refracted pixels.
 */
internal class AlbumRefraction(private val target: View) {
    /**
     * The shader takes a signed distance to a rounded rectangle of the view's size and turns it
     * into an inside depth scaled by the shorter side. It builds a height field from that depth
     * plus sine ripples driven by phase and tilt. main() takes central differences of the height,
     * stepping 0.2% of the shorter side, to get a normal. It shifts and clamps the sample point
     * along that normal, then shades it, adds specular, fixed reflection spots and a
     * cosine-palette sheen, and keeps the original alpha. The edge factor is 1 below depth .09 and
     * 0 past .17.
     */
    private val shader = RuntimeShader(
        """
        uniform shader image;
        uniform float2 size;
        uniform float radius;
        uniform float phase;
        uniform float2 tilt;
            uniform float holoStrength;
            uniform float warm;
        float depth(float2 p) {
            float2 q=abs(p-size*.5)-(size*.5-radius);
            float sd=length(max(q,float2(0)))+min(max(q.x,q.y),0)-radius;
            return max(-sd,0)/min(size.x,size.y);
        }
        float heightAt(float2 p) {
            float2 uv=p/size;
            float d=depth(p);
            d+=sin(uv.x*33+uv.y*27+phase*.25)*.007+sin(uv.x*57-uv.y*41)*.004;
            float ripple=sin(uv.x*21+uv.y*13+phase*.35)*.012+cos(uv.y*25-uv.x*9-phase*.2)*.009;
            float lip=exp(-d/.030)*(.8+.18*sin(uv.x*14-uv.y*19+phase*.6));
            float fold=exp(-pow((d-.052-ripple)/.014,2))*.34;
            float hollow=exp(-pow((d-.087-ripple*.5)/.025,2))*.10;
            return lip+fold-hollow+sin(uv.x*7+uv.y*5+tilt.x*1.6)*.06+cos(uv.y*9-uv.x*4+tilt.y*1.6)*.05;
        }
        half4 main(float2 p) {
            float2 uv=p/size;
            float d=depth(p);
            // The entire image is a shallow water surface.
            float edge=1-smoothstep(.09,.17,d);
            float step=min(size.x,size.y)*.002;
            float gx=(heightAt(p+float2(step,0))-heightAt(p-float2(step,0)))*4;
            float gy=(heightAt(p+float2(0,step))-heightAt(p-float2(0,step)))*4;
            float3 n=normalize(float3(-gx,-gy,1));
            float2 direction=float2(cos(uv.x*31),sin(uv.y*29));
            float2 offset=(n.xy*.045)*min(size.x,size.y)*max(edge,.38)+tilt*sin(uv.yx*6+tilt)*min(size.x,size.y)*.003;
            float2 sampleAt=clamp(p+offset,float2(1),size-float2(2));
            half4 original=image.eval(sampleAt);
            float3 rgb=float3(original.rgb);
            float3 light=normalize(float3(-.45+tilt.x*.10,-.55+tilt.y*.10,.82));
            float spec=pow(max(dot(reflect(-light,n),float3(0,0,1)),0),26)*edge;
            float fresnel=pow(1-n.z,1.8)*edge;
            float shade=clamp((1-n.z)*.23+max(gx+gy,0)*.10,0,.25)*edge;
            rgb*=1-shade;
            rgb=mix(rgb,float3(.78,.88,.87),fresnel*.16);
            rgb=mix(rgb,float3(1,.99,.94),clamp(spec*.58,0,.65));
            // Reflected softbox and narrow wet streaks are bent by the same surface normal.
            float2 reflected=uv+n.xy*.035+tilt*.045;
            float softbox=exp(-pow((reflected.x-.63)/.055,2)-pow((reflected.y-.025)/.055,2));
            float streak=exp(-pow((reflected.x-.065)/.0045,2)-pow((reflected.y-.16)/.095,2));
            float corner=exp(-pow((reflected.x-.955)/.017,2)-pow((reflected.y-.09)/.055,2));
            rgb=mix(rgb,float3(1),clamp((softbox*.82+streak*.6+corner*.55)*edge,0,.75));
            float film=uv.x*.8-uv.y*.6+n.x*.85-n.y*.70+tilt.x*.50+tilt.y*.36;
            float3 holo=.65+.30*cos(6.283*(film+float3(.05,.38,.70)));
            float sheen=clamp(.014+edge*.075+fresnel*.11+spec*.05,0,.17);
            holo=mix(holo,float3(1.,.65,.38),warm);
            rgb=mix(rgb,holo,sheen*holoStrength);
            return half4(rgb,original.a);
        }
    """
    )

    /**
     * Placeholder uniforms let the effect work before the first frame. A 1×1 size keeps the
     * shader's divisions by size finite.
     */
    init {
        shader.setFloatUniform("size", 1f, 1f)
        shader.setFloatUniform("radius", 28f)
        shader.setFloatUniform("phase", 0f)
        shader.setFloatUniform("tilt", 0f, 0f)
        shader.setFloatUniform("holoStrength", 1f)
        shader.setFloatUniform("warm", 0f)
        target.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "image"))
    }

    fun frame(
        phase: Float,
        x: Float,
        y: Float,
        holoAmount: Float,
        warm: Float,
    ) {
        // Width and height are coerced to at least 1, so a view that has not been laid out yet
        // still passes a nonzero size.
        shader.setFloatUniform(
            "size",
            target.width.coerceAtLeast(1).toFloat(),
            target.height.coerceAtLeast(1).toFloat(),
        )
        shader.setFloatUniform("radius", PulsoUi.dp(target.context, 28).toFloat())
        shader.setFloatUniform("phase", phase)
        shader.setFloatUniform("tilt", x, y)
        // holoAmount is clamped to 0..1 and divided by 0.55. So 0.55 gives a strength of 1, and 1
        // gives about 1.82, which scales the sheen mix in the shader.
        shader.setFloatUniform("holoStrength", holoAmount.coerceIn(0f, 1f) / 0.55f)
        shader.setFloatUniform("warm", warm)
        // A fresh effect is built from the updated shader and set, and invalidate() then schedules
        // a redraw with the new uniforms.
        target.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "image"))
        target.invalidate()
    }
}
