/*
 * Decides, for the Mixin framework, whether each mixin class is applied, based on the modules and
 * combat policies chosen at startup. The framework calls the public shouldApplyMixin, which binds
 * the CoreModules lookups into a static overload that takes every check as a predicate, so the
 * mapping can be exercised against any selection. Names outside the mixin package are rejected,
 * the light, luminous and animation subpackages each map to one module, and the remaining class
 * names are matched one by one. The first predicate call reaches CoreModules state and so triggers
 * module discovery.
 */
package net.albevia.turtlecore.module;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Skips every Mixin class whose modules or combat policies no installed mod
 * requested.
 */
public final class CoreMixinPlugin implements IMixinConfigPlugin {
    /**
     * Prefix with its trailing dot; stripping it leaves either a plain class name such as
     * MixinGameRenderer or a subpackage name such as light. followed by the class.
     */
    private static final String MIXIN_PACKAGE = "net.albevia.turtlecore.mixin.";

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null supplies no refmap of its own from this plugin.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // enabled checks the full selection for this side, commonEnabled only modules reached from
        // common requests or policies, and policies the combat policies.
        return shouldApplyMixin(mixinClassName, CoreModules::isEnabled, CoreModules::isCommonEnabled, CoreModules::isPolicyEnabled);
    }

    /**
     * commonEnabled never includes client requests, so mixins gated on it give the same answer
     * whether or not this is a physical client.
     */
    static boolean shouldApplyMixin(String mixinClassName, Predicate<CoreModule> enabled, Predicate<CoreModule> commonEnabled, Predicate<CombatPolicy> policies) {
        // Names outside the mixin package are never applied.
        if (!mixinClassName.startsWith(MIXIN_PACKAGE)) {
            return false;
        }
        String simpleName = mixinClassName.substring(MIXIN_PACKAGE.length());
        // Subpackage checks run before the switch, so every class under light., luminous. or
        // animation. depends on exactly one module.
        if (simpleName.startsWith("light.")) {
            return enabled.test(net.albevia.turtlecore.module.CoreModule.LIGHTING);
        }
        if (simpleName.startsWith("luminous.")) {
            return enabled.test(net.albevia.turtlecore.module.CoreModule.VISUAL_EFFECTS);
        }
        if (simpleName.startsWith("animation.")) {
            return enabled.test(net.albevia.turtlecore.module.CoreModule.ANIMATION);
        }
        return switch (simpleName) {
            // These two are applied regardless of any selection.
            case "MixinItemModelGenerator", "MixinItemLayerModel" -> true;
            case "MixinGameRenderer" -> enabled.test(net.albevia.turtlecore.module.CoreModule.LIGHTING);
            case "MixinTextureManager", "MixinItemEntityRenderer" -> enabled.test(net.albevia.turtlecore.module.CoreModule.VISUAL_EFFECTS);
            // Shared hooks apply when any listed module is enabled, so turning off one of those
            // modules alone does not remove them.
            case "MixinBufferBuilder", "MixinItemRenderer" -> enabled.test(net.albevia.turtlecore.module.CoreModule.VISUAL_EFFECTS)
                    || enabled.test(net.albevia.turtlecore.module.CoreModule.ANIMATION);
            case "MixinEntityRenderDispatcher" -> enabled.test(net.albevia.turtlecore.module.CoreModule.VISUAL_EFFECTS)
                    || enabled.test(net.albevia.turtlecore.module.CoreModule.ANIMATION)
                    || enabled.test(net.albevia.turtlecore.module.CoreModule.STATUS_EFFECTS);
            case "MixinLivingEntityRenderer" -> enabled.test(net.albevia.turtlecore.module.CoreModule.VISUAL_EFFECTS)
                    || enabled.test(net.albevia.turtlecore.module.CoreModule.ATTRIBUTES)
                    || enabled.test(net.albevia.turtlecore.module.CoreModule.STATUS_EFFECTS);
            case "MixinPlayerRenderer" -> enabled.test(net.albevia.turtlecore.module.CoreModule.VISUAL_EFFECTS)
                    || enabled.test(net.albevia.turtlecore.module.CoreModule.STATUS_EFFECTS);
            case "MixinItemInHandRenderer", "MixinCompositeRenderType", "MixinCompositeState",
                    "MixinEmptyTextureStateShard", "MixinShaderSamplerCache" ->
                    enabled.test(net.albevia.turtlecore.module.CoreModule.LIGHTING)
                            || enabled.test(net.albevia.turtlecore.module.CoreModule.VISUAL_EFFECTS)
                            || enabled.test(net.albevia.turtlecore.module.CoreModule.ANIMATION);
            case "MixinMouseHandler" -> enabled.test(net.albevia.turtlecore.module.CoreModule.ANIMATION)
                    || enabled.test(net.albevia.turtlecore.module.CoreModule.STATUS_EFFECTS);
            // Common-only check: a client request for COMBAT is not possible, and only a common
            // request or a policy that pulls in COMBAT turns this on.
            case "MixinLivingEntityCombat" -> commonEnabled.test(net.albevia.turtlecore.module.CoreModule.COMBAT);
            // ENCHANTMENT_SCALING brings in ATTRIBUTES but not COMBAT, so the policy must be
            // tested on its own here.
            case "MixinPlayerCombat" -> commonEnabled.test(net.albevia.turtlecore.module.CoreModule.COMBAT)
                    || policies.test(CombatPolicy.ENCHANTMENT_SCALING);
            case "MixinLivingEntityEffects", "MixinMobEffectInstance" ->
                    commonEnabled.test(net.albevia.turtlecore.module.CoreModule.STATUS_EFFECTS)
                            || commonEnabled.test(net.albevia.turtlecore.module.CoreModule.PASSIVES);
            // Gated on the policy itself, since HEALING only brings in ATTRIBUTES.
            case "MixinMobEffect" -> policies.test(CombatPolicy.HEALING);
            case "MixinRangedAttribute" -> policies.test(CombatPolicy.ARMOR);
            case "MixinEntityContactFire", "MixinLivingEntityFireVisual" ->
                    commonEnabled.test(net.albevia.turtlecore.module.CoreModule.STATUS_EFFECTS);
            case "MixinLivingEntityUseItem" -> commonEnabled.test(net.albevia.turtlecore.module.CoreModule.STATUS_EFFECTS);
            // ENCHANTMENT_SCALING does not bring in ENCHANTMENTS, hence the separate policy test.
            case "MixinBowItem" -> commonEnabled.test(net.albevia.turtlecore.module.CoreModule.ENCHANTMENTS)
                    || policies.test(CombatPolicy.ENCHANTMENT_SCALING);
            case "MixinAbstractArrow", "MixinCrossbowItem", "MixinThrownTrident" ->
                    commonEnabled.test(net.albevia.turtlecore.module.CoreModule.ENCHANTMENTS);
            case "MixinAreaEffectCloud", "MixinThrownPotion" ->
                    commonEnabled.test(net.albevia.turtlecore.module.CoreModule.SOCIAL);
            case "MixinAbstractContainerScreen", "MixinCreativeModeInventoryScreen", "MixinSlot",
                    "MixinAbstractContainerMenu", "MixinServerGamePacketListenerImpl" ->
                    commonEnabled.test(net.albevia.turtlecore.module.CoreModule.WEAPONS);
            // Unlisted names are skipped, so a new mixin class has no effect until its name is
            // added to this switch.
            default -> false;
        };
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public java.util.List<String> getMixins() {
        // Returning null contributes no mixin classes beyond those in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                         IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                          IMixinInfo mixinInfo) {
    }
}
