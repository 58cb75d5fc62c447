// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

/** The server's command tree and the runner that reports syntax errors to the source. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * The game's own commands that the jobs use: /give, /summon, /effect give, /enchant, /tp,
     * /damage, /setblock and /reload, which reloads the data packs (a rejected reload keeps the old data).
     */
    public Commands() {
        net.minecraft.server.commands.GiveCommand.register(dispatcher);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        net.minecraft.server.commands.EffectCommands.register(dispatcher);
        net.minecraft.server.commands.EnchantCommand.register(dispatcher);
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
        net.minecraft.server.commands.DamageCommand.register(dispatcher);
        net.minecraft.server.commands.SetBlockCommand.register(dispatcher);
        dispatcher.register(m_82127_("reload").executes(context -> {
            context.getSource().m_288197_(() -> Component.m_237113_("Reloading!"), true);
            try {
                context.getSource().m_81377_().reloadResources();
            } catch (RuntimeException e) {
                com.mojang.logging.LogUtils.getLogger().warn("Failed to execute reload", e);
                context.getSource().m_81352_(Component.m_237113_("Reload failed; keeping old data"));
                return 0;
            }
            return 1;
        }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** Runs one command line (a leading '/' is dropped); failures go to the source, 0 is returned. */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            com.mojang.logging.LogUtils.getLogger().error("Command exception: /{}", input, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
