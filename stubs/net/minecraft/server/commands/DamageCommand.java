// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * /damage <target> <amount> [<damageType>] [by <entity>]: the target is hurt by a damage source
 * of that type (minecraft:generic unless given), dealt and caused by the entity.
 */
public class DamageCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike the real command, there are no at <location> or from <cause> branches, so no
        // damage position or cause apart from the by entity can be given.
        dispatcher.register(Commands.m_82127_("damage").then(Commands.m_82129_("target", EntityArgument.entity())
                .then(Commands.m_82129_("amount", FloatArgumentType.floatArg(0.0F))
                        .executes(context -> damage(context, new ResourceLocation("generic"), null))
                        .then(Commands.m_82129_("damageType", ResourceLocationArgument.id())
                                .executes(context -> damage(context, context.getArgument("damageType", ResourceLocation.class), null))
                                .then(Commands.m_82127_("by").then(Commands.m_82129_("entity", EntityArgument.entity())
                                        .executes(context -> damage(context, context.getArgument("damageType", ResourceLocation.class),
                                                EntityArgument.getEntity(context, "entity")))))))));
    }

    private static int damage(CommandContext<CommandSourceStack> context, ResourceLocation type, Entity by) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(context, "target");
        float amount = FloatArgumentType.getFloat(context, "amount");
        Registry<DamageType> types = context.getSource().m_81377_().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        if (!types.m_7804_(type)) throw new CommandSyntaxException("Unknown damage type '" + type + "'");
        if (!target.m_6469_(new DamageSource(types.holder(types.m_7745_(type)), by), amount)) {
            throw new CommandSyntaxException("Target either cannot take damage or is invulnerable");
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Applied " + amount + " damage to " + target.m_7755_().getString()), true);
        return 1;
    }
}
