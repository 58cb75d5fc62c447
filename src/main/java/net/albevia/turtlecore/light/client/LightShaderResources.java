/*
 * Rewrites GLSL vertex shader text so that lightmap reads pass through injected light functions,
 * but only while the LIGHTING module is on. wrap intercepts vanilla core .vsh resources and serves
 * the transformed text. transformPack handles pack shaders with iris_-prefixed names in two
 * layouts, and transformTerrain handles a terrain shader that samples u_LightTex. Each transform
 * returns its input unchanged when the declarations it expects are missing or when uniform int
 * TcEnabled is already declared. Function bodies are read from .glsl includes on the classpath.
 */
package net.albevia.turtlecore.light.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class LightShaderResources {
    /**
     * Matches main with an empty or void parameter list, through its opening brace.
     */
    private static final Pattern MAIN = Pattern.compile(
            "\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
    private static final Pattern VERTEX_INIT = Pattern.compile("\\b_vert_init\\s*\\(\\s*\\)\\s*;");

    /**
     * The module check runs once, at wrap time. Only existing resources in the minecraft namespace
     * under shaders/core/ ending in .vsh are read; all others pass through.
     */
    public static ResourceProvider wrap(ResourceProvider original) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return original;
        return location -> {
            Optional<Resource> resource = original.m_213713_(location);
            String path = location.m_135815_();
            if (!location.m_135827_().equals("minecraft")
                    || !path.startsWith("shaders/core/")
                    || !path.endsWith(".vsh")
                    || resource.isEmpty()) return resource;
            Resource value = resource.get();
            try {
                String source;
                try (InputStream input = value.m_215507_()) {
                    source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
                String transformed = transform(source);
                // If the text is unchanged, the original Optional is returned, so untouched
                // shaders keep their own stream.
                if (transformed.equals(source)) return resource;
                byte[] bytes = transformed.getBytes(StandardCharsets.UTF_8);
                // Apart from its stream, the replacement takes its values from the original
                // resource and serves the transformed bytes as a fresh stream on each open.
                return Optional.of(new Resource(value.m_247173_(),
                        () -> new ByteArrayInputStream(bytes), value::m_215509_));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        };
    }

    /**
     * The shader must declare ModelViewMat, Position, UV2 and Sampler2. Each lightmap read, in
     * either of the two accepted forms, is wrapped. For example texelFetch(Sampler2, UV2 / 16, 0)
     * becomes tcLight(UV2, (ModelViewMat * vec4(Position, 1.0)).xyz, texelFetch(Sampler2, UV2 /
     * 16, 0)).
     */
    public static String transform(String source) throws IOException {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return source;
        String main = "void\\s+main\\s*\\(\\s*(?:void\\s*)?\\)";
        if (!Pattern.compile(main).matcher(source).find()
                || source.contains("uniform int TcEnabled;")
                || !source.contains("uniform mat4 ModelViewMat;")
                || !source.contains("in vec3 Position;")
                || !source.contains("in ivec2 UV2;")
                || !source.contains("uniform sampler2D Sampler2;")) return source;
        String read = "(?:(?:minecraft_sample_lightmap\\(Sampler2,\\s*UV2\\))|"
                + "(?:texelFetch\\(Sampler2,\\s*UV2\\s*/\\s*16,\\s*0\\)))";
        Matcher matcher = Pattern.compile(read).matcher(source);
        // No lightmap read means nothing to wrap, so no includes are injected.
        if (!matcher.find()) return source;
        // When a ChunkOffset uniform is declared, it is added so the position passed in matches
        // the offset vertex.
        String position = source.contains("uniform vec3 ChunkOffset;")
                ? "Position + ChunkOffset" : "Position";
        source = matcher.replaceAll("tcLight(UV2, (ModelViewMat * vec4("
                + position + ", 1.0)).xyz, $0)");
        String functions = readInclude("light_field") + readInclude("dynamic_light");
        // quoteReplacement stops $ or backslashes in include text being read as group references.
        // The pattern stops before the brace, which stays in place after the new "void main()".
        return source.replaceFirst(main, Matcher.quoteReplacement(functions + "\nvoid main()"));
    }

    /**
     * Names containing "shadow" are skipped whatever their case, as are null sources.
     */
    public static String transformPack(String name, String source) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)
                || source == null || source.contains("uniform int TcEnabled;")
                || name.toLowerCase(Locale.ROOT).contains("shadow")) return source;
        Matcher main = MAIN.matcher(source);
        if (!main.find()) return source;
        String functions = include("light_field") + include("surface_light");
        // In this layout tcSurface is called right after the first _vert_init(); following main's
        // opening brace; if there is none, the source is returned unchanged.
        if (source.contains("_vert_tex_light_coord")
                && source.contains("iris_ModelViewMatrix")) {
            Matcher init = VERTEX_INIT.matcher(source);
            if (!init.find(main.end())) return source;
            String adjustment = "\n tcSurface(_vert_color, _vert_tex_light_coord, "
                    + "(iris_ModelViewMatrix * vec4(_vert_position + u_RegionOffset "
                    + "+ _get_draw_translation(_draw_id), 1.0)).xyz);\n";
            source = source.substring(0, init.end()) + adjustment + source.substring(init.end());
            // Every a_LightCoord becomes _vert_tex_light_coord, then the input declaration and the
            // one assignment are restored. After this, other reads use the variable that was
            // passed to tcSurface.
            source = source.replaceAll("\\ba_LightCoord\\b", "_vert_tex_light_coord")
                    .replaceAll("\\bin\\s+ivec2\\s+_vert_tex_light_coord\\s*;",
                            "in ivec2 a_LightCoord;")
                    .replaceAll("_vert_tex_light_coord\\s*=\\s*_vert_tex_light_coord\\s*;",
                            "_vert_tex_light_coord = a_LightCoord;");
            return insertFunctions(source, functions);
        }
        // The second layout needs an iris_Color vec4 input, an iris_UV2 input of vec2 or ivec2,
        // and iris_ModelViewMat, and must not use iris_vertex_offset.
        Pattern color = Pattern.compile("\\bin\\s+vec4\\s+iris_Color\\s*;");
        Pattern light = Pattern.compile("\\bin\\s+(i?vec2)\\s+iris_UV2\\s*;");
        Matcher lightDeclaration = light.matcher(source);
        if (!color.matcher(source).find()
                || !lightDeclaration.find()
                || !source.contains("iris_ModelViewMat")
                || source.contains("iris_vertex_offset")) return source;
        String lightType = lightDeclaration.group(1);
        // Every use is renamed to globals, then the two input declarations are restored, so the
        // pack's code reads the globals.
        source = source.replaceAll("\\biris_Color\\b", "tcVertexColor")
                .replaceAll("\\biris_UV2\\b", "tcVertexLight");
        source = source.replaceAll("\\bin\\s+vec4\\s+tcVertexColor\\s*;",
                        "in vec4 iris_Color;")
                .replaceAll("\\bin\\s+i?vec2\\s+tcVertexLight\\s*;",
                        "in " + lightType + " iris_UV2;");
        // The pack's main is renamed. The appended main copies the inputs into the globals and
        // calls tcSurface before running it.
        source = MAIN.matcher(source).replaceFirst("void tcPackMain() {");
        String position = source.contains("iris_ChunkOffset")
                ? "iris_Position + iris_ChunkOffset" : "iris_Position";
        source += "\nvoid main() {\n tcVertexColor = iris_Color;\n"
                + " tcVertexLight = iris_UV2;\n"
                + " tcSurface(tcVertexColor, tcVertexLight, "
                + "(iris_ModelViewMat * vec4(" + position + ", 1.0)).xyz);\n"
                + " tcPackMain();\n}\n";
        // The globals are declared with the same vector type as the pack's iris_UV2.
        return insertFunctions(source, functions + "\nvec4 tcVertexColor;\n"
                + lightType + " tcVertexLight;\n");
    }

    public static String transformTerrain(String source) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return source;
        String read = "_sample_lightmap(u_LightTex, _vert_tex_light_coord)";
        if (!source.contains(read)
                || source.contains("uniform int TcEnabled;")
                || !MAIN.matcher(source).find()) return source;
        String functions = include("light_field")
                + include("dynamic_light").replace("Sampler2", "u_LightTex");
        // A literal replace of every exact occurrence, so a read written with different spacing is
        // left as it is.
        source = source.replace(read, "tcLight(_vert_tex_light_coord, "
                + "(u_ModelViewMatrix * vec4(position, 1.0)).xyz, " + read + ")");
        return MAIN.matcher(source)
                .replaceFirst(Matcher.quoteReplacement(functions + "\nvoid main() {"));
    }

    /**
     * The multiline lookahead finds the first line that starts, after optional indentation, with a
     * declaration keyword or type. The functions go just above it, so earlier lines such as
     * preprocessor directives stay first. With no match the source is returned without them.
     */
    private static String insertFunctions(String source, String functions) {
        Pattern declaration = Pattern.compile(
                "(?m)^(?=[ \\t]*(?:layout\\s*\\(|uniform\\s|in\\s|out\\s|const\\s|"
                        + "struct\\s|(?:void|float|int|bool|[biu]?vec[234]|mat[234])\\s))");
        Matcher first = declaration.matcher(source);
        if (!first.find()) return source;
        return source.substring(0, first.start()) + functions + "\n"
                + source.substring(first.start());
    }

    /**
     * Turns IOException into UncheckedIOException for callers that declare no checked exceptions.
     */
    private static String include(String name) {
        try {
            return readInclude(name);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /**
     * Reads from the classpath, not from resource packs. A missing file raises IOException. The
     * trailing newline keeps joined includes from running onto one line.
     */
    private static String readInclude(String name) throws IOException {
        try (InputStream input = LightShaderResources.class.getResourceAsStream(
                "/assets/turtlecore/shaders/include/" + name + ".glsl")) {
            if (input == null) throw new IOException("Missing TurtleCore shader include: " + name);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8) + "\n";
        }
    }
}
