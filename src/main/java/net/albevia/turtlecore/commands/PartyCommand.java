/*
 * Registers the "turtle party" subtree for inviting, leaving and disbanding, and replies in chat
 * with a success or error line. Invites are delegated entirely to Parties.sendInvite and its
 * InviteResult. Leave and disband first look up the caller's PartyRecord in PartySavedData and
 * check membership and leadership themselves. Both then end in Parties.leaveParty, so disbanding
 * is the leader's leave path behind an extra leader check.
 */
package net.albevia.turtlecore.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.capabilities.party.PartySavedData;

public final class PartyCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the "party" literal, so it covers invite, leave and disband
        // alike.
        LiteralArgumentBuilder<CommandSourceStack> party = Commands.m_82127_("party")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(PartyCommand::invitePlayer)))
                .then(Commands.m_82127_("leave").executes(PartyCommand::leaveParty))
                .then(Commands.m_82127_("disband").executes(PartyCommand::disbandParty));

        dispatcher.register(Commands.m_82127_("turtle").then(party));
    }

    private static int invitePlayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer inviter = source.m_81375_();
        ServerPlayer invitee = EntityArgument.m_91474_(context, "player");

        Parties.InviteResult result = Parties.sendInvite(inviter, invitee);

        // Because this is a switch expression over the enum with no default, adding an
        // InviteResult constant stops compilation here until it gets a message. The "4/4" in the
        // full-party text is fixed and not read from any limit.
        String message = switch (result) {
            case SENT -> "Invite sent to " + invitee.m_7755_().getString() + ".";
            case NOT_LEADER -> "Only the party leader can invite players.";
            case PARTY_FULL -> "Your party is full (4/4).";
            case INVITEE_IN_PARTY -> "That player is already in a party.";
            case INVITE_PENDING -> "An invite is already pending or was sent too recently.";
            case SELF_INVITE -> "You cannot invite yourself.";
        };

        // Only SENT counts as success and returns 1. Every other result is sent as an error and
        // returns 0.
        if (result == Parties.InviteResult.SENT) {
            source.m_288197_(() -> Component.m_237113_(message), false);
            return 1;
        }

        source.m_81352_(Component.m_237113_(message));
        return 0;
    }

    private static int leaveParty(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81375_();

        // A missing record and a record whose isActualParty is false get the same "not in a party"
        // reply.
        PartySavedData.PartyRecord record = PartySavedData.get(source.m_81377_())
                .findByMember(player.m_20148_());
        if (record == null || !record.isActualParty()) {
            source.m_81352_(Component.m_237113_("You are not in a party."));
            return 0;
        }

        // The role is read before leaveParty runs, so the reply reflects the role the player held
        // at call time. A leader leaving gets "Party disbanded.", which matches what disbandParty
        // reports for the same call.
        boolean wasLeader = record.getLeaderUUID().equals(player.m_20148_());
        Parties.leaveParty(player, source.m_81377_());
        String message = wasLeader ? "Party disbanded." : "You left the party.";
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    private static int disbandParty(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81375_();

        PartySavedData.PartyRecord record = PartySavedData.get(source.m_81377_())
                .findByMember(player.m_20148_());
        if (record == null || !record.isActualParty()) {
            source.m_81352_(Component.m_237113_("You are not in a party."));
            return 0;
        }
        // Unlike leaveParty, a non-leader member is refused here rather than removed.
        if (!record.getLeaderUUID().equals(player.m_20148_())) {
            source.m_81352_(Component.m_237113_("Only the party leader can disband the party."));
            return 0;
        }

        Parties.leaveParty(player, source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Party disbanded."), false);
        return 1;
    }
}
