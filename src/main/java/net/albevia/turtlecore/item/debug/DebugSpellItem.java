/*
 * Builds one fixed spell definition per item from a SpellType and casts it through SpellDispatcher
 * on use. Shared building blocks are created once as static fields during class initialization,
 * before any constructor runs: damage groups, a self-buff group, and a projectile parsed from
 * built-in JSON. The constructor derives the spell id from the type and fills a complete baseline
 * SpellSpec. A per-type builder branch then overrides only the fields that example needs, so
 * unlisted settings keep the baseline values. A SpellType without a branch makes construction
 * throw.
 */
package net.albevia.turtlecore.item.debug;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellType;
import net.albevia.turtlecore.spell.spec.ActionGroupSpec;
import net.albevia.turtlecore.spell.spec.ActionSpec;
import net.albevia.turtlecore.spell.spec.CastOrigin;
import net.albevia.turtlecore.spell.spec.EmitterSpec;
import net.albevia.turtlecore.spell.spec.PresentationSpec;
import net.albevia.turtlecore.spell.spec.ProjectileSpec;
import net.albevia.turtlecore.spell.spec.SpellSpec;
import net.albevia.turtlecore.spell.spec.TargetFilter;
import net.albevia.turtlecore.spell.spec.TargetMode;

/**
 * Debug item that casts an example spell for the given {@link SpellType}.
 */
public final class DebugSpellItem extends Item {
    /**
     * Particle id placed in the baseline spec; no branch of createSpellSpec replaces it.
     */
    private static final ResourceLocation DEBUG_PARTICLE =
            new ResourceLocation("minecraft", "dust");
    private static final int ITEM_USE_COOLDOWN_TICKS = 20;

    /**
     * Action groups of the baseline spec, kept by TRAP, CONE, PULSE, CIRCLE and WALL because those
     * branches never call actionGroups.
     */
    private static final List<ActionGroupSpec> AREA_DAMAGE_GROUPS =
            createDamageGroups(TargetMode.AREA, 3.0D, 5, 6.0F);
    /**
     * Shared by the PROJECTILE and ARROW branch; BEAM builds its own HIT list with 6.0 damage
     * instead of this list's 9.0.
     */
    private static final List<ActionGroupSpec> HIT_DAMAGE_GROUPS =
            createDamageGroups(TargetMode.HIT, 0.0D, 1, 9.0F);
    /**
     * Used only by SHIELD: radius 6.0, up to 8 targets, 4.0 damage.
     */
    private static final List<ActionGroupSpec> WIDE_DAMAGE_GROUPS =
            createDamageGroups(TargetMode.AREA, 6.0D, 8, 4.0F);
    /**
     * Single SELF group used by BUFF, holding one effects action with two entries, minecraft:speed
     * and minecraft:regeneration, each given null and false. Unlike the damage groups, its third
     * constructor argument is true.
     */
    private static final List<ActionGroupSpec> SELF_EFFECT_GROUPS = List.of(new ActionGroupSpec(
            TargetMode.SELF,
            TargetFilter.ALL,
            true,
            0.0D,
            1,
            0,
            List.of(new ActionSpec.EffectsActionSpec(1.0F,
                    ActionSpec.EffectsActionSpec.EffectDefaults.DEFAULT,
                    List.of(new ActionSpec.EffectsActionSpec.EffectEntry(
                                    new ResourceLocation("minecraft", "speed"), null, false),
                            new ActionSpec.EffectsActionSpec.EffectEntry(
                                    new ResourceLocation("minecraft", "regeneration"), null, false))))));

    /**
     * Layered model appearance followed by a particle trail event.
     */
    private static final ProjectileSpec DEBUG_PROJECTILE = createProjectile("""
            {"appearance":{"kind":"model","resource":"turtlecore:spell_projectile","parts":[
              {"part":"bolt","texture":"turtlecore:textures/entity/spell_projectile.png","tint":true},
              {"part":"bolt_overlay_main","texture":"turtlecore:textures/entity/spell_projectile.png","tint":true,"alpha":0.5},
              {"part":"bolt_overlay_trail","texture":"turtlecore:textures/entity/spell_projectile.png","tint":true,"alpha":0.3}]},
             "events":{"trail":{"particles":[{"particle":"minecraft:dust","count":4,"spread_x":0.1,"spread_y":0.1,"spread_z":0.1}]}}}
            """);

    /**
     * Built once in the constructor and reused on every cast, so each use dispatches the same id
     * and spec.
     */
    private final SpellManager.SpellDefinition spellDefinition;

    public DebugSpellItem(SpellType spellType, Item.Properties properties) {
        super(properties);
        Objects.requireNonNull(spellType, "spellType");
        // The id is turtlecore:debug_ plus the lowercased type name plus _spell; for example,
        // SpellType.CONE gives turtlecore:debug_cone_spell.
        ResourceLocation spellId = new ResourceLocation("turtlecore",
                "debug_" + spellType.name().toLowerCase(Locale.ROOT) + "_spell");
        // createSpellSpec throws IllegalArgumentException here for types with no example branch,
        // so such items cannot be constructed.
        this.spellDefinition = new SpellManager.SpellDefinition(spellId, 0L, createSpellSpec(spellType));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Casting needs a ServerPlayer, so it runs only when level.m_5776_() is false and the
        // pattern match succeeds.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            SpellDispatcher.cast(serverPlayer, spellDefinition);
        }
        // Runs whether or not a cast happened, passing this item and ITEM_USE_COOLDOWN_TICKS, 20
        // ticks.
        player.m_36335_().m_41524_(this, ITEM_USE_COOLDOWN_TICKS);
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }

    /**
     * Wraps one SPELL-type DamageActionSpec in a one-element group list with TargetFilter.ALL,
     * false and 0 fixed; only the target mode, radius, target cap and damage vary per caller.
     */
    private static List<ActionGroupSpec> createDamageGroups(TargetMode targetMode,
                                                            double radius,
                                                            int maxTargets,
                                                            float damage) {
        return List.of(new ActionGroupSpec(
                targetMode,
                TargetFilter.ALL,
                false,
                radius,
                maxTargets,
                0,
                List.of(new ActionSpec.DamageActionSpec(null, 1.0F, ActionSpec.DamageActionSpec.DamageType.SPELL,
                        null, damage, 0.0F, 0.0F, false, 0.0F, null, 0.0F, null, 0.0F, null, 0.0F))));
    }

    /**
     * Parsing runs during static initialization, so an IOException is rethrown as
     * ExceptionInInitializerError, which makes loading this class fail instead of leaving
     * DEBUG_PROJECTILE unset.
     */
    private static ProjectileSpec createProjectile(String jsonText) {
        try {
            return ProjectileSpec.CODEC.readText(jsonText);
        } catch (IOException invalidBuiltInSchema) {
            throw new ExceptionInInitializerError(invalidBuiltInSchema);
        }
    }

    private static SpellSpec createSpellSpec(SpellType spellType) {
        // Baseline that every branch starts from; positional values such as AREA_DAMAGE_GROUPS,
        // DEBUG_PARTICLE, ProjectileSpec.DEFAULT and EmitterSpec.DEFAULT stay in place unless a
        // branch overrides them.
        SpellSpec baseSpec = new SpellSpec(
                0,
                SpellSpec.DEFAULT_CLASSES,
                null,
                null,
                spellType,
                8.0F,
                60.0F,
                0.0F,
                20,
                1,
                AREA_DAMAGE_GROUPS,
                DEBUG_PARTICLE,
                null,
                CastOrigin.CASTER,
                null,
                true,
                false,
                0,
                null,
                List.of(),
                List.of(),
                List.of(),
                ProjectileSpec.DEFAULT,
                EmitterSpec.DEFAULT,
                0.0F,
                0.0F,
                null,
                null,
                null,
                null,
                SpellSpec.BeamSettings.DEFAULT,
                PresentationSpec.EMPTY);

        // The builder starts from the baseline, and each branch sets only what differs for its
        // type.
        SpellSpec.Builder builder = SpellSpec.from(baseSpec);
        return switch (spellType) {
            // As a 24-bit color, 0xFF88 is 0x00FF88, so red is zero; 0xAAFF and 0xCCFF below
            // likewise have a zero red byte.
            case BUFF -> builder
                    .range(5.0F)
                    .durationTicks(200)
                    .actionGroups(SELF_EFFECT_GROUPS)
                    .colorRgb(0xFF88)
                    .build();
            case TRAP -> builder
                    .range(15.0F)
                    .durationTicks(200)
                    .colorRgb(0xFF0000)
                    .build();
            // PROJECTILE and ARROW share one example using DEBUG_PROJECTILE, speed 1.5 and
            // duration 0.
            case PROJECTILE, ARROW -> builder
                    .range(30.0F)
                    .speed(1.5F)
                    .durationTicks(0)
                    .projectile(DEBUG_PROJECTILE)
                    .actionGroups(HIT_DAMAGE_GROUPS)
                    .colorRgb(0xAAFF)
                    .build();
            case CONE -> builder
                    .range(10.0F)
                    .angleDegrees(60.0F)
                    .colorRgb(0xFF8800)
                    .build();
            case PULSE -> builder
                    .range(6.0F)
                    .durationTicks(100)
                    .pulses(5)
                    .colorRgb(0xFFFF00)
                    .origin(CastOrigin.CASTER_POS)
                    .build();
            // CIRCLE sets no range or duration, so both come from the baseline spec.
            case CIRCLE -> builder
                    .colorRgb(0xAA00FF)
                    .origin(CastOrigin.CASTER_POS)
                    .useFloorParticles(true)
                    .build();
            case WALL -> builder
                    .durationTicks(100)
                    .colorRgb(0x888888)
                    .build();
            case SHIELD -> builder
                    .range(6.0F)
                    .durationTicks(100)
                    .actionGroups(WIDE_DAMAGE_GROUPS)
                    .colorRgb(0xCCFF)
                    .build();
            // BEAM creates a fresh HIT group list with 6.0 damage on each call rather than sharing
            // HIT_DAMAGE_GROUPS.
            case BEAM -> builder
                    .actionGroups(createDamageGroups(TargetMode.HIT, 0.0D, 1, 6.0F))
                    .range(20.0F)
                    .durationTicks(60)
                    .colorRgb(0xFF4400)
                    .build();
            // Reached for any SpellType without a case here; since the constructor calls this
            // method, the item is rejected at construction.
            default -> throw new IllegalArgumentException("No debug spell example for " + spellType);
        };
    }
}
