/*
 * Runs the client-side visual jobs (R1 to R7) against one TestGame started on the client dist,
 * with the in-process client joined as the player Dev. Each test sends packets, changes effects or
 * presses keys on the server side, then ticks the game and checks the state or the last frame that
 * Minecraft.getInstance() exposes (HUD draws, vertex counts per render type, particles, sounds).
 * Every test shares the static game and dev, so tests undo what they hold, such as keys, held
 * items or an extra player. OrderAnnotation ordering with @Order(1) on the particle test puts it
 * ahead of the unannotated tests.
 */
package net.albevia.turtlecore.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.RegistryObject;
import org.joml.Quaternionf;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import net.albevia.turtlecore.client.animation.CameraAnimator;
import net.albevia.turtlecore.client.renderer.sprite.SpriteFragments;
import net.albevia.turtlecore.client.renderer.sprite.SpriteScatter;
import net.albevia.turtlecore.data.client.AfterimageClientData;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.style.AfterimageStyle;
import net.albevia.turtlecore.entity.CoreEntities;
import net.albevia.turtlecore.entity.client.renderer.abilities.UnleashFuryRenderer;
import net.albevia.turtlecore.entity.client.renderer.weapons.ThrowableWeaponRenderer;
import net.albevia.turtlecore.event.client.CoreClientEvents;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.network.packet.combat.ParryFeedbackS2C;
import net.albevia.turtlecore.network.packet.effects.AfterimageDataS2C;
import net.albevia.turtlecore.network.packet.util.CameraShakeS2C;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.network.packet.util.SendSoundS2C;
import net.albevia.turtlecore.particle.ColorfulParticleOptions;
import net.albevia.turtlecore.particle.CoreParticles;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.ClientConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.effects.FrozenDataS2C;
import net.albevia.turtlecore.network.packet.effects.LuminousDataS2C;
import net.albevia.turtlecore.network.packet.effects.SleepDataS2C;

/** R-jobs on the client dist with VISUAL_EFFECTS, STATUS_EFFECTS, ENCHANTMENTS, WEAPONS and DEVELOPER_TOOLS, from the launcher's start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VisualEffectsJobsTest {
    @TempDir
    static Path dir;
    static TestGame game;
    static ServerPlayer dev;

    @BeforeAll
    static void start() throws Exception {
        // One client-dist game with the five modules named in the class comment; the other test
        // classes start their own.
        game = TestGame.start(dir, Dist.CLIENT, CoreModule.VISUAL_EFFECTS, CoreModule.STATUS_EFFECTS, CoreModule.ENCHANTMENTS,
                CoreModule.WEAPONS, CoreModule.DEVELOPER_TOOLS);
        dev = game.join("Dev");
        // Attaches the in-process client to Dev so packets sent to Dev reach
        // Minecraft.getInstance(); Runnable::run as the executor runs each handed task at once on
        // the calling thread.
        ClientConnection.join(dev, Runnable::run);
    }

    /** R2/R3: the effect packets the server sends change the client state the overlays and renderers read. */
    @Test
    void effectPacketsChangeClientState() {
        // A second player gives the client a tracked entity other than itself whose id the effect
        // packets can name.
        ServerPlayer other = game.join("Other");
        game.tick(1); // Dev starts tracking Other, and is sent its (unfrozen, awake) state first.
        int id = other.m_19879_();
        // The three packets are queued together and only checked after the following tick.
        CoreNetworking.sendToPlayer(new FrozenDataS2C(id, true), dev);
        CoreNetworking.sendToPlayer(new SleepDataS2C(id, true), dev);
        // 0x33CCFF is the colour that must come back unchanged from getLuminousColor.
        CoreNetworking.sendToPlayer(new LuminousDataS2C(id, true, 0x33CCFF), dev);
        game.tick(1);
        assertTrue(EffectStatusData.isFrozen(id));
        assertTrue(EffectStatusData.isAsleep(id));
        assertEquals(0x33CCFF, EffectStatusData.getLuminousColor(id));

        CoreNetworking.sendToPlayer(new FrozenDataS2C(id, false), dev);
        CoreNetworking.sendToPlayer(new SleepDataS2C(id, false), dev);
        // With its flag false the packet clears the colour, so getLuminousColor gives null even
        // though a colour is still passed.
        CoreNetworking.sendToPlayer(new LuminousDataS2C(id, false, 0x33CCFF), dev);
        // An id that names no living entity on the client is not stored.
        CoreNetworking.sendToPlayer(new SleepDataS2C(987654, true), dev);
        game.tick(1);
        assertFalse(EffectStatusData.isFrozen(id));
        assertFalse(EffectStatusData.isAsleep(id));
        assertNull(EffectStatusData.getLuminousColor(id));
        assertFalse(EffectStatusData.isAsleep(987654));
    }

    /** R1: every particle type of the mod has a client provider; particles sent near a player arrive as one batch and spawn. */
    @Test
    @Order(1)
    void particleTypesHaveProvidersAndSentParticlesSpawn() {
        ParticleEngine engine = Minecraft.getInstance().f_91061_;
        // Both packets go to players near Dev, which covers Dev's own client.
        CoreNetworking.sendToNear(new SendParticlesS2C(new ColorfulParticleOptions(0x00FF00), 0.5, 65, 0.5, 0, 0.1, 0), dev);
        CoreNetworking.sendToNear(new SendParticlesS2C(CoreParticles.METAL_SPARK.get(), 0.5, 65, 0.5, 3, 0.2, 0.2, 0.2, 0.1), dev);
        game.tick(1);
        // "4" is the particle total the engine reports after both packets are handled in this
        // tick; @Order(1) keeps particles from other tests out of this count.
        assertEquals("4", engine.m_107403_());
        for (RegistryObject<SimpleParticleType> type : List.of(CoreParticles.IMPACT_RING, CoreParticles.NONE_PARTICLES,
                CoreParticles.CHILLED_PARTICLES, CoreParticles.STUNNED_PARTICLES, CoreParticles.SLEEP_PARTICLE)) {
            // A null result from the engine would mean the type has no working provider; the
            // message names the failing type's id.
            assertNotNull(engine.m_107370_(type.get(), 0.5, 65, 0.5, 0, 0, 0), type.getId().toString());
        }
    }

    /** R2: the overlays are registered and each frame draws the sleep fade, frozen ice and parry flash from the client's state. */
    @Test
    void hudOverlaysDrawFromTheEffectsClientState() throws InterruptedException {
        Minecraft mc = Minecraft.getInstance();
        // Overlay ids as strings, so the check below compares them with the mod's "turtlecore:"
        // names.
        List<String> overlays = mc.guiOverlays.stream().map(overlay -> overlay.id().toString()).toList();
        assertTrue(overlays.containsAll(List.of("turtlecore:sleep_screen_overlay", "turtlecore:frozen_ice_overlay",
                "turtlecore:parry_success_overlay", "turtlecore:frozen_screen_overlay")), overlays.toString());
        game.tick(1);
        // A frame with no fill means no overlay draws while the player is awake and unfrozen.
        assertEquals(List.of(), fills(), "awake: nothing drawn");

        dev.m_7292_(new MobEffectInstance(CoreEffects.SLEEP.get(), 200));
        game.tick(3);
        // The client counts one sleep tick per game tick while the effect is on.
        assertEquals(3, CoreClientEvents.getSleepTicks());
        game.tick(10);
        // After 13 ticks the fade has reached its full value of black at alpha 230; 230 << 24 sets
        // the sign bit, so the int is negative, as the colour from fills() is.
        assertEquals(List.of(230 << 24), fills(), "full fade: black at alpha 230");
        dev.m_21195_(CoreEffects.SLEEP.get());
        game.tick(1);
        // Ending the effect resets the counter to 0 at once, and the next frame draws nothing.
        assertEquals(0, CoreClientEvents.getSleepTicks());
        assertEquals(List.of(), fills());

        dev.m_7292_(new MobEffectInstance(CoreEffects.FROZEN.get(), 200));
        game.tick(1);
        // 64px tiles over a 427x240 HUD need ceil(427/64) = 7 columns and ceil(240/64) = 4 rows,
        // so 28 blits.
        assertEquals(7 * 4, mc.lastFrame.hud().stream().filter(drawn -> drawn.what().equals("blit minecraft:textures/block/blue_ice.png")).count(),
                "64px ice tiles over 427x240");
        dev.m_21195_(CoreEffects.FROZEN.get());
        game.tick(1);
        // Once frozen is gone the HUD is fully empty, not merely free of fills.
        assertEquals(List.of(), mc.lastFrame.hud());

        // The parry flash as the 15 frames after the packet draw it, 20 ms apart (its fade runs on
        // the real-time clock): white, then fading out within its 0.2 s.
        CoreNetworking.sendToPlayer(new ParryFeedbackS2C(), dev);
        List<List<Integer>> frames = new ArrayList<>();
        // Thread.sleep runs in the update clause, so 20 ms passes after each frame and the 15
        // frames span about 0.3 s of real time, longer than the 0.2 s flash.
        for (int frame = 0; frame < 15; frame++, Thread.sleep(20)) {
            game.tick(1);
            frames.add(fills());
        }
        List<Integer> alphas = new ArrayList<>();
        for (List<Integer> frame : frames) {
            // Frames without a fill are skipped; the check at 243 makes sure they only come after
            // the drawn ones, so alphas line up with frame indices.
            if (frame.isEmpty()) continue;
            assertEquals(0xFFFFFF, frame.get(0) & 0xFFFFFF, "white");
            // >>> 24 moves the alpha byte down without sign extension, giving 0..255.
            alphas.add(frame.get(0) >>> 24);
        }
        // indexOf(List.of()) is the first empty frame, or -1 if none; equal to alphas.size() only
        // when the drawn frames are all at the start and an empty frame follows them.
        assertTrue(alphas.size() >= 2 && alphas.size() == frames.indexOf(List.of()), "drawn in the first frames, then gone: " + frames);
        int peak = alphas.lastIndexOf(Collections.max(alphas)); // frames either side of the peak may match
        // Even the peak stays at most 128, and at least one frame after it must still be drawn so
        // the fade can be seen.
        assertTrue(alphas.get(peak) <= 128 && alphas.size() - peak >= 2, alphas.toString());
        // After the peak each alpha must be strictly lower than the one before.
        for (int i = peak + 1; i < alphas.size(); i++) assertTrue(alphas.get(i) < alphas.get(i - 1), "fading: " + alphas);
    }

    /** The colours of the HUD's fills in the last frame. */
    private static List<Integer> fills() {
        // Keeps only the "fill" entries of the last frame's HUD draws, in drawing order, and
        // returns their ARGB colours.
        return Minecraft.getInstance().lastFrame.hud().stream().filter(drawn -> drawn.what().equals("fill")).map(GuiGraphics.Drawn::color).toList();
    }

    /** R3: afterimage, camera shake and sound packets reach the state the snapshot renderer, the camera (MixinCamera) and the sound engine read. */
    @Test
    void afterimageShakeAndSoundPacketsReachTheClient() {
        Minecraft mc = Minecraft.getInstance();
        AfterimageStyle style = new AfterimageStyle(0.5F, 4, 8.0F, 0.05F);
        // 3 is the lifetime in ticks that the later expiry check relies on.
        CoreNetworking.sendToPlayer(new AfterimageDataS2C(dev.m_19879_(), 3, style), dev);
        // A 60 000 duration keeps the shake going for the assertion below.
        CoreNetworking.sendToPlayer(new CameraShakeS2C(0.8F, 60_000), dev);
        CoreNetworking.sendToPlayer(new SendSoundS2C(1, 65, 2, SoundEvents.f_11669_, 0.7F, 1.2F, false), dev);
        // The three checks run with no tick between them and the sends, so handling each packet
        // must update the client state at once.
        assertEquals(style, AfterimageClientData.getActiveStyle(dev.m_19879_()));
        assertNotNull(CameraAnimator.getCameraTransform(mc.gameRenderer.m_109153_(), mc.player, 1.0F));
        // The last recorded sound must match the packet's position, event, volume and pitch,
        // played under SoundSource.AMBIENT.
        assertEquals(new ClientLevel.PlayedSound(1, 65, 2, SoundEvents.f_11669_, SoundSource.AMBIENT, 0.7F, 1.2F),
                mc.level.playedSounds.get(mc.level.playedSounds.size() - 1));

        game.tick(3);
        // Three ticks after the afterimage packet its style is gone from the client.
        assertNull(AfterimageClientData.getActiveStyle(dev.m_19879_()), "expired after its 3 ticks");
        CoreNetworking.sendToPlayer(new CameraShakeS2C(0.8F, 0), dev);
        // A second shake with duration 0 replaces the running one, and getCameraTransform returns
        // null.
        assertNull(CameraAnimator.getCameraTransform(mc.gameRenderer.m_109153_(), mc.player, 1.0F), "a zero duration stops the shake");
    }

    /** R4: the mod's entity renderers are in the client's dispatcher; the frame draws a frozen player in view in its ice shell. */
    @Test
    void entityRenderersAndFrozenLayerDraw() {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().m_91290_();
        // The dispatcher maps each mod entity type to the renderer the test expects, checked by
        // class.
        assertInstanceOf(ThrowableWeaponRenderer.class, dispatcher.renderers.get(CoreEntities.THROWABLE_DAGGER.get()));
        assertInstanceOf(ThrowableWeaponRenderer.class, dispatcher.renderers.get(CoreEntities.THROWABLE_HANDAXE.get()));
        assertInstanceOf(UnleashFuryRenderer.class, dispatcher.renderers.get(CoreEntities.UNLEASH_FURY.get()));
        ServerPlayer iced = game.join("Iced");
        // Dev faces yaw 0 (+z) from (0.5, 65, 0.5), so Iced at z = 4 is in view for the frame.
        game.run("/tp Dev 0.5 65 0.5 0 0");
        game.run("/tp Iced 0.5 65 4");
        game.tick(1);
        // Render type name and texture as the frame's vertex map keys them.
        String shell = "entity_translucent minecraft:textures/block/blue_ice.png";
        // With Iced not yet frozen, no vertices go to the ice-shell key.
        assertNull(Minecraft.getInstance().lastFrame.vertices().get(shell));
        iced.m_7292_(new MobEffectInstance(CoreEffects.FROZEN.get(), 200));
        game.tick(1);
        assertTrue(Minecraft.getInstance().lastFrame.vertices().getOrDefault(shell, 0) > 0, Minecraft.getInstance().lastFrame.toString());
        // Takes Iced out so later tests see only the players they join.
        game.run("leave Iced");
    }

    /** R3: a cast beam is drawn with its luminous glow: the beam, its silhouette and shell masks, and the composite pass. */
    @Test
    void castBeamDrawsItsGlow() {
        game.run("/tp Dev 0.5 65 0.5 0 0");
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.DEBUG_BEAM_SPELL.get()));
        // One press of the use key, with 2 ticks after it for the beam to be cast and drawn.
        TestGame.press(Minecraft.getInstance().f_91066_.keyUse);
        game.tick(2);
        List<String> drawn = List.copyOf(Minecraft.getInstance().lastFrame.vertices().keySet());
        // Each name but the last ends in a space, so startsWith matches that render type's key and
        // not a longer name that begins the same way.
        for (String pass : List.of("turtlecore_spell_beam ", "turtlecore_silhouette ", "turtlecore_luminous_shell ", "shader turtlecore:silhouette_composite")) {
            assertTrue(drawn.stream().anyMatch(name -> name.startsWith(pass)), pass + " in " + drawn);
        }
        // Empties Dev's main hand so later tests do not hold the beam item.
        dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /** R5: a texture from the client resources is fragmented and drawn (assembled, piece by piece), and a scatter burst of it runs its frames. */
    @Test
    void spriteFragmentsAndScatterComputeTheirPieces() throws Exception {
        ResourceLocation texture = new ResourceLocation("spritetest", "textures/sprite.png");
        // Seed 5 and 3 pieces; orElseThrow fails the test if the texture cannot be loaded.
        SpriteFragments.Sprite sprite = SpriteFragments.load(texture, 5L, 3).orElseThrow();
        assertEquals(3, sprite.layout().pieceCount());
        assertEquals(12, sprite.layout().pieces().stream().mapToInt(piece -> piece.pixels().size()).sum(), "the 12 opaque pixels");
        // The assembled piece runs from (0,0) to (2,3), so the opaque pixels span 3 columns and 4
        // rows.
        assertEquals(List.of(0, 0, 2, 3), List.of(sprite.assembled().minX(), sprite.assembled().minY(), sprite.assembled().maxX(), sprite.assembled().maxY()));
        int[] vertices = {0};
        // A BufferBuilder whose overridden m_5752_ only counts its calls, so render's output is
        // measured without a real buffer.
        BufferBuilder counter = new BufferBuilder(256) {
            @Override
            public void m_5752_() { vertices[0]++; }
        };
        // The buffer source hands back the counting builder for every render type.
        SpriteFragments.render(new PoseStack(), type -> counter, texture, sprite, 1.0F);
        // The count must be positive and a multiple of 4.
        assertTrue(vertices[0] > 0 && vertices[0] % 4 == 0, vertices[0] + " vertices");
        // A texture that is not in the resources gives an empty Optional rather than an exception.
        assertTrue(SpriteFragments.load(new ResourceLocation("spritetest", "textures/missing.png"), 5L, 3).isEmpty());

        // The burst of 5 ticks is drawn by the frames that follow, in its texture, until it ends.
        SpriteScatter.scatter(texture, dev.m_20182_(), new Quaternionf(), 1.0F, 5L, 3, 5);
        // Vertex counts for the sprite's texture key, one per frame across 6 ticks.
        List<Integer> frames = new ArrayList<>();
        for (int frame = 0; frame < 6; frame++) {
            game.tick(1);
            frames.add(Minecraft.getInstance().lastFrame.vertices().getOrDefault("entity_translucent spritetest:textures/sprite.png", 0));
        }
        // 192 = 3 pieces x 64 vertices each; the burst shows for the first 4 of the 6 frames and
        // is gone from the 5th on.
        assertEquals(List.of(192, 192, 192, 192, 0, 0), frames, "the 3 pieces' boxes each frame while the burst lives, then none");
    }

    /** R6: a stunned player's held movement keys give no movement input; once free, they do. */
    @Test
    void immobilisedPlayersMovementInputIsBlocked() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Both keys stay held through the stun and after it; only the effect changes between the
        // two checks.
        Minecraft.getInstance().options.keyUp.setDown(true);
        Minecraft.getInstance().options.keyJump.setDown(true);
        dev.m_7292_(new MobEffectInstance(CoreEffects.STUNNED.get(), 100));
        game.tick(1);
        // While stunned the input is forward 0 and jump false despite the held keys.
        assertEquals(List.of(0.0F, false), List.of(player.input.forwardImpulse, player.input.jumping));
        dev.m_21195_(CoreEffects.STUNNED.get());
        game.tick(1);
        // One tick after the stun ends, the held keys give forward 1.0 and jump true again.
        assertEquals(List.of(1.0F, true), List.of(player.input.forwardImpulse, player.input.jumping));
        // Released here so the keys stay up for any later test.
        Minecraft.getInstance().options.keyUp.setDown(false);
        Minecraft.getInstance().options.keyJump.setDown(false);
    }

    /** R7: weapon tooltips: throwable and thrown damage lines; a two-handed weapon's header reads "when held in both hands". */
    @Test
    void weaponTooltipsShowTheirLines() {
        // A flag that answers false, so the tooltip is built as the non-advanced one.
        TooltipFlag flag = () -> false;
        // keys() turns each line into its translation key; index 0 is the name line, so index 1 is
        // the first added line.
        List<String> dagger = keys(new ItemStack(CoreItems.DEBUG_WOODEN_DAGGER.get()).m_41651_(Minecraft.getInstance().player, flag));
        assertEquals("item.turtlecore.throwable", dagger.get(1));
        assertTrue(dagger.containsAll(List.of("item.modifiers.mainhand", "item.turtlecore.when_thrown")), dagger.toString());
        List<String> greatsword = keys(new ItemStack(CoreItems.DEBUG_WOODEN_GREATSWORD.get()).m_41651_(Minecraft.getInstance().player, flag));
        assertEquals("item.turtlecore.two_handed", greatsword.get(1));
        // A two-handed weapon gets the both-hands header instead of the main-hand one.
        assertTrue(greatsword.contains("item.turtlecore.when_held_in_both_hands") && !greatsword.contains("item.modifiers.mainhand"), greatsword.toString());
        // A vanilla item built with a null player must also carry the throwable line, as its
        // second line.
        assertEquals(List.of("item.turtlecore.throwable"), keys(new ItemStack(Items.f_42713_).m_41651_(null, flag)).subList(1, 2));
    }

    /**
     * Maps translatable lines to their key and other lines to their plain text, so the checks do
     * not depend on the client's language.
     */
    private static List<String> keys(List<Component> lines) {
        return lines.stream().map(line -> line.m_214077_() instanceof TranslatableContents contents ? contents.m_237508_() : line.getString()).toList();
    }
}
