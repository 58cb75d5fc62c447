// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** /summon <entity> [x y z]: a new entity of the type, at the position or the source's own. */
public class SummonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("summon").then(Commands.m_82129_("entity", ResourceLocationArgument.id())
                .executes(context -> summon(context, context.getSource().m_81371_()))
                .then(Commands.m_82129_("pos", Vec3Argument.vec3()).executes(context -> {
                    Vec3 at = context.getSource().m_81371_();
                    double[] pos = Vec3Argument.get(context, "pos", at.f_82479_, at.f_82480_, at.f_82481_);
                    return summon(context, new Vec3(pos[0], pos[1], pos[2]));
                }))));
    }

    private static int summon(CommandContext<CommandSourceStack> context, Vec3 pos) throws CommandSyntaxException {
        // Always uses the overworld, not the source's level as in the real command.
        ServerLevel level = context.getSource().m_81377_().m_129783_();
        Entity entity = ResourceLocationArgument.getEntry(context, "entity", ForgeRegistries.ENTITY_TYPES, "entity type").m_20615_(level);
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
        // There is no NBT, no spawn-position bounds check and no mob spawn setup (finalizeSpawn),
        // all of which the real command has.
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        context.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_7755_().getString()), true);
        return 1;
    }
}
