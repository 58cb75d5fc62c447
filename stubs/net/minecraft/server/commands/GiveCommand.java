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
import net.minecraftforge.registries.ForgeRegistries;

/** /give <player> <item> [count]: the stack goes into the inventory (what does not fit is dropped). */
public class GiveCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("give").then(Commands.m_82129_("targets", EntityArgument.m_91466_())
                .then(Commands.m_82129_("item", ResourceLocationArgument.id()).executes(context -> give(context, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                                .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "targets");
        // One stack holds the whole count, while the real command refuses more than 100 stacks'
        // worth and adds it in stacks no bigger than the item's maximum.
        ItemStack stack = new ItemStack(ResourceLocationArgument.getEntry(context, "item", ForgeRegistries.ITEMS, "item"), count);
        String name = stack.m_41786_().getString();
        player.m_150109_().m_150079_(stack);
        context.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + name + "] to " + player.m_7755_().getString()), true);
        return count;
    }
}
