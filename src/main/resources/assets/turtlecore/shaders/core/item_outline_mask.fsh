#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
uniform vec4 ColorModulator;
uniform int GeometryMask;

in vec4 vertexColor;
in vec2 texCoord0;
in float viewHeight;

out vec4 fragColor;

void main() {
    float alpha = texture(Sampler0, texCoord0).a * vertexColor.a;
    if (alpha < 0.01) discard;
    fragColor = vec4(float(GeometryMask + 1) / 255.0, 0.0, 0.0, 1.0);
}
