/*
 * Checks that SpriteFragmenter splits a sprite's opaque pixels into pieces, using only the pure
 * layout API with no game running. A fully opaque 4x4 sprite is cut into 4 pieces, and the test
 * checks that no pixel is shared, each pixel lies inside its piece's bounds, each piece is
 * 4-connected, and the same seed gives an equal layout. It then covers transparent gaps, the cap
 * on piece count and the argument checks. The private helper connected does the connectivity check
 * with a breadth-first search.
 */
package net.albevia.turtlecore.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.albevia.turtlecore.util.sprite.SpriteFragmenter;
import net.albevia.turtlecore.util.sprite.SpriteFragmenter.Pixel;

/** Sprite fragmenting: opaque pixels split into connected, disjoint, repeatable pieces. */
class SpriteFragmentingRulesTest {
    /**
     * The opaque colour used to fill the test sprites; 0 plays the transparent pixel in the
     * islands case.
     */
    private static final int O = 0xFF336699;

    @Test
    void opaquePixelsSplitIntoConnectedDisjointRepeatablePieces() {
        // 4x4 = 16 entries, one per pixel in a row-major array that create reads with the given
        // width and height.
        int[] square = new int[16];
        java.util.Arrays.fill(square, O);
        SpriteFragmenter.Layout layout = SpriteFragmenter.create(4, 4, square, 7L, 4);
        // 16 opaque pixels and 4 requested pieces give exactly 4, so no piece comes out empty.
        assertEquals(4, layout.pieceCount());
        Set<Pixel> seen = new HashSet<>();
        for (SpriteFragmenter.Piece piece : layout.pieces()) {
            for (Pixel pixel : piece.pixels()) {
                // Set.add returns false on a repeat, so a pixel placed in two pieces fails here.
                assertTrue(seen.add(pixel), "pixel in two pieces " + pixel);
                assertTrue(pixel.x() >= piece.minX() && pixel.x() <= piece.maxX() && pixel.y() >= piece.minY() && pixel.y() <= piece.maxY());
            }
            assertTrue(connected(piece.pixels()), "piece not connected " + piece);
        }
        // Disjoint pieces that together hold 16 distinct pixels cover every opaque pixel of the
        // 4x4 sprite.
        assertEquals(16, seen.size());
        // Same size, pixels, seed 7 and piece count must give an equal Layout, so the split
        // depends only on its inputs.
        assertEquals(layout, SpriteFragmenter.create(4, 4, square, 7L, 4));
        SpriteFragmenter.Piece whole = SpriteFragmenter.assemble(layout);
        // The assembled piece spans the whole sprite, from (0,0) to (3,3).
        assertEquals(List.of(0, 0, 3, 3), List.of(whole.minX(), whole.minY(), whole.maxX(), whole.maxY()));
        assertEquals(new Pixel(0, 0), whole.pixels().get(0));

        // Transparent pixels stay out; an island no seed reaches joins the nearest seed's piece.
        int[] islands = {O, O, 0, O, O,
                         O, O, 0, O, O,
                         O, O, 0, O, O};
        // Column 2 is transparent, so the 12 opaque pixels form two 2x3 islands; with one piece,
        // both islands land in it, so that piece is not 4-connected and connected() is not applied
        // here.
        SpriteFragmenter.Layout one = SpriteFragmenter.create(5, 3, islands, 1L, 1);
        assertEquals(1, one.pieceCount());
        assertEquals(12, one.pieces().get(0).pixels().size());
        assertTrue(one.pieces().get(0).pixels().stream().noneMatch(pixel -> pixel.x() == 2));
        // Never more pieces than opaque pixels.
        assertEquals(2, SpriteFragmenter.create(3, 1, new int[]{O, 0, O}, 3L, 5).pieceCount());

        // Rejected because no pixel is opaque: both values have a zero top byte, like the 0
        // treated as transparent above.
        assertThrows(IllegalArgumentException.class, () -> SpriteFragmenter.create(2, 1, new int[]{0x00FFFFFF, 0}, 1L, 2));
        // A piece count of zero is rejected.
        assertThrows(IllegalArgumentException.class, () -> SpriteFragmenter.create(2, 1, new int[]{O, O}, 1L, 0));
        // Rejected because 2x2 needs 4 entries and the array holds 2.
        assertThrows(IllegalArgumentException.class, () -> SpriteFragmenter.create(2, 2, new int[]{O, O}, 1L, 1));
    }

    /**
     * Breadth-first flood fill over 4-neighbours from the first pixel; true when the fill reaches
     * every pixel of the list. The list must not be empty, since get(0) would throw.
     */
    private static boolean connected(List<Pixel> pixels) {
        Set<Pixel> left = new HashSet<>(pixels);
        ArrayDeque<Pixel> queue = new ArrayDeque<>(List.of(pixels.get(0)));
        // The start pixel is taken out of left at once, so it is not queued a second time when a
        // neighbour finds it.
        left.remove(pixels.get(0));
        while (!queue.isEmpty()) {
            Pixel p = queue.poll();
            for (Pixel n : List.of(new Pixel(p.x() + 1, p.y()), new Pixel(p.x() - 1, p.y()), new Pixel(p.x(), p.y() + 1), new Pixel(p.x(), p.y() - 1))) {
                // remove succeeds only for pixels of the piece not yet reached, so each pixel is
                // queued at most once and the loop ends.
                if (left.remove(n)) queue.add(n);
            }
        }
        return left.isEmpty();
    }
}
