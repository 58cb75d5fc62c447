/*
 * An item that, when used, gives the user or a clicked living entity a preset visual effect for a
 * fixed time, or removes that effect if the user is sneaking. Using it on oneself and using it on
 * an entity both apply the effect only on the logical server, and both go through applyEffect.
 * applyEffect picks the afterimage settings or a luminous style from the Action the item was built
 * with. With NONE, the item passes on every interaction and its tooltip shows only the
 * description.
 */
package net.albevia.turtlecore.item.debug;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.AfterimageEffect;
import net.albevia.turtlecore.effect.custom.LuminousEffect;
import net.albevia.turtlecore.effect.style.AfterimageStyle;
import net.albevia.turtlecore.effect.style.ColorGradient;
import net.albevia.turtlecore.effect.style.LuminousStyle;

public final class DebugSystemItem extends Item {
    /**
     * At 20 ticks per second, 600 ticks is 30 seconds. Both the afterimage and the luminous effect
     * use this length.
     */
    private static final int EFFECT_DURATION_TICKS = 600;
    private final Action action;
    private final String description;

    public DebugSystemItem(Action action, String description,
                           Item.Properties properties) {
        super(properties);
        this.action = Objects.requireNonNull(action, "action");
        this.description = Objects.requireNonNull(description, "description");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (action == Action.NONE) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // The effect is applied only on the server side. The client just returns the
        // side-dependent result, so the effect is not applied twice.
        if (!level.m_5776_()) {
            // Whether the player is sneaking decides between clearing the effect and applying it.
            applyEffect(player, player.m_6144_());
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
                                     LivingEntity target, InteractionHand hand) {
        if (action == Action.NONE) {
            return InteractionResult.PASS;
        }
        // Entity interaction gets no Level argument, so the side is read from the player's level.
        if (!player.m_9236_().m_5776_()) {
            applyEffect(target, player.m_6144_());
        }
        return InteractionResult.m_19078_(player.m_9236_().m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack,
                        @Nullable Level level,
                        List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237113_(description).m_130940_(ChatFormatting.GRAY));
        if (action != Action.NONE) {
            tooltip.add(Component.m_237113_("Right-click self or a living entity to apply")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.m_237113_("Sneak-right-click to clear")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * AFTERIMAGE is handled first. Every other action is treated as luminous, so clearing with any
     * luminous variant removes the whole LUMINOUS mob effect, whatever style was applied. NONE
     * never gets here because both callers return early.
     */
    private void applyEffect(LivingEntity entity, boolean clear) {
        if (action == Action.AFTERIMAGE) {
            if (clear) {
                AfterimageEffect.clear(entity);
                return;
            }
            AfterimageEffect.activate(entity, EFFECT_DURATION_TICKS,
                    new AfterimageStyle(0.7f, 10, 12f, 0.12f));
            return;
        }

        if (clear) {
            entity.m_21195_(CoreEffects.LUMINOUS.get());
            return;
        }
        LuminousStyle style = switch (action) {
            case LUMINOUS_FULL -> LuminousStyle.fullBody(0x42E6FF);
            case LUMINOUS_RISING -> LuminousStyle.rising(0xFFB52E, 0.3f, 0.6f);
            // A white base whose colour is replaced by a three-stop gradient placed at 0, 45 and
            // 100 along its range.
            case LUMINOUS_GRADIENT -> LuminousStyle.fullBody(0xFFFFFF).withGradient(
                    ColorGradient.of(
                            ColorGradient.stop(0f, 0xFFFF4058),
                            ColorGradient.stop(45f, 0xFFFFC83D),
                            ColorGradient.stop(100f, 0xFF42E6FF)
                    )
            );
            // Sets the outline width to zero and uses a translucent solid gradient and a secondary
            // layer. Both layers get the same flicker parameters.
            case LUMINOUS_FLICKER -> LuminousStyle.fullBody(0x75FF8A)
                    .withOutlineWidth(0f).withGradient(ColorGradient.solid(0x5975FF8A)).withFlicker(0.12f, 0.35f)
                    .withSecondary(0x5975FF8A, 0.095f).withSecondaryFlicker(0.12f, 0.35f);
            case LUMINOUS_VISIBLE -> LuminousStyle.fullBody(0xFF4E78).visibleOnly();
            // AFTERIMAGE returned above and NONE is filtered out by the callers, so a null here
            // only means nothing is applied.
            default -> null;
        };
        if (style != null) {
            LuminousEffect.apply(entity, EFFECT_DURATION_TICKS, style);
        }
    }

    public enum Action {
        NONE,
        AFTERIMAGE,
        LUMINOUS_FULL,
        LUMINOUS_RISING,
        LUMINOUS_GRADIENT,
        LUMINOUS_FLICKER,
        LUMINOUS_VISIBLE
    }
}
