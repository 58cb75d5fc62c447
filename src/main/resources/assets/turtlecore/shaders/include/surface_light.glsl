// tcSurface: for shader-pack and Embeddium programs, raises a vertex's block light coordinate
// (0..240) to TurtleCore's light there and tints its colour by the light's colour.
void tcSurface(inout vec4 color, inout vec2 light, vec3 viewPosition) {
    if (TcEnabled == 0) return;
    vec3 rgb = tcLightAt(viewPosition);
    float level = max(rgb.r, max(rgb.g, rgb.b));
    if (level * 16.0 <= light.x) return;
    light.x = min(level * 16.0, 240.0);
    color.rgb *= mix(vec3(1.0), rgb / level, 0.5);
}

void tcSurface(inout vec4 color, inout ivec2 light, vec3 viewPosition) {
    vec2 value = vec2(light);
    tcSurface(color, value, viewPosition);
    light = ivec2(value);
}
