#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
uniform sampler2D GlintSampler;
uniform vec4 ColorModulator;
uniform vec3 GlintColor;

in vec4 vertexColor;
in vec2 texCoord0;
in float viewHeight;

out vec4 fragColor;

void main() {
    float mask = texture(Sampler0, texCoord0).a;
    vec4 glint = texture(GlintSampler, texCoord0 * 8.0);
    float strength = max(glint.r, max(glint.g, glint.b)) * mask;
    if (strength < 0.01) discard;
    fragColor = vec4(GlintColor * strength, strength) * ColorModulator;
}
