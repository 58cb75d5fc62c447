/*
 * Registers the client-side "turtle animation" subtree, whose branches open an AnimatorScreen
 * through the Minecraft instance. The bare command and "firstperson" both open the first-person
 * editor, while "thirdperson" and "camera" open their own editors. The "item" branch defaults to
 * FIRST_PERSON and first checks that an item is held before building a held-item editor.
 */
package net.albevia.turtlecore.commands.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.albevia.turtlecore.client.screen.animation.AnimatorScreen;
import net.albevia.turtlecore.data.animation.AnimationClip;

import org.slf4j.Logger;

public final class AnimationCommand {
    /**
     * Records failures from opening the held-item editor, including the stack trace.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> animation = Commands.m_82127_("animation")
                .executes(context -> openEditor(AnimatorScreen.createFirstPersonEditor()))
                .then(Commands.m_82127_("item")
                        .executes(context -> openItemEditor(context.getSource(),
                                AnimationClip.AnimationPerspective.FIRST_PERSON))
                        .then(Commands.m_82127_("firstperson")
                                .executes(context -> openItemEditor(context.getSource(),
                                        AnimationClip.AnimationPerspective.FIRST_PERSON)))
                        .then(Commands.m_82127_("thirdperson")
                                .executes(context -> openItemEditor(context.getSource(),
                                        AnimationClip.AnimationPerspective.THIRD_PERSON))))
                .then(Commands.m_82127_("firstperson")
                        .executes(context -> openEditor(AnimatorScreen.createFirstPersonEditor())))
                .then(Commands.m_82127_("thirdperson")
                        .executes(context -> openEditor(AnimatorScreen.createThirdPersonEditor())))
                .then(Commands.m_82127_("camera")
                        .executes(context -> openEditor(AnimatorScreen.createCameraEditor())));

        dispatcher.register(Commands.m_82127_("turtle").then(animation));
    }

    /**
     * Always returns 1, because nothing is checked here. Any exception from building the screen
     * happens in the caller's argument expression, before this method is entered.
     */
    private static int openEditor(AnimatorScreen screen) {
        Minecraft.m_91087_().m_91152_(screen);
        return 1;
    }

    /**
     * Refuses with 0 when f_91074_ is null or its m_21205_ stack reports m_41619_. The null test
     * comes first, so the later m_21205_ calls, including the one in the catch block, never see a
     * null f_91074_.
     */
    private static int openItemEditor(CommandSourceStack source, AnimationClip.AnimationPerspective perspective) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_21205_().m_41619_()) {
            source.m_81352_(Component.m_237113_("Hold an item in your main hand first"));
            return 0;
        }
        // Any RuntimeException from AnimatorScreen.forHeldItem is caught here, so the command
        // returns 0 with a chat error instead of propagating the exception.
        try {
            return openEditor(AnimatorScreen.forHeldItem(perspective));
        } catch (RuntimeException exception) {
            // There are two placeholders but three arguments, so SLF4J treats the trailing
            // exception as the throwable and logs its stack trace.
            LOGGER.error("Unable to open {} animation editor for held item {}", perspective,
                    minecraft.f_91074_.m_21205_().m_41720_(), exception);
            source.m_81352_(Component.m_237113_("Unable to open item editor: " + exception.getMessage()));
            return 0;
        }
    }
}
