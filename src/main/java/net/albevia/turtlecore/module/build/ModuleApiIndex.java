/*
 * Builds, stores and queries a map from compiled TurtleCore classes, methods and fields to the
 * modules they need. create reads class files with ASM and takes requirements from CoreFeature
 * annotations, from calls to the CoreModules require methods and from packet registrations. It
 * then spreads these along calls, field accesses and constructions until nothing changes. write
 * saves the result as a sorted tab-separated resource, and load reads that resource back. Lookups
 * fall back through recorded supertypes, so a member declared only on an ancestor still resolves.
 */
package net.albevia.turtlecore.module.build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.albevia.turtlecore.module.CoreModule;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Index of the TurtleCore modules that each class, method and field requires. */
final class ModuleApiIndex {
    /**
     * write resolves this path under its output directory, and load reads it through the class
     * loader.
     */
    static final String RESOURCE = "META-INF/turtlecore/module-api.tsv";
    static final String FEATURE = "Lnet/albevia/turtlecore/module/CoreFeature;";

    /**
     * Only owners under this prefix take part in propagation; calls into any other package are
     * ignored.
     */
    private static final String ROOT = "net/albevia/turtlecore/";
    private static final String MODULE = "net/albevia/turtlecore/module/CoreModule";
    private static final String MODULES = "net/albevia/turtlecore/module/CoreModules";

    /**
     * Owners are internal names with slashes; class rows are written with an empty name and
     * descriptor.
     */
    record Member(String owner, String name, String descriptor) {}

    private final Map<Member, ModuleRequirements> methods = new HashMap<>();
    private final Map<Member, ModuleRequirements> fields = new HashMap<>();
    private final Map<String, ModuleRequirements> classes = new HashMap<>();
    /**
     * Direct supertypes of each class, interfaces first and the superclass last, used to resolve
     * inherited members and class requirements.
     */
    private final Map<String, List<String>> parents = new HashMap<>();

    static ModuleApiIndex create(List<Path> roots) throws IOException {
        ModuleApiIndex index = new ModuleApiIndex();
        Map<String, ClassNode> nodes = readClasses(roots);
        Map<Member, List<Member>> calls = new HashMap<>();
        Map<Member, List<Member>> fieldReferences = new HashMap<>();
        Map<Member, Set<String>> constructions = new HashMap<>();
        Map<Member, ModuleRequirements> declarations = new HashMap<>();
        // Methods that propagation leaves alone: those that call a require method, and those that
        // check whether a module is enabled.
        Set<Member> fixed = new HashSet<>();

        for (ClassNode node : nodes.values()) {
            index.parents.put(node.name, parentsOf(node));
            ModuleRequirements classFeature = feature(node.visibleAnnotations, node.invisibleAnnotations);
            if (!classFeature.isEmpty()) index.classes.put(node.name, classFeature);

            for (FieldNode field : node.fields) {
                ModuleRequirements fieldFeature = feature(field.visibleAnnotations, field.invisibleAnnotations);
                // A public RegistryObject or Supplier field without its own annotation takes its
                // class's annotation, so reading that field counts against the class's module.
                if (fieldFeature.isEmpty() && (field.access & Opcodes.ACC_PUBLIC) != 0
                        && (field.desc.equals("Lnet/minecraftforge/registries/RegistryObject;")
                        || field.desc.equals("Ljava/util/function/Supplier;"))) {
                    fieldFeature.addAll(classFeature);
                }
                if (!fieldFeature.isEmpty()) index.fields.put(new Member(node.name, field.name, field.desc), fieldFeature);
            }

            for (MethodNode method : node.methods) {
                Member member = new Member(node.name, method.name, method.desc);
                // Method annotations are held apart and merged only after propagation.
                declarations.put(member, feature(method.visibleAnnotations, method.invisibleAnnotations));
                ModuleRequirements requirements = new ModuleRequirements();
                boolean authoritative = false;
                boolean optional = false;
                List<Member> references = new ArrayList<>();
                List<Member> referencedFields = new ArrayList<>();
                Set<String> constructedTypes = new HashSet<>();

                for (AbstractInsnNode instruction : method.instructions) {
                    if (instruction instanceof MethodInsnNode call) {
                        if (call.owner.equals(MODULES)) {
                            // A method that checks whether a module is enabled guards its own use,
                            // so it becomes fixed and gains nothing from what it calls.
                            optional |= call.name.equals("isEnabled") || call.name.equals("isCommonEnabled")
                                    || call.name.equals("isPolicyEnabled");
                            if (!call.name.equals("requireEnabled") && !call.name.equals("requireCommonEnabled")) continue;
                            // The module must be pushed by a GETSTATIC of a CoreModule constant
                            // directly before the call; otherwise the call is skipped. For
                            // example, GETSTATIC CoreModule.M followed by requireEnabled records
                            // M.
                            if (!(previousCode(instruction) instanceof FieldInsnNode argument)
                                    || !argument.owner.equals(MODULE)) continue;
                            CoreModule coreModule = CoreModule.valueOf(argument.name);
                            // requireEnabled also marks the module as needed on the client unless
                            // the module is common-only; requireCommonEnabled records it without
                            // the client flag.
                            requirements.add(coreModule, call.name.equals("requireEnabled") && !coreModule.isCommonOnly());
                            authoritative = true;
                        } else if (call.owner.startsWith(ROOT)) {
                            references.add(new Member(call.owner, call.name, call.desc));
                            // A constructor call also pulls in the requirements of the constructed
                            // class and of its ancestors.
                            if (call.name.equals("<init>")) constructedTypes.add(call.owner);
                        }
                    } else if (instruction instanceof FieldInsnNode field && field.owner.startsWith(ROOT)) {
                        referencedFields.add(new Member(field.owner, field.name, field.desc));
                    } else if (instruction instanceof TypeInsnNode type && type.getOpcode() == Opcodes.NEW
                            && type.desc.startsWith(ROOT)) {
                        constructedTypes.add(type.desc);
                    } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                        for (Object argument : dynamic.bsmArgs) {
                            if (argument instanceof Handle handle && handle.getOwner().startsWith(ROOT)) {
                                Member reference = new Member(handle.getOwner(), handle.getName(), handle.getDesc());
                                // Handle tags 1 to 4 (H_GETFIELD to H_PUTSTATIC) are field
                                // accesses; higher tags are method handles, such as the target of
                                // a lambda or a method reference.
                                if (handle.getTag() > Opcodes.H_PUTSTATIC) references.add(reference);
                                else referencedFields.add(reference);
                                if (handle.getName().equals("<init>")) constructedTypes.add(handle.getOwner());
                            }
                        }
                    }
                }

                index.methods.put(member, requirements);
                calls.put(member, references);
                fieldReferences.put(member, referencedFields);
                constructions.put(member, constructedTypes);
                if (authoritative || optional) fixed.add(member);
            }
        }

        // Packet classes get class requirements before propagation, so methods that construct them
        // inherit the module.
        index.addPacketFeatures(nodes.get("net/albevia/turtlecore/network/CoreNetworking"));
        boolean changed;
        // Each pass merges into every non-fixed method the current requirements of what it calls,
        // accesses and constructs. The loop ends after a pass in which no addAll reports a change,
        // so mutual recursion settles once its sets stop growing.
        do {
            changed = false;
            for (var entry : calls.entrySet()) {
                if (fixed.contains(entry.getKey())) continue;
                ModuleRequirements requirements = index.methods.get(entry.getKey());
                // method resolves through supertypes, so a call to an inherited method on a
                // subclass owner still finds the ancestor's entry.
                for (Member reference : entry.getValue()) changed |= requirements.addAll(index.method(reference));
                for (Member reference : fieldReferences.get(entry.getKey())) changed |= requirements.addAll(index.field(reference));
                for (String owner : constructions.get(entry.getKey())) changed |= requirements.addAll(index.type(owner));
            }
        } while (changed);
        // Declared requirements are added after propagation, so they do not spread to callers.
        declarations.forEach((member, requirements) -> index.methods.get(member).addAll(requirements));
        return index;
    }

    /**
     * Expects a version header, then H rows with three columns and C, M or F rows with six
     * columns; any other row throws.
     */
    static ModuleApiIndex load() throws IOException {
        ModuleApiIndex index = new ModuleApiIndex();
        InputStream input = ModuleApiIndex.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (input == null) throw new IOException("TurtleCore module API index is missing; rebuild the Core dependency");
        try (var reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            if (!"turtlecore_module_api\t1".equals(reader.readLine())) {
                throw new IOException("Unsupported TurtleCore module API index");
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty columns, so a row with no client IDs still
                // splits into six columns.
                String[] columns = line.split("\t", -1);
                if (columns.length == 3 && columns[0].equals("H")) {
                    // Several H rows for one class are appended in file order, which is sorted
                    // order.
                    index.parents.computeIfAbsent(columns[1], ignored -> new ArrayList<>()).add(columns[2]);
                    continue;
                }
                if (columns.length != 6) throw new IOException("Invalid TurtleCore module API index entry: " + line);
                ModuleRequirements requirements = ModuleRequirements.read(columns[4], columns[5]);
                Member member = new Member(columns[1], columns[2], columns[3]);
                switch (columns[0]) {
                    case "C" -> index.classes.put(columns[1], requirements);
                    case "M" -> index.methods.put(member, requirements);
                    case "F" -> index.fields.put(member, requirements);
                    default -> throw new IOException("Invalid TurtleCore module API index entry: " + line);
                }
            }
        }
        return index;
    }

    /**
     * Methods with no requirements are omitted unless an ancestor's method of the same signature
     * has some. Sorting makes the output independent of HashMap order.
     */
    void write(Path output) throws IOException {
        List<String> lines = new ArrayList<>();
        // Supertype rows are written for every scanned class so that load can still resolve
        // inherited lookups.
        parents.forEach((owner, ancestors) -> ancestors.forEach(parent -> lines.add("H\t" + owner + "\t" + parent)));
        classes.forEach((owner, requirements) ->
                lines.add(row("C", new Member(owner, "", ""), requirements)));
        methods.forEach((member, requirements) -> {
            // An empty method is kept when an ancestor's method with the same signature has
            // requirements. Its empty entry stops the lookup there, so the ancestor's requirements
            // are not returned for it.
            if (!requirements.isEmpty() || !inherited(member).isEmpty()) lines.add(row("M", member, requirements));
        });
        fields.forEach((member, requirements) -> lines.add(row("F", member, requirements)));
        lines.sort(String::compareTo);
        // writeStable leaves the file untouched when its contents are already identical.
        writeStable(output.resolve(RESOURCE), "turtlecore_module_api\t1\n" + String.join("\n", lines) + "\n");
    }

    /**
     * The returned object may be the stored entry itself, which create mutates during propagation.
     */
    ModuleRequirements method(Member member) { return member(methods, member, new HashSet<>()); }
    ModuleRequirements field(Member member) { return member(fields, member, new HashSet<>()); }
    ModuleRequirements type(String owner) {
        ModuleRequirements requirements = new ModuleRequirements();
        collectType(owner, requirements, new HashSet<>());
        return requirements;
    }

    /**
     * Roots that are not directories are skipped. When one class name appears under more than one
     * root, the copy read last replaces the earlier ones. Classes in the build package are
     * excluded.
     */
    static Map<String, ClassNode> readClasses(List<Path> roots) throws IOException {
        Map<String, ClassNode> nodes = new HashMap<>();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path path : files.filter(file -> file.toString().endsWith(".class")).sorted().toList()) {
                    ClassNode node = new ClassNode();
                    // Debug information and frames are skipped, because only instructions and
                    // annotations are inspected.
                    new ClassReader(Files.readAllBytes(path)).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    if (!node.name.startsWith("net/albevia/turtlecore/module/build/")) nodes.put(node.name, node);
                }
            }
        }
        return nodes;
    }

    /**
     * superName is null only for a class without a superclass, such as java/lang/Object.
     */
    static List<String> parentsOf(ClassNode node) {
        List<String> ancestors = new ArrayList<>(node.interfaces);
        if (node.superName != null) ancestors.add(node.superName);
        return ancestors;
    }

    /**
     * Compares the contents first, so an unchanged index keeps the existing file as it is.
     */
    static void writeStable(Path path, String contents) throws IOException {
        if (Files.exists(path) && Files.readString(path, StandardCharsets.UTF_8).equals(contents)) return;
        Files.createDirectories(path.getParent());
        Files.writeString(path, contents, StandardCharsets.UTF_8);
    }

    /**
     * Returns the direct entry when one is indexed, even an empty one. Otherwise it returns the
     * union of the parents' entries for the same name and descriptor. The visited set stops the
     * search from revisiting an owner that can be reached by more than one path.
     */
    private ModuleRequirements member(Map<Member, ModuleRequirements> members, Member member, Set<String> visited) {
        ModuleRequirements requirements = members.get(member);
        if (requirements != null) return requirements;
        ModuleRequirements inherited = new ModuleRequirements();
        if (!visited.add(member.owner())) return inherited;
        for (String parent : parents.getOrDefault(member.owner(), List.of())) {
            inherited.addAll(member(members, new Member(parent, member.name(), member.descriptor()), visited));
        }
        return inherited;
    }

    /**
     * Looks only at the parents and skips the member's own entry, so write can tell whether an
     * empty method hides an ancestor that has requirements.
     */
    private ModuleRequirements inherited(Member member) {
        ModuleRequirements inherited = new ModuleRequirements();
        for (String parent : parents.getOrDefault(member.owner(), List.of())) {
            inherited.addAll(method(new Member(parent, member.name(), member.descriptor())));
        }
        return inherited;
    }

    /**
     * Adds the class requirements of the type and of each of its ancestors, visiting each type
     * once.
     */
    private void collectType(String owner, ModuleRequirements requirements, Set<String> visited) {
        if (!visited.add(owner)) return;
        ModuleRequirements direct = classes.get(owner);
        if (direct != null) requirements.addAll(direct);
        for (String parent : parents.getOrDefault(owner, List.of())) collectType(parent, requirements, visited);
    }

    /**
     * Every class literal loaded since the previous CoreModule constant is given that constant's
     * module as a common requirement. For example, LDC A, LDC B, then GETSTATIC CoreModule.M gives
     * both A and B the module M. A missing networking class stops the build.
     */
    private void addPacketFeatures(ClassNode networking) {
        if (networking == null) throw new IllegalStateException("Core networking ownership metadata is missing");
        for (MethodNode method : networking.methods) {
            if (!method.name.equals("getCorePacketModule")) continue;
            Set<String> packetTypes = new HashSet<>();
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof LdcInsnNode literal && literal.cst instanceof Type type) {
                    packetTypes.add(type.getInternalName());
                } else if (instruction instanceof FieldInsnNode field && field.owner.equals(MODULE)) {
                    CoreModule coreModule = CoreModule.valueOf(field.name);
                    for (String packetType : packetTypes) {
                        classes.computeIfAbsent(packetType, ignored -> new ModuleRequirements()).add(coreModule, false);
                    }
                    packetTypes.clear();
                }
            }
        }
    }

    /**
     * Reads CoreFeature from both annotation lists. ASM stores annotation values as alternating
     * name and value entries, and an enum value as a two-element array of descriptor and constant
     * name, so index 1 holds the CoreModule constant. client is false when the annotation omits
     * it.
     */
    private static ModuleRequirements feature(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        ModuleRequirements requirements = new ModuleRequirements();
        for (List<AnnotationNode> annotations : List.of(visible == null ? List.<AnnotationNode>of() : visible,
                invisible == null ? List.<AnnotationNode>of() : invisible)) {
            for (AnnotationNode annotation : annotations) {
                if (!annotation.desc.equals(FEATURE)) continue;
                CoreModule coreModule = null;
                boolean client = false;
                for (int index = 0; index < annotation.values.size(); index += 2) {
                    if (annotation.values.get(index).equals("value")) {
                        coreModule = CoreModule.valueOf(((String[]) annotation.values.get(index + 1))[1]);
                    } else if (annotation.values.get(index).equals("client")) {
                        client = (Boolean) annotation.values.get(index + 1);
                    }
                }
                if (coreModule == null) throw new IllegalArgumentException("CoreFeature is missing its module");
                requirements.add(coreModule, client);
            }
        }
        return requirements;
    }

    /**
     * Skips pseudo-instructions, whose opcode is -1, such as labels, to reach the real instruction
     * before a call.
     */
    private static AbstractInsnNode previousCode(AbstractInsnNode instruction) {
        AbstractInsnNode previous = instruction.getPrevious();
        while (previous != null && previous.getOpcode() < 0) previous = previous.getPrevious();
        return previous;
    }

    /**
     * Six columns in the order load splits them, with the common IDs and then the client IDs last.
     */
    private static String row(String kind, Member member, ModuleRequirements requirements) {
        return kind + "\t" + member.owner() + "\t" + member.name() + "\t" + member.descriptor()
                + "\t" + requirements.commonIds() + "\t" + requirements.clientIds();
    }
}
