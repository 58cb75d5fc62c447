/*
 * Registers the "turtle guild" command subtree and maps each subcommand onto a Guilds operation,
 * turning the returned Guilds.Result into a chat reply. The create, leave and disband subcommands
 * call Guilds inline, while invite and accept first resolve a player argument in their own
 * methods. All five funnel into sendResult, which picks between the fixed success text and the
 * result's own message.
 */
package net.albevia.turtlecore.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.albevia.turtlecore.capabilities.party.Guilds;

public final class GuildCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The "turtle" root is also registered by the other command classes, and Brigadier merges
        // them into one tree. The requires check on "guild" gates every subcommand at once. The
        // greedy string takes the rest of the input, so "create Iron Shell" passes "Iron Shell" as
        // the name.
        dispatcher.register(Commands.m_82127_("turtle")
                .then(Commands.m_82127_("guild")
                        .requires(source -> source.m_81373_() instanceof ServerPlayer)
                        .then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(context -> sendResult(context,
                                        Guilds.create(context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "name")),
                                        "Guild created."))))
                        .then(Commands.m_82127_("invite").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(GuildCommand::invite)))
                        .then(Commands.m_82127_("accept").then(Commands.m_82129_("leader", EntityArgument.m_91466_())
                                .executes(GuildCommand::accept)))
                        .then(Commands.m_82127_("leave").executes(context -> sendResult(context,
                                Guilds.leave(context.getSource().m_81375_()), "Your party left the guild.")))
                        .then(Commands.m_82127_("disband").executes(context -> sendResult(context,
                                Guilds.disband(context.getSource().m_81375_()), "Guild disbanded.")))));
    }

    /**
     * A failed lookup of the "player" argument throws CommandSyntaxException before Guilds.invite
     * is reached.
     */
    private static int invite(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return sendResult(context, Guilds.invite(context.getSource().m_81375_(),
                EntityArgument.m_91474_(context, "player")), "Guild invitation sent to the party leader.");
    }

    /**
     * Only the UUID from m_20148_ of the "leader" argument reaches Guilds.accept, not the player
     * object itself.
     */
    private static int accept(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return sendResult(context, Guilds.accept(context.getSource().m_81375_(),
                EntityArgument.m_91474_(context, "leader").m_20148_()), "Your party joined the guild.");
    }

    /**
     * The return value is the Brigadier result count: 1 on SUCCESS, 0 on any other result. The
     * success text goes through a supplier with the broadcast flag false, and a failure sends
     * result.getMessage() through m_81352_.
     */
    private static int sendResult(CommandContext<CommandSourceStack> context, Guilds.Result result,
                                  String successMessage) {
        if (result == Guilds.Result.SUCCESS) {
            context.getSource().m_288197_(() -> Component.m_237113_(successMessage), false);
            return 1;
        }
        context.getSource().m_81352_(Component.m_237113_(result.getMessage()));
        return 0;
    }
}
