/*
 * Keeps per-thread state for item rendering: a stack of entries, each holding an item stack, a
 * display context, a buffer source and a lazily created glint batch. It also keeps an optional
 * record of the ground item entity being drawn. push and pop bracket each item render, and pop
 * draws that entry's glints after flushing TintRenderer. withCleanup and clear instead discard
 * leftover entries by closing their batches without drawing. The stack's thread-local is removed
 * whenever it empties, so no entry outlives the outermost render.
 */
package net.albevia.turtlecore.client.renderer;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.renderer.buffer.RenderBatch;

public final class ItemRenderContext {
    /**
     * Re-created on demand after removal; getCurrent on a removed or empty stack returns null.
     */
    private static final ThreadLocal<Deque<Entry>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Null when no ground-entity render is in progress.
     */
    private static final ThreadLocal<SurfaceEntry> SURFACE = new ThreadLocal<>();

    /**
     * Runs render, then unwinds any entries it pushed but did not pop, closing their glints
     * without drawing; entries present before the call stay.
     */
    public static void withCleanup(Runnable render) {
        Deque<Entry> entries = STACK.get();
        int previousDepth = entries.size();
        try {
            render.run();
        } finally {
            // Fetched again because render may have emptied the stack and removed the
            // thread-local, leaving the earlier deque reference detached.
            entries = STACK.get();
            while (entries.size() > previousDepth) {
                Entry entry = entries.pop();
                if (entry.glints != null) {
                    entry.glints.close();
                }
            }
            if (entries.isEmpty()) {
                STACK.remove();
            }
        }
    }

    /**
     * Scopes a ground-entity record around render and restores the outer one afterwards, so nested
     * calls unwind correctly.
     */
    public static void withGroundEntity(
            ItemEntity itemEntity,
            float partialTick,
            Runnable render
    ) {
        SurfaceEntry previous = SURFACE.get();
        SURFACE.set(new SurfaceEntry(itemEntity, partialTick));
        try {
            withCleanup(render);
        } finally {
            if (previous == null) {
                SURFACE.remove();
            } else {
                SURFACE.set(previous);
            }
        }
    }

    /**
     * True only while the top entry is a GROUND render of the very ItemStack instance that
     * m_32055_ returns for the surface entity; the check compares references, so an equal but
     * distinct stack does not match.
     */
    static boolean isGroundItemFullyVisible() {
        SurfaceEntry surface = SURFACE.get();
        Entry itemEntry = getCurrent();
        if (surface == null || itemEntry == null
                || itemEntry.getItemContext() != ItemDisplayContext.GROUND
                || itemEntry.getItemStack() != surface.itemEntity.m_32055_()) {
            return false;
        }
        // Visibility is computed once per ground entity render and cached
        if (surface.visible == null) {
            surface.visible = LuminousRenderer.isFullyVisible(
                    surface.itemEntity,
                    surface.partialTick
            );
        }
        return surface.visible;
    }

    /**
     * Must be matched by pop or by an enclosing withCleanup or clear; otherwise the entry and its
     * glints stay on this thread.
     */
    public static void push(
            ItemStack itemStack,
            ItemDisplayContext itemContext,
            MultiBufferSource bufferSource
    ) {
        STACK.get().push(new Entry(itemStack, itemContext, bufferSource));
    }

    /**
     * Popping an empty stack does nothing, and an entry that never requested glints is discarded
     * directly.
     */
    public static void pop() {
        Deque<Entry> entries = STACK.get();
        try {
            if (entries.isEmpty()) {
                return;
            }
            Entry entry = entries.pop();
            if (entry.glints == null) {
                return;
            }
            try (RenderBatch glintBatch = entry.glints) {
                if (!glintBatch.isEmpty()) {
                    // TintRenderer is flushed with the entry's buffer source before the glint
                    // batch draws; an empty batch skips both, and try-with-resources closes the
                    // batch either way.
                    TintRenderer.flush(entry.getBufferSource());
                    glintBatch.draw();
                }
            }
        } finally {
            if (entries.isEmpty()) {
                STACK.remove();
            }
        }
    }

    @Nullable
    public static Entry getCurrent() {
        return STACK.get().peek();
    }

    /**
     * Hard reset: closes every pending glint batch without drawing it and drops both
     * thread-locals.
     */
    public static void clear() {
        for (Entry entry : STACK.get()) {
            if (entry.glints != null) {
                entry.glints.close();
            }
        }
        STACK.remove();
        SURFACE.remove();
    }

    private static final class SurfaceEntry {
        private final ItemEntity itemEntity;
        private final float partialTick;
        /**
         * Cached result of LuminousRenderer.isFullyVisible, null until first requested.
         */
        private Boolean visible;

        private SurfaceEntry(ItemEntity itemEntity, float partialTick) {
            this.itemEntity = itemEntity;
            this.partialTick = partialTick;
        }
    }

    public static final class Entry {
        private final ItemStack itemStack;
        private final ItemDisplayContext itemContext;
        private final MultiBufferSource bufferSource;
        private RenderBatch glints;

        private Entry(
                ItemStack itemStack,
                ItemDisplayContext itemContext,
                MultiBufferSource bufferSource
        ) {
            this.itemStack = itemStack;
            this.itemContext = itemContext;
            this.bufferSource = bufferSource;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public ItemDisplayContext getItemContext() {
            return itemContext;
        }

        public MultiBufferSource getBufferSource() {
            return bufferSource;
        }

        /**
         * Created on first use, so pop flushes and draws only for entries that asked for glints.
         */
        public RenderBatch getGlints() {
            if (glints == null) {
                glints = new RenderBatch();
            }
            return glints;
        }
    }
}
