package net.albevia.turtlecore.util.sprite;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * Splits the opaque pixels of an image into connected pieces. Seeds are picked among opaque pixels
 * with a seeded Random, then grown together breadth-first over 4-neighbours, so the same image,
 * seed and count always give the same pieces. Opaque islands no seed reaches join the nearest
 * seed's piece.
 */
public final class SpriteFragmenter {
    public record Pixel(int x, int y) {}

    /** Pixels in row order with their inclusive bounds. */
    public record Piece(List<Pixel> pixels, int minX, int minY, int maxX, int maxY) {
        public Piece {
            pixels = List.copyOf(pixels);
        }

        static Piece of(List<Pixel> pixels) {
            List<Pixel> sorted = new ArrayList<>(pixels);
            sorted.sort((a, b) -> a.y() != b.y() ? Integer.compare(a.y(), b.y()) : Integer.compare(a.x(), b.x()));
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (Pixel pixel : sorted) {
                minX = Math.min(minX, pixel.x());
                minY = Math.min(minY, pixel.y());
                maxX = Math.max(maxX, pixel.x());
                maxY = Math.max(maxY, pixel.y());
            }
            return new Piece(sorted, minX, minY, maxX, maxY);
        }
    }

    /** width and height are the fragmented area; the texture size is what UVs divide by. */
    public record Layout(int width, int height, int textureWidth, int textureHeight, List<Piece> pieces) {
        public Layout {
            pieces = List.copyOf(pieces);
        }

        public int pieceCount() {
            return pieces.size();
        }
    }

    /**
     * pixels are ARGB in row order; a pixel counts as opaque when its alpha is above zero. At most
     * count pieces come out, fewer when there are fewer opaque pixels.
     */
    public static Layout create(int width, int height, int[] pixels, long seed, int count) {
        if (width <= 0 || height <= 0 || pixels == null || pixels.length != width * height || count <= 0) {
            throw new IllegalArgumentException("Invalid sprite size, pixels or piece count");
        }
        List<Integer> opaque = new ArrayList<>();
        for (int index = 0; index < pixels.length; index++) {
            if (pixels[index] >>> 24 != 0) opaque.add(index);
        }
        if (opaque.isEmpty()) throw new IllegalArgumentException("Sprite has no opaque pixels");

        Random random = new Random(seed);
        int pieceCount = Math.min(count, opaque.size());
        int[] owner = new int[pixels.length];
        Arrays.fill(owner, -1);
        int[] seedIndex = new int[pieceCount];
        Deque<Integer> frontier = new ArrayDeque<>();
        List<Integer> candidates = new ArrayList<>(opaque);
        for (int piece = 0; piece < pieceCount; piece++) {
            int index = candidates.remove(random.nextInt(candidates.size()));
            seedIndex[piece] = index;
            owner[index] = piece;
            frontier.add(index);
        }
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!frontier.isEmpty()) {
            int index = frontier.poll();
            int x = index % width;
            int y = index / width;
            for (int[] step : steps) {
                int nx = x + step[0];
                int ny = y + step[1];
                if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                int next = ny * width + nx;
                if (owner[next] == -1 && pixels[next] >>> 24 != 0) {
                    owner[next] = owner[index];
                    frontier.add(next);
                }
            }
        }

        List<List<Pixel>> groups = new ArrayList<>();
        for (int piece = 0; piece < pieceCount; piece++) groups.add(new ArrayList<>());
        for (int index : opaque) {
            int piece = owner[index] != -1 ? owner[index] : nearestSeed(index, seedIndex, width);
            groups.get(piece).add(new Pixel(index % width, index / width));
        }
        List<Piece> pieces = new ArrayList<>();
        for (List<Pixel> group : groups) {
            if (!group.isEmpty()) pieces.add(Piece.of(group));
        }
        return new Layout(width, height, width, height, pieces);
    }

    /** The whole sprite as one piece: every pixel of every piece. */
    public static Piece assemble(Layout layout) {
        List<Pixel> pixels = new ArrayList<>();
        for (Piece piece : layout.pieces()) pixels.addAll(piece.pixels());
        if (pixels.isEmpty()) throw new IllegalArgumentException("Layout has no pixels");
        return Piece.of(pixels);
    }

    private static int nearestSeed(int index, int[] seedIndex, int width) {
        int x = index % width;
        int y = index / width;
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int piece = 0; piece < seedIndex.length; piece++) {
            long dx = x - seedIndex[piece] % width;
            long dy = y - seedIndex[piece] / width;
            long distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = piece;
            }
        }
        return best;
    }
}
