/*
 * Builds the block elements of a flat item model from one sprite layer: a 16 by 16 slab between z
 * 7.5 and 8.5 with the sprite on its south and north sides, plus one thin element per run of pixel
 * edges. An edge is counted where a pixel meets a skipped neighbour or the sprite border.
 * createLayer scans every frame into four bitsets, one per side, and addEdges turns each run of
 * set bits into an element. createFace builds every face, expanding its UVs about their centre by
 * the combined shrink ratio.
 */
package net.albevia.turtlecore.client.renderer.model;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

public final class ItemStitching {
    private static final float FORGE_VERTEX_UV_SHRINK_RATIO = 1f / 500f;

    private ItemStitching() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static List<BlockElement> createLayer(int tintIndex, String spriteName, SpriteContents sprite, float vanillaUvShrink) {
        Layer layer = new Layer(tintIndex, spriteName, sprite.m_246492_(), sprite.m_245330_(), vanillaUvShrink);
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        faces.put(Direction.SOUTH, createFace(layer, 0.0f, 0.0f, 16.0f, 16.0f));
        // North U runs from 16 to 0, so the back face shows the sprite mirrored relative to the
        // south face.
        faces.put(Direction.NORTH, createFace(layer, 16.0f, 0.0f, 0.0f, 16.0f));

        List<BlockElement> elements = new ArrayList<>();
        elements.add(new BlockElement(new Vector3f(0.0f, 0.0f, 7.5f), new Vector3f(16.0f, 16.0f, 8.5f), faces, null, true));

        // Each bitset has one bit per pixel. Up and down are indexed row by row (x + y * width),
        // and east and west column by column (y + x * height), so addEdges can scan runs along
        // rows or columns.
        int pixelCount = layer.width() * layer.height();
        BitSet up = new BitSet(pixelCount);
        BitSet down = new BitSet(pixelCount);
        BitSet east = new BitSet(pixelCount);
        BitSet west = new BitSet(pixelCount);

        // Edges from all frames are merged, so an animated sprite gets edge elements for the union
        // of its frames. Pixels for which m_245970_ is true are skipped and count as open
        // neighbours, as does the sprite border.
        sprite.m_245638_().forEach(frameIndex -> {
            for (int y = 0; y < layer.height(); y++) {
                for (int x = 0; x < layer.width(); x++) {
                    if (sprite.m_245970_(frameIndex, x, y)) {
                        continue;
                    }
                    int horizontalIndex = x + y * layer.width();
                    int verticalIndex = y + x * layer.height();
                    if (y == 0 || sprite.m_245970_(frameIndex, x, y - 1)) {
                        up.set(horizontalIndex);
                    }
                    if (y == layer.height() - 1 || sprite.m_245970_(frameIndex, x, y + 1)) {
                        down.set(horizontalIndex);
                    }
                    if (x == layer.width() - 1 || sprite.m_245970_(frameIndex, x + 1, y)) {
                        east.set(verticalIndex);
                    }
                    if (x == 0 || sprite.m_245970_(frameIndex, x - 1, y)) {
                        west.set(verticalIndex);
                    }
                }
            }
        });

        addEdges(elements, layer, Direction.UP, up);
        addEdges(elements, layer, Direction.DOWN, down);
        addEdges(elements, layer, Direction.EAST, east);
        addEdges(elements, layer, Direction.WEST, west);
        return elements;
    }

    private static void addEdges(List<BlockElement> elements, Layer layer, Direction direction, BitSet pixels) {
        boolean horizontalAxis = direction.m_122434_() == Direction.Axis.Y;
        int lineLength = horizontalAxis ? layer.width() : layer.height();
        int pixelCount = layer.width() * layer.height();
        for (int lineStart = 0; lineStart < pixelCount; lineStart += lineLength) {
            int lineEnd = lineStart + lineLength;
            int nextPixel = pixels.nextSetBit(lineStart);
            while (nextPixel >= 0 && nextPixel < lineEnd) {
                int runEnd = Math.min(pixels.nextClearBit(nextPixel), lineEnd);
                elements.add(horizontalAxis
                        ? createHorizontalEdge(layer, direction, nextPixel - lineStart, runEnd - lineStart, lineStart / lineLength)
                        : createVerticalEdge(layer, direction, nextPixel - lineStart, runEnd - lineStart, lineStart / lineLength));
                nextPixel = pixels.nextSetBit(runEnd);
            }
        }
    }

    /**
     * Model y counts upward while texture rows count downward, so row line maps to y from height -
     * line - 1 to height - line. Continuing the example with a 16-pixel sprite, the element spans
     * x 4 to 8 and y 12 to 13, and its face samples texture rows 3 to 4.
     */
    private static BlockElement createHorizontalEdge(Layer layer, Direction direction, int start, int end, int line) {
        float blockScaleX = 16.0f / layer.width();
        float blockScaleY = 16.0f / layer.height();
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        faces.put(direction, createFace(layer, start * blockScaleX, line * blockScaleY, end * blockScaleX, (line + 1) * blockScaleY));
        return new BlockElement(new Vector3f(start * blockScaleX, (layer.height() - line - 1) * blockScaleY, 7.5f),
                new Vector3f(end * blockScaleX, (layer.height() - line) * blockScaleY, 8.5f), faces, null, true);
    }

    /**
     * Here line is a column, and the run start..end maps to y from height - end to height - start.
     * For example, column 2 with rows 0 to 4 of a 16-pixel sprite gives x 2 to 3 and y 12 to 16,
     * and the face's U runs from 3 back to 2.
     */
    private static BlockElement createVerticalEdge(Layer layer, Direction direction, int start, int end, int line) {
        float blockScaleX = 16.0f / layer.width();
        float blockScaleY = 16.0f / layer.height();
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        faces.put(direction, createFace(layer, (line + 1) * blockScaleX, start * blockScaleY, line * blockScaleX, end * blockScaleY));
        return new BlockElement(new Vector3f(line * blockScaleX, (layer.height() - end) * blockScaleY, 7.5f),
                new Vector3f((line + 1) * blockScaleX, (layer.height() - start) * blockScaleY, 8.5f), faces, null, true);
    }

    private static BlockElementFace createFace(Layer layer, float x1, float y1, float x2, float y2) {
        float[] uvs = new float[]{x1, y1, x2, y2};
        // The combined ratio is 1 - (1 - a)(1 - b), which is 1/500 when the vanilla shrink is 0.
        // Each coordinate is pushed away from the centre so that shrinking it toward the centre by
        // that ratio gives back the input: for 0..16 (centre 8) the UVs become about -0.016 and
        // 16.016. Ratios of 0 or below, or 1 or above, leave the UVs unchanged.
        float shrink = 1.0f - (1.0f - layer.uvShrinkRatio()) * (1.0f - FORGE_VERTEX_UV_SHRINK_RATIO);
        if (shrink > 0.0f && shrink < 1.0f) {
            float centerX = (x1 + x2) / 2.0f;
            float centerY = (y1 + y2) / 2.0f;
            float scale = 1.0f - shrink;
            uvs[0] = (x1 - shrink * centerX) / scale;
            uvs[1] = (y1 - shrink * centerY) / scale;
            uvs[2] = (x2 - shrink * centerX) / scale;
            uvs[3] = (y2 - shrink * centerY) / scale;
        }
        return new BlockElementFace(null, layer.tintIndex(), layer.texture(), new BlockFaceUV(uvs, 0));
    }

    private record Layer(int tintIndex, String texture, int width, int height, float uvShrinkRatio) {
    }
}
