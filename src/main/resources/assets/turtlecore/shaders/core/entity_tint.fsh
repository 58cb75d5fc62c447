#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
uniform vec4 ColorModulator;
uniform float Tint;
uniform vec3 TintColor;
uniform int TintEmissive;
uniform int TintNegative;
uniform float TintBrightness;

in vec4 vertexColor;
in vec2 texCoord0;
in float viewHeight;

out vec4 fragColor;

void main() {
    vec4 base = texture(Sampler0, texCoord0);
    if (base.a < 0.1) discard;
    vec4 lit = base * (TintEmissive != 0 ? vec4(1.0) : vertexColor);
    vec3 target = (TintNegative != 0 ? vec3(1.0) - lit.rgb : TintColor) * TintBrightness;
    fragColor = vec4(mix(lit.rgb, target, Tint), base.a) * ColorModulator;
}
