// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** /tp <player> <x> <y> <z> [yaw pitch]: ~ is relative to the source's position and the player's rotation. */
public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the player-to-coordinates form, while the real command can also move to an entity
        // and takes several targets and a facing argument.
        dispatcher.register(Commands.m_82127_("tp").then(Commands.m_82129_("targets", EntityArgument.m_91466_())
                .then(Commands.m_82129_("location", Vec3Argument.vec3()).executes(context -> teleport(context, false))
                        .then(Commands.m_82129_("rotation", Vec3Argument.rotation()).executes(context -> teleport(context, true))))));
    }

    private static int teleport(CommandContext<CommandSourceStack> context, boolean rotate) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "targets");
        Vec3 at = context.getSource().m_81371_();
        double[] pos = Vec3Argument.get(context, "location", at.f_82479_, at.f_82480_, at.f_82481_);
        double[] rotation = rotate ? Vec3Argument.get(context, "rotation", player.m_146908_(), player.m_146909_())
                : new double[]{player.m_146908_(), player.m_146909_()};
        // Relative coordinates are already resolved above, so an empty set is passed where the
        // real command passes relative flags.
        player.m_264318_(player.m_284548_(), pos[0], pos[1], pos[2], Set.of(), (float) rotation[0], (float) rotation[1]);
        player.m_5616_((float) rotation[0]);
        context.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                player.m_7755_().getString(), pos[0], pos[1], pos[2])), true);
        return 1;
    }
}
