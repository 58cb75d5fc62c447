/*
 * A sword that can also be thrown when used. Depending on its Type, it spawns a dagger or handaxe
 * projectile whose damage comes from the sword's attack damage. It uses up one item unless the
 * player is in creative mode. The handaxe variant also acts as an axe: it changes the correct-tool
 * check, the mining speed and the advertised tool actions for blocks in one block tag. isThrowable
 * also counts tridents and any item in the throwable_weapons tag, so code outside this class can
 * treat those stacks as throwable too.
 */
package net.albevia.turtlecore.item.weapon;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.TierSortingRegistry;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;
import net.albevia.turtlecore.enchantment.CoreEnchantments;
import net.albevia.turtlecore.entity.weapons.AbstractThrowableWeapon;
import net.albevia.turtlecore.entity.weapons.ThrowableDagger;
import net.albevia.turtlecore.entity.weapons.ThrowableHandaxe;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.NotNull;

@CoreFeature(CoreModule.WEAPONS)
public class ThrowableWeaponItem extends SwordItem {
    /**
     * Type picks the projectile class in the use method and turns the axe overrides on or off.
     */
    public enum Type { DAGGER, HANDAXE }
    @CoreFeature(CoreModule.WEAPONS)
    public static final TagKey<Item> THROWABLE_WEAPONS =
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("turtlecore", "throwable_weapons"));

    /**
     * Speed and inaccuracy are passed as-is to the projectile's shoot call.
     */
    private static final float THROW_SPEED = 1.5F;
    private static final float THROW_INACCURACY = 1.0F;
    /**
     * The projectile spawns this many blocks below the player's eye height.
     */
    private static final float EYE_OFFSET = 0.1F;
    /**
     * On axe-tagged blocks, a handaxe mines at 85% of its tier's speed.
     */
    private static final float HANDAXE_MINING_SPEED_MULTIPLIER = 0.85F;
    private final Type type;
    private final ResourceLocation textureId;

    public ThrowableWeaponItem(Type type, Tier tier, int attackDamage, float attackSpeed,
                               ResourceLocation textureId, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
        this.type = Objects.requireNonNull(type, "type");
        this.textureId = Objects.requireNonNull(textureId, "textureId");
    }

    /**
     * True if the stack is a throwable weapon item, a trident, or tagged as throwable.
     */
    public static boolean isThrowable(ItemStack stack) {
        // Empty stacks are rejected before the item or tag is inspected.
        return !stack.m_41619_()
                && (stack.m_41720_() instanceof ThrowableWeaponItem
                || stack.m_41720_() instanceof TridentItem
                || stack.m_204117_(THROWABLE_WEAPONS));
    }

    public float getThrownDamage() {
        // Half the sword's attack damage plus 0.5. For example, 6 attack damage gives 6 / 2 + 0.5
        // = 3.5 thrown damage.
        return ((float)this.m_43299_()) / 2 + 0.5F;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                               @NotNull InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only the server creates the projectile. The client returns at once with the held stack.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(held);
        }
        float thrownDamage = getThrownDamage();
        // Damage that is NaN, infinite, zero or negative refuses the throw without spawning
        // anything. For example, -1 attack damage gives 0 thrown damage.
        if (!Float.isFinite(thrownDamage) || thrownDamage <= 0.0F) {
            return InteractionResultHolder.m_19100_(held);
        }
        // The projectile gets a one-item stack. The held stack is reduced on its own further down,
        // and only if spawning succeeds.
        ItemStack thrown = held.m_255036_(1);
        AbstractThrowableWeapon projectile = switch (type) {
            case DAGGER -> new ThrowableDagger(level, player, thrown, textureId, thrownDamage);
            case HANDAXE -> new ThrowableHandaxe(level, player, thrown, textureId, thrownDamage);
        };
        // A creative throw does not consume the item, so its projectile can only be picked up in
        // creative mode. This keeps it from producing an extra item.
        projectile.f_36705_ = player.m_150110_().f_35937_
                ? AbstractArrow.Pickup.CREATIVE_ONLY : AbstractArrow.Pickup.ALLOWED;

        // The look vector is sampled at partial tick 1.0, meaning the current tick.
        Vec3 look = player.m_20252_(1.0F);
        projectile.m_6034_(player.m_20185_(), player.m_20188_() - EYE_OFFSET, player.m_20189_());
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, THROW_SPEED, THROW_INACCURACY);
        // If the level refuses the entity, the held stack is left untouched.
        if (!level.m_7967_(projectile)) {
            return InteractionResultHolder.m_19100_(held);
        }
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, @NotNull Enchantment enchantment) {
        // && binds tighter than ||. So the ENCHANTMENTS module check only gates SEEKING and
        // RUPTURE, while the vanilla enchantment and anything the sword already accepts stay
        // allowed.
        return enchantment == Enchantments.f_44955_
                || CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)
                && (enchantment == CoreEnchantments.SEEKING.get() || enchantment == CoreEnchantments.RUPTURE.get())
                || super.canApplyAtEnchantingTable(stack, enchantment);
    }

    @Override
    public boolean m_8096_(BlockState state) {
        // A handaxe is the correct tool only for blocks that are in the tag and whose drop tier
        // the item's tier meets. Other blocks are not checked against the sword logic.
        return type == Type.HANDAXE
                ? state.m_204336_(BlockTags.f_144280_) && TierSortingRegistry.isCorrectTierForDrops(m_43314_(), state)
                : super.m_8096_(state);
    }

    @Override
    public float m_8102_(@NotNull ItemStack stack, BlockState state) {
        // Blocks outside the tag, and any dagger, fall back to the sword's speed.
        return type == Type.HANDAXE && state.m_204336_(BlockTags.f_144280_)
                ? m_43314_().m_6624_() * HANDAXE_MINING_SPEED_MULTIPLIER : super.m_8102_(stack, state);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        // A handaxe reports only the default axe actions, in place of the sword's actions.
        return type == Type.HANDAXE
                ? ToolActions.DEFAULT_AXE_ACTIONS.contains(action) : super.canPerformAction(stack, action);
    }
}
