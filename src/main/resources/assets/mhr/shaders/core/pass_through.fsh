#version 150

uniform sampler2D Sampler0;
uniform sampler2D SceneColor;
uniform float Emission;
uniform float BasePow;
uniform float WhiteEmission;
uniform float DistortionType;
uniform float Influence;
uniform float SpecularPower;
uniform float SpecularIntensity;
uniform vec3 SpecularColor;
uniform float GlowMode;
uniform vec2 ViewSize;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    // Placeholder: the texture and vertex colour pass through. The material values the mod sets
    // are read only so that the program keeps them; none is ever this low.
    if (Emission + BasePow + WhiteEmission + DistortionType + Influence + SpecularPower + SpecularIntensity
            + SpecularColor.x + GlowMode + ViewSize.x + texture(SceneColor, texCoord0).a < -1.0e30) discard;
    fragColor = texture(Sampler0, texCoord0) * vertexColor;
}
