/*
 * Checks the animation and developer-tools modules on the client dist: clips and bindings loaded
 * from packaged assets and from the game directory, the animator editor and its sub-screens,
 * choosing a clip for each hand, a hit landing on a damage frame, pose and particle relay between
 * players, the camera keys and the mob-model replacement rules. Setup writes a local clip and
 * binding into the temp game directory. It also builds a dependent mod folder from test resources
 * plus the compiled WolfVariants class, and appends that folder to the class path before the game
 * starts. All tests share one game, the player "Dev" joined with an inline executor, and the
 * Minecraft instance, and they run in no declared order. Helpers type commands, press key mappings
 * and then tick, click buttons by label, and pass encoded packets to server handlers as if another
 * player had sent them.
 */
package net.albevia.turtlecore.client.animation;

import static net.albevia.turtlecore.TestGame.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.ClientConnection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.client.CoreKeyBinding;
import net.albevia.turtlecore.client.renderer.model.MobModelReplacements;
import net.albevia.turtlecore.client.screen.animation.AnimatorScreen;
import net.albevia.turtlecore.client.screen.animation.widgets.TransformSlider;
import net.albevia.turtlecore.client.screen.widgets.SelectionDropdown;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationPart;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationPerspective;
import net.albevia.turtlecore.data.animation.AnimationClip.TransformChannel;
import net.albevia.turtlecore.data.animation.AnimationBinding;
import net.albevia.turtlecore.data.animation.AnimationProcessor;
import net.albevia.turtlecore.data.animation.PoseFrame;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.packet.animation.ParticleEmissionSync;
import net.albevia.turtlecore.network.packet.animation.PoseSync;
import net.albevia.turtlecore.particle.CoreParticles;

/** A1-A9 on the client dist with ANIMATION and DEVELOPER_TOOLS, from the launcher's start. */
class AnimationJobsTest {
    /**
     * The game directory; local clips and bindings go under its turtlecore folder.
     */
    @TempDir
    static Path dir;
    static TestGame game;
    static ServerPlayer dev;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        // A local attack clip and binding in the game directory, as the animator's Save writes them.
        Path local = dir.resolve("turtlecore");
        // The folder must exist before writeString, which does not create parent directories.
        Files.createDirectories(local.resolve("animations/antest"));
        // Ten frames long, damage on frame 4, with the right arm's yaw going from 0 at frame 0 to
        // 60 at frame 10; the third-person side only gives a duration.
        Files.writeString(local.resolve("animations/antest/slash.json"), """
                {"name": "antest:slash",
                 "first_person": {"duration_frames": 10, "damage_frames": [4],
                   "keyframes": [{"frame": 0}, {"frame": 10, "transforms": {"right_arm": {"yaw": 60}}}]},
                 "third_person": {"duration_frames": 10}}""");
        // Binds the attack condition on the red dye in the main hand to antest:slash, which the
        // attack test relies on.
        Files.writeString(local.resolve("animation_bindings.json"), """
                [{"id": "antest:slash", "selector": "minecraft:red_dye", "condition": "attack",
                  "hands": "main", "animation": "antest:slash"}]""");
        // A dependent mod file on the class path: its mods.toml and mob_models rule (test resources antestdep/) and @Mod class.
        Path dependent = dir.resolve("dependent"), files = Path.of(AnimationJobsTest.class.getResource("/antestdep").toURI());
        // The nested class's binary name keeps its '$', so only the dots become slashes, e.g.
        // net/albevia/turtlecore/client/animation/AnimationJobsTest$WolfVariants.class.
        String modClass = WolfVariants.class.getName().replace('.', '/') + ".class";
        // Each resource keeps its relative path under dependent; parent folders are created first
        // because Files.copy does not make them.
        for (Path file : Files.walk(files).filter(Files::isRegularFile).toList()) {
            Files.createDirectories(dependent.resolve(files.relativize(file).toString()).getParent());
            Files.copy(file, dependent.resolve(files.relativize(file).toString()));
        }
        Files.createDirectories(dependent.resolve(modClass).getParent());
        // The @Mod class bytes are copied from the running class loader, so the folder holds a
        // loadable mod class next to its mods.toml.
        try (InputStream in = WolfVariants.class.getClassLoader().getResourceAsStream(modClass)) {
            Files.copy(in, dependent.resolve(modClass));
        }
        // Appended before TestGame.start, so the dependent folder is already on the class path
        // when the game starts.
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + dependent);
        game = TestGame.start(dir, Dist.CLIENT, CoreModule.ANIMATION, CoreModule.DEVELOPER_TOOLS);
        dev = game.join("Dev");
        // Runnable::run makes connection work happen on the calling thread, so the state it
        // changes is ready once the call returns.
        ClientConnection.join(dev, Runnable::run);
        mc = Minecraft.getInstance();
    }

    /** A1: packaged clips/bindings (assets/antest) and local ones (game dir) load; a bad local file is reported. */
    @Test
    void clipsAndBindingsLoadFromAssetsAndGameDir() throws Exception {
        // guard and swing come from the packaged assets, slash from the local file written in
        // start.
        assertTrue(AnimationProcessor.list().containsAll(
                List.of("antest:guard", "antest:slash", "antest:swing", "turtlecore:player_orbit")));
        assertTrue(AnimationProcessor.loadBindings().stream().map(AnimationBinding::id).toList()
                .containsAll(List.of("antest:clock_main", "antest:clock_off", "antest:crouch", "antest:slash")));
        assertEquals(-80, AnimationProcessor.load("antest:swing", AnimationPerspective.FIRST_PERSON)
                .sample(AnimationPart.RIGHT_ARM, 20).get(TransformChannel.PITCH));

        Path broken = dir.resolve("turtlecore/animations/antest/broken.json");
        // The damage frame 9 lies past the 5-frame duration, and the listing is expected to fail
        // with an error naming the file and damage_frames[0].
        Files.writeString(broken, "{\"name\": \"antest:broken\", \"first_person\": {\"duration_frames\": 5, \"damage_frames\": [9]}}");
        try {
            IOException error = assertThrows(IOException.class, AnimationProcessor::list);
            assertTrue(error.getMessage().contains("broken.json") && error.getMessage().contains("damage_frames[0]"),
                    error.getMessage());
        } finally {
            // Deleted in finally, so the list and load calls of the other tests do not fail on
            // this file.
            Files.delete(broken);
        }
    }

    /** A2: the client command opens the editor; a keyframe is added, moved, eased and slid; Save writes the file. */
    @Test
    void animatorCommandEditsAndSavesAClip() throws Exception {
        type("/turtle animation thirdperson");
        AnimatorScreen screen = assertInstanceOf(AnimatorScreen.class, mc.screen);
        assertEquals(AnimationPerspective.THIRD_PERSON, screen.getPerspective());
        // The first edit box holds the clip name; "antest:made" is saved as
        // animations/antest/made.json.
        widgets(screen, EditBox.class).get(0).m_94144_("antest:made");
        for (int i = 0; i < 10; i++) screen.m_7933_(262, 0, 0);
        press(screen, "Add KF");
        press(screen, ">");
        // One press on the "In: None" button leads to SINE as the saved ease-in of frame 11.
        press(screen, "In: None");
        TransformSlider pitch = widgets(screen, TransformSlider.class).stream()
                .filter(slider -> slider.getTargetName().equals("part:body") && slider.getTransformChannel() == TransformChannel.PITCH)
                .findFirst().orElseThrow();
        // The body pitch slider gets focus, so the three key presses that follow go to it; the
        // saved body pitch at frame 11 is 3.
        screen.m_7522_(pitch);
        for (int i = 0; i < 3; i++) screen.m_7933_(262, 0, 0);
        press(screen, "Save");

        assertTrue(Files.isRegularFile(dir.resolve("turtlecore/animations/antest/made.json")));
        AnimationClip saved = AnimationProcessor.load("antest:made", AnimationPerspective.THIRD_PERSON);
        assertEquals(List.of(0, 11), List.copyOf(saved.getKeyframes().keySet()));
        assertEquals(AnimationClip.AnimationEasing.SINE, saved.getKeyframe(11).getEasingIn());
        assertEquals(3, saved.sample(AnimationPart.BODY, 11).get(TransformChannel.PITCH));
        // Closing the editor leaves no screen open.
        screen.m_7379_();
        assertNull(mc.screen);

        // With an item in hand, "item thirdperson" creates, saves and binds that item's held clip.
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42494_));
        // One tick so the held item is in place before the command reads it.
        game.tick(1);
        type("/turtle animation item thirdperson");
        AnimatorScreen held = assertInstanceOf(AnimatorScreen.class, mc.screen);
        // The clip takes the held item's id plus a _held suffix, and a HELD binding for that item
        // is saved along with it.
        assertEquals("minecraft:blue_dye_held", held.getAnimationClip().getName());
        assertEquals(AnimationPerspective.THIRD_PERSON, held.getPerspective());
        assertTrue(AnimationBinding.load().stream().anyMatch(binding -> binding.selector().equals("minecraft:blue_dye")
                && binding.condition() == AnimationBinding.Condition.HELD && binding.animation().equals("minecraft:blue_dye_held")));
        held.m_7379_();
        // After closing and one tick, the right arm's third-person clip is the new held clip.
        game.tick(1);
        assertEquals("minecraft:blue_dye_held", AnimationBindings.getClip(HumanoidArm.RIGHT, AnimationPerspective.THIRD_PERSON).getName());

        dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick(1);
        // With an empty main hand the item command opens no screen and answers with a chat message
        // instead.
        type("/turtle animation item");
        assertNull(mc.screen);
        assertEquals("Hold an item in your main hand first", mc.player.getReceivedMessages()
                .get(mc.player.getReceivedMessages().size() - 1).getString());
    }

    /** A3: attack effects, emitters with rules and values, grips and item display change the edited clip (a row of an open list is picked over the dropdown beneath it); Save keeps them. */
    @Test
    void subScreensChangeTheEditedClip() throws Exception {
        type("/turtle animation firstperson");
        AnimatorScreen editor = assertInstanceOf(AnimatorScreen.class, mc.screen);
        widgets(editor, EditBox.class).get(0).m_94144_("antest:effects");
        // The toggle marks the current frame, 0, as a damage frame.
        press(editor, "[ ] Damage Frame");
        press(editor, "Effects");
        press(mc.screen, "Add Particle");
        mc.renderFrame(1.0F);
        // The list opened over the particle dropdown takes the click, and its first row starts
        // with "Impact 1:".
        assertTrue(pickFirstRowOverTheParticleDropdown(mc.screen).startsWith("Impact 1:"));
        press(mc.screen, "Done");
        press(editor, "Emitters");
        Screen emitters = mc.screen;
        widgets(emitters, EditBox.class).get(0).m_94144_("Spark");
        // Two emitters are added by typing a name and pressing Add; the first row of the first
        // dropdown is then Spark.
        press(emitters, "Add");
        widgets(emitters, EditBox.class).get(0).m_94144_("Trail");
        press(emitters, "Add");
        assertEquals("Spark", pickFirstRowOverTheParticleDropdown(emitters));
        press(emitters, "Rules");
        Screen rules = mc.screen;
        widgets(rules, EditBox.class).get(0).m_94144_("using");
        widgets(rules, EditBox.class).get(5).m_94144_("sideways");
        press(rules, "Counts, chances & motion");
        // The first box on the counts screen is saved as Spark's chance, 0.25.
        widgets(mc.screen, EditBox.class).get(0).m_94144_("0.25");
        press(mc.screen, "Done");
        press(rules, "Done");
        press(emitters, "Done");
        press(editor, "Grips");
        Screen grips = mc.screen;
        // Each press toggles a setting: showArm becomes false and the mode becomes
        // ARM_FOLLOWS_ITEM.
        press(grips, "Show arm: true");
        press(mc.screen, "Mode: ITEM_FOLLOWS_ARM");
        press(mc.screen, "Item visibility filters");
        Screen display = mc.screen;
        // Switching away from All Items and adding the clock id gives a WHITELIST holding only
        // minecraft:clock.
        press(display, "Display Items: All Items");
        widgets(display, EditBox.class).get(0).m_94144_("minecraft:clock");
        press(display, "Add");
        press(display, "Done");
        // Back returns to the editor, so Save below writes every change made on the sub-screens.
        press(mc.screen, "Back");
        assertInstanceOf(AnimatorScreen.class, mc.screen);
        press(editor, "Save");
        editor.m_7379_();

        AnimationClip saved = AnimationProcessor.load("antest:effects", AnimationPerspective.FIRST_PERSON);
        assertEquals(List.of(0), List.copyOf(saved.getDamageFrames()));
        assertEquals(2, saved.getImpactParticles(0).size());
        assertNotNull(saved.getRumble(0));
        AnimationClip.ParticleEmitter spark = saved.getParticleEmitter("Spark");
        assertEquals("using", spark.rules.signal);
        assertEquals("", spark.rules.hand);
        assertEquals(0.25F, spark.rules.get("chance"));
        assertTrue(!saved.getGrip(HumanoidArm.RIGHT).showArm);
        assertEquals(net.albevia.turtlecore.data.animation.GripSettings.Mode.ARM_FOLLOWS_ITEM, saved.getGrip(HumanoidArm.RIGHT).mode);
        assertEquals(AnimationClip.ItemDisplayMode.WHITELIST, saved.getItemDisplayMode());
        assertEquals(List.of("minecraft:clock"), saved.getItemWhitelist());
    }

    /**
     * A4: held bindings choose a clip per hand by priority and hand (a clock swapped into the off
     * hand); the crouching binding wins while shift is held; a drawn bow plays its using binding.
     */
    @Test
    void heldBindingsChooseTheClipPerHand() {
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42524_));
        // The swap key moves the first stack to the off hand, and a second stack then fills the
        // main hand.
        click(mc.options.keySwapOffhand);
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42524_));
        game.tick(1);
        // Right arm and left arm get different clips, picked by each binding's priority and hand.
        assertEquals("antest:swing", AnimationBindings.getClip(HumanoidArm.RIGHT, AnimationPerspective.FIRST_PERSON).getName());
        assertEquals("antest:guard", AnimationBindings.getClip(HumanoidArm.LEFT, AnimationPerspective.FIRST_PERSON).getName());
        assertEquals("antest:swing", AnimationBindings.getClip(HumanoidArm.RIGHT, AnimationPerspective.THIRD_PERSON).getName());
        // With shift held, the crouching binding overrides the main-hand clip.
        mc.options.keyShift.setDown(true);
        game.tick(1);
        assertEquals("antest:guard", AnimationBindings.getClip(HumanoidArm.RIGHT, AnimationPerspective.FIRST_PERSON).getName());
        mc.options.keyShift.setDown(false);
        // The bow is looked up by its registry name; the use key held for two ticks gives the
        // using binding.
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("bow"))));
        mc.options.keyUse.setDown(true);
        game.tick(2);
        assertEquals("antest:guard", AnimationBindings.getClip(HumanoidArm.RIGHT, AnimationPerspective.FIRST_PERSON).getName());
        mc.options.keyUse.setDown(false);
        // Both hands are emptied, so no binding applies and the lookup returns null.
        dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        dev.m_21008_(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        game.tick(1);
        assertNull(AnimationBindings.getClip(HumanoidArm.RIGHT, AnimationPerspective.FIRST_PERSON));
    }

    /** A5: the attack key sends RequestC2S for the local ATTACK binding; PlayS2C plays it, damage frame 4 hits, ImpactS2C rumbles. */
    @Test
    void attackRequestHitsOnItsDamageFrame() {
        ServerPlayer target = game.join("Target");
        try {
            // Target stands 2 blocks away along z with yaw 180, so the two players face each
            // other.
            dev.m_7678_(0.5, 64, 0.5, 0, 0);
            target.m_7678_(0.5, 64, 2.5, 180, 0);
            dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42497_));
            // Cleared so the no-rumble check before the damage frame starts from an empty camera.
            CameraAnimator.clear();
            float health = target.getHealth();
            click(mc.f_91066_.keyAttack);
            assertEquals("antest:slash", FirstPersonAnimator.getAnimationClip().getName());
            // Health is checked after the click's tick plus four more, then again one tick later,
            // which is when the hit on damage frame 4 must land.
            game.tick(4);
            assertEquals(health, target.getHealth());
            assertNull(CameraAnimator.getCameraTransform(mc.gameRenderer.m_109153_(), mc.player, 1));
            game.tick(1);
            assertTrue(target.getHealth() < health, "hit on damage frame 4");
            assertNotNull(CameraAnimator.getCameraTransform(mc.gameRenderer.m_109153_(), mc.player, 1), "rumble");
        } finally {
            // The leave is in finally, so a failed check does not leave Target in the world for
            // other tests.
            game.server.leave("Target");
        }
    }

    /**
     * A6 and A7: another player's pose is kept while out of range and sent when this player starts
     * tracking it; emitter particles relay to this client; later ones in the same tick are dropped.
     */
    @Test
    void poseAndEmissionsRelayBetweenPlayers() {
        ServerPlayer other = game.join("Other");
        try {
            // At z 300 the other player is out of Dev's tracking range, so the pose is only kept
            // on the server.
            other.m_7678_(3, 64, 300, 0, 0);
            PoseFrame pose = new PoseFrame();
            pose.parts.put(AnimationPart.HEAD, new AnimationClip.PartTransform());
            pose.parts.get(AnimationPart.HEAD).set(TransformChannel.YAW, 25);
            receiveFrom(other, new PoseSync.PoseDataC2S(pose), PoseSync.PoseDataC2S::write, PoseSync.PoseDataC2S::new);
            RemotePlayer seen = assertInstanceOf(RemotePlayer.class, mc.level.m_6815_(other.m_19879_()));
            // The entity is known on the client, but no pose has reached it yet.
            assertNull(RemoteAnimations.samplePose(seen));
            other.m_7678_(3, 64, 3, 0, 0);
            // Moving the other player close and ticking once starts tracking, which sends the kept
            // pose: head yaw 25.
            game.tick(1);
            assertEquals(25, RemoteAnimations.samplePose(seen).parts.get(AnimationPart.HEAD).get(TransformChannel.YAW));

            // The particle count is read as a string and parsed, before and after.
            String before = mc.f_91061_.m_107403_();
            ParticleEmissionSync.Emission near = new ParticleEmissionSync.Emission(CoreParticles.IMPACT_RING.get(),
                    new Vec3(3, 65, 3), Vec3.f_82478_, 1);
            ParticleEmissionSync.Emission far = new ParticleEmissionSync.Emission(CoreParticles.IMPACT_RING.get(),
                    new Vec3(60, 65, 3), Vec3.f_82478_, 1);
            // The first packet holds the near and the far emission, and the second repeats the
            // near one in the same tick; the count grows by only 1, since the far one is out of
            // range and the repeat is dropped.
            receiveFrom(other, new ParticleEmissionSync.EmissionsC2S(List.of(near, far)),
                    ParticleEmissionSync.EmissionsC2S::write, ParticleEmissionSync.EmissionsC2S::new);
            receiveFrom(other, new ParticleEmissionSync.EmissionsC2S(List.of(near)),
                    ParticleEmissionSync.EmissionsC2S::write, ParticleEmissionSync.EmissionsC2S::new);
            assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(mc.f_91061_.m_107403_()));
        } finally {
            game.server.leave("Other");
        }
    }

    /** A8: PLAY_CINEMATIC plays turtlecore:player_orbit; TRIGGER_CAMERA_RUMBLE starts a rumble. */
    @Test
    void cinematicAndRumbleKeys() {
        CameraAnimator.clear();
        click(CoreKeyBinding.TRIGGER_CAMERA_RUMBLE);
        assertNotNull(CameraAnimator.getCameraTransform(mc.gameRenderer.m_109153_(), mc.player, 1));
        assertTrue(!CameraAnimator.isActive());
        click(CoreKeyBinding.PLAY_CINEMATIC);
        assertTrue(CameraAnimator.isActive());
        assertEquals("turtlecore:player_orbit", CameraAnimator.getAnimationPlayer().getAnimationClip().getName());
    }

    /**
     * A9: the dependent's mob_models rule gives its renderer to a quarter of the wolves (weights
     * 3:1), each wolf keeping its pick by UUID; the rest keep vanilla's; another seed picks otherwise.
     */
    @Test
    void mobModelRulesLoad() {
        MobModelReplacements.MobModelRule rule = MobModelReplacements.getRule(new ResourceLocation("wolf"));
        // The dependent's rule seed is 7; reseeded keeps the same entity and variants with seed 8.
        assertEquals(7, rule.seed());
        MobModelReplacements.MobModelRule reseeded = new MobModelReplacements.MobModelRule(rule.entity(), 8, rule.variants());
        // Seed 1 makes the 200 UUIDs the same on every run.
        Random random = new Random(1);
        int replaced = 0, reseededDiffers = 0;
        for (int i = 0; i < 200; i++) {
            Wolf wolf = EntityType.f_20499_.m_20615_(mc.level);
            wolf.m_20084_(new UUID(random.nextLong(), random.nextLong()));
            // As MixinEntityRenderDispatcher does at the RETURN of getRenderer.
            EntityRenderer<? super Wolf> original = mc.m_91290_().m_114382_(wolf);
            EntityRenderer<? super Wolf> chosen = MobModelReplacements.getRenderer(wolf, original);
            assertInstanceOf(WolfRenderer.class, original);
            // A twin with the same UUID must get the very same renderer, so the pick depends on
            // the UUID alone.
            Wolf twin = EntityType.f_20499_.m_20615_(mc.level);
            twin.m_20084_(wolf.m_20148_());
            assertSame(chosen, MobModelReplacements.getRenderer(twin, original));
            if (chosen != original) {
                replaced++;
                // A replaced renderer must draw with the dependent mod's texture.
                assertEquals(WolfVariants.TEXTURE, ((MobRenderer<Wolf, ?>) chosen).m_5478_(wolf));
            }
            if (rule.select(wolf.m_20148_()) != reseeded.select(wolf.m_20148_())) reseededDiffers++;
        }
        // Weights of 3:1 leave about 50 of 200 wolves replaced; the 30–70 band allows for chance.
        assertTrue(replaced > 30 && replaced < 70, "replaced " + replaced);
        // At least one of the 200 UUIDs must pick differently under seed 8.
        assertTrue(reseededDiffers > 0);
    }

    /** A dependent mod: it registers its wolf model in client setup, which comes before the client's first reload validates the rules. */
    @Mod("antestdep")
    public static class WolfVariants {
        static final ResourceLocation TEXTURE = new ResourceLocation("antestdep", "textures/entity/shaggy_wolf.png");

        public WolfVariants() {
            // The model is registered on the mod bus during client setup with the id
            // antestdep:shaggy_wolf; its animation and drawing methods are empty because the test
            // only checks the texture.
            FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLClientSetupEvent event) ->
                    MobModelReplacements.registerModel(new ResourceLocation("antestdep", "shaggy_wolf"), EntityType.f_20499_,
                            context -> new EntityModel<Wolf>() {
                                @Override
                                public void m_6973_(Wolf wolf, float swing, float amount, float age, float yaw, float pitch) {}

                                @Override
                                public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {}
                            }, TEXTURE, 0.6F));
        }
    }

    private static void type(String command) {
        // Sent through the client connection as a typed command.
        mc.player.f_108617_.sendCommand(command);
    }

    private static void click(net.minecraft.client.KeyMapping key) {
        // One tick after the press lets the game handle the key.
        TestGame.press(key);
        game.tick(1);
    }

    /** Opens the screen's first dropdown and clicks its first row where the particle dropdown (the second) lies beneath; its choice. */
    private static String pickFirstRowOverTheParticleDropdown(Screen screen) {
        SelectionDropdown dropdown = widgets(screen, SelectionDropdown.class).get(0);
        // The click at the centre, 5 px below the first dropdown's top, opens it; the next click,
        // 2 px below the second dropdown's top, lands on the first row of the open list, and the
        // first dropdown's choice is returned.
        double x = dropdown.m_252754_() + dropdown.m_5711_() / 2.0;
        screen.m_6375_(x, dropdown.m_252907_() + 5, 0);
        screen.m_6375_(x, widgets(screen, SelectionDropdown.class).get(1).m_252907_() + 2, 0);
        return dropdown.getSelectedOption();
    }

    private static void press(Screen screen, String label) {
        // Finds the first button with this label; the active check fails with the label instead of
        // the press silently doing nothing.
        Button button = TestGame.widget(screen, Button.class, label, 0);
        assertTrue(button.f_93623_, label + " is active");
        button.m_5691_();
    }

    /** A packet from a player whose client is not in this process, as the server receives it. */
    private static <P> void receiveFrom(ServerPlayer sender, P packet, java.util.function.BiConsumer<P, FriendlyByteBuf> write,
                                        java.util.function.Function<FriendlyByteBuf, P> read) {
        // Writing and reading back through a buffer runs the packet's own encoding before the
        // handler sees it.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        write.accept(packet, buf);
        P received = read.apply(buf);
        // The context gives the sender and an inline executor, so the handler finishes before this
        // method returns.
        NetworkEvent.Context context = new NetworkEvent.Context(sender, Runnable::run);
        // Only these two packet types reach a handler; any other packet is just encoded and
        // decoded.
        if (received instanceof PoseSync.PoseDataC2S pose) pose.handle(() -> context);
        if (received instanceof ParticleEmissionSync.EmissionsC2S emissions) emissions.handle(() -> context);
    }
}
