/*
 * Turns JSON into validated AnimationBinding records and decides at runtime whether a binding
 * applies to a held stack. CODEC maps one JSON object to the canonical constructor, defaulting
 * hands to EITHER and priority to 0. FILE_CODEC reads an array of at most MAX_BINDINGS entries and
 * then rejects repeated ids. Because the compact constructor checks and normalizes id, selector
 * and animation, every instance, whether decoded or built in code, holds the same canonical forms
 * that matches, matchesHand and validateTracks rely on. load reads only the game-directory file.
 */
package net.albevia.turtlecore.data.animation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationPerspective;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;

/**
 * Binds an animation to items: when the selector matches the stack in an allowed hand and the
 * condition holds, the animation plays (ATTACK bindings are started as attacks instead). A
 * selector is "empty", "#namespace:tag" or an item id. Files hold a JSON array of bindings; the
 * game directory's turtlecore/animation_bindings.json overrides packaged ones by id.
 */
public record AnimationBinding(String id, String selector, Condition condition, Hands hands, int priority,
                               String animation) {
    public enum Condition { ATTACK, HELD, USING, CROUCHING, EMPTY }

    public enum Hands { EITHER, MAIN, OFF }

    private static final int MAX_BINDINGS = 4096;
    private static final JsonSchema<AnimationBinding> CODEC = createCodec();
    /**
     * The check runs on already-constructed records, so ids are compared after getAnimationId has
     * normalized them; two spellings that normalize to one id count as duplicates.
     */
    public static final JsonCodec<List<AnimationBinding>> FILE_CODEC = JsonCodecs.list(CODEC, MAX_BINDINGS)
            .validate(bindings -> {
                Set<String> ids = new HashSet<>();
                for (AnimationBinding binding : bindings) {
                    if (!ids.add(binding.id())) {
                        throw new IllegalArgumentException("duplicate animation binding " + binding.id());
                    }
                }
            });

    public AnimationBinding {
        // The length and blank checks apply to the raw id, before normalization, so getAnimationId
        // never receives null or a blank string.
        if (id == null || id.isBlank() || id.length() > 256) {
            throw new IllegalArgumentException("Binding needs a nonblank id of at most 256 characters");
        }
        // Reassigning the parameters in a compact constructor is what sets the record's fields, so
        // the stored id and animation are the normalized forms.
        id = AnimationProcessor.getAnimationId(id);
        Objects.requireNonNull(condition, "condition");
        Objects.requireNonNull(hands, "hands");
        // The selector is stored trimmed: " minecraft:stick " becomes "minecraft:stick".
        selector = validateSelector(selector);
        animation = AnimationProcessor.getAnimationId(animation);
    }

    public static Path getBindingsPath() {
        // Resolves to <game directory>/turtlecore/animation_bindings.json.
        return FMLPaths.GAMEDIR.get().resolve("turtlecore").resolve("animation_bindings.json");
    }

    /** The locally saved bindings, or none when the file does not exist. */
    public static List<AnimationBinding> load() throws IOException {
        Path path = getBindingsPath();
        // A missing path or a directory counts as no bindings; parse and validation failures from
        // readFile reach the caller. The copy returned is unmodifiable.
        return Files.isRegularFile(path) ? List.copyOf(FILE_CODEC.readFile(path)) : List.of();
    }

    public static boolean matches(String selector, ItemStack stack) {
        // Only the literal "empty" can match an empty stack; every other selector fails on one.
        if (selector.equals("empty")) return stack.m_41619_();
        if (stack.m_41619_()) return false;
        if (selector.startsWith("#")) {
            // A "#" selector drops the mark and tests the stack against that item tag; a null
            // parse result means no match.
            ResourceLocation tag = ResourceLocation.m_135820_(selector.substring(1));
            return tag != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, tag));
        }
        ResourceLocation item = ResourceLocation.m_135820_(selector);
        // Any other selector must equal the registry id of the stack's item.
        return item != null && item.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
    }

    public boolean matchesHand(InteractionHand hand) {
        return switch (hands) {
            case EITHER -> true;
            case MAIN -> hand == InteractionHand.MAIN_HAND;
            case OFF -> hand == InteractionHand.OFF_HAND;
        };
    }

    /**
     * An item binding needs a first- or third-person track; an attack's tracks must also have a
     * positive length.
     */
    public void validateTracks(Map<AnimationPerspective, AnimationClip> tracks) throws IOException {
        // A null map is treated as having no tracks, so it fails the check below.
        AnimationClip first = tracks == null ? null : tracks.get(AnimationPerspective.FIRST_PERSON);
        AnimationClip third = tracks == null ? null : tracks.get(AnimationPerspective.THIRD_PERSON);
        if (first == null && third == null) {
            throw new IOException("Binding " + id + ": " + animation + " has no first_person or third_person track");
        }
        // For ATTACK, either perspective's track being a pose fails the whole binding, even if the
        // other track has a length.
        if (condition == Condition.ATTACK && (first != null && first.isPose() || third != null && third.isPose())) {
            throw new IOException("Binding " + id + ": attack animation " + animation + " needs a positive duration");
        }
    }

    private static String validateSelector(String selector) {
        // A null selector becomes "" and is rejected; "#" alone leaves an empty id and is rejected
        // too.
        String trimmed = selector == null ? "" : selector.trim();
        String id = trimmed.startsWith("#") ? trimmed.substring(1) : trimmed;
        // "empty" is the only word accepted without being a parsable id.
        if (!trimmed.equals("empty") && (id.isEmpty() || ResourceLocation.m_135820_(id) == null)) {
            throw new IllegalArgumentException("selector must be an item id, #tag or empty");
        }
        return trimmed;
    }

    private static JsonSchema<AnimationBinding> createCodec() {
        JsonSchema.Fields<AnimationBinding> fields = JsonSchema.fields();
        JsonSchema.Field<String> id = fields.required("id", JsonCodecs.STRING, AnimationBinding::id);
        JsonSchema.Field<String> selector = fields.required("selector", JsonCodecs.STRING, AnimationBinding::selector);
        JsonSchema.Field<Condition> condition = fields.required("condition", JsonCodecs.enumeration(Condition.class),
                AnimationBinding::condition);
        JsonSchema.Field<Hands> hands = fields.optional("hands", JsonCodecs.enumeration(Hands.class), Hands.EITHER,
                AnimationBinding::hands);
        JsonSchema.Field<Integer> priority = fields.optional("priority", JsonCodecs.INTEGER, 0,
                AnimationBinding::priority);
        JsonSchema.Field<String> animation = fields.required("animation", AnimationProcessor.ID_CODEC,
                AnimationBinding::animation);
        // The builder calls the canonical constructor, so decoded values pass the same checks as
        // ones built in code.
        return fields.build(values -> new AnimationBinding(values.get(id), values.get(selector),
                values.get(condition), values.get(hands), values.get(priority), values.get(animation)));
    }
}
