/*
 * Loads, validates, links and saves animation assets, where each asset is one JSON object holding
 * a shared "name" plus one clip per perspective. Schemas for clips, keyframes, emitters, impacts,
 * rumbles, held items and part transforms are built once during static initialization, and
 * FILE_CODEC wraps them for whole files. The reload listener builds a Resources snapshot of
 * packaged clips and bindings. It checks that snapshot against code-registered defaults and files
 * under the game directory, then publishes it through the volatile field. The public load, list
 * and save methods all go through readAnimations, which merges those three sources. resolveLayer
 * then links each clip to the clips named in its layers.
 */
package net.albevia.turtlecore.data.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.fml.loading.FMLPaths;
import net.albevia.turtlecore.data.JsonDefinitions;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationEasing;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationKeyframe;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationPart;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationPerspective;
import net.albevia.turtlecore.data.animation.AnimationClip.EmitterAnchor;
import net.albevia.turtlecore.data.animation.AnimationClip.ImpactParticle;
import net.albevia.turtlecore.data.animation.AnimationClip.ItemDisplayMode;
import net.albevia.turtlecore.data.animation.AnimationClip.PartTransform;
import net.albevia.turtlecore.data.animation.AnimationClip.ParticleEmitter;
import net.albevia.turtlecore.data.animation.AnimationClip.RigSpace;
import net.albevia.turtlecore.data.animation.AnimationClip.Rumble;
import net.albevia.turtlecore.data.animation.AnimationClip.TransformChannel;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodec.Encoded;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonInput;
import net.albevia.turtlecore.data.json.JsonIssue;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.data.json.JsonValidationException;
import net.albevia.turtlecore.data.json.JsonValues;

public final class AnimationProcessor {
    /**
     * Caps layer chains in resolveLayer and the nesting depth of RESOLVED_CODEC.
     */
    private static final int MAX_LAYER_DEPTH = 32;
    /**
     * Clips registered from code by registerDefault, keyed by animation id and then perspective;
     * readAnimations applies them first, so packaged and disk assets override them.
     */
    private static final Map<String, Map<AnimationPerspective, AnimationClip>> DEFAULTS = new LinkedHashMap<>();
    /**
     * Snapshot from the last reload that succeeded; it starts empty, so before any reload only
     * defaults and disk files are visible.
     */
    private static volatile Resources resources = new Resources(Map.of(), List.of());

    /**
     * Decoding passes each string through getAnimationId, so an id without an explicit namespace
     * fails validation.
     */
    public static final JsonCodec<String> ID_CODEC =
            JsonCodecs.STRING.validate(AnimationProcessor::getAnimationId);

    /**
     * Returns the canonical string of the parsed id. The value must contain a colon after its
     * first character, so "mymod:weapons/swing" passes, while "swing" and ":swing" are rejected
     * before any parsing.
     */
    public static String getAnimationId(String value) {
        ResourceLocation id = value != null && value.indexOf(':') > 0
                ? ResourceLocation.m_135820_(value)
                : null;
        // The split uses limit -1 so trailing empty segments survive: "mymod:swing/" yields an
        // empty last segment and is rejected, as are "mymod:a//b" and "mymod:../x".
        if (id != null && (id.m_135815_().isEmpty() || Arrays.stream(
                id.m_135815_().split("/", -1))
                .anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals("..")))) {
            id = null;
        }
        if (id == null) {
            throw new IllegalArgumentException(
                    "expected an explicit animation id such as turtlecore:player_orbit or mymod:weapons/swing");
        }
        return id.toString();
    }

    /**
     * Upper bound on the entry count of every list and dictionary codec in this class.
     */
    private static final int MAX_ENTRIES = 65_536;
    /**
     * Frame numbers range from 0 to AnimationClip.MAX_DURATION_FRAMES; the clip schema's
     * cross-field checks then tighten this to the clip's own duration.
     */
    private static final JsonCodec<Integer> FRAME_CODEC =
            JsonCodecs.integer(0, AnimationClip.MAX_DURATION_FRAMES);
    /**
     * Named float values whose keys are checked by JsonValues.validateName; used for clip motion
     * and for emitter rule values.
     */
    private static final JsonCodec<Map<String, Float>> PARAMETERS_CODEC =
            JsonCodecs.dictionary(JsonCodecs.STRING.validate(JsonValues::validateName),
                    JsonCodecs.FLOAT, MAX_ENTRIES);
    public static final JsonSchema<PartTransform> TRANSFORM_CODEC =
            createTransformSchema();
    /**
     * Keyed by AnimationPart, so a map holds at most one transform per part.
     */
    private static final JsonCodec<Map<AnimationPart, PartTransform>> TRANSFORMS_CODEC =
            JsonCodecs.dictionary(JsonCodecs.enumeration(AnimationPart.class), TRANSFORM_CODEC,
                    AnimationPart.values().length);
    /**
     * These schemas are declared before CLIP_SCHEMA because createClipSchema reads them. Static
     * fields initialize in textual order, so moving any of them below CLIP_SCHEMA would hand a
     * null codec to the clip fields.
     */
    private static final JsonSchema<EmitterRules> RULES_CODEC = createRulesSchema();
    private static final JsonSchema<ParticleEmitter> EMITTER_CODEC =
            createEmitterSchema();
    private static final JsonSchema<AnimationKeyframe> KEYFRAME_CODEC =
            createKeyframeSchema();
    private static final JsonSchema<ImpactParticle> IMPACT_CODEC =
            createImpactSchema();
    private static final JsonSchema<Rumble> RUMBLE_CODEC = createRumbleSchema();
    private static final JsonSchema<HeldItems> HELD_ITEMS_CODEC =
            createHeldItemsSchema();

    /**
     * Field set shared by NAME, PERSPECTIVE and createClipSchema, which adds every other clip
     * field and builds the result; the two required fields must be registered before the build.
     */
    private static final JsonSchema.Fields<AnimationClip> CLIP_FIELDS =
            JsonSchema.fields();
    /**
     * readAsset and writeAsset give this field and PERSPECTIVE their values through
     * CLIP_SCHEMA.context. The name comes from the file's top level, and the perspective comes
     * from the member key.
     */
    private static final JsonSchema.Field<String> NAME =
            CLIP_FIELDS.required("name", ID_CODEC, AnimationClip::getName);
    private static final JsonSchema.Field<AnimationPerspective> PERSPECTIVE =
            CLIP_FIELDS.required("perspective",
                    JsonCodecs.enumeration(AnimationPerspective.class),
                    AnimationClip::getPerspective);
    private static final JsonSchema<AnimationClip> CLIP_SCHEMA = createClipSchema();

    public static final JsonCodec<AnimationClip> CODEC = CLIP_SCHEMA;
    /**
     * Whole-file form: a top-level "name" plus one member per perspective. encode goes through
     * encodeValue, so both paths share the checks in writeAsset.
     */
    public static final JsonCodec<Map<AnimationPerspective, AnimationClip>> FILE_CODEC =
            new JsonCodec<>() {
                @Override
                public Map<AnimationPerspective, AnimationClip> decode(
                        JsonElement json, String path) {
                    return readAsset(new JsonInput(json, path));
                }

                @Override
                public JsonElement encode(
                        Map<AnimationPerspective, AnimationClip> views) {
                    return encodeValue(views).json();
                }

                @Override
                public Encoded<Map<AnimationPerspective, AnimationClip>> encodeValue(
                        Map<AnimationPerspective, AnimationClip> views) {
                    return writeAsset(views);
                }
            };
    /**
     * Clip schema plus "resolved_layers", which nests this same codec for each linked layer clip.
     * The nesting is limited to MAX_LAYER_DEPTH levels, and the list defaults to empty.
     */
    public static final JsonCodec<AnimationClip> RESOLVED_CODEC =
            JsonCodecs.recursive(self -> {
                JsonSchema.Fields<AnimationClip> fields =
                        CLIP_SCHEMA.extend();
                fields.always("resolved_layers",
                        JsonCodecs.list(self, MAX_ENTRIES), List.of(),
                        AnimationClip::getResolvedAnimationLayers,
                        AnimationClip::setResolvedAnimationLayers);
                return fields.build();
            }, MAX_LAYER_DEPTH);

    /**
     * Builds a grouped listener over two definition sets. The prepare step assembles and fully
     * checks a Resources candidate. The apply step publishes that candidate and runs onReload.
     */
    public static PreparableReloadListener createReloadListener(Runnable onReload) {
        // Each clip file is also checked so that every view's name equals the file's id.
        JsonDefinitions<Map<AnimationPerspective, AnimationClip>> clips =
                JsonDefinitions.builder("animation_clips", FILE_CODEC)
                        .validate((id, views) ->
                                validateAsset(id.toString(), views))
                        .build();
        JsonDefinitions<List<AnimationBinding>> bindings =
                JsonDefinitions.builder("animation_bindings",
                        AnimationBinding.FILE_CODEC).build();

        return JsonDefinitions.group(
                new ResourceLocation("turtlecore", "animations"), values -> {
                    // A TreeMap orders packaged assets by id string, so later steps see them in a
                    // stable order.
                    Map<String, Map<AnimationPerspective,
                            AnimationClip>> packagedClips = new TreeMap<>();
                    values.get(clips).forEach((id, views) ->
                            packagedClips.put(id.toString(), views));

                    Map<String, AnimationBinding> packagedBindings =
                            new LinkedHashMap<>();
                    // Binding files are visited in sorted path order. An id already taken by an
                    // earlier file aborts the whole reload, and the message names the later file.
                    new TreeMap<>(values.get(bindings)).forEach((path, fileBindings) ->
                            fileBindings.forEach(binding -> {
                                if (packagedBindings.putIfAbsent(binding.id(),
                                        binding) != null) {
                                    throw new IllegalArgumentException(path
                                            + ": duplicate animation binding "
                                            + binding.id());
                                }
                            }));

                    // The candidate is checked against the full merged set (defaults, packaged
                    // clips and disk files) before it is published. Any missing asset, broken
                    // layer or bad binding stops the reload with the old snapshot still active.
                    Resources candidate =
                            new Resources(Map.copyOf(packagedClips),
                                    List.copyOf(packagedBindings.values()));
                    try {
                        Map<String, Map<AnimationPerspective, AnimationClip>> assets =
                                readAnimations(candidate.clips());
                        resolveAll(assets);
                        // effectiveBindings also includes bindings from AnimationBinding.load, so
                        // disk bindings are checked against the merged clips too.
                        for (AnimationBinding binding : effectiveBindings(
                                candidate)) {
                            Map<AnimationPerspective, AnimationClip> views =
                                    assets.get(binding.animation());
                            if (views == null) {
                                throw new IOException("Binding " + binding.id()
                                        + ": missing animation "
                                        + binding.animation());
                            }
                            binding.validateTracks(views);
                        }
                        return candidate;
                    } catch (IOException error) {
                        // IOExceptions from reading or resolving are rethrown as
                        // IllegalArgumentException, keeping the message and the cause.
                        throw new IllegalArgumentException(error.getMessage(), error);
                    }
                }, candidate -> {
                    // The snapshot is swapped before onReload runs so the callback already sees
                    // the new data. If the callback throws, the previous snapshot is restored and
                    // the error is rethrown.
                    Resources previous = resources;
                    resources = candidate;
                    try {
                        onReload.run();
                    } catch (RuntimeException error) {
                        resources = previous;
                        throw error;
                    }
                }, clips, bindings);
    }

    /**
     * Returns the current snapshot's packaged bindings, overlaid by id with those from
     * AnimationBinding.load.
     */
    public static List<AnimationBinding> loadBindings() throws IOException {
        return effectiveBindings(resources);
    }

    /**
     * The id is validated first, so an id without a namespace is rejected before anything is
     * stored. The clip is stored as the value produced by encoding it through CODEC, so a clip
     * that fails the schema is also rejected here. A later default with the same id and
     * perspective replaces the earlier one, and the argument itself is returned.
     */
    public static AnimationClip registerDefault(AnimationClip clip) {
        String id = getAnimationId(clip.getName());
        DEFAULTS.computeIfAbsent(id, ignored ->
                        new EnumMap<>(AnimationPerspective.class))
                .put(clip.getPerspective(), CODEC.encodeValue(clip).value());
        return clip;
    }

    public static Path save(AnimationClip animation)
            throws IOException {
        return save(Map.of(animation.getPerspective(), animation));
    }

    /**
     * Writes one asset file after checking it the same way a reload would. The id comes from the
     * first view's name, and FILE_CODEC applies that same name to every view.
     */
    public static Path save(Map<AnimationPerspective, AnimationClip> edited)
            throws IOException {
        if (edited.isEmpty()) {
            throw new IllegalArgumentException(
                    "Animation needs at least one view track");
        }
        String id = getAnimationId(
                edited.values().iterator().next().getName());
        // Encoding runs every schema check, and validateAsset then requires each view's own name
        // to equal the id.
        Map<AnimationPerspective, AnimationClip> candidate =
                FILE_CODEC.encodeValue(edited).value();
        validateAsset(id, candidate);

        Map<String, Map<AnimationPerspective, AnimationClip>> assets =
                readAnimations(resources.clips());
        // Edited views are merged into the asset as currently loaded. Views not being edited are
        // kept: an asset that has two views, saved with only one, still writes both.
        Map<AnimationPerspective, AnimationClip> views =
                assets.computeIfAbsent(id, ignored ->
                        new EnumMap<>(AnimationPerspective.class));
        views.putAll(candidate);
        // Resolves every asset, not just this one, so any missing layer, cycle or over-deep chain
        // anywhere aborts before the file is written.
        resolveAll(assets);

        // Only the merged views of this id are written, to the file readAnimations maps back to
        // the same id.
        Path path = getAnimationPath(id);
        FILE_CODEC.writeFile(path, views);
        return path;
    }

    public static Map<AnimationPerspective, AnimationClip> load(String name)
            throws IOException {
        // The result map is keyed by the requested string, so get(name) finds the asset even if
        // name differs from its canonical form.
        return loadAll(List.of(name)).get(name);
    }

    /**
     * Resolves layers for every asset and returns the outer map read-only.
     */
    public static Map<String, Map<AnimationPerspective, AnimationClip>> loadAll()
            throws IOException {
        Map<String, Map<AnimationPerspective, AnimationClip>> assets =
                readAnimations(resources.clips());
        resolveAll(assets);
        return Collections.unmodifiableMap(assets);
    }

    public static Map<String, Map<AnimationPerspective, AnimationClip>> loadAll(
            Collection<String> requestedNames) throws IOException {
        return loadAll(requestedNames, resources.clips());
    }

    /**
     * Skips packaged clips, so only registered defaults and files under the game directory are
     * considered.
     */
    public static Map<String, Map<AnimationPerspective, AnimationClip>> loadLocalAll(
            Collection<String> requestedNames) throws IOException {
        return loadAll(requestedNames, Map.of());
    }

    /**
     * Fails with an IOException when the asset exists but has no track for the requested
     * perspective.
     */
    public static AnimationClip load(String name,
                                     AnimationPerspective perspective)
            throws IOException {
        AnimationClip clip = load(name).get(perspective);
        if (clip == null) {
            throw new IOException(getAnimationId(name)
                    + " has no " + perspective.getSerializedName() + " track");
        }
        return clip;
    }

    /**
     * Resolves to turtlecore/animations under the game directory; readAnimations reads from here
     * and save writes here.
     */
    public static Path getAnimationDirectory() {
        return FMLPaths.GAMEDIR.get().resolve("turtlecore").resolve("animations");
    }

    /**
     * Returns sorted ids of assets having at least one of the given views; with no arguments it
     * returns every id. Layers are not resolved, so a broken layer does not hide an asset from
     * this list.
     */
    public static List<String> list(AnimationPerspective... requiredViews)
            throws IOException {
        Map<String, Map<AnimationPerspective, AnimationClip>> assets =
                readAnimations(resources.clips());
        return assets.entrySet().stream()
                .filter(entry -> requiredViews.length == 0 || Arrays
                        .stream(requiredViews)
                        .anyMatch(entry.getValue()::containsKey))
                .map(Map.Entry::getKey).sorted().toList();
    }

    /**
     * The id is validated again, then m_135827_() becomes a directory and m_135815_() with ".json"
     * appended becomes the file beneath it.
     */
    private static Path getAnimationPath(String name) {
        ResourceLocation id =
                new ResourceLocation(getAnimationId(name));
        return getAnimationDirectory().resolve(id.m_135827_())
                .resolve(id.m_135815_() + ".json");
    }

    private static List<AnimationBinding> effectiveBindings(Resources candidate)
            throws IOException {
        // Packaged bindings go in first and disk bindings second. An equal id replaces the
        // packaged binding but keeps its original position in the LinkedHashMap order.
        Map<String, AnimationBinding> values = new LinkedHashMap<>();
        candidate.bindings().forEach(binding -> values.put(binding.id(), binding));
        AnimationBinding.load().forEach(binding -> values.put(binding.id(), binding));
        return List.copyOf(values.values());
    }

    /**
     * Reads every asset but resolves only the requested ones plus the layers they reach. The
     * shared resolved set lets a layer used by several requests be linked once. The result follows
     * request order, and duplicate requests collapse into one entry.
     */
    private static Map<String, Map<AnimationPerspective, AnimationClip>> loadAll(
            Collection<String> requestedNames,
            Map<String, Map<AnimationPerspective, AnimationClip>> packaged)
            throws IOException {
        Map<String, Map<AnimationPerspective, AnimationClip>> assets =
                readAnimations(packaged);
        Map<String, Map<AnimationPerspective, AnimationClip>> required =
                new LinkedHashMap<>();
        Set<String> resolved = new LinkedHashSet<>();
        for (String requested : requestedNames) {
            String id = getAnimationId(requested);
            Map<AnimationPerspective, AnimationClip> views = assets.get(id);
            if (views == null) {
                throw new IOException("Missing animation " + id);
            }
            // Each view gets a fresh loading set, because cycle detection applies only along a
            // single chain.
            for (AnimationPerspective view : views.keySet()) {
                resolveLayer(id, view, assets,
                        new LinkedHashSet<>(), resolved);
            }
            required.put(requested, views);
        }
        return Collections.unmodifiableMap(required);
    }

    /**
     * Merges three sources into one id-sorted map. Defaults come first, then packaged assets, each
     * replacing whole assets by id. Disk files come last and replace individual views, so a disk
     * file holding one view leaves the asset's other views in place.
     */
    private static Map<String, Map<AnimationPerspective, AnimationClip>> readAnimations(
            Map<String, Map<AnimationPerspective, AnimationClip>> packaged)
            throws IOException {
        Map<String, Map<AnimationPerspective, AnimationClip>> assets =
                new TreeMap<>();
        // Each default and packaged asset passes through FILE_CODEC.encodeValue. The EnumMap that
        // writeAsset returns is what gets merged and later resolved, and it accepts the putAll
        // from disk files.
        DEFAULTS.forEach((id, views) -> assets.put(id,
                FILE_CODEC.encodeValue(views).value()));
        packaged.forEach((id, views) -> assets.put(id,
                FILE_CODEC.encodeValue(views).value()));

        Path root = getAnimationDirectory();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                // Files are handled in sorted path order, so when two files map to the same id and
                // view, the later path wins.
                for (Path file : files.filter(Files::isRegularFile)
                        .filter(path -> path.toString().endsWith(".json"))
                        .sorted().toList()) {
                    Path relative = root.relativize(file);
                    // Backslash separators are turned into slashes so ids read the same on every
                    // platform; the next step drops the five-character ".json" suffix.
                    String path = relative.toString().replace('\\', '/');
                    path = path.substring(0, path.length() - 5);
                    // A file placed directly in the root has no namespace directory and is
                    // rejected.
                    if (relative.getNameCount() < 2) {
                        throw new IOException(
                                file + ": expected <namespace>/<path>.json");
                    }
                    // The first directory becomes the namespace and the rest becomes the id path.
                    // For example, "mymod/weapons/swing.json" gives "mymod:weapons/swing".
                    String id = getAnimationId(relative.getName(0) + ":"
                            + path.substring(path.indexOf('/') + 1));
                    Map<AnimationPerspective, AnimationClip> disk =
                            FILE_CODEC.readFile(file);
                    try {
                        validateAsset(id, disk);
                    } catch (IllegalArgumentException error) {
                        // The name mismatch is reported with the offending file prepended.
                        throw new IOException(file + " " + error.getMessage(), error);
                    }
                    assets.computeIfAbsent(id, ignored ->
                                    new EnumMap<>(AnimationPerspective.class))
                            .putAll(disk);
                }
            }
        }
        // A final pass over the merged map also catches defaults and packaged assets whose clip
        // names disagree with their ids.
        assets.forEach(AnimationProcessor::validateAsset);
        return assets;
    }

    /**
     * The id must be valid, and each view's name must equal it exactly. Because this is a string
     * comparison, the name must already be in canonical form. An empty views map passes.
     */
    private static void validateAsset(String id,
                                      Map<AnimationPerspective, AnimationClip> views) {
        getAnimationId(id);
        for (AnimationClip clip : views.values()) {
            if (!clip.getName().equals(id)) {
                throw new IllegalArgumentException(
                        id + " $.name: must match the full animation id");
            }
        }
    }

    /**
     * One resolved set is shared by all assets, so each id and view pair is linked once however
     * many clips layer it.
     */
    private static void resolveAll(Map<String,
            Map<AnimationPerspective, AnimationClip>> assets)
            throws IOException {
        Set<String> resolved = new LinkedHashSet<>();
        for (Map.Entry<String, Map<AnimationPerspective, AnimationClip>> asset
                : assets.entrySet()) {
            for (AnimationPerspective view : asset.getValue().keySet()) {
                resolveLayer(asset.getKey(), view, assets,
                        new LinkedHashSet<>(), resolved);
            }
        }
    }

    /**
     * Links one clip to its layer clips depth-first and returns it. A layer is always taken from
     * the same perspective as its parent, so the layered asset must have that view. loading holds
     * the current chain of id/view keys; resolved holds keys already linked.
     */
    private static AnimationClip resolveLayer(String id,
                                              AnimationPerspective view,
                                              Map<String,
                                                      Map<AnimationPerspective,
                                                              AnimationClip>> assets,
                                              Set<String> loading,
                                              Set<String> resolved)
            throws IOException {
        String key = id + "/" + view.getSerializedName();
        Map<AnimationPerspective, AnimationClip> views = assets.get(id);
        AnimationClip clip = views == null ? null : views.get(view);
        // The missing-view check comes before the resolved shortcut, so an absent track is
        // reported even for keys seen before.
        if (clip == null) {
            throw new IOException("Missing " + view.getSerializedName()
                    + " track in " + id);
        }
        if (resolved.contains(key)) {
            return clip;
        }
        // When the chain already holds MAX_LAYER_DEPTH keys, going one level deeper fails.
        if (loading.size() >= MAX_LAYER_DEPTH) {
            throw new IOException(id + " $.layers: nesting exceeds "
                    + MAX_LAYER_DEPTH);
        }
        // A key already on the current chain means a cycle. For example, if A layers B and B
        // layers A, A is added, then B, then adding A again fails.
        if (!loading.add(key)) {
            throw new IOException(id + " $.layers: cyclic animation layer");
        }
        try {
            List<AnimationClip> layers = new ArrayList<>();
            for (int index = 0; index < clip.getAnimationLayers().size(); index++) {
                try {
                    layers.add(resolveLayer(clip.getAnimationLayers().get(index),
                            view, assets, loading, resolved));
                } catch (IOException error) {
                    // Each level prepends its own id, view and layer index, so a deep failure
                    // reads as a path from the outermost clip down.
                    throw new IOException(id + " $."
                            + view.getSerializedName() + ".layers["
                            + index + "]: " + error.getMessage(), error);
                }
            }
            // The key is marked resolved only after all its layers are linked, so a failure leaves
            // it unresolved.
            clip.setResolvedAnimationLayers(layers);
            resolved.add(key);
            return clip;
        } finally {
            // Removing the key when unwinding lets a sibling branch layer the same clip again
            // (diamond-shaped layering) without that being reported as a cycle.
            loading.remove(key);
        }
    }

    /**
     * Reads the top-level name first and supplies it as context to every view. The name member is
     * skipped; every other member key must name a perspective, and its value is decoded as that
     * view's clip.
     */
    private static Map<AnimationPerspective, AnimationClip> readAsset(JsonInput input) {
        String name = input.field("name").readString();
        JsonSchema<AnimationClip>.Context clipContext = CLIP_SCHEMA.context(Map.of(
                NAME, name));
        Map<AnimationPerspective, AnimationClip> views =
                new EnumMap<>(AnimationPerspective.class);
        for (Map.Entry<String, JsonInput> member : input.getMembers()) {
            if (member.getKey().equals("name")) {
                continue;
            }
            AnimationPerspective view;
            try {
                view = JsonCodecs.enumValue(AnimationPerspective.class,
                        member.getKey());
            } catch (IllegalArgumentException error) {
                throw new JsonValidationException(member.getValue().path(),
                        "unknown animation view");
            }
            views.put(view, clipContext.withContext(Map.of(PERSPECTIVE, view))
                    .decode(member.getValue().value(), member.getValue().path()));
        }
        // A file with only a name, or an empty object, has no tracks and is rejected.
        if (views.isEmpty()) {
            throw new JsonValidationException(input.path(),
                    "animation needs at least one view track");
        }
        return views;
    }

    /**
     * Builds the file JSON and the decoded views together. The name is taken from the first view
     * and used as context for all of them, so a view carrying a different name is written under
     * the first view's name.
     */
    private static Encoded<Map<AnimationPerspective, AnimationClip>> writeAsset(
            Map<AnimationPerspective, AnimationClip> views) {
        if (views == null) {
            throw new JsonValidationException("$", "animation tracks cannot be null");
        }
        if (views.isEmpty()) {
            throw new JsonValidationException("$",
                    "animation needs at least one view track");
        }
        String name = views.values().iterator().next().getName();
        JsonSchema<AnimationClip>.Context clipContext = CLIP_SCHEMA.context(Map.of(
                NAME, name));
        JsonObject json = new JsonObject();
        Map<AnimationPerspective, AnimationClip> decoded =
                new EnumMap<>(AnimationPerspective.class);
        json.addProperty("name", name);
        for (Map.Entry<AnimationPerspective, AnimationClip> view : views.entrySet()) {
            String key = JsonCodecs.enumName(view.getKey());
            try {
                Encoded<AnimationClip> encoded = clipContext.withContext(Map.of(
                        PERSPECTIVE, view.getKey())).encodeValue(view.getValue());
                json.add(key, encoded.json());
                decoded.put(view.getKey(), encoded.value());
            } catch (JsonValidationException error) {
                // Schema errors are re-pathed under the view's key so they point into the file's
                // structure.
                throw error.at(JsonIssue.child("$", key));
            }
        }
        // The decoded map is an EnumMap, which readAnimations and save later extend with putAll.
        return new Encoded<>(json, decoded);
    }

    /**
     * Groups the display mode with the item and tag whitelists so they are read and written as one
     * "held_items" object.
     */
    private record HeldItems(ItemDisplayMode display, List<String> items,
                             List<String> tags) {
    }

    /**
     * Adds the remaining clip fields to CLIP_FIELDS and builds the schema. The constructor
     * receives only name, perspective, duration and frame rate; every other field is applied
     * through its setter. A final step checks frames across fields.
     */
    private static JsonSchema<AnimationClip> createClipSchema() {
        // With the defaults, a clip lasts 40 frames at 20 frames per second, which is two seconds.
        JsonSchema.Field<Integer> duration = CLIP_FIELDS.always("duration_frames",
                FRAME_CODEC, 40, AnimationClip::getDurationFrames);
        // The decimal range check runs on doubles, and the result is mapped to float and back.
        JsonSchema.Field<Float> frameRate = CLIP_FIELDS.always("frames_per_second",
                JsonCodecs.decimal(1, AnimationClip.MAX_FRAMES_PER_SECOND).map(Double::floatValue, Float::doubleValue),
                20F, AnimationClip::getFramesPerSecond);
        CLIP_FIELDS.always("rig_space", JsonCodecs.enumeration(RigSpace.class),
                RigSpace.HAND, AnimationClip::getRigSpace, AnimationClip::setRigSpace);
        // Decoded parts are added to the clip's existing reference pose map rather than replacing
        // it.
        CLIP_FIELDS.always("reference_pose", TRANSFORMS_CODEC, Map.of(),
                clip -> {
                    if (clip.getRigSpace() == RigSpace.VIEW) {
                        // View-space clips look up both arm reference transforms
                        // before the pose is written.
                        clip.getReferenceTransform(AnimationPart.LEFT_ARM);
                        clip.getReferenceTransform(AnimationPart.RIGHT_ARM);
                    }
                    return clip.getReferencePose();
                },
                (clip, pose) -> clip.getReferencePose().putAll(pose));
        CLIP_FIELDS.always("motion_driver", JsonCodecs.STRING, "",
                AnimationClip::getDriverId, AnimationClip::setDriverId);
        CLIP_FIELDS.always("two_handed", JsonCodecs.BOOLEAN, false,
                AnimationClip::isTwoHanded, AnimationClip::setTwoHanded);
        // The getter always writes both arms, and the setter applies only the arms present in the
        // JSON.
        CLIP_FIELDS.always("grips", JsonCodecs.dictionary(
                        JsonCodecs.enumeration(HumanoidArm.class), GripSettings.CODEC, 2),
                Map.of(), clip -> Map.of(HumanoidArm.LEFT, clip.getGrip(HumanoidArm.LEFT),
                        HumanoidArm.RIGHT, clip.getGrip(HumanoidArm.RIGHT)),
                (clip, grips) -> grips.forEach(clip::setGrip));
        CLIP_FIELDS.always("motion", PARAMETERS_CODEC, Map.of(),
                AnimationClip::getMotion, (clip, motion) ->
                        clip.getMotion().putAll(motion));
        // Written as the parts for which clip.replaces is true, in enum order; decoding marks each
        // listed part.
        CLIP_FIELDS.always("replacement_parts",
                JsonCodecs.list(JsonCodecs.enumeration(AnimationPart.class), MAX_ENTRIES),
                List.of(), clip -> Arrays.stream(AnimationPart.values())
                        .filter(clip::replaces).toList(),
                (clip, parts) -> parts.forEach(part -> clip.setReplaces(part, true)));
        CLIP_FIELDS.always("looping", JsonCodecs.BOOLEAN, false,
                AnimationClip::isLooping, AnimationClip::setLooping);
        JsonSchema.Field<Integer> loopStart = CLIP_FIELDS.always("loop_start_frame",
                FRAME_CODEC, 0, AnimationClip::getLoopStartFrame,
                AnimationClip::setLoopStartFrame);
        CLIP_FIELDS.always("held_items", HELD_ITEMS_CODEC,
                new HeldItems(ItemDisplayMode.ALL, List.of(), List.of()),
                clip -> new HeldItems(clip.getItemDisplayMode(), clip.getItemWhitelist(),
                        clip.getItemTagWhitelist()), (clip, value) -> {
                    clip.setItemDisplayMode(value.display());
                    value.items().forEach(clip::addWhitelistedItem);
                    value.tags().forEach(clip::addWhitelistedItemTag);
                });
        // Each layer id must pass ID_CODEC. resolveLayer later links these ids to clips of the
        // same perspective.
        CLIP_FIELDS.always("layers", JsonCodecs.list(ID_CODEC, MAX_ENTRIES), List.of(),
                AnimationClip::getAnimationLayers,
                (clip, value) -> value.forEach(clip::addAnimationLayer));
        JsonSchema.Field<List<Integer>> damageFrames = CLIP_FIELDS.always("damage_frames",
                JsonCodecs.list(FRAME_CODEC, MAX_ENTRIES), List.of(),
                clip -> List.copyOf(clip.getDamageFrames()),
                (clip, value) -> value.forEach(frame -> clip.setDamageFrame(frame, true)));
        // Emitter names must be unique within a clip. For example, two emitters that both omit
        // "name" both default to "Emitter", and the second is rejected.
        CLIP_FIELDS.always("emitters", JsonCodecs.list(EMITTER_CODEC, MAX_ENTRIES),
                List.of(), AnimationClip::getParticleEmitters, (clip, value) -> {
                    for (int index = 0; index < value.size(); index++) {
                        ParticleEmitter emitter = value.get(index);
                        if (clip.getParticleEmitter(emitter.getName()) != null) {
                            throw new JsonValidationException("$.emitters[" + index + "].name",
                                    "duplicate particle emitter");
                        }
                        clip.addParticleEmitter(emitter);
                    }
                });
        // The absent default is null so that a missing list can be told apart from an empty one.
        // When the list is missing, default impact effects are added for each damage frame already
        // set on the clip, so this setter relies on damage_frames having been applied first.
        JsonSchema.Field<List<ImpactParticle>> impacts = CLIP_FIELDS.always("impact_particles",
                JsonCodecs.list(IMPACT_CODEC, MAX_ENTRIES), null,
                AnimationClip::getImpactParticles, (clip, value) -> {
                    if (value == null) {
                        clip.getDamageFrames().forEach(clip::addDefaultImpactEffects);
                    } else {
                        value.forEach(clip::addImpactParticle);
                    }
                });
        // A missing list adds nothing here. The build step below then adds default rumbles when
        // impact_particles were given explicitly. Two rumbles on the same frame are rejected.
        JsonSchema.Field<List<Rumble>> rumbles = CLIP_FIELDS.always("rumbles",
                JsonCodecs.list(RUMBLE_CODEC, MAX_ENTRIES), null,
                AnimationClip::getRumbles, (clip, value) -> {
                    if (value == null) {
                        return;
                    }
                    for (int index = 0; index < value.size(); index++) {
                        Rumble rumble = value.get(index);
                        if (clip.getRumble(rumble.getFrame()) != null) {
                            throw new JsonValidationException("$.rumbles[" + index + "].frame",
                                    "duplicate rumble frame");
                        }
                        clip.setRumble(rumble);
                    }
                });
        JsonSchema.Field<List<AnimationKeyframe>> keyframes = CLIP_FIELDS.always("keyframes",
                JsonCodecs.list(KEYFRAME_CODEC, MAX_ENTRIES), List.of(),
                clip -> {
                    // Encoding fails if a keyframe is stored under a frame key different from its
                    // own frame.
                    clip.getKeyframes().forEach((frame, keyframe) -> {
                        if (frame != keyframe.getFrame()) {
                            throw new JsonValidationException("$.keyframes",
                                    "keyframe map key differs from its frame");
                        }
                    });
                    return List.copyOf(clip.getKeyframes().values());
                }, (clip, value) -> {
                    for (int index = 0; index < value.size(); index++) {
                        AnimationKeyframe keyframe = value.get(index);
                        String path = "$.keyframes[" + index + "]";
                        // Two keyframes on the same frame are rejected.
                        if (clip.getKeyframe(keyframe.getFrame()) != null) {
                            throw new JsonValidationException(path + ".frame",
                                    "duplicate keyframe");
                        }
                        // Emitter transforms may only name emitters already on the clip, so this
                        // check relies on the emitters setter having run on the clip first.
                        for (String emitter : keyframe.getEmitterTransforms().keySet()) {
                            if (clip.getParticleEmitter(emitter) == null) {
                                throw new JsonValidationException(
                                        JsonIssue.child(path + ".emitter_transforms", emitter),
                                        "unknown particle emitter");
                            }
                        }
                        clip.putKeyframe(keyframe);
                    }
                });

        return CLIP_FIELDS.build(values -> {
            int durationFrames = values.get(duration);
            // The loop start must be at most the last frame index. With 40 frames that is 39. A
            // duration of 0 allows only frame 0.
            if (values.get(loopStart) > Math.max(0, durationFrames - 1)) {
                throw new JsonValidationException("$.loop_start_frame",
                        "outside animation duration");
            }
            // Any damage frame fails when the duration is 0. Otherwise the bound is inclusive, so
            // frame 40 is accepted in a 40-frame clip.
            for (int index = 0; index < values.get(damageFrames).size(); index++) {
                int damageFrame = values.get(damageFrames).get(index);
                if (durationFrames == 0 || damageFrame > durationFrames) {
                    throw new JsonValidationException("$.damage_frames[" + index + "]",
                            "damage frame outside a positive animation duration");
                }
            }
            for (int index = 0; index < values.get(keyframes).size(); index++) {
                checkFrame(values.get(keyframes).get(index).getFrame(), durationFrames,
                        "keyframes[" + index + "].frame");
            }
            if (values.get(impacts) != null) {
                for (int index = 0; index < values.get(impacts).size(); index++) {
                    checkFrame(values.get(impacts).get(index).getFrame(), durationFrames,
                            "impact_particles[" + index + "].frame");
                }
            }
            if (values.get(rumbles) != null) {
                for (int index = 0; index < values.get(rumbles).size(); index++) {
                    checkFrame(values.get(rumbles).get(index).getFrame(), durationFrames,
                            "rumbles[" + index + "].frame");
                }
            }

            AnimationClip built = new AnimationClip(values.get(NAME),
                    values.get(PERSPECTIVE), durationFrames, values.get(frameRate));
            // Default rumbles are added only when impact_particles were present and rumbles were
            // absent: one per damage frame, with strength 0.65 and 5 ticks.
            if (values.get(impacts) != null && values.get(rumbles) == null) {
                values.get(damageFrames).forEach(frame -> built.setRumble(
                        new Rumble(frame, 0.65F, 5)));
            }
            return built;
        });
    }

    /**
     * The bound is inclusive, so a frame equal to the duration is accepted.
     */
    private static void checkFrame(int frame, int durationFrames, String label) {
        if (frame > durationFrames) {
            throw new JsonValidationException("$." + label,
                    "frame outside animation duration");
        }
    }

    /**
     * A keyframe is constructed from its frame alone; parts, easing and transforms are merged into
     * its own maps and setters afterwards.
     */
    private static JsonSchema<AnimationKeyframe> createKeyframeSchema() {
        JsonSchema.Fields<AnimationKeyframe> fields = JsonSchema.fields();
        JsonSchema.Field<Integer> frame = fields.always("frame", FRAME_CODEC, 0,
                AnimationKeyframe::getFrame);
        fields.always("enabled", JsonCodecs.dictionary(
                        JsonCodecs.enumeration(AnimationPart.class), JsonCodecs.BOOLEAN,
                        AnimationPart.values().length), Map.of(), AnimationKeyframe::getEnabled,
                (keyframe, enabled) -> keyframe.getEnabled().putAll(enabled));
        fields.always("easing_in", JsonCodecs.enumeration(AnimationEasing.class),
                AnimationEasing.NONE, AnimationKeyframe::getEasingIn,
                AnimationKeyframe::setEasingIn);
        fields.always("easing_out", JsonCodecs.enumeration(AnimationEasing.class),
                AnimationEasing.NONE, AnimationKeyframe::getEasingOut,
                AnimationKeyframe::setEasingOut);
        fields.always("transforms", TRANSFORMS_CODEC, Map.of(),
                AnimationKeyframe::getTransforms, (keyframe, transforms) ->
                        keyframe.getTransforms().putAll(transforms));
        fields.always("emitter_transforms", JsonCodecs.dictionary(TRANSFORM_CODEC, MAX_ENTRIES),
                Map.of(), AnimationKeyframe::getEmitterTransforms,
                (keyframe, transforms) -> keyframe.getEmitterTransforms().putAll(transforms));
        return fields.build(values -> new AnimationKeyframe(values.get(frame)));
    }

    /**
     * Every rule is a plain string defaulting to empty, except "hand", which must be "", "main" or
     * "off". The decoded EmitterRules is only a carrier that the emitter schema copies from.
     */
    private static JsonSchema<EmitterRules> createRulesSchema() {
        JsonSchema.Fields<EmitterRules> fields = JsonSchema.fields();
        fields.always("signal", JsonCodecs.STRING, "", rules -> rules.signal,
                (rules, value) -> rules.signal = value);
        fields.always("require", JsonCodecs.STRING, "", rules -> rules.require,
                (rules, value) -> rules.require = value);
        fields.always("event", JsonCodecs.STRING, "", rules -> rules.event,
                (rules, value) -> rules.event = value);
        fields.always("alternate", JsonCodecs.STRING, "", rules -> rules.alternate,
                (rules, value) -> rules.alternate = value);
        fields.always("budget", JsonCodecs.STRING, "", rules -> rules.budget,
                (rules, value) -> rules.budget = value);
        fields.always("hand", JsonCodecs.choice("", "main", "off"), "",
                rules -> rules.hand, (rules, value) -> rules.hand = value);
        fields.always("values", PARAMETERS_CODEC, Map.of(), rules -> rules.values,
                (rules, values) -> rules.values.putAll(values));
        return fields.build(values -> new EmitterRules());
    }

    private static JsonSchema<ParticleEmitter> createEmitterSchema() {
        JsonSchema.Fields<ParticleEmitter> fields = JsonSchema.fields();
        JsonSchema.Field<String> name = fields.always("name", JsonCodecs.STRING, "Emitter",
                ParticleEmitter::getName);
        fields.always("particle", JsonCodecs.STRING, "minecraft:crit",
                ParticleEmitter::getParticle, ParticleEmitter::setParticle);
        fields.always("anchor", JsonCodecs.enumeration(EmitterAnchor.class),
                EmitterAnchor.SCREEN_CENTER, ParticleEmitter::getAnchor,
                ParticleEmitter::setAnchor);
        fields.always("count", JsonCodecs.INTEGER, 1, ParticleEmitter::getCount,
                ParticleEmitter::setCount);
        fields.always("size", JsonCodecs.FLOAT, 0.25F, ParticleEmitter::getSize,
                ParticleEmitter::setSize);
        fields.always("spread_x", JsonCodecs.FLOAT, 0.1F, ParticleEmitter::getSpreadX,
                ParticleEmitter::setSpreadX);
        fields.always("spread_y", JsonCodecs.FLOAT, 0.1F, ParticleEmitter::getSpreadY,
                ParticleEmitter::setSpreadY);
        fields.always("spread_z", JsonCodecs.FLOAT, 0.1F, ParticleEmitter::getSpreadZ,
                ParticleEmitter::setSpreadZ);
        fields.always("speed_x", JsonCodecs.FLOAT, 0.0F, ParticleEmitter::getSpeedX,
                ParticleEmitter::setSpeedX);
        fields.always("speed_y", JsonCodecs.FLOAT, 0.0F, ParticleEmitter::getSpeedY,
                ParticleEmitter::setSpeedY);
        fields.always("speed_z", JsonCodecs.FLOAT, 0.0F, ParticleEmitter::getSpeedZ,
                ParticleEmitter::setSpeedZ);
        // The setter copies each rule, and merges the values map, into the rules object the
        // emitter already holds rather than replacing that object.
        fields.always("rules", RULES_CODEC, new EmitterRules(), emitter -> emitter.rules,
                (emitter, value) -> {
                    emitter.rules.signal = value.signal;
                    emitter.rules.require = value.require;
                    emitter.rules.event = value.event;
                    emitter.rules.alternate = value.alternate;
                    emitter.rules.budget = value.budget;
                    emitter.rules.hand = value.hand;
                    emitter.rules.values.putAll(value.values);
                });
        return fields.build(values -> new ParticleEmitter(values.get(name)));
    }

    /**
     * Frame and particle go to the constructor; the particle defaults to "turtlecore:impact_ring",
     * and the other fields are applied through setters.
     */
    private static JsonSchema<ImpactParticle> createImpactSchema() {
        JsonSchema.Fields<ImpactParticle> fields = JsonSchema.fields();
        JsonSchema.Field<Integer> frame = fields.always("frame", FRAME_CODEC, 0,
                ImpactParticle::getFrame);
        JsonSchema.Field<String> particle = fields.always("particle", JsonCodecs.STRING,
                "turtlecore:impact_ring", ImpactParticle::getParticle);
        fields.always("count", JsonCodecs.INTEGER, 1, ImpactParticle::getCount,
                ImpactParticle::setCount);
        fields.always("x_offset", JsonCodecs.FLOAT, 0.0F, ImpactParticle::getXOffset,
                ImpactParticle::setXOffset);
        fields.always("y_offset", JsonCodecs.FLOAT, 0.0F, ImpactParticle::getYOffset,
                ImpactParticle::setYOffset);
        fields.always("z_offset", JsonCodecs.FLOAT, 0.0F, ImpactParticle::getZOffset,
                ImpactParticle::setZOffset);
        fields.always("spread", JsonCodecs.FLOAT, 0.0F, ImpactParticle::getSpread,
                ImpactParticle::setSpread);
        fields.always("size", JsonCodecs.FLOAT, 1.0F, ImpactParticle::getSize,
                ImpactParticle::setSize);
        fields.always("speed_x", JsonCodecs.FLOAT, 0.0F, ImpactParticle::getSpeedX,
                ImpactParticle::setSpeedX);
        fields.always("speed_y", JsonCodecs.FLOAT, 0.0F, ImpactParticle::getSpeedY,
                ImpactParticle::setSpeedY);
        fields.always("speed_z", JsonCodecs.FLOAT, 0.0F, ImpactParticle::getSpeedZ,
                ImpactParticle::setSpeedZ);
        return fields.build(values -> new ImpactParticle(values.get(frame), values.get(particle)));
    }

    /**
     * Every rumble field goes to the constructor, so this schema has getters only. The defaults
     * match the 0.65 strength and 5 ticks used for generated rumbles.
     */
    private static JsonSchema<Rumble> createRumbleSchema() {
        JsonSchema.Fields<Rumble> fields = JsonSchema.fields();
        JsonSchema.Field<Integer> frame = fields.always("frame", FRAME_CODEC, 0,
                Rumble::getFrame);
        JsonSchema.Field<Float> strength = fields.always("strength", JsonCodecs.FLOAT,
                0.65F, Rumble::getStrength);
        JsonSchema.Field<Integer> ticks = fields.always("duration_ticks", JsonCodecs.INTEGER,
                5, Rumble::getDurationTicks);
        return fields.build(values -> new Rumble(values.get(frame), values.get(strength),
                values.get(ticks)));
    }

    private static JsonSchema<HeldItems> createHeldItemsSchema() {
        JsonSchema.Fields<HeldItems> fields = JsonSchema.fields();
        JsonSchema.Field<ItemDisplayMode> display = fields.always("display",
                JsonCodecs.enumeration(ItemDisplayMode.class), ItemDisplayMode.ALL,
                HeldItems::display);
        JsonSchema.Field<List<String>> items = fields.always("items",
                JsonCodecs.list(JsonCodecs.STRING, MAX_ENTRIES), List.of(),
                HeldItems::items);
        JsonSchema.Field<List<String>> tags = fields.always("tags",
                JsonCodecs.list(JsonCodecs.STRING, MAX_ENTRIES), List.of(),
                HeldItems::tags);
        return fields.build(values -> new HeldItems(values.get(display), values.get(items),
                values.get(tags)));
    }

    /**
     * "scale" is a shared fallback for every channel whose isScale() is true. When encoding, its
     * getter always reports 1, so each channel's real value comes from its own key. Each other
     * channel falls back to its own default. For example, {"scale":2} gives 2 to each scale
     * channel without its own key.
     */
    private static JsonSchema<PartTransform> createTransformSchema() {
        JsonSchema.Fields<PartTransform> fields = JsonSchema.fields();
        JsonSchema.Field<Float> scale = fields.optional("scale", JsonCodecs.FLOAT,
                1F, ignored -> 1F);
        Map<TransformChannel, JsonSchema.Field<Float>> channels = new EnumMap<>(TransformChannel.class);
        for (TransformChannel channel : TransformChannel.values()) {
            // Channel keys are the lowercase enum names, and a null default marks a channel as
            // absent so the fallback above can apply.
            channels.put(channel, fields.optional(getChannelName(channel), JsonCodecs.FLOAT,
                    null, transform -> transform.get(channel)));
        }
        return fields.build(values -> {
            PartTransform transform = new PartTransform();
            for (TransformChannel channel : TransformChannel.values()) {
                Float stored = values.get(channels.get(channel));
                float defaultValue = channel.isScale() ? values.get(scale)
                        : channel.getDefaultValue();
                transform.set(channel, stored != null ? stored : defaultValue);
            }
            return transform;
        });
    }

    private static String getChannelName(TransformChannel channel) {
        return channel.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The packaged clips and bindings published by the last successful reload; both collections
     * are immutable copies.
     */
    private record Resources(
            Map<String, Map<AnimationPerspective, AnimationClip>> clips,
            List<AnimationBinding> bindings
    ) {
    }
}
