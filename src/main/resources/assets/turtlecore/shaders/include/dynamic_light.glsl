// tcLight: the lightmap colour of a vertex, read again at TurtleCore's block light where that is
// brighter than the vertex's own, and tinted by the light's colour.
vec4 tcLight(ivec2 uv, vec3 viewPosition, vec4 vanilla) {
    if (TcEnabled == 0) return vanilla;
    vec3 light = tcLightAt(viewPosition);
    float level = max(light.r, max(light.g, light.b));
    if (level * 16.0 <= float(uv.x)) return vanilla;
    vec4 lit = texture(Sampler2, clamp(vec2(level * 16.0, float(uv.y)) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
    return vec4(max(vanilla.rgb, lit.rgb * (light / level)), vanilla.a);
}
