#version 150

uniform sampler2D BodySampler;
uniform sampler2D BodyDepthSampler;
uniform sampler2D MaskSampler;
uniform sampler2D MaskDepthSampler;
uniform sampler2D PreviousSampler;
uniform sampler2D PreviousDepthSampler;
uniform sampler2D SceneDepthSampler;
uniform vec4 ColorModulator;
uniform vec2 TexelSize;
uniform float MaskProgress;
uniform int SeeThrough;
uniform int ExpandedMask;
uniform int PartDepth;
uniform float DepthFootprint;
uniform float ContactDepthScale;
uniform mat4 InverseProjection;
uniform int FeetVisible;
uniform vec4 FootPlane;
uniform vec4 OutlineColor;
uniform float Radius;
uniform int FillPass;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float inside = texture(MaskSampler, texCoord0).a;
    float near = 0.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            near = max(near, texture(MaskSampler, texCoord0 + vec2(x, y) * TexelSize * Radius * 0.5).a);
        }
    }
    float outline = FillPass != 0 ? inside : near * (1.0 - inside);
    if (SeeThrough == 0 && texture(MaskDepthSampler, texCoord0).r > texture(SceneDepthSampler, texCoord0).r + 0.0001) outline = 0.0;
    outline *= MaskProgress;
    if (outline <= 0.0) discard;
    fragColor = vec4(OutlineColor.rgb, OutlineColor.a * outline);
}
