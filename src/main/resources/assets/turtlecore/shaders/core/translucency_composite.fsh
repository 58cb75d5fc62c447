#version 150

uniform sampler2D ColorSampler;
uniform sampler2D DepthSampler;
uniform sampler2D SceneDepthSampler;
uniform vec4 ColorModulator;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(ColorSampler, texCoord0);
    if (texture(DepthSampler, texCoord0).r > texture(SceneDepthSampler, texCoord0).r) discard;
    fragColor = color * ColorModulator;
}
