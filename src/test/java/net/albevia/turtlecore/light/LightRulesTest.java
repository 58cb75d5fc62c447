/*
 * Unit-checks the lighting rules without a running game. It covers point samples with linear
 * falloff, light profiles for water, flame and breathing, and the block light field's flood fill
 * through opacity and blocked faces. It also covers packed colour cells, trilinear sampling with
 * edge coverage, and the parsing of colours and client config entries. Each test builds its own
 * values, and only the shared packed white emitter crosses tests.
 */
package net.albevia.turtlecore.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.light.client.BlockLightField;
import net.albevia.turtlecore.light.client.LightSample;

/** The rules the lighting jobs rest on: sampling and falloff, the field's flood fill, colours and config entries. */
class LightRulesTest {
    /**
     * A packed level-15 white, non-flame emitter cell, used to seed flood fills.
     */
    private static final int WHITE = BlockLightField.pack(LightEmission.white(15), false);

    @Test
    void sampleFallsOffLinearlyAndProfilesFollowWaterFlameAndBreathing() {
        LightSample sample = new LightSample(new Vec3(0, 0, 0), LightEmission.of(12, 0xFF8000), 8);
        // Brightness 12 and radius 8 at distance 2 gives 12 × (1 − 2/8) = 9.
        assertEquals(9.0, sample.sampleBrightness(2, 0, 0), 1e-9);
        // At distance equal to the radius the light has fallen off to zero.
        assertEquals(0.0, sample.sampleBrightness(0, 8, 0));
        // Each channel is the level scaled by the colour byte: green 0x80 = 128 gives 12 × 128 /
        // 255.
        assertEquals(12 * 128 / 255.0, sample.emission().green(), 1e-9);
        assertEquals(0xFF8000, sample.emission().getColorRgb());
        // Changing brightness keeps the stored colour.
        assertEquals(0xFF8000, sample.withBrightness(6).emission().getColorRgb());
        // Level 20 is clamped to the maximum 15.
        assertEquals(15.0, LightEmission.of(20, 0xFFFFFF).red());
        // A zero, negative, NaN or above-32 radius is rejected.
        for (double radius : new double[]{0, -1, 32.5, Double.NaN}) {
            assertThrows(IllegalArgumentException.class, () -> new LightSample(new Vec3(0, 0, 0), 5, radius));
        }
        assertThrows(IllegalArgumentException.class, () -> new LightSample(new Vec3(Double.NaN, 0, 0), 5, 4));
        // A shift of 0.05 blocks is below the visible threshold and 0.2 is above it, so the
        // threshold lies between them.
        assertFalse(sample.isVisiblyDifferent(new LightSample(new Vec3(0.05, 0, 0), sample.emission(), 8)));
        assertTrue(sample.isVisiblyDifferent(new LightSample(new Vec3(0.2, 0, 0), sample.emission(), 8)));
        assertTrue(sample.isVisiblyDifferent(sample.withEmission(LightEmission.white(12))));
        // A null previous sample always counts as different.
        assertTrue(sample.isVisiblyDifferent(null));

        LightProfile dry = new LightProfile(10, 0xFFFFFF, LightProfile.Water.DRY, false);
        LightProfile submerged = new LightProfile(10, 0x0000FF, LightProfile.Water.SUBMERGED, false);
        // The first argument is the in-water flag: a DRY profile goes DARK in water and a
        // SUBMERGED one goes DARK out of it.
        assertSame(LightEmission.DARK, dry.sample(true, 0, 0));
        assertEquals(10.0, dry.sample(false, 0, 0).getBrightness());
        assertSame(LightEmission.DARK, submerged.sample(false, 0, 0));
        // A pure blue 0x0000FF colour puts the whole level 10 into the blue channel.
        assertEquals(10.0, submerged.sample(true, 0, 0).blue());
        LightProfile flame = new LightProfile(10, 0xFFFFFF, LightProfile.Water.ANY, true);
        // Steps of 0.37 over ten seconds probe the flame at uneven times with seed 42.
        for (double t = 0; t < 10; t += 0.37) {
            double value = flame.sample(false, t, 42).getBrightness();
            assertTrue(value >= 9.2 && value <= 10.0, "flame " + value);
            double flicker = LightProfile.flickering(t, 10, 0.3, 8);
            // The floor 7.0 equals 10 × (1 − 0.3).
            assertTrue(flicker >= 7.0 && flicker <= 10.0, "flicker " + flicker);
        }
        // Both points fit a sine wave between 4 and 10 over a period of 3: the midpoint 7 at time
        // 0 and the peak 10 a quarter period later, at 0.75.
        assertEquals(7.0, LightProfile.breathing(0, 10, 4, 3), 1e-9);
        assertEquals(10.0, LightProfile.breathing(0.75, 4, 10, 3), 1e-9);
        // A brightness above 15 is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new LightProfile(15.5, 0xFFFFFF));
    }

    @Test
    void fieldFloodFillLosesALevelPerBlockStopsAtWallsAndFacesAndKeepsHue() {
        // A level-15 emitter in a row of air: one level per block, then a half-level tail and dark.
        int[] emit = new int[18];
        emit[0] = WHITE;
        // The field is 18×1×1 from the origin, and the emission, opacity and face arrays each hold
        // one entry per cell.
        BlockLightField row = BlockLightField.build(0, 0, 0, 18, 1, 1, emit, new byte[18], new byte[18]);
        for (int i = 0; i <= 14; i++) assertEquals(15 - i, row.sampleBrightness(i + 0.5, 0.5, 0.5), 1e-9, "cell " + i);
        // Cell 15 is the tail after level 1 and holds 8/17 rather than a whole level.
        assertEquals(8 / 17.0, row.sampleBrightness(15.5, 0.5, 0.5), 1e-9);
        assertEquals(0.0, row.sampleBrightness(16.5, 0.5, 0.5));
        assertTrue(row.hasLight());

        // Opacity 3 costs three levels; opacity 15 stops the light and marks the cell opaque.
        byte[] opacity = new byte[6];
        opacity[2] = 3;
        opacity[4] = 15;
        BlockLightField walled = BlockLightField.build(0, 0, 0, 6, 1, 1, new int[]{WHITE, 0, 0, 0, 0, 0}, opacity, new byte[6]);
        // Cell 1 has 14, then cell 2 with opacity 3 gives 14 − 3 = 11.
        assertEquals(11.0, walled.sampleBrightness(2.5, 0.5, 0.5), 1e-9);
        assertEquals(10.0, walled.sampleBrightness(3.5, 0.5, 0.5), 1e-9);
        assertEquals(0.0, walled.sampleBrightness(5.5, 0.5, 0.5));
        // A negative cell value marks an opaque cell.
        assertTrue(walled.getCell(4, 0, 0) < 0);

        // The neighbour's facing side blocks entry; an emitter's own blocked side does not; a
        // non-emitter's blocked side stops light leaving it.
        byte[] faces = new byte[4];
        // In these rows bit 0 acts as the −x face and bit 1 as the +x face.
        faces[0] = 1 << 1;
        faces[2] = 1 << 1;
        BlockLightField sided = BlockLightField.build(0, 0, 0, 4, 1, 1, new int[]{WHITE, 0, 0, 0}, new byte[4], faces);
        // Cell 2's +x face does not stop light entering from −x, so cell 2 reaches 13, while cell
        // 3 stays dark.
        assertEquals(13.0, sided.sampleBrightness(2.5, 0.5, 0.5), 1e-9);
        assertEquals(0.0, sided.sampleBrightness(3.5, 0.5, 0.5));
        faces = new byte[4];
        faces[1] = 1;
        // Cell 1's −x face faces the emitter and blocks entry, so that cell stays at 0.
        assertEquals(0, BlockLightField.build(0, 0, 0, 4, 1, 1, new int[]{WHITE, 0, 0, 0}, new byte[4], faces).getCell(1, 0, 0));

        // Colour keeps its hue while dimming; two emitters merge per channel; flame halves into bits 0-6.
        int orange = BlockLightField.pack(new LightEmission(15, 5, 0), true);
        int blue = BlockLightField.pack(new LightEmission(0, 0, 15), false);
        // The field starts at x = 10, so the orange flame emitter sits at 10 and the blue one at
        // 14.
        BlockLightField mixed = BlockLightField.build(10, 0, 0, 5, 1, 1, new int[]{orange, 0, 0, 0, blue}, new byte[5], new byte[5]);
        int next = mixed.getCell(11, 0, 0);
        // Red sits in bits 0–7: one block away, 255 × 14/15 = 238.
        assertEquals(238, next & 255);
        // Green in bits 8–15: the emitter's 5/15 is 85, and 85 × 14/15 ≈ 79.
        assertEquals(79, next >>> 8 & 255);
        // The top bits hold the flame share, half of red's 238, which is 119.
        assertEquals(119, next >>> 24);
        int middle = mixed.getCell(12, 0, 0);
        // Two blocks from each emitter, red and the blue in bits 16–23 both come to 255 × 13/15 =
        // 221.
        assertEquals(221, middle & 255);
        assertEquals(221, middle >>> 16 & 255);
        // x = 9 lies before the field's origin and reads 0.
        assertEquals(0, mixed.getCell(9, 0, 0));

        // Trilinear sampling skips opaque cells; coverage fades over the outer 8 blocks.
        double[] channels = new double[3];
        // x = 4.0 lies between cell 3 at 10 and opaque cell 4; the opaque cell is left out of the
        // blend, so 10 comes back unchanged.
        walled.sampleUnfaded(4.0, 0.5, 0.5, channels);
        assertEquals(10.0, channels[0], 1e-9);
        BlockLightField cube = BlockLightField.build(0, 0, 0, 20, 20, 20, new int[8000], new byte[8000], new byte[8000]);
        // Coverage fades over 8 blocks from the edge: 2 blocks in gives 2/8 = 0.25.
        assertEquals(0.25, cube.sampleCoverage(2, 10, 10), 1e-9);
        assertEquals(0.0, cube.sampleCoverage(-1, 10, 10));
        // All-zero emission leaves the field with no light.
        assertFalse(cube.hasLight());
        // Array lengths must equal the cell count: 7 emission entries for 8 cells is refused.
        assertThrows(IllegalArgumentException.class, () -> BlockLightField.build(0, 0, 0, 2, 2, 2, new int[7], new byte[8], new byte[8]));
    }

    @Test
    void coloursAndClientConfigEntriesParseOrAreRejected() {
        assertEquals(0xFF8800, JsonValues.parseColor("#ff8800"));
        // JsonValues wants the '#', while LightEmission takes bare hex.
        assertEquals(0xFF8800, LightEmission.parseColor("FF8800"));
        // Wrong length, a name, non-hex digits and null are all refused.
        for (String bad : new String[]{"#ff880", "#ff88000", "red", "#GG0000", null}) {
            assertThrows(IllegalArgumentException.class, () -> JsonValues.parseColor(bad), String.valueOf(bad));
        }
        assertTrue(TurtleClientConfig.isValidColor("#00FF00"));
        // A config value must be the text form, and an integer is not valid.
        assertFalse(TurtleClientConfig.isValidColor(0x00FF00));
        // Formatting pads to six upper-case hex digits after '#'.
        assertEquals("#0A0B0C", JsonValues.formatColor(0x0A0B0C));

        // Surrounding spaces are trimmed, and the flag true maps to the DRY profile.
        TurtleClientConfig.ItemLightOverride torch = TurtleClientConfig.parseItemLightOverride(" minecraft:torch = 14,true ");
        assertEquals("minecraft:torch", torch.item().toString());
        assertEquals(14.0, torch.profile().brightness());
        assertEquals(LightProfile.Water.DRY, torch.profile().water());
        assertEquals(LightProfile.Water.ANY, TurtleClientConfig.parseItemLightOverride("minecraft:torch=7,false").profile().water());
        // Refused entries: a trailing comma, upper-case TRUE, above 15, negative, non-numeric, no
        // '=', two '=', a malformed id, and an extra field.
        for (String bad : new String[]{"minecraft:torch=7,", "minecraft:torch=7,TRUE", "minecraft:torch=16",
                "minecraft:torch=-1", "minecraft:torch=x", "minecraft:torch", "a=b=c", "Bad Id=3", "minecraft:torch=1,true,false"}) {
            assertFalse(TurtleClientConfig.isValidItemLightOverride(bad), bad);
        }
        assertEquals(0xFF0000, TurtleClientConfig.parseItemColorOverride("minecraft:torch = #FF0000").color());
        // A colour override needs exactly one '=', a full #RRGGBB, and a non-empty id.
        for (String bad : new String[]{"minecraft:torch=#FF0000=", "minecraft:torch=FF00", "=#FF0000"}) {
            assertFalse(TurtleClientConfig.isValidItemColorOverride(bad), bad);
        }
        assertTrue(TurtleClientConfig.isValidRegistryId("minecraft:zombie"));
        assertFalse(TurtleClientConfig.isValidRegistryId(" "));
    }
}
