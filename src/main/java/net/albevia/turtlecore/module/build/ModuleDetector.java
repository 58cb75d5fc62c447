/*
 * A command-line build step with two modes: "index" builds a ModuleApiIndex from class paths and
 * writes it to the output path, and "detect" derives which CoreModules a mod needs. In detect mode
 * the compiled classes are read and the ignored ones are dropped. Every supertype, constructed
 * type and referenced method, field and method handle is then looked up in the loaded API index.
 * Resource files also imply modules, and the results go into one shared ModuleRequirements. Combat
 * policies from class annotations are gathered alongside, and both are written as a properties
 * manifest under the output root.
 */
package net.albevia.turtlecore.module.build;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.albevia.turtlecore.module.CombatPolicy;
import net.albevia.turtlecore.module.CoreModule;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Owns annotation scanning and module manifest writing.
 */
public final class ModuleDetector {
    /**
     * JVM type descriptor of the annotation, which is the form ASM stores in AnnotationNode.desc,
     * so it is compared as is.
     */
    private static final String POLICIES = "Lnet/albevia/turtlecore/module/CombatPolicies;";
    /**
     * Relative to the output root when written; detect also fails if any resource root already
     * contains a file at this path.
     */
    private static final String MANIFEST = "META-INF/turtlecore.modules.properties";

    private ModuleDetector() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Accepts exactly three arguments for index, or four or five for detect; class and resource
     * paths are lists joined with File.pathSeparator, and anything else throws.
     */
    public static void main(String[] arguments) throws IOException {
        if (arguments.length == 3 && arguments[0].equals("index")) {
            ModuleApiIndex.create(paths(arguments[2])).write(Path.of(arguments[1]));
            return;
        }
        if ((arguments.length != 4 && arguments.length != 5) || !arguments[0].equals("detect")) {
            throw new IllegalArgumentException(
                    "Expected index <output> <class-paths> or detect <output> <class-paths> <resource-paths> [ignored-classes]");
        }

        // Without a fifth argument the ignore list is empty, and ignored() then matches nothing
        // because blank patterns are skipped.
        detect(
                Path.of(arguments[1]),
                paths(arguments[2]),
                paths(arguments[3]),
                arguments.length == 5 ? arguments[4] : ""
        );
    }

    private static void detect(Path output, List<Path> roots, List<Path> resources, String ignoredClasses)
            throws IOException {
        var api = ModuleApiIndex.load();
        var classes = ModuleApiIndex.readClasses(roots);
        // Removing ignored classes here means they are never scanned; references to them are still
        // looked up in the index, but their parents are not followed because classes.get returns
        // null.
        classes.keySet().removeIf(owner -> ignored(owner, ignoredClasses));
        var requirements = new ModuleRequirements();
        var policies = EnumSet.noneOf(CombatPolicy.class);

        for (ClassNode node : classes.values()) {
            // Both annotation lists are checked, so the policy annotation is found whichever
            // retention it is compiled with.
            collectPolicies(node.visibleAnnotations, policies, node.name);
            collectPolicies(node.invisibleAnnotations, policies, node.name);
            // Each supertype counts as a type use, so extending or implementing an indexed type
            // pulls in that type's requirements.
            for (String parent : ModuleApiIndex.parentsOf(node)) {
                collectType(parent, classes, api, requirements, new HashSet<>());
            }
            for (MethodNode method : node.methods) {
                var instructions = method.instructions.iterator();
                while (instructions.hasNext()) {
                    AbstractInsnNode instruction = instructions.next();
                    if (instruction instanceof MethodInsnNode call) {
                        collectMember(
                                new ModuleApiIndex.Member(call.owner, call.name, call.desc),
                                true,
                                classes,
                                api,
                                requirements,
                                new HashSet<>()
                        );
                        // A constructor call is also a type use of its owner, in addition to the
                        // member lookup above.
                        if (call.name.equals("<init>")) {
                            collectType(call.owner, classes, api, requirements, new HashSet<>());
                        }
                    } else if (instruction instanceof FieldInsnNode field) {
                        collectMember(
                                new ModuleApiIndex.Member(field.owner, field.name, field.desc),
                                false,
                                classes,
                                api,
                                requirements,
                                new HashSet<>()
                        );
                    } else if (instruction instanceof TypeInsnNode type
                            && type.getOpcode() == Opcodes.NEW) {
                        // Only NEW counts as a type use; CHECKCAST, INSTANCEOF and ANEWARRAY
                        // references add nothing.
                        collectType(type.desc, classes, api, requirements, new HashSet<>());
                    } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                        // Method references and lambdas appear as Handle bootstrap arguments;
                        // other argument kinds such as Type or String are skipped.
                        for (Object argument : dynamic.bsmArgs) {
                            if (!(argument instanceof Handle handle)) continue;
                            // Handle tags above H_PUTSTATIC refer to methods rather than fields
                            boolean methodHandle = handle.getTag() > Opcodes.H_PUTSTATIC;
                            collectMember(
                                    new ModuleApiIndex.Member(
                                            handle.getOwner(),
                                            handle.getName(),
                                            handle.getDesc()
                                    ),
                                    methodHandle,
                                    classes,
                                    api,
                                    requirements,
                                    new HashSet<>()
                            );
                            if (handle.getName().equals("<init>")) {
                                collectType(
                                        handle.getOwner(),
                                        classes,
                                        api,
                                        requirements,
                                        new HashSet<>()
                                );
                            }
                        }
                    }
                }
            }
        }

        // Runs after the class scan and adds into the same requirements; a stale manifest in a
        // resource root aborts the whole run.
        collectResources(resources, requirements);

        // Sorting by id keeps the line independent of enum declaration order.
        String policyIds = policies.stream()
                .map(CombatPolicy::getId)
                .sorted()
                .collect(Collectors.joining(","));
        String contents = """
                schema_version=2
                common=%s
                client=%s
                combat_policies=%s
                """.formatted(
                requirements.commonIds(),
                requirements.clientIds(),
                policyIds
        );
        ModuleApiIndex.writeStable(output.resolve(MANIFEST), contents);
        System.out.println("TurtleCore detected common=" + requirements.commonIds()
                + ", client=" + requirements.clientIds()
                + ", combat_policies=" + policyIds);
    }

    /**
     * Adds the index entry for the member on its named owner, then repeats with the same name and
     * descriptor on each parent of that owner when the owner is a scanned class. A call compiled
     * against a subclass, such as MyBlade.swing() where MyBlade extends an indexed class,
     * therefore also picks up the requirements of the inherited member. The visited set is keyed
     * by owner and is fresh for each lookup, which stops repeats through diamond interface graphs.
     */
    private static void collectMember(
            ModuleApiIndex.Member member,
            boolean method,
            Map<String, ClassNode> classes,
            ModuleApiIndex api,
            ModuleRequirements requirements,
            Set<String> visited
    ) {
        if (!visited.add(member.owner()))
            return;
        requirements.addAll(method ? api.method(member) : api.field(member));
        ClassNode owner = classes.get(member.owner());
        // Owners outside the scanned classes, whether library or ignored, end the walk after their
        // own lookup.
        if (owner == null)
            return;
        for (String parent : ModuleApiIndex.parentsOf(owner)) {
            collectMember(
                    new ModuleApiIndex.Member(parent, member.name(), member.descriptor()),
                    method,
                    classes,
                    api,
                    requirements,
                    visited
            );
        }
    }

    /**
     * Same walk as collectMember but for type entries: the named type, then each parent reachable
     * through scanned classes, with each owner visited once.
     */
    private static void collectType(
            String owner,
            Map<String, ClassNode> classes,
            ModuleApiIndex api,
            ModuleRequirements requirements,
            Set<String> visited
    ) {
        if (!visited.add(owner))
            return;
        requirements.addAll(api.type(owner));
        ClassNode type = classes.get(owner);
        if (type == null)
            return;
        for (String parent : ModuleApiIndex.parentsOf(type)) {
            collectType(parent, classes, api, requirements, visited);
        }
    }

    /**
     * ASM stores annotation values as alternating name and value entries, and an enum array as a
     * List of two-element String arrays holding descriptor and constant name. Naming the same
     * policy twice in one annotation throws, while repeats across classes just merge into the
     * shared set.
     */
    private static void collectPolicies(
            List<AnnotationNode> annotations,
            Set<CombatPolicy> policies,
            String owner
    ) {
        if (annotations == null)
            return;
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.equals(POLICIES))
                continue;
            var declared = EnumSet.noneOf(CombatPolicy.class);
            // Steps by two to land on each name; the matching value is at index + 1.
            for (int index = 0; index < annotation.values.size(); index += 2) {
                if (!annotation.values.get(index).equals("value"))
                    continue;
                Object raw = annotation.values.get(index + 1);
                if (!(raw instanceof List<?> values)) {
                    throw new IllegalArgumentException("Invalid combat policies on " + owner);
                }
                for (Object value : values) {
                    if (!(value instanceof String[] enumeration) || enumeration.length != 2) {
                        throw new IllegalArgumentException("Invalid combat policy on " + owner);
                    }
                    // valueOf throws IllegalArgumentException for a constant name CombatPolicy
                    // does not declare.
                    CombatPolicy policy = CombatPolicy.valueOf(enumeration[1]);
                    if (!declared.add(policy)) {
                        throw new IllegalArgumentException(
                                "Duplicate combat policy " + policy.getId() + " on " + owner);
                    }
                    policies.add(policy);
                }
            }
        }
    }

    private static void collectResources(List<Path> roots, ModuleRequirements requirements)
            throws IOException {
        for (Path root : roots) {
            // Roots that are not directories, such as jars or missing paths, are skipped.
            if (!Files.isDirectory(root))
                continue;
            if (Files.exists(root.resolve(MANIFEST))) {
                throw new IllegalArgumentException(
                        "Remove the hand-maintained TurtleCore module manifest: "
                                + root.resolve(MANIFEST)
                );
            }
            // Sorting the walked files fixes the visit order, and try-with-resources closes the
            // walk stream.
            try (var files = Files.walk(root)) {
                for (Path file : files
                        .filter(Files::isRegularFile)
                        .sorted()
                        .toList()) {
                    // Separators are normalized so the patterns below also match on Windows.
                    String path = root.relativize(file).toString().replace(File.separatorChar, '/');
                    // The namespace must be one segment, and the rest may contain subfolders;
                    // data/foo/spells/fire/bolt.json adds SPELLS as a common requirement. One file
                    // can match several rules.
                    if (path.matches("data/[^/]+/spells/.+\\.json")) {
                        requirements.add(CoreModule.SPELLS, false);
                    }
                    if (path.matches("data/[^/]+/passives/.+\\.json")) {
                        requirements.add(CoreModule.PASSIVES, false);
                    }
                    if (path.equals("data/turtlecore/tags/items/two_handed_weapons.json")
                            || path.equals("data/turtlecore/tags/items/throwable_weapons.json")) {
                        requirements.add(CoreModule.WEAPONS, false);
                    }
                    // Animation clips count as a client-side ANIMATION requirement only.
                    if (path.matches("assets/[^/]+/animation_clips/.+\\.json")) {
                        requirements.add(CoreModule.ANIMATION, true);
                    }
                    if (path.matches("assets/[^/]+/animation_bindings/.+\\.json")) {
                        collectAnimationBindings(file, requirements);
                    }
                }
            }
        }
    }

    /**
     * An empty argument yields no roots rather than one empty path; the separator is quoted
     * because split takes a regex.
     */
    private static List<Path> paths(String paths) {
        List<Path> roots = new ArrayList<>();
        if (paths.isEmpty())
            return roots;
        for (String path : paths.split(Pattern.quote(File.pathSeparator))) {
            roots.add(Path.of(path));
        }
        return roots;
    }

    /**
     * Any bindings file needs ANIMATION on the client, and an "attack" condition also needs it in
     * common. Each element must be an object whose condition is one of the five strings, or the
     * file is rejected; Gson syntax errors are rethrown as IOException naming the file.
     */
    private static void collectAnimationBindings(Path file, ModuleRequirements requirements)
            throws IOException {
        requirements.add(CoreModule.ANIMATION, true);
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonElement json = JsonParser.parseReader(reader);
            if (!json.isJsonArray()) {
                throw new IOException(file + ": animation bindings must be an array");
            }
            for (JsonElement element : json.getAsJsonArray()) {
                JsonElement condition = element.isJsonObject()
                        ? element.getAsJsonObject().get("condition")
                        : null;
                if (condition == null
                        || !condition.isJsonPrimitive()
                        || !condition.getAsJsonPrimitive().isString()
                        || !Set.of("held", "using", "crouching", "empty", "attack")
                        .contains(condition.getAsString())) {
                    throw new IOException(file + ": binding condition must be held, using, crouching, empty, or attack");
                }
                if (condition.getAsString().equals("attack")) {
                    requirements.add(CoreModule.ANIMATION, false);
                }
            }
        } catch (JsonParseException exception) {
            throw new IOException(file + ": invalid animation bindings", exception);
        }
    }

    /**
     * Patterns are comma-separated dotted class names. A trailing * is a plain prefix match, so
     * "a.b.*" also covers a.b.c.X, and otherwise the name matches exactly or with a $ suffix.
     * "a.b.Foo" thus ignores a/b/Foo and a/b/Foo$Inner but not a/b/FooBar.
     */
    private static boolean ignored(String owner, String patterns) {
        String className = owner.replace('/', '.');
        for (String pattern : patterns.split(",")) {
            String current = pattern.strip();
            if (current.isEmpty())
                continue;
            if (current.endsWith("*")) {
                if (className.startsWith(
                        current.substring(0, current.length() - 1)))
                    return true;
            } else if (className.equals(current) || className.startsWith(current + "$")) {
                return true;
            }
        }
        return false;
    }
}
