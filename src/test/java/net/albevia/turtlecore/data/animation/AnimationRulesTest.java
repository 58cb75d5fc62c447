/*
 * Checks the animation data rules without a running server: clip JSON read and written through
 * AnimationProcessor.FILE_CODEC, keyframe easing, sampling, looping and layering, keyframe edits
 * that carry damage frames and effects, item bindings and their codec, and the emitter rules that
 * gate and scale particle counts. Each test parses its own copy of the shared clip text, so edits
 * made in one test never reach another. Rejected input has to come back as an IOException whose
 * message names the offending place, mostly as a JSON path.
 */
package net.albevia.turtlecore.data.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import net.albevia.turtlecore.data.animation.AnimationClip.AnimationEasing;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationPart;
import net.albevia.turtlecore.data.animation.AnimationClip.AnimationPerspective;
import net.albevia.turtlecore.data.animation.AnimationClip.TransformChannel;

/** The rules the animation jobs rest on: clip JSON, keyframe sampling, bindings, emitter rules. */
class AnimationRulesTest {
    /**
     * One first-person view: 20 frames at 24 fps, looping from frame 5, a damage frame at 10 and a
     * Spark emitter of count 3. Key 0 scales the right arm by 2 and departs quadratically. Key 20
     * pitches the right arm to -80 and yaws Spark by 9. The asserted numbers below come from these
     * values.
     */
    private static final String CLIP = """
            {"name": "antest:rt", "first_person": {"duration_frames": 20, "frames_per_second": 24, "looping": true,
             "loop_start_frame": 5, "damage_frames": [10], "emitters": [{"name": "Spark", "count": 3}],
             "keyframes": [{"frame": 0, "easing_out": "quadratic", "transforms": {"right_arm": {"scale": 2}}},
               {"frame": 20, "transforms": {"right_arm": {"pitch": -80}}, "emitter_transforms": {"Spark": {"yaw": 9}}}]}}""";

    @Test
    void clipJsonRoundTripsAndRejectsBadClips() throws IOException {
        Map<AnimationPerspective, AnimationClip> views = AnimationProcessor.FILE_CODEC.readText(CLIP);
        String written = AnimationProcessor.FILE_CODEC.writeText(views);
        // The written form is compared with a second write, not with the input, because writing
        // may lay out or fill in fields differently from the hand-made text.
        assertEquals(written, AnimationProcessor.FILE_CODEC.writeText(AnimationProcessor.FILE_CODEC.readText(written)));
        AnimationClip clip = views.get(AnimationPerspective.FIRST_PERSON);
        assertEquals(24, clip.getFramesPerSecond());
        assertEquals(2, clip.sample(AnimationPart.RIGHT_ARM, 0).get(TransformChannel.SCALE_Y), "scale fills every scale channel");
        // Damage frames without explicit impacts get the default impact ring and rumble.
        assertEquals("turtlecore:impact_ring", clip.getImpactParticles(10).get(0).getParticle());
        // A damage frame with no rumble of its own gets the default strength 0.65.
        assertEquals(0.65F, clip.getRumble(10).getStrength());
        assertEquals(9, clip.sampleEmitter("Spark", 20).get(TransformChannel.YAW));

        // The loop start must lie below the duration, so 10 of 10 fails. The message gives the
        // field's JSON path.
        assertRejected("{\"name\": \"antest:x\", \"first_person\": {\"duration_frames\": 10, \"loop_start_frame\": 10}}",
                "$.first_person.loop_start_frame");
        // With a duration of 0, frame 0 is out of range for a damage frame.
        assertRejected("{\"name\": \"antest:x\", \"first_person\": {\"duration_frames\": 0, \"damage_frames\": [0]}}",
                "$.first_person.damage_frames[0]");
        // A duplicate frame is reported at the second key that uses it.
        assertRejected("{\"name\": \"antest:x\", \"first_person\": {\"keyframes\": [{\"frame\": 3}, {\"frame\": 3}]}}",
                "$.first_person.keyframes[1].frame");
        // Emitter transforms may only name emitters the view declares.
        assertRejected("{\"name\": \"antest:x\", \"first_person\": {\"keyframes\": [{\"frame\": 1, \"emitter_transforms\": {\"Nope\": {}}}]}}",
                "emitter_transforms");
        // Only known view names are accepted, and a file has to hold at least one view and a
        // namespaced id.
        assertRejected("{\"name\": \"antest:x\", \"sideways\": {}}", "$.sideways");
        assertRejected("{\"name\": \"antest:x\"}", "at least one view");
        assertRejected("{\"name\": \"no_namespace\", \"camera\": {}}", "explicit animation id");
        // An id whose path climbs with ".." is refused.
        assertThrows(IllegalArgumentException.class, () -> AnimationProcessor.getAnimationId("antest:a/../b"));
    }

    @Test
    void keyframesEaseSampleLoopAndCarryTheirEffects() throws IOException {
        AnimationClip clip = AnimationProcessor.FILE_CODEC.readText(CLIP).get(AnimationPerspective.FIRST_PERSON);
        // Quadratic departure at the midpoint gives 0.25 of the way: -20 of -80.
        assertEquals(-20, clip.sample(AnimationPart.RIGHT_ARM, 10).get(TransformChannel.PITCH), 1e-4);
        // With quadratic easing on both sides the curve passes through the midpoint, 0.5 in and
        // 0.5 out.
        assertEquals(0.5F, AnimationEasing.interpolate(0.5F, AnimationEasing.QUADRATIC, AnimationEasing.QUADRATIC), 1e-6);
        // Both easings keep the endpoints fixed: 1 maps to 1 and 0 to 0.
        assertEquals(1F, AnimationEasing.OUT_BACK.applyDeparture(1F), 1e-6);
        assertEquals(0F, AnimationEasing.IN_OUT_EXPO.applyDeparture(0F));
        // A key holds before the first and after the last; tracks interpolate only between their own keys.
        clip.createKeyframe(15, AnimationPart.HEAD).getTransform(AnimationPart.HEAD).set(TransformChannel.YAW, 30);
        assertEquals(30, clip.sample(AnimationPart.HEAD, 2).get(TransformChannel.YAW));
        assertEquals(-80, clip.sample(AnimationPart.RIGHT_ARM, 20).get(TransformChannel.PITCH));
        // The left leg has no keys anywhere and samples as 0.
        assertEquals(0, clip.sample(AnimationPart.LEFT_LEG, 7).get(TransformChannel.PITCH));
        // Looping wraps into [loop start, duration): frame 27 of 20 with loop start 5 is 12.
        assertEquals(12, clip.loopFrame(27));
        // A layer at 20 fps under a 24 fps clip is sampled through seconds and added.
        AnimationClip layer = new AnimationClip("antest:layer", AnimationPerspective.FIRST_PERSON, 10, 20);
        layer.createKeyframe(10, AnimationPart.HEAD).getTransform(AnimationPart.HEAD).set(TransformChannel.ROLL, 5);
        clip.setResolvedAnimationLayers(List.of(layer));
        assertEquals(5, clip.sampleWithLayers(AnimationPart.HEAD, 12).get(TransformChannel.ROLL));
        // A disabled part samples as the default pose.
        clip.getKeyframe(15).getEnabled().put(AnimationPart.HEAD, false);
        assertEquals(0, clip.sample(AnimationPart.HEAD, 16).get(TransformChannel.YAW));

        // Moving a key carries its damage frame and effects; deleting drops them; a pose clears all.
        clip.createKeyframe(10);
        // The move returns the frame the key landed on, here 12.
        assertEquals(12, clip.moveKeyframe(10, 12));
        assertTrue(clip.isDamageFrame(12) && !clip.isDamageFrame(10));
        assertEquals(1, clip.getImpactParticles(12).size());
        assertNotNull(clip.getRumble(12));
        clip.deleteKeyframe(12);
        assertTrue(clip.getDamageFrames().isEmpty() && clip.getImpactParticles().isEmpty() && clip.getRumbles().isEmpty());
        // Setting the duration to 0 drops the damage frame at 20, turns looping off and leaves
        // only key 0.
        clip.setDamageFrame(20, true);
        clip.setDurationFrames(0);
        assertTrue(clip.getDamageFrames().isEmpty() && !clip.isLooping() && clip.getKeyframes().keySet().equals(java.util.Set.of(0)));
        // Frame 0 cannot be a damage frame once the duration is 0, matching the JSON rule above.
        assertThrows(IllegalArgumentException.class, () -> clip.setDamageFrame(0, true));
    }

    @Test
    void bindingsMatchHandsSelectorsAndTracks() throws IOException {
        // The selector is stored trimmed, and Hands.MAIN answers only for the main hand.
        AnimationBinding main = new AnimationBinding("antest:b", " minecraft:clock ", AnimationBinding.Condition.HELD,
                AnimationBinding.Hands.MAIN, 0, "antest:rt");
        assertEquals("minecraft:clock", main.selector());
        assertTrue(main.matchesHand(InteractionHand.MAIN_HAND));
        assertFalse(main.matchesHand(InteractionHand.OFF_HAND));
        AnimationBinding off = new AnimationBinding("antest:o", "empty", AnimationBinding.Condition.EMPTY,
                AnimationBinding.Hands.OFF, 0, "antest:rt");
        assertTrue(off.matchesHand(InteractionHand.OFF_HAND) && !off.matchesHand(InteractionHand.MAIN_HAND));
        assertTrue(AnimationBinding.matches("minecraft:clock", new ItemStack(Items.f_42524_)));
        assertFalse(AnimationBinding.matches("minecraft:clock", new ItemStack(Items.f_42497_)));
        // "empty" matches only an empty stack, and an item id never matches an empty stack.
        assertTrue(AnimationBinding.matches("empty", ItemStack.EMPTY));
        assertFalse(AnimationBinding.matches("minecraft:clock", ItemStack.EMPTY));
        // A bare "#" is not a usable selector.
        assertThrows(IllegalArgumentException.class, () -> new AnimationBinding("antest:b", "#", AnimationBinding.Condition.HELD,
                AnimationBinding.Hands.EITHER, 0, "antest:rt"));
        // Entries built from this template share one id and differ only in condition.
        String entry = "{\"id\": \"antest:d\", \"selector\": \"empty\", \"condition\": \"%s\", \"animation\": \"antest:rt\"}";
        // Two entries with the same id are refused even when their conditions differ.
        IOException duplicate = assertThrows(IOException.class, () -> AnimationBinding.FILE_CODEC.readText(
                "[" + entry.formatted("held") + ", " + entry.formatted("using") + "]"));
        assertTrue(duplicate.getMessage().contains("duplicate animation binding antest:d"), duplicate.getMessage());
        IOException condition = assertThrows(IOException.class, () -> AnimationBinding.FILE_CODEC.readText(
                "[" + entry.formatted("sometimes") + "]"));
        assertTrue(condition.getMessage().contains("$[0].condition"), condition.getMessage());

        // An item binding needs a first or third person track; an attack's tracks need a length.
        AnimationClip pose = new AnimationClip("antest:rt", AnimationPerspective.FIRST_PERSON, 0, 20);
        AnimationBinding attack = new AnimationBinding("antest:a", "empty", AnimationBinding.Condition.ATTACK,
                AnimationBinding.Hands.EITHER, 0, "antest:rt");
        assertThrows(IOException.class, () -> attack.validateTracks(Map.of(AnimationPerspective.FIRST_PERSON, pose)));
        main.validateTracks(Map.of(AnimationPerspective.FIRST_PERSON, pose));
        AnimationClip camera = new AnimationClip("antest:rt", AnimationPerspective.CAMERA, 10, 20);
        assertThrows(IOException.class, () -> main.validateTracks(Map.of(AnimationPerspective.CAMERA, camera)));
    }

    @Test
    void emitterRulesGateAndScaleCounts() {
        EmitterRules rules = new EmitterRules();
        Map<String, Double> signals = new java.util.HashMap<>(Map.of("using", 0.0, "power", 2.0));
        RandomSource random = RandomSource.m_216327_();
        // With no rules set, sampleCount returns the base count unchanged.
        assertEquals(3, rules.sampleCount(3, signals::get, random), "no rules: the base count");
        rules.signal = "power";
        rules.values.put("count_per_signal", 1.5F);
        // The signal adds to the base: power 2 * 1.5 per signal plus base 3 gives 6.
        assertEquals(6, rules.sampleCount(3, signals::get, random));
        // The "!" prefix requires the signal to be off. Once using is 1 the count drops to 0.
        rules.require = "!using";
        assertEquals(6, rules.sampleCount(3, signals::get, random));
        signals.put("using", 1.0);
        assertEquals(0, rules.sampleCount(3, signals::get, random));
        rules.require = "";
        rules.event = "using";
        // The rules object remembers the event signal between calls. The first call with using at
        // 1 fires a burst, and the next call, still at 1, returns 0, so the order of calls
        // matters.
        assertEquals(6, rules.sampleCount(3, signals::get, random), "the event's rising edge");
        assertEquals(0, rules.sampleCount(3, signals::get, random), "held on: no new burst");
        rules.event = "";
        // A chance of 0 stops every burst.
        rules.values.put("chance", 0.0F);
        assertEquals(0, rules.sampleCount(3, signals::get, random));
        // A stored NaN reads back as 0, and so does a key never set.
        rules.values.put("chance", Float.NaN);
        assertEquals(0, rules.get("chance"));
        assertEquals(0, rules.get("unknown"));
        signals.put("power", -4.0);
        // A negative signal gives an intensity of 0, not a negative one.
        assertEquals(0, rules.sampleIntensity(signals::get));
    }

    /**
     * Parses the text, expects an IOException, and checks that its message contains the expected
     * fragment, usually a JSON path.
     */
    private static void assertRejected(String json, String expected) {
        IOException error = assertThrows(IOException.class, () -> AnimationProcessor.FILE_CODEC.readText(json));
        assertTrue(error.getMessage().contains(expected), error.getMessage());
    }
}
