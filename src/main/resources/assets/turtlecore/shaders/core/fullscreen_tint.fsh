#version 150

uniform vec4 ColorModulator;
uniform vec4 TintColor;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float edge = length(texCoord0 - 0.5) * 1.4142;
    fragColor = vec4(TintColor.rgb, TintColor.a * edge) * ColorModulator;
}
