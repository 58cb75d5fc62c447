// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * /effect give <targets> <effect> [seconds] [amplifier]: 30 seconds and amplifier 0 unless given;
 * each living target gets it.
 */
public class EffectCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only give is registered, while the real command also has clear, an infinite duration and
        // a hideParticles flag.
        dispatcher.register(Commands.m_82127_("effect").then(Commands.m_82127_("give").then(Commands.m_82129_("targets", EntityArgument.entities())
                .then(Commands.m_82129_("effect", ResourceLocationArgument.id()).executes(context -> give(context, 30, 0))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 1000000))
                                .executes(context -> give(context, IntegerArgumentType.getInteger(context, "seconds"), 0))
                                .then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "seconds"),
                                                IntegerArgumentType.getInteger(context, "amplifier")))))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int seconds, int amplifier) throws CommandSyntaxException {
        List<Entity> targets = EntityArgument.getEntities(context, "targets");
        String effect = context.getArgument("effect", net.minecraft.resources.ResourceLocation.class).toString();
        MobEffect type = ResourceLocationArgument.getEntry(context, "effect", ForgeRegistries.MOB_EFFECTS, "effect");
        int applied = 0;
        for (Entity target : targets) {
            // The duration is always seconds times 20 ticks, while the real command gives
            // instantaneous effects 1 tick by default and takes their number as ticks.
            if (target instanceof LivingEntity living
                    && living.m_147207_(new MobEffectInstance(type, seconds * 20, amplifier, false, true), context.getSource().m_81373_())) applied++;
        }
        if (applied == 0) {
            throw new CommandSyntaxException("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        }
        String to = targets.size() == 1 ? targets.get(0).m_7755_().getString() : targets.size() + " targets";
        context.getSource().m_288197_(() -> Component.m_237113_("Applied effect " + effect + " to " + to), true);
        return applied;
    }
}
