// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** /setblock <x y z> <block>: the block's default state replaces the block at the position (~ is relative). */
public class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // There is no replace mode and no block properties, and the position is a Vec3 floored to
        // a block.
        dispatcher.register(Commands.m_82127_("setblock").then(Commands.m_82129_("pos", Vec3Argument.vec3())
                .then(Commands.m_82129_("block", ResourceLocationArgument.id()).executes(SetBlockCommand::setBlock))));
    }

    private static int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Vec3 at = context.getSource().m_81371_();
        double[] pos = Vec3Argument.get(context, "pos", at.f_82479_, at.f_82480_, at.f_82481_);
        BlockPos blockPos = BlockPos.m_274561_(pos[0], pos[1], pos[2]);
        BlockState state = ResourceLocationArgument.getEntry(context, "block", ForgeRegistries.BLOCKS, "block").m_49966_();
        // Always uses the overworld, while the real command uses the source's own level.
        ServerLevel level = context.getSource().m_81377_().m_129783_();
        if (level.m_8055_(blockPos) == state || !level.m_7731_(blockPos, state, 2)) throw new CommandSyntaxException("Could not set the block");
        context.getSource().m_288197_(() -> Component.m_237113_("Changed the block at "
                + blockPos.m_123341_() + ", " + blockPos.m_123342_() + ", " + blockPos.m_123343_()), true);
        return 1;
    }
}
