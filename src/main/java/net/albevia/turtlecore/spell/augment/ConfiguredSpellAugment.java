/*
 * Runs a spell augment's configured actions at each stage of a cast. Each hook walks its own list
 * of action maps, drops actions whose rank window excludes this augment's rank, and dispatches on
 * the map's "type" string to a private handler that reads rank-scaled parameters through
 * JsonValues. The before-cast "health_cost_damage" action hands a health cost quote to
 * SpellDispatcher and stores the amount paid as an execution value keyed by this instance.
 * modifyDamage adds that value to each hit, and afterCompletion clears it, so it lasts for one
 * cast. Hooks that get no spell id read SpellDispatcher.CURRENT_SPELL_ID instead.
 */
package net.albevia.turtlecore.spell.augment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.combat.CoreDamageSources;
import net.albevia.turtlecore.combat.MagicScaling;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.effect.util.EffectApplications;
import net.albevia.turtlecore.passive.PassiveDefinitions;
import net.albevia.turtlecore.passive.PassiveTriggerRegistry;
import net.albevia.turtlecore.passive.TriggerType;
import net.albevia.turtlecore.resource.ResourceContext;
import net.albevia.turtlecore.resource.ResourceQuote;
import net.albevia.turtlecore.resource.ResourceTransactions;
import net.albevia.turtlecore.resource.VanillaResources;
import net.albevia.turtlecore.spell.SpellCooldowns;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.action.DamageAmplifierTracker;
import net.albevia.turtlecore.spell.action.LingeringPathTracker;
import net.albevia.turtlecore.spell.action.SpellActions;

import org.jetbrains.annotations.Nullable;

/**
 * The rank and the five action lists are set once in the constructor and only read afterwards;
 * each list holds the actions for one stage of the cast.
 */
public final class ConfiguredSpellAugment implements SpellAugment {
    /**
     * Checked against each action's min_rank/max_rank window and passed to every getRank* lookup,
     * so each parameter resolves to its value for this rank.
     */
    private final int rank;
    private final List<Map<String, Object>> beforeCastActions;
    private final List<Map<String, Object>> afterCastActions;
    private final List<Map<String, Object>> hitActions;
    private final List<Map<String, Object>> destinationActions;
    private final List<Map<String, Object>> completionActions;

    /**
     * Delegates to PassiveDefinitions.prepareAugment, so both constructors fill the fields from a
     * PreparedAugment through the same stage keys.
     */
    public ConfiguredSpellAugment(int rank,
                                  List<Map<String, Object>> beforeCastActions,
                                  List<Map<String, Object>> afterCastActions,
                                  List<Map<String, Object>> hitActions,
                                  List<Map<String, Object>> destinationActions,
                                  List<Map<String, Object>> completionActions) {
        this(PassiveDefinitions.prepareAugment(
                rank,
                beforeCastActions,
                afterCastActions,
                hitActions,
                destinationActions,
                completionActions
        ));
    }

    /**
     * Each stage key selects the action list for one hook: before_cast for beforeCast, after_cast
     * for apply, on_hit for onTargetsHit, on_reach_destination for onReachDestination and
     * after_completion for afterCompletion.
     */
    public ConfiguredSpellAugment(PassiveDefinitions.PreparedAugment prepared) {
        this.rank = prepared.getRank();
        this.beforeCastActions = prepared.getActions("before_cast");
        this.afterCastActions = prepared.getActions("after_cast");
        this.hitActions = prepared.getActions("on_hit");
        this.destinationActions = prepared.getActions("on_reach_destination");
        this.completionActions = prepared.getActions("after_completion");
    }

    @Override
    public void beforeCast(ServerPlayer caster, ResourceLocation spellId) {
        for (Map<String, Object> action : beforeCastActions) {
            // The rank check is repeated here because the health_cost_damage branch below never
            // reaches executeAction, which would otherwise do it.
            if (!acceptsRank(action)) {
                continue;
            }
            String type = getActionType(action);
            if ("health_cost_damage".equals(type)) {
                float currentHealth = caster.m_21223_();
                // The requested cost is a fraction of the value read from caster.m_21223_();
                // missingHealthPercent compares that same value against caster.m_21233_().
                float healthCostPercent = JsonValues.getRankFloat(action, "health_percent", rank, 0.0F);
                float healthCost = currentHealth * healthCostPercent;
                float missingHealthPercent = 1.0F - currentHealth / caster.m_21233_();
                float missingHealthMultiplier = JsonValues.getRankFloat(
                        action,
                        "missing_health_multiplier",
                        rank,
                        0.0F
                );
                // minimum_health defaults to 1 and is passed to quoteCost as the floor, so the
                // quote's finalCostAmount can be less than the requested healthCost.
                float lethalFloor = JsonValues.getRankFloat(action, "minimum_health", rank, 1.0F);
                ResourceQuote quote = ResourceTransactions.quoteCost(
                        caster,
                        VanillaResources.HEALTH,
                        healthCost,
                        lethalFloor,
                        ResourceContext.spell(spellId, false)
                );
                // The quote goes to the dispatcher's cost list and is not charged here; the bonus
                // below uses the quoted final amount, not the requested one.
                SpellDispatcher.addResourceCost(quote);
                // The health actually paid becomes flat bonus damage, boosted by missing health.
                float bonusDamage = (float) quote.finalCostAmount()
                        * (1.0F + missingHealthPercent * missingHealthMultiplier);
                // Example: m_21223_ 20, m_21233_ 40, health_percent 0.25 and
                // missing_health_multiplier 2 give a request of 5 and a missing fraction of 0.5.
                // If the quote keeps all 5, the bonus is 5 × (1 + 0.5 × 2) = 10.
                SpellDispatcher.putExecutionValue(this, bonusDamage);
                // Skips executeAction, which has no case for this type and would ignore it anyway.
                continue;
            }
            executeAction(caster, spellId, action, List.of(), null);
        }
    }

    @Override
    public float modifyDamage(ServerPlayer caster,
                              ResourceLocation spellId,
                              LivingEntity targetEntity,
                              float baseDamage) {
        // Null when no before-cast action stored a value in this execution, and then the base
        // damage is returned unchanged. Every target hit in the same cast gets the same flat
        // bonus.
        Float flatBonusDamage = SpellDispatcher.getExecutionValue(this, Float.class);
        return baseDamage + (flatBonusDamage != null ? flatBonusDamage : 0.0F);
    }

    @Override
    public void apply(ServerPlayer caster) {
        // This hook has no spell id parameter, so the dispatcher's current id is used; it may be
        // null, and the cooldown handlers return early in that case.
        ResourceLocation spellId = SpellDispatcher.CURRENT_SPELL_ID.get();
        for (Map<String, Object> action : afterCastActions) {
            executeAction(caster, spellId, action, List.of(), null);
        }
    }

    @Override
    public void onTargetsHit(ServerPlayer caster, ResourceLocation spellId, List<LivingEntity> targets) {
        // Only this hook, onTargetsHit, and afterCompletion pass real targets; the others pass an
        // empty list, which makes target-based actions fall back to the caster or do nothing.
        for (Map<String, Object> action : hitActions) {
            executeAction(caster, spellId, action, targets, null);
        }
    }

    @Override
    public void onReachDestination(ServerPlayer caster, Vec3 finalPosition) {
        for (Map<String, Object> action : destinationActions) {
            // This is the only hook that passes a position, so cast_spell falls back to
            // caster.m_20154_() and create_lingering_path does nothing when they are configured
            // under other stages.
            executeAction(caster, SpellDispatcher.CURRENT_SPELL_ID.get(), action, List.of(), finalPosition);
        }
    }

    @Override
    public void afterCompletion(ServerPlayer caster, ResourceLocation spellId, List<LivingEntity> hitTargets) {
        for (Map<String, Object> action : completionActions) {
            executeAction(caster, spellId, action, hitTargets, null);
        }
        // Clearing after the completion actions keeps the before-cast bonus from reaching a later
        // cast that goes through the same augment instance.
        SpellDispatcher.clearExecutionValue(this);
    }

    private void executeAction(ServerPlayer caster,
                               @Nullable ResourceLocation spellId,
                               Map<String, Object> action,
                               List<LivingEntity> targets,
                               @Nullable Vec3 finalPosition) {
        // Runs the rank filter for every stage; beforeCast filters earlier, so its actions are
        // checked twice, with the same result.
        if (!acceptsRank(action)) {
            return;
        }
        switch (getActionType(action)) {
            case "apply_mob_effect" -> applyMobEffect(caster, action, targets);
            case "fire_trigger" -> fireTrigger(caster, spellId, action, targets);
            case "restore" -> restoreResource(caster, spellId, action, targets);
            // The cooldown and absorption handlers get only the target count, not the entities, so
            // no per-target conditions apply to them.
            case "modify_cooldown" -> modifyCooldown(
                    caster,
                    spellId,
                    action,
                    targets.size()
            );
            case "add_absorption" -> addAbsorption(
                    caster,
                    action,
                    targets.size()
            );
            case "cleanse" -> cleanse(caster, action);
            case "track_damage_modifier" -> trackDamageModifier(
                    caster,
                    action,
                    targets
            );
            case "cast_spell" -> castSpell(
                    caster,
                    action,
                    finalPosition
            );
            case "spread_and_consume_effect" -> spreadAndConsumeEffect(
                    caster,
                    action,
                    targets
            );
            case "ignite" -> ignite(caster, action, targets);
            case "create_lingering_path" -> createLingeringPath(
                    caster,
                    action,
                    finalPosition
            );
            case "refund_cooldown_if_no_targets" -> {
                // Refunds only when the spell hit nothing; a null spell id also aborts, since
                // there is no cooldown to look up.
                if (spellId == null || !targets.isEmpty()) {
                    return;
                }
                float fraction = JsonValues.getRankFloat(action, "fraction", rank, 0.5F);
                // The fraction is clamped to [0, 1]. Example: 100 remaining ticks and the default
                // 0.5 reduce the cooldown by 50; a configured 1.5 becomes 1 and reduces it by all
                // 100.
                fraction = Math.max(0.0F, Math.min(1.0F, fraction));
                int remaining = SpellCooldowns.getRemainingTicks(caster, spellId);
                SpellDispatcher.reduceSpellCooldown(caster, spellId, Math.max(0, Math.round(remaining * fraction)));
            }
            // Unknown or missing types do nothing, as does health_cost_damage when it appears
            // outside the before-cast list.
            default -> {
            }
        }
    }

    /**
     * Applies one effect to the caster or to the targets in one of three modes: "stack", "extend",
     * or refresh for any other value. An id missing from the registry ends the action silently.
     */
    private void applyMobEffect(ServerPlayer caster,
                                Map<String, Object> action,
                                List<LivingEntity> targets) {
        String effectId = JsonValues.getString(action, "mob_effect", null);
        if (effectId == null) {
            return;
        }
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation(effectId)
        );
        if (effect == null) {
            return;
        }

        int duration = JsonValues.getRankInteger(action, "duration_ticks", rank, 20);
        int amplifier = JsonValues.getRankInteger(action, "amplifier", rank, 0);
        boolean ambient = JsonValues.getBoolean(action, "ambient", false);
        boolean visible = JsonValues.getBoolean(action, "show_particles", true);
        boolean icon = JsonValues.getBoolean(action, "show_icon", true);
        // Without an explicit target, the effect goes to the caster when there are no targets and
        // to the targets otherwise; "self" is accepted as a synonym for "caster".
        String target = JsonValues.getString(
                action,
                "target",
                targets.isEmpty() ? "caster" : "targets"
        );
        List<? extends LivingEntity> recipients = "caster".equalsIgnoreCase(target)
                || "self".equalsIgnoreCase(target)
                ? List.of(caster)
                : targets;

        for (LivingEntity recipient : recipients) {
            if (!matchesConditions(caster, recipient, action)) {
                continue;
            }
            // With replace set, m_21195_ runs before the mode logic, so the stack and extend
            // branches then look up the effect again on the recipient.
            if (JsonValues.getBoolean(action, "replace", false)) {
                recipient.m_21195_(effect);
            }
            String applicationMode = JsonValues.getString(action, "application", "refresh");
            // In stack mode the amplifier encodes fixedStacks plus the stack count minus one.
            // Example: rank 3, max_stacks 5 and scale_by_rank give fixedStacks 10. An existing
            // amplifier 12 means 3 stacks, increment 1 makes 4, and the new amplifier is 13. An
            // existing amplifier below the rank offset gives a count of zero or less, which resets
            // to 1.
            if ("stack".equalsIgnoreCase(applicationMode)) {
                int maxStacks = Math.max(1, JsonValues.getRankInteger(action, "max_stacks", rank, 1));
                int fixedStacks = JsonValues.getBoolean(action, "scale_by_rank", false)
                        ? (int) Math.min(255L, (long) (rank - 1) * maxStacks)
                        : 0;
                MobEffectInstance existing = recipient.m_21124_(effect);
                int currentStacks = existing == null
                        ? 0
                        : existing.m_19564_() - fixedStacks + 1;
                int increment = Math.max(1, JsonValues.getRankInteger(action, "stack_increment", rank, 1));
                // The next count is clamped to [1, max_stacks], and the final amplifier is capped
                // at 255.
                int nextStacks = (int) Math.max(
                        1L,
                        Math.min(maxStacks, (long) currentStacks + increment)
                );
                recipient.m_147207_(new MobEffectInstance(
                                effect,
                                duration,
                                (int) Math.min(255L, (long) fixedStacks + nextStacks - 1L),
                                ambient,
                                visible,
                                icon
                        ),
                        caster
                );
            } else if ("extend".equalsIgnoreCase(applicationMode)) {
                // Extension defaults to the plain duration, and max_duration_ticks defaults to no
                // cap. An existing effect is lengthened through EffectApplications with its own
                // max_extension_ticks limit. A missing effect is added fresh only when both values
                // are positive.
                MobEffectInstance existing = recipient.m_21124_(effect);
                int extension = JsonValues.getRankInteger(
                        action,
                        "extension_ticks",
                        rank,
                        duration
                );
                int maxDuration = JsonValues.getRankInteger(
                        action,
                        "max_duration_ticks",
                        rank,
                        Integer.MAX_VALUE
                );
                if (existing != null) {
                    EffectApplications.extendDuration(
                            recipient,
                            effect,
                            extension,
                            maxDuration,
                            JsonValues.getRankInteger(action, "max_extension_ticks", rank, Integer.MAX_VALUE),
                            caster
                    );
                } else if (extension > 0 && maxDuration > 0) {
                    // The duration is scaled by MagicScaling first and capped afterwards, so
                    // max_duration_ticks bounds the scaled value.
                    int initialDuration = Math.min(
                            maxDuration,
                            MagicScaling.scaleDuration(recipient, effect, extension, caster)
                    );
                    MagicScaling.addScaledEffect(
                            recipient,
                            new MobEffectInstance(
                                    effect,
                                    initialDuration,
                                    amplifier,
                                    ambient,
                                    visible,
                                    icon
                            ),
                            caster
                    );
                }
            } else {
                // Refresh mode, the default for any unrecognised application value, applies a
                // plain instance with the configured duration and amplifier.
                recipient.m_147207_(new MobEffectInstance(
                                effect,
                                duration,
                                amplifier,
                                ambient,
                                visible,
                                icon
                        ),
                        caster
                );
            }
        }
    }

    private void fireTrigger(ServerPlayer caster,
                             @Nullable ResourceLocation spellId,
                             Map<String, Object> action,
                             List<LivingEntity> targets) {
        // A missing trigger name, or one that TriggerType.fromString rejects with
        // IllegalArgumentException, makes the action a silent no-op.
        String triggerName = JsonValues.getString(action, "trigger", null);
        if (triggerName == null) {
            return;
        }

        TriggerType trigger;
        try {
            trigger = TriggerType.fromString(triggerName);
        } catch (IllegalArgumentException ignored) {
            return;
        }

        // In per_target mode the trigger fires once per target with value 0 and that target.
        // Otherwise it fires once, with the target count as the value and the first target, or
        // null when there are none.
        if (JsonValues.getBoolean(action, "per_target", false)) {
            for (LivingEntity target : targets) {
                PassiveTriggerRegistry.fireSpellTrigger(
                        trigger,
                        caster,
                        caster.m_9236_().m_46467_(),
                        0.0F,
                        target,
                        spellId
                );
            }
            return;
        }

        PassiveTriggerRegistry.fireSpellTrigger(
                trigger,
                caster,
                caster.m_9236_().m_46467_(),
                targets.size(),
                targets.isEmpty() ? null : targets.get(0),
                spellId
        );
    }

    private void restoreResource(ServerPlayer caster,
                                 @Nullable ResourceLocation spellId,
                                 Map<String, Object> action,
                                 List<LivingEntity> targets) {
        String resourceId = JsonValues.getString(action, "resource", null);
        if (resourceId == null) {
            return;
        }
        // Only targets that pass matchesConditions count, so the liveness and same-m_9236_ checks
        // apply here as well as the effect filters.
        int targetCount = (int) targets.stream()
                .filter(target -> matchesConditions(caster, target, action))
                .count();
        // Example: 4 targets, 3 matching, skip_targets 1 give 2 effective targets. With restore 2
        // and restore_per_target 1.5, the flat amount is 2 + 2 × 1.5 = 5. The percent part follows
        // the same pattern, and with no targets only the base amounts apply.
        int effectiveTargets = Math.max(
                0,
                targetCount - JsonValues.getRankInteger(action, "skip_targets", rank, 0)
        );

        double flat = JsonValues.getRankFloat(action, "restore", rank, 0.0F)
                + (double) effectiveTargets * JsonValues.getRankFloat(action, "restore_per_target", rank, 0.0F);
        double percent = JsonValues.getRankFloat(action, "restore_percent", rank, 0.0F)
                + (double) effectiveTargets * JsonValues.getRankFloat(action, "restore_percent_per_target", rank, 0.0F);
        ResourceTransactions.restore(
                caster,
                new ResourceLocation(resourceId),
                flat,
                percent,
                ResourceContext.spell(spellId, false)
        );
    }

    private void modifyCooldown(ServerPlayer caster,
                                @Nullable ResourceLocation spellId,
                                Map<String, Object> action,
                                int targetCount) {
        // Skips when there is no spell id or when fewer targets were hit than minimum_targets,
        // which defaults to 0.
        if (spellId == null || targetCount < JsonValues.getRankInteger(action, "minimum_targets", rank, 0)) {
            return;
        }
        // Only "reset" is special; any other operation string reduces the cooldown, and a
        // reduction of zero or fewer ticks does nothing.
        String operation = JsonValues.getString(action, "operation", "reduce");
        if ("reset".equalsIgnoreCase(operation)) {
            SpellDispatcher.resetSpellCooldown(caster, spellId);
            return;
        }
        int ticks = JsonValues.getRankInteger(action, "ticks", rank, 0);
        if (ticks > 0) {
            SpellDispatcher.reduceSpellCooldown(caster, spellId, ticks);
        }
    }

    /**
     * Example: 5 targets with skip_targets 2 leave 3 eligible. With amount 2 and amount_per_target
     * 1, 5 is added to caster.m_6103_(). The sum is computed in double and capped at
     * Float.MAX_VALUE, and non-finite or non-positive amounts are ignored.
     */
    private void addAbsorption(ServerPlayer caster, Map<String, Object> action, int targetCount) {
        int skippedTargets = JsonValues.getRankInteger(action, "skip_targets", rank, 0);
        int eligibleTargets = Math.max(0, targetCount - skippedTargets);
        float rawAmount = JsonValues.getRankFloat(action, "amount", rank, 0.0F)
                + eligibleTargets * JsonValues.getRankFloat(action, "amount_per_target", rank, 0.0F);
        if (Float.isFinite(rawAmount) && rawAmount > 0.0F) {
            caster.m_7911_((float) Math.min(
                    Float.MAX_VALUE,
                    (double) caster.m_6103_() + rawAmount
            ));
        }
    }

    /**
     * Removes harmful effects from each recipient, up to maximum_effects, then grants absorption.
     * maximum_effects defaults to 0, so by default nothing is removed and only minimum_absorption
     * is granted.
     */
    private void cleanse(ServerPlayer caster, Map<String, Object> action) {
        double radius = JsonValues.getRankFloat(action, "radius", rank, 0.0F);
        int maxEffects = Math.max(0, JsonValues.getRankInteger(action, "maximum_effects", rank, 0));
        float absorptionPerEffect = JsonValues.getRankFloat(action, "absorption_per_removed", rank, 0.0F);
        float minimumAbsorption = JsonValues.getRankFloat(action, "minimum_absorption", rank, 0.0F);
        String target = JsonValues.getString(action, "target", "allies");
        // Any target value other than "caster" selects Player entities inside the box inflated by
        // radius that pass m_6084_(), lie within the squared radius, and are the caster or a party
        // ally.
        List<LivingEntity> recipients = "caster".equalsIgnoreCase(target)
                ? List.of(caster)
                : SpellActions.findLivingEntities(
                caster.m_284548_(),
                caster.m_20191_().m_82400_(radius),
                entity -> entity instanceof Player
                        && entity.m_6084_()
                        && entity.m_20280_(caster) <= radius * radius
                        && (entity == caster || Parties.isAlly(caster, entity))
        );

        for (LivingEntity recipient : recipients) {
            int removed = 0;
            // Iterates a snapshot so the removals made inside the loop don't alter the collection
            // being walked.
            for (MobEffectInstance instance : new ArrayList<>(recipient.m_21220_())) {
                if (removed >= maxEffects) {
                    break;
                }
                // Counts an effect only when it is harmful and the removal call returns true; the
                // limit is checked before each effect.
                if (instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                        && recipient.m_21195_(instance.m_19544_())) {
                    removed++;
                }
            }
            // Example: 2 removals at 3 each give 6, which beats a minimum of 4; no removals still
            // grant 4.
            float rawAmount = Math.max(minimumAbsorption, removed * absorptionPerEffect);
            if (Float.isFinite(rawAmount) && rawAmount > 0.0F) {
                recipient.m_7911_((float) Math.min(
                        Float.MAX_VALUE,
                        (double) recipient.m_6103_() + rawAmount
                ));
            }
        }
    }

    private void trackDamageModifier(ServerPlayer caster,
                                     Map<String, Object> action,
                                     List<LivingEntity> targets) {
        // Multiplier defaults to 1 and audience to "caster"; each target gets its own tracked
        // entry, and an empty target list tracks nothing.
        float multiplier = JsonValues.getRankFloat(action, "multiplier", rank, 1.0F);
        int duration = JsonValues.getRankInteger(action, "duration_ticks", rank, 20);
        String audience = JsonValues.getString(action, "audience", "caster");
        for (LivingEntity target : targets) {
            DamageAmplifierTracker.track(caster, target, multiplier, duration, audience);
        }
    }

    private void castSpell(ServerPlayer caster,
                           Map<String, Object> action,
                           @Nullable Vec3 finalPosition) {
        String spellId = JsonValues.getString(action, "spell", null);
        if (spellId == null) {
            return;
        }
        // The action's "set" value is resolved into rank-specific overrides for the chained spell.
        Map<String, Float> overrides = SpellManager.Overrides.resolveValues(action.get("set"), rank);
        // The chained spell is aimed at the reached destination when there is one, otherwise at
        // caster.m_20154_().
        SpellDispatcher.castChained(
                caster,
                new ResourceLocation(spellId),
                overrides,
                finalPosition != null ? finalPosition : caster.m_20154_()
        );
    }

    /**
     * Spreads the hit targets' highest stack count of an effect across all of them, then removes
     * each copy for burst damage based on its stacks and remaining time. Targets killed by the
     * burst can pass the effect on to nearby non-allies.
     */
    private void spreadAndConsumeEffect(ServerPlayer caster,
                                        Map<String, Object> action,
                                        List<LivingEntity> hitTargets) {
        String effectId = JsonValues.getString(action, "mob_effect", null);
        if (effectId == null || hitTargets.isEmpty()) {
            return;
        }
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(effectId));
        if (effect == null) {
            return;
        }

        // Stack count is amplifier + 1, taken from live targets in the caster's m_9236_().
        // Example: amplifiers 2 and 4, plus one target without the effect, give 5 stacks.
        int sourceStacks = hitTargets.stream()
                .filter(target -> target.m_6084_() && target.m_9236_() == caster.m_9236_())
                .map(target -> target.m_21124_(effect))
                .filter(java.util.Objects::nonNull)
                .mapToInt(instance -> instance.m_19564_() + 1)
                .max()
                .orElse(0);
        if (sourceStacks <= 0) {
            return;
        }

        float consumedFraction = JsonValues.getRankFloat(action, "consume_fraction", rank, 0.5F);
        float damagePerStackPerSecond = JsonValues.getRankFloat(action, "damage_per_stack_per_second", rank, 1.0F);
        int fallbackDuration = JsonValues.getRankInteger(action, "duration_ticks", rank, 120);

        List<LivingEntity> killedTargets = new ArrayList<>();
        for (LivingEntity target : hitTargets) {
            if (!target.m_6084_() || target.m_9236_() != caster.m_9236_()) {
                continue;
            }

            MobEffectInstance existing = target.m_21124_(effect);
            // Each eligible target is brought to the source stack count, keeping its own remaining
            // duration or using the fallback if it had no effect.
            int targetDuration = existing != null ? existing.m_19557_() : fallbackDuration;
            target.m_147207_(
                    new MobEffectInstance(
                            effect,
                            targetDuration,
                            sourceStacks - 1,
                            false,
                            true,
                            true
                    ),
                    caster
            );

            // Reads back the instance that is actually present and uses its amplifier and
            // duration, not the requested ones.
            MobEffectInstance applied = target.m_21124_(effect);
            if (applied == null) {
                continue;
            }
            // When m_267577_() is true, the fallback duration stands in for the instance's own
            // value in the damage formula.
            int activeDuration = applied.m_267577_() ? fallbackDuration : applied.m_19557_();
            // Example: 5 stacks with 100 ticks (5 seconds), 1 damage per stack per second and
            // consume_fraction 0.5 give 5 × 5 × 1 × 0.5 = 12.5.
            float rawBurstDamage = (applied.m_19564_() + 1.0F)
                    * (activeDuration / 20.0F)
                    * damagePerStackPerSecond
                    * consumedFraction;
            // The removal call is evaluated first, so the effect comes off even when the damage
            // check then skips the hit.
            if (!target.m_21195_(effect) || !Float.isFinite(rawBurstDamage) || rawBurstDamage <= 0.0F) {
                continue;
            }
            // The burst is dealt as a physical PROC hit, tied to the current spell id and the
            // caster's current weapon.
            CombatHandler.Source source = new CombatHandler.Source(
                    CoreDamageSources.createBleedDamage(target.m_9236_(), caster, caster),
                    CombatHandler.School.PHYSICAL,
                    CombatHandler.Origin.PROC,
                    SpellDispatcher.CURRENT_SPELL_ID.get(),
                    SpellDispatcher.getCurrentWeapon(caster)
            );
            // A target counts as killed only when applyHit returns non-null and the target then
            // fails m_6084_().
            if (CombatHandler.applyHit(target, source, rawBurstDamage) != null && !target.m_6084_()) {
                killedTargets.add(target);
            }
        }

        // A kill_chain_radius of zero or less, or no kills, ends the action here.
        int radius = Math.max(0, JsonValues.getRankInteger(action, "kill_chain_radius", rank, 0));
        if (radius <= 0 || killedTargets.isEmpty()) {
            return;
        }
        int reduction = Math.max(0, JsonValues.getRankInteger(action, "kill_chain_stack_reduction", rank, 1));
        // Example: 5 source stacks with the default reduction of 1 spread 4 stacks; the count
        // never falls below 1.
        int chainStacks = Math.max(1, sourceStacks - reduction);
        for (LivingEntity killed : killedTargets) {
            // Candidates are live entities within the squared radius of the killed target,
            // excluding the caster and the caster's allies.
            List<LivingEntity> nearby = SpellActions.findLivingEntities(
                    caster.m_284548_(),
                    killed.m_20191_().m_82400_(radius),
                    entity -> entity.m_6084_()
                            && entity.m_20280_(killed) <= (double) radius * radius
                            && entity != caster
                            && !Parties.isAlly(caster, entity)
            );
            for (LivingEntity target : nearby) {
                MobEffectInstance existing = target.m_21124_(effect);
                // The chain only raises values: a target keeps the larger stack count and the
                // longer duration. Example: a target already at 6 stacks stays at 6 when the chain
                // brings 4.
                int targetStacks = Math.max(chainStacks, existing != null ? existing.m_19564_() + 1 : 0);
                int targetDuration = Math.max(
                        fallbackDuration,
                        existing != null ? existing.m_19557_() : 0
                );
                target.m_147207_(
                        new MobEffectInstance(
                                effect,
                                targetDuration,
                                targetStacks - 1,
                                false,
                                true,
                                true
                        ),
                        caster
                );
            }
        }
    }

    private void ignite(ServerPlayer caster,
                        Map<String, Object> action,
                        List<LivingEntity> targets) {
        // Duration and amplifier are floored at 0. Nothing happens unless the registry entry for
        // the id, by default turtlecore:fire, is a FireEffect.
        int duration = Math.max(0, JsonValues.getRankInteger(action, "duration_ticks", rank, 0));
        int amplifier = Math.max(0, JsonValues.getRankInteger(action, "amplifier", rank, 0));
        String effectId = JsonValues.getString(action, "mob_effect",
                new ResourceLocation("turtlecore", "fire").toString());
        if (ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(effectId)) instanceof FireEffect fire) {
            for (LivingEntity target : targets) {
                FireEffect.apply(target, fire, duration, amplifier, caster);
            }
        }
    }

    private void createLingeringPath(ServerPlayer caster,
                                     Map<String, Object> action,
                                     @Nullable Vec3 direction) {
        // The reached destination is passed in as the direction, so only the destination stage can
        // create a path. Defaults: length 8, half width 1.5, 60 ticks, damage every 20 ticks, 1
        // damage each time.
        if (direction == null) {
            return;
        }
        // kill_resource is optional; when it is absent, a null id is passed along with the amount.
        String killResource = JsonValues.getString(action, "kill_resource", null);
        LingeringPathTracker.create(
                caster,
                direction,
                JsonValues.getRankFloat(action, "length", rank, 8.0F),
                JsonValues.getRankFloat(action, "half_width", rank, 1.5F),
                JsonValues.getRankInteger(action, "duration_ticks", rank, 60),
                JsonValues.getRankInteger(action, "interval_ticks", rank, 20),
                JsonValues.getRankFloat(action, "damage", rank, 1.0F),
                killResource != null ? new ResourceLocation(killResource) : null,
                JsonValues.getRankFloat(action, "kill_resource_amount", rank, 0.0F)
        );
    }

    /**
     * An unregistered required_effect id always fails the check, while an unregistered
     * missing_effect id is ignored. Both entities must also pass m_6084_() and share the caster's
     * m_9236_().
     */
    private boolean matchesConditions(ServerPlayer caster,
                                      LivingEntity target,
                                      Map<String, Object> action) {
        String required = JsonValues.getString(action, "required_effect", null);
        if (required != null) {
            var effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(required));
            if (effect == null || !target.m_21023_(effect)) {
                return false;
            }
        }
        String missing = JsonValues.getString(action, "missing_effect", null);
        if (missing != null) {
            var effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(missing));
            if (effect != null && target.m_21023_(effect)) {
                return false;
            }
        }
        return target.m_6084_() && caster.m_6084_() && target.m_9236_() == caster.m_9236_();
    }

    /**
     * The rank window uses plain, non-rank-scaled integers and accepts any rank of 1 or more by
     * default. Example: min_rank 2 and max_rank 3 reject rank 1 and rank 4.
     */
    private boolean acceptsRank(Map<String, Object> action) {
        int minRank = JsonValues.getInteger(action, "min_rank", 1);
        int maxRank = JsonValues.getInteger(action, "max_rank", Integer.MAX_VALUE);
        return rank >= minRank && rank <= maxRank;
    }

    /**
     * A missing type yields an empty string, which matches no action case.
     */
    private static String getActionType(Map<String, Object> action) {
        return JsonValues.getString(action, "type", "");
    }
}
