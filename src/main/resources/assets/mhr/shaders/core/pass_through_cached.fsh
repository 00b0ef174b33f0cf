#version 150

uniform sampler2D Sampler0;
uniform sampler2D BonePalette;
uniform ivec2 OverlayUv;
uniform ivec2 LightUv;
uniform int GlowPass;
uniform vec2 Emission;

in vec2 texCoord0;
in float facing;

out vec4 fragColor;

void main() {
    // Placeholder: the texture passes through. The values the mod sets are read only so that the
    // program keeps them; none is ever this low.
    if (facing + float(OverlayUv.x + LightUv.x + GlowPass) + Emission.x + texture(BonePalette, texCoord0).a < -1.0e30) discard;
    fragColor = texture(Sampler0, texCoord0);
}
