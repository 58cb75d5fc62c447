/*
 * Maps mob entity types to alternative renderers that are chosen per mob. Code registers renderer
 * factories by id and fallback rules, and a reload listener publishes rules from JSON data that
 * take precedence over them. At render time getRenderer finds the rule for the mob's type and
 * picks a weighted variant from the mob's UUID. It then lazily bakes the matching renderer with
 * the context last passed to reloadRenderers, and caches it until the rules or the context change.
 * A missing context or rule, a null or unknown renderer, a type mismatch or a failed bake each
 * fall back to the original renderer.
 */
package net.albevia.turtlecore.client.renderer.model;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.client.renderer.FrozenLayer;
import net.albevia.turtlecore.data.JsonDefinitions;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/**
 * Bounded client-side registry for mob renderer and model variants.
 */
public final class MobModelReplacements {
    /**
     * Renderer factories keyed by renderer id. Entries are only ever added, and each id can be
     * registered once.
     */
    private static final Map<ResourceLocation, Registration<?>> RENDERERS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, MobModelRule> REGISTERED_RULES = new ConcurrentHashMap<>();
    /**
     * Renderers built from RENDERERS with rendererContext, keyed by renderer id. An entry stays in
     * use only until clearRenderers runs.
     */
    private static final Map<ResourceLocation, EntityRenderer<?>> BAKED_RENDERERS = new HashMap<>();
    private static final Set<ResourceLocation> CREATING_RENDERERS = new HashSet<>();
    /**
     * Ids whose bake threw. They are skipped so the failure is not retried on every frame until
     * the caches are cleared.
     */
    private static final Set<ResourceLocation> FAILED_RENDERERS = new HashSet<>();
    /**
     * Holds "entity/renderer" keys so that each mismatch is logged once per pair until the next
     * clear.
     */
    private static final Set<String> INVALID_VARIANTS = new HashSet<>();

    /**
     * Rules from the last resource reload. The field is swapped whole for an immutable map, so
     * readers see either the old set or the new one and never a partial set.
     */
    private static volatile Map<ResourceLocation, MobModelRule> resourceRules = Map.of();
    /**
     * Null until reloadRenderers first runs. While it is null, getRenderer returns every original
     * renderer unchanged.
     */
    private static EntityRendererProvider.Context rendererContext;

    private MobModelReplacements() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * putIfAbsent makes the check and the insert one atomic step, so two registrations of the same
     * id cannot both succeed. The second one throws IllegalArgumentException.
     */
    public static <T extends Mob> void registerRenderer(ResourceLocation rendererId, EntityType<T> entityType,
            EntityRendererProvider<T> rendererProvider) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        Objects.requireNonNull(rendererId, "Renderer ID is required");
        Registration<T> registration = new Registration<>(
                Objects.requireNonNull(entityType, "Entity type is required"),
                Objects.requireNonNull(rendererProvider, "Renderer provider is required"));
        if (RENDERERS.putIfAbsent(rendererId, registration) != null) {
            throw new IllegalArgumentException("Mob replacement renderer is already registered: " + rendererId);
        }
    }

    /**
     * Wraps a model factory in a MobRenderer whose texture override returns textureId for every
     * mob. The factory only runs when the renderer is baked, so a null model surfaces then as a
     * NullPointerException, which getRenderer catches and records as a failed renderer.
     */
    public static <T extends Mob> void registerModel(ResourceLocation rendererId, EntityType<T> entityType,
            Function<EntityRendererProvider.Context, ? extends EntityModel<T>> entityModelFactory,
            ResourceLocation textureId, float shadowRadius) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        Objects.requireNonNull(entityModelFactory, "Model factory is required");
        Objects.requireNonNull(textureId, "Texture is required");
        // NaN and the infinities fail isFinite. A radius of 0 is allowed.
        if (!Float.isFinite(shadowRadius) || shadowRadius < 0.0F) {
            throw new IllegalArgumentException("Shadow radius must be finite and nonnegative");
        }
        registerRenderer(rendererId, entityType, context -> new MobRenderer<T, EntityModel<T>>(context,
                Objects.requireNonNull(entityModelFactory.apply(context), "Model factory returned null"),
                shadowRadius) {
            @Override
            public ResourceLocation m_5478_(T mob) {
                return textureId;
            }
        });
    }

    /**
     * Code-registered rules hold one per entity type. A second rule for the same type is rejected
     * rather than replacing the first.
     */
    public static void registerRule(MobModelRule mobModelRule) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        Objects.requireNonNull(mobModelRule, "Model rule is required");
        if (REGISTERED_RULES.putIfAbsent(mobModelRule.entity(), mobModelRule) != null) {
            throw new IllegalArgumentException("Mob model rule is already registered for " + mobModelRule.entity());
        }
    }

    @Nullable
    public static MobModelRule getRule(ResourceLocation entityTypeId) {
        // A rule loaded from resources shadows any code-registered rule for the same type. The
        // registered rule is used only when resources define none.
        MobModelRule mobModelRule = resourceRules.get(entityTypeId);
        return mobModelRule != null ? mobModelRule : REGISTERED_RULES.get(entityTypeId);
    }

    public static PreparableReloadListener createReloadListener() {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        return JsonDefinitions.builder("turtlecore/mob_models", MobModelRule.CODEC)
                .validateSet(MobModelReplacements::validateRules)
                .publish(definitions -> {
                    Map<ResourceLocation, MobModelRule> nextRules = new HashMap<>();
                    for (MobModelRule mobModelRule : definitions.values()) {
                        nextRules.put(mobModelRule.entity(), mobModelRule);
                    }
                    // Publishing the new map and then clearing the caches drops renderers baked
                    // for the old rules and gives previously failed renderers another attempt.
                    resourceRules = Map.copyOf(nextRules);
                    clearRenderers();
                })
                .build();
    }

    public static void reloadRenderers(EntityRendererProvider.Context context) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        // Every later bake uses this context. Clearing the caches here discards renderers built
        // with the previous context.
        rendererContext = Objects.requireNonNull(context, "Renderer context is required");
        clearRenderers();
    }

    public static <T extends Entity> EntityRenderer<? super T> getRenderer(T entity,
            EntityRenderer<? super T> originalRenderer) {
        // Non-mobs are never replaced, and nothing is replaced until reloadRenderers has supplied
        // a context.
        if (!(entity instanceof Mob) || rendererContext == null) {
            return originalRenderer;
        }
        ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityTypeId == null) {
            return originalRenderer;
        }
        MobModelRule mobModelRule = getRule(entityTypeId);
        if (mobModelRule == null) {
            return originalRenderer;
        }
        // The variant depends only on the UUID, the type id and the seed, so a mob keeps the same
        // look across frames. A null renderer means that variant keeps the original renderer.
        ResourceLocation rendererId = mobModelRule.select(entity.m_20148_()).renderer();
        if (rendererId == null || FAILED_RENDERERS.contains(rendererId)) {
            return originalRenderer;
        }
        Registration<?> registration = RENDERERS.get(rendererId);
        // registerRule does not check renderers, so this identity check also covers rules that
        // never went through validateRules. It is what makes the unchecked cast at the return
        // hold.
        if (registration == null || registration.entityType() != entity.m_6095_()) {
            if (INVALID_VARIANTS.add(entityTypeId + "/" + rendererId)) {
                LogUtils.getLogger().error(
                        "Mob model renderer {} is missing or does not support {}", rendererId, entityTypeId);
            }
            return originalRenderer;
        }

        // Renderers are baked lazily; the creating set guards against re-entrant construction.
        EntityRenderer<?> replacementRenderer = BAKED_RENDERERS.get(rendererId);
        // If add returns false, the id is already being built further up the call stack. The
        // re-entrant call skips construction and gets the original renderer.
        if (replacementRenderer == null && CREATING_RENDERERS.add(rendererId)) {
            try {
                replacementRenderer = Objects.requireNonNull(registration.rendererProvider().m_174009_(rendererContext),
                        "Renderer provider returned null");
                // The FrozenLayer is added once, at bake time, and only to living-entity
                // renderers. Cached renderers are reused, so it is never added twice.
                if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                        && replacementRenderer instanceof LivingEntityRenderer<?, ?> livingEntityRenderer) {
                    addFrozenLayer(livingEntityRenderer);
                }
                BAKED_RENDERERS.put(rendererId, replacementRenderer);
            } catch (RuntimeException error) {
                FAILED_RENDERERS.add(rendererId);
                LogUtils.getLogger().error(
                        "Cannot create mob replacement renderer {}; using the original renderer", rendererId, error);
                return originalRenderer;
            } finally {
                // This runs on success and on failure alike, so an exception never leaves the id
                // stuck in the creating set.
                CREATING_RENDERERS.remove(rendererId);
            }
        }
        return replacementRenderer == null ? originalRenderer : (EntityRenderer<? super T>) replacementRenderer;
    }

    /**
     * Iterating a TreeMap sorts entries by definition id, so a duplicate-entity error names the
     * same pair in the same order on every reload, with the lower id first. Each renderer a
     * variant names must already be in RENDERERS and be registered for the rule's entity type.
     * Variants with a null renderer are skipped.
     */
    private static void validateRules(Map<ResourceLocation, MobModelRule> definitions) {
        Map<ResourceLocation, ResourceLocation> definitionIds = new HashMap<>();
        for (Map.Entry<ResourceLocation, MobModelRule> definitionEntry : new TreeMap<>(definitions).entrySet()) {
            MobModelRule mobModelRule = definitionEntry.getValue();
            ResourceLocation previousDefinitionId = definitionIds.putIfAbsent(mobModelRule.entity(), definitionEntry.getKey());
            if (previousDefinitionId != null) {
                throw new IllegalArgumentException("Duplicate mob model rules for " + mobModelRule.entity() + ": "
                        + previousDefinitionId + " and " + definitionEntry.getKey());
            }
            for (MobModelRule.Variant variant : mobModelRule.variants()) {
                if (variant.renderer() == null) {
                    continue;
                }
                Registration<?> registration = RENDERERS.get(variant.renderer());
                if (registration == null) {
                    throw new IllegalArgumentException(definitionEntry.getKey()
                            + ": unknown mob replacement renderer " + variant.renderer());
                }
                if (!mobModelRule.entity().equals(ForgeRegistries.ENTITY_TYPES.getKey(registration.entityType()))) {
                    throw new IllegalArgumentException(definitionEntry.getKey() + ": renderer " + variant.renderer()
                            + " does not support " + mobModelRule.entity());
                }
            }
        }
    }

    /**
     * Drops every cached result. The next getRenderer call rebuilds renderers lazily.
     */
    private static void clearRenderers() {
        BAKED_RENDERERS.clear();
        CREATING_RENDERERS.clear();
        FAILED_RENDERERS.clear();
        INVALID_VARIANTS.clear();
    }

    private static <T extends LivingEntity, M extends EntityModel<T>>
    void addFrozenLayer(LivingEntityRenderer<T, M> livingEntityRenderer) {
        livingEntityRenderer.m_115326_(new FrozenLayer<>(livingEntityRenderer));
    }

    private record Registration<T extends Mob>(EntityType<T> entityType, EntityRendererProvider<T> rendererProvider) {
    }

    /**
     * A weighted choice among 1 to MAX_VARIANTS variants for one entity type. Each weight is at
     * most MAX_WEIGHT, so the total is at most 256 × 1,000,000 = 256,000,000, below
     * Integer.MAX_VALUE. The sum in select therefore cannot overflow.
     */
    public record MobModelRule(ResourceLocation entity, int seed, List<Variant> variants) {
        public static final int MAX_VARIANTS = 256;
        public static final int MAX_WEIGHT = 1_000_000;
        public static final JsonCodec<MobModelRule> CODEC = createCodec();

        public MobModelRule(ResourceLocation entity, int seed, List<Variant> variants) {
            Objects.requireNonNull(entity, "Entity type is required");
            // List.copyOf rejects a null list or null elements and returns an immutable list.
            // Later changes to the caller's list cannot alter the rule.
            variants = List.copyOf(variants);
            if (variants.isEmpty() || variants.size() > MAX_VARIANTS) {
                throw new IllegalArgumentException("A model rule requires 1 to " + MAX_VARIANTS + " variants");
            }
            this.entity = entity;
            this.seed = seed;
            this.variants = variants;
        }

        // Deterministically picks a weighted variant from the mob's UUID, entity type and seed.
        public Variant select(UUID uuid) {
            Objects.requireNonNull(uuid, "Mob UUID is required");
            int totalWeight = 0;
            for (Variant variant : variants) {
                totalWeight += variant.weight();
            }
            long randomBits = uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 32);
            // The entity hash, shifted into the upper 32 bits, and the seed are mixed in. The same
            // UUID can therefore pick different variants for different entity types or seeds.
            randomBits = mix(randomBits ^ ((long) entity.hashCode() << 32) ^ seed);
            // remainderUnsigned treats the bits as unsigned, so the result stays in 0 to
            // totalWeight-1 even when randomBits is negative. totalWeight is at least 1 because a
            // rule has at least one variant of weight at least 1. For example, weights 3 and 1
            // give a total of 4: remainders 0 to 2 pick the first variant, and 3 picks the second
            // after 3 is subtracted.
            int remainingWeight = (int) Long.remainderUnsigned(randomBits, totalWeight);
            for (Variant variant : variants) {
                if (remainingWeight < variant.weight()) {
                    return variant;
                }
                remainingWeight -= variant.weight();
            }
            // Not reached while every weight is positive and remainingWeight starts below the
            // total.
            throw new IllegalStateException("Model weights did not cover the selected variant");
        }

        // 64-bit bit mixer spreading the input bits before the weighted pick.
        private static long mix(long value) {
            value = (value ^ (value >>> 30)) * -4658895280553007687L;
            value = (value ^ (value >>> 27)) * -7723592293110705685L;
            return value ^ (value >>> 31);
        }

        /**
         * When decoding, a variant's renderer defaults to null and its weight defaults to 1, and
         * weights outside 1 to MAX_WEIGHT are rejected. The seed defaults to 0. The constructors
         * re-check the same ranges, so rules built in code obey them too.
         */
        private static JsonCodec<MobModelRule> createCodec() {
            JsonSchema.Fields<Variant> variantSchemaFields = JsonSchema.fields();
            JsonSchema.Field<ResourceLocation> rendererId = variantSchemaFields.optional(
                    "renderer", JsonCodecs.RESOURCE_LOCATION, null, Variant::renderer);
            JsonSchema.Field<Integer> weight = variantSchemaFields.optional(
                    "weight", JsonCodecs.integer(1, MAX_WEIGHT), 1, Variant::weight);
            JsonCodec<Variant> variantCodec = variantSchemaFields.build(values -> new Variant(
                    values.get(rendererId), values.get(weight)));

            JsonSchema.Fields<MobModelRule> schemaFields = JsonSchema.fields();
            JsonSchema.Field<ResourceLocation> entityTypeId = schemaFields.required(
                    "entity", JsonCodecs.RESOURCE_LOCATION, MobModelRule::entity);
            JsonSchema.Field<Integer> seed = schemaFields.optional(
                    "seed", JsonCodecs.INTEGER, 0, MobModelRule::seed);
            JsonSchema.Field<List<Variant>> variants = schemaFields.required(
                    "variants", JsonCodecs.list(variantCodec, MAX_VARIANTS), MobModelRule::variants);
            return schemaFields.build(values -> new MobModelRule(
                    values.get(entityTypeId), values.get(seed), values.get(variants)));
        }

        public record Variant(@Nullable ResourceLocation renderer, int weight) {
            public Variant(@Nullable ResourceLocation renderer, int weight) {
                if (weight < 1 || weight > MAX_WEIGHT) {
                    throw new IllegalArgumentException("Variant weight must be between 1 and " + MAX_WEIGHT);
                }
                this.renderer = renderer;
                this.weight = weight;
            }
        }
    }
}
