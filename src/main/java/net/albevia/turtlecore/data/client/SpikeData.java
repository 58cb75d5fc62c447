package net.albevia.turtlecore.data.client;

import net.minecraft.resources.ResourceLocation;

/**
 * One ground-spike variant as drawn: its quad size and texture plus the fixed jitter it was given
 * when the layout was built.
 */
public record SpikeData(float width, float height, ResourceLocation texture, float zTranslationOffset,
                        float xAngleOffsetDegrees, float yAngleOffsetDegrees, float zAngleOffsetDegrees) {
}
