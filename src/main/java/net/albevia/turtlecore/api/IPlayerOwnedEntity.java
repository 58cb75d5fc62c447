/*
 * Declares one setter that assigns an owning Player and accepts null.
 */
package net.albevia.turtlecore.api;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IPlayerOwnedEntity {
    void setOwner(@Nullable Player player);
}
