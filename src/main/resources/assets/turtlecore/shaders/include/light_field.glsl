// TurtleCore light: moving lights in a cell grid (GpuLighting.upload) and the placed-light field.
// TcEnabled bit 1: moving lights, bit 2: placed blocks. Positions are relative to the render origin.
uniform int TcEnabled;
uniform int TcColored;
uniform samplerBuffer TcSources;
uniform isamplerBuffer TcCells;
uniform isamplerBuffer TcIndices;
uniform samplerBuffer TcBlocks;
uniform vec3 TcCamera;
uniform mat3 TcRotation;
uniform ivec3 TcSize;
uniform float TcCellSize;
uniform vec3 TcBlockOrigin;
uniform ivec3 TcBlockSize;
uniform float TcTime;
uniform float TcSkyStrength;

// Each light is two texels: position and radius, then red, green, blue (levels 0..15).
vec3 tcMovingLight(vec3 p) {
    if ((TcEnabled & 1) == 0) return vec3(0.0);
    ivec3 cell = ivec3(floor(p / TcCellSize));
    if (any(lessThan(cell, ivec3(0))) || any(greaterThanEqual(cell, TcSize))) return vec3(0.0);
    ivec2 header = texelFetch(TcCells, (cell.z * TcSize.y + cell.y) * TcSize.x + cell.x).xy;
    vec3 light = vec3(0.0);
    for (int i = 0; i < header.y; i++) {
        int index = texelFetch(TcIndices, header.x + i).x;
        vec4 source = texelFetch(TcSources, index * 2);
        vec3 color = texelFetch(TcSources, index * 2 + 1).rgb;
        light = max(light, color * max(0.0, 1.0 - distance(p, source.xyz) / source.w));
    }
    return light;
}

// One RGBA8 texel per block: 17 per level in red, green and blue; alpha holds flame and opacity.
vec3 tcPlacedLight(vec3 p) {
    if ((TcEnabled & 2) == 0) return vec3(0.0);
    ivec3 cell = ivec3(floor(p - TcBlockOrigin));
    if (any(lessThan(cell, ivec3(0))) || any(greaterThanEqual(cell, TcBlockSize))) return vec3(0.0);
    vec4 texel = texelFetch(TcBlocks, (cell.z * TcBlockSize.y + cell.y) * TcBlockSize.x + cell.x);
    float flame = mod(texel.a * 255.0, 128.0) / 127.0;
    float flicker = 1.0 - flame * 0.04 * (1.0 + sin(TcTime * 2.1 + p.x * 0.7 + p.z * 1.3));
    return texel.rgb * 15.0 * flicker;
}

// Light at a view-space position, per channel in levels 0..15 (white unless TcColored).
vec3 tcLightAt(vec3 viewPosition) {
    vec3 p = TcCamera + TcRotation * viewPosition;
    vec3 light = max(tcMovingLight(p), tcPlacedLight(p));
    return TcColored != 0 ? light : vec3(max(light.r, max(light.g, light.b)));
}
