#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
uniform vec4 ColorModulator;
uniform int BackFacesOnly;
uniform int UseVertexColor;
uniform float AlphaCutoff;
uniform vec4 HeightPlane;
uniform int GradientCount;
uniform float GradientStop0;
uniform vec4 GradientColor0;
uniform float GradientStop1;
uniform vec4 GradientColor1;
uniform float GradientStop2;
uniform vec4 GradientColor2;
uniform float GradientStop3;
uniform vec4 GradientColor3;
uniform float GradientStop4;
uniform vec4 GradientColor4;
uniform float GradientStop5;
uniform vec4 GradientColor5;
uniform float GradientStop6;
uniform vec4 GradientColor6;
uniform float GradientStop7;
uniform vec4 GradientColor7;

in vec4 vertexColor;
in vec2 texCoord0;
in float viewHeight;

out vec4 fragColor;

void main() {
    vec4 texel = texture(Sampler0, texCoord0);
    if (texel.a < AlphaCutoff) discard;
    if (BackFacesOnly == 1 && gl_FrontFacing) discard;
    vec4 color = UseVertexColor != 0 ? vec4(vertexColor.rgb, 1.0) : vec4(1.0);
    float height = dot(HeightPlane, vec4(0.0, viewHeight, 0.0, 1.0));
    if (GradientCount > 0 && height >= GradientStop0) color = GradientColor0;
    if (GradientCount > 1 && height >= GradientStop1) color = GradientColor1;
    if (GradientCount > 2 && height >= GradientStop2) color = GradientColor2;
    if (GradientCount > 3 && height >= GradientStop3) color = GradientColor3;
    if (GradientCount > 4 && height >= GradientStop4) color = GradientColor4;
    if (GradientCount > 5 && height >= GradientStop5) color = GradientColor5;
    if (GradientCount > 6 && height >= GradientStop6) color = GradientColor6;
    if (GradientCount > 7 && height >= GradientStop7) color = GradientColor7;
    fragColor = color;
}
