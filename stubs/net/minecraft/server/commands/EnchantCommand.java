// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

/** /enchant <player> <enchantment> [level]: enchants the item in the player's main hand (level 1 unless given). */
public class EnchantCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Takes one player, while the real command takes any entities and enchants each living
        // one's held item.
        dispatcher.register(Commands.m_82127_("enchant").then(Commands.m_82129_("targets", EntityArgument.m_91466_())
                .then(Commands.m_82129_("enchantment", ResourceLocationArgument.id()).executes(context -> enchant(context, 1))
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                                .executes(context -> enchant(context, IntegerArgumentType.getInteger(context, "level")))))));
    }

    private static int enchant(CommandContext<CommandSourceStack> context, int level) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "targets");
        Enchantment enchantment = ResourceLocationArgument.getEntry(context, "enchantment", ForgeRegistries.ENCHANTMENTS, "enchantment");
        String name = context.getArgument("enchantment", net.minecraft.resources.ResourceLocation.class) + " " + level;
        if (level > enchantment.m_6586_()) {
            throw new CommandSyntaxException(level + " is higher than the maximum level of " + enchantment.m_6586_() + " supported by that enchantment");
        }
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) throw new CommandSyntaxException(player.m_7755_().getString() + " is not holding any item");
        // Unlike the real command, nothing checks that the enchantment suits the item or its
        // existing enchantments.
        stack.m_41663_(enchantment, level);
        context.getSource().m_288197_(() -> Component.m_237113_("Applied enchantment " + name + " to " + player.m_7755_().getString() + "'s item"), true);
        return 1;
    }
}
