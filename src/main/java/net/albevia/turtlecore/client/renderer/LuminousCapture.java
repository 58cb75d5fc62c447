/*
 * Collects glowing outline geometry for an entity's body parts, armor and held items while the
 * entity renders, then draws the glow once the entity is done. beginPartCapture pushes a Frame
 * that asks every registered StyleProvider which body parts get which styles. The render hooks
 * (selectModel, beginArmor and wrapArmorBuffer, beginModelPart, captureArms, captureAttachment,
 * withItemCapture and captureBakedItem) look only at the top frame, check that it belongs to the
 * entity and that the part has a style, and replay the geometry into that part's batches.
 * finishPartCapture pops the frame, submits every captured part and closes it, and
 * withCaptureCleanup and clear unwind frames that a failed render left behind.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;
import net.albevia.turtlecore.client.renderer.buffer.RenderBatch;
import net.albevia.turtlecore.effect.style.ColorGradient;
import net.albevia.turtlecore.effect.style.LuminousStyle;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Has no instance state; every method works on the static frame stack, and only its top frame is
 * read or changed.
 */
final class LuminousCapture {
    /**
     * Newest frame on top, so a nested entity render gets its own frame and the outer frame comes
     * back into view when the inner one is popped.
     */
    private static final Deque<Frame> FRAMES = new ArrayDeque<>();
    /**
     * Insertion order fixes the order in which styles for one body part are gathered;
     * re-registering an existing id swaps the provider but keeps its place.
     */
    private static final Map<ResourceLocation, LuminousRenderer.StyleProvider> PROVIDERS = new LinkedHashMap<>();

    /**
     * A null id or provider throws with that name; only frames created afterwards see the change,
     * because a Frame reads the providers once, in its constructor.
     */
    static void registerParts(ResourceLocation id, LuminousRenderer.StyleProvider provider) {
        PROVIDERS.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(provider, "provider"));
    }

    /**
     * An unknown id is ignored; frames already on the stack keep the styles they collected.
     */
    static void unregisterParts(ResourceLocation id) {
        PROVIDERS.remove(id);
    }

    /**
     * Returns false when the top frame is not an active frame for this entity or the part has no
     * style; returns true once the model is handed to captureModel, even if captureModel then
     * skips it.
     */
    static boolean captureAttachment(LivingEntity entity,
                                     LuminousRenderer.BodyPart part,
                                     ResourceLocation texture,
                                     PoseStack pose,
                                     ModelPart model) {
        Frame frame = getCurrentFrame(entity);
        if (frame == null || !frame.isSelected(part)) {
            return false;
        }
        frame.captureModel(part, model, texture, pose);
        return true;
    }

    /**
     * Pushes even when no provider gives a style, so every call needs a matching finishPartCapture
     * or an enclosing withCaptureCleanup to pop the inactive frame.
     */
    static void beginPartCapture(LivingEntity entity, float partialTick, boolean firstPerson) {
        FRAMES.push(new Frame(entity, partialTick, firstPerson));
    }

    /**
     * Any frame pushed inside render but not finished is popped and closed, even if render throws.
     * Example: with 1 frame before and 3 after, two frames are closed and the stack is back to 1.
     */
    static void withCaptureCleanup(Runnable render) {
        int previousDepth = FRAMES.size();
        try {
            render.run();
        } finally {
            while (FRAMES.size() > previousDepth) {
                FRAMES.pop().close();
            }
        }
    }

    /**
     * Stores a copy, so later changes to the caller's matrix don't move the root; applies to the
     * top frame whatever its entity, and does nothing on an empty stack.
     */
    static void setRenderRoot(Matrix4f root) {
        Frame frame = FRAMES.peek();
        if (frame != null) {
            frame.renderRoot = new Matrix4f(root);
        }
    }

    /**
     * Null when there is no frame or no root was set; the matrix returned is the frame's own
     * instance.
     */
    @Nullable
    static Matrix4f getRenderRoot() {
        Frame frame = FRAMES.peek();
        return frame == null ? null : frame.renderRoot;
    }

    /**
     * Saves the top frame's item state and restores it afterwards, so once this item is done,
     * model parts no longer feed an item part or texture it set.
     */
    static void withItemCapture(
            MultiBufferSource source,
            LivingEntity entity,
            ItemDisplayContext displayContext,
            PoseStack pose,
            Consumer<MultiBufferSource> render
    ) {
        Frame frame = FRAMES.peek();
        LuminousRenderer.BodyPart previousPart = frame == null ? null : frame.itemPart;
        ResourceLocation previousTexture = frame == null ? null : frame.itemTexture;
        int previousDepth = frame == null ? 0 : frame.partDepth;
        // Restoring in finally means a throwing item render can't leave itemPart set, which would
        // make beginModelPart capture later body geometry as item glow.
        try {
            render.accept(wrapItemBuffer(source, entity, displayContext, pose));
        } finally {
            if (frame != null) {
                frame.itemPart = previousPart;
                frame.itemTexture = previousTexture;
                frame.partDepth = previousDepth;
            }
        }
    }

    static void finishPartCapture(MultiBufferSource source) {
        Frame frame = FRAMES.pop();
        try {
            for (List<CapturedPart> parts : frame.parts.values()) {
                for (CapturedPart part : parts) {
                    part.render(source);
                }
            }
        } finally {
            frame.close();
        }
    }

    static void clear() {
        while (!FRAMES.isEmpty()) {
            FRAMES.pop().close();
        }
    }

    /**
     * Returns the source unchanged unless the top frame is active for this entity, the context
     * passes the hand test and the matching item part has a style; otherwise marks the item part,
     * positions it and returns a source that sends suitable vertices to the mask batches as well.
     */
    private static MultiBufferSource wrapItemBuffer(MultiBufferSource source,
                                                    LivingEntity entity,
                                                    ItemDisplayContext displayContext,
                                                    PoseStack pose) {
        Frame frame = getCurrentFrame(entity);
        // Only a true m_269069_ result or one of the two third-person hand contexts gets past this
        // test.
        if (frame == null
                || !(displayContext.m_269069_()
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
            return source;
        }

        // Both left-hand contexts give LEFT_ITEM and every other context that passed the test
        // gives RIGHT_ITEM, so FIRST_PERSON_RIGHT_HAND and THIRD_PERSON_RIGHT_HAND share one part.
        LuminousRenderer.BodyPart part = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                ? LuminousRenderer.BodyPart.LEFT_ITEM
                : LuminousRenderer.BodyPart.RIGHT_ITEM;
        if (!frame.isSelected(part)) {
            return source;
        }

        frame.itemPart = part;
        // No model is passed, so local styles are placed at the item pose; the root is set only
        // the first time the part is positioned in this frame, and later items in that hand reuse
        // it.
        List<CapturedPart> parts = frame.positionParts(part, pose, null);
        // Runs on each buffer request and always writes to the frame found at wrap time, not to
        // whatever frame is on top later.
        return renderType -> {
            VertexConsumer delegate = source.m_6299_(renderType);
            // Buffers of any other vertex format, or whose texture can't be resolved, are passed
            // through untouched.
            if (renderType.m_110508_() != DefaultVertexFormat.f_85812_) {
                return delegate;
            }
            Optional<ResourceLocation> texture = RenderTypeTextureResolver.getTexture(renderType);
            if (texture.isEmpty()) {
                return delegate;
            }
            // Remembered so that beginModelPart can capture model-based items with the same
            // texture.
            frame.itemTexture = texture.get();
            return CapturedPart.mask(parts, delegate, texture.get());
        };
    }

    /**
     * Wraps only while an item part is active, outside a replay and outside an outline render. The
     * capturing check keeps the replayed geometry from being recorded again through this same
     * wrapper.
     */
    static VertexConsumer captureBakedItem(VertexConsumer delegate, PoseStack pose, boolean flat) {
        Frame frame = FRAMES.peek();
        if (frame == null || frame.itemPart == null || frame.capturing || LuminousRenderer.renderingOutline) {
            return delegate;
        }
        return new VertexConsumerWrapper(delegate) {
            @Override
            public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightnesses,
                                    float red, float green, float blue, float alpha,
                                    int[] lightmap, int packedOverlay, boolean readExistingColor) {
                // The real quad is written first, so the visible item looks the same whether or
                // not it is captured.
                parent.putBulkData(pose, quad, brightnesses, red, green, blue, alpha, lightmap, packedOverlay, readExistingColor);
                // Reads itemPart for each quad, so quads go to whichever hand's parts are current
                // when they arrive, using the texture taken from the quad's sprite.
                frame.capture(frame.parts.get(frame.itemPart), quad.m_173410_().m_247685_(), (vertexConsumer, pass) -> {
                    // Flat items draw their outline pass with renderLuminousQuad instead of a
                    // grown copy of the quad.
                    if (flat && pass.type() == LuminousRenderer.PassType.OUTLINE) {
                        ItemGlowGeometry.renderLuminousQuad(quad, pose, vertexConsumer);
                        return;
                    }
                    // Outline passes grow the quad by the pass's outline width around the point
                    // (0.5, 0.5, 0.5); every other pass replays the quad as it is.
                    BakedQuad resolvedQuad = pass.type() == LuminousRenderer.PassType.OUTLINE
                            ? ItemGlowGeometry.expandQuad(quad, new Vector3f(0.5F), pass.outlineWidth())
                            : quad;
                    vertexConsumer.putBulkData(pose, resolvedQuad, brightnesses, red, green, blue, alpha, lightmap, packedOverlay, readExistingColor);
                });
            }
        };
    }

    /**
     * Returns false when the player has no active frame or the arm's part has no style. A positive
     * f_104200_ on the arm picks LEFT_ARM and zero or negative picks RIGHT_ARM; for example 5.0
     * gives LEFT_ARM and -5.0 gives RIGHT_ARM.
     */
    static boolean captureArms(AbstractClientPlayer player,
                               PoseStack pose,
                               ModelPart arm,
                               ModelPart overlay) {
        Frame frame = getCurrentFrame(player);
        if (frame == null) {
            return false;
        }

        LuminousRenderer.BodyPart part = arm.f_104200_ > 0.0F
                ? LuminousRenderer.BodyPart.LEFT_ARM
                : LuminousRenderer.BodyPart.RIGHT_ARM;
        if (!frame.isSelected(part)) {
            return false;
        }

        // Both models go into the same part, and since a part is positioned only once per frame,
        // the overlay uses the root matrix worked out for the arm.
        frame.captureModel(part, arm, player.m_108560_(), pose);
        frame.captureModel(part, overlay, player.m_108560_(), pose);
        return true;
    }

    /**
     * Builds the model-part lookup that beginModelPart uses for the body model about to render;
     * keys are compared by identity. Models that aren't humanoid get an empty but mutable map.
     */
    static void selectModel(LivingEntity entity, Model model, ResourceLocation texture) {
        Frame frame = getCurrentFrame(entity);
        if (frame == null) {
            return;
        }
        frame.modelParts = model instanceof HumanoidModel<?> humanoid
                ? collectHumanoidParts(humanoid)
                : new IdentityHashMap<>();
        frame.modelTexture = texture;
        // The player model's extra layers map to the same body parts as the base limbs, so a limb
        // and its layer glow as one part.
        if (model instanceof PlayerModel<?> player) {
            frame.modelParts.put(player.f_103374_, LuminousRenderer.BodyPart.LEFT_ARM);
            frame.modelParts.put(player.f_103375_, LuminousRenderer.BodyPart.RIGHT_ARM);
            frame.modelParts.put(player.f_103376_, LuminousRenderer.BodyPart.LEFT_LEG);
            frame.modelParts.put(player.f_103377_, LuminousRenderer.BodyPart.RIGHT_LEG);
            frame.modelParts.put(player.f_103378_, LuminousRenderer.BodyPart.BODY);
        }
    }

    /**
     * Replaces any earlier armor lookup; a non-humanoid armor model gets an empty map, so none of
     * its parts are captured.
     */
    static void beginArmor(LivingEntity entity, Model model) {
        Frame frame = getCurrentFrame(entity);
        if (frame != null) {
            frame.armorParts = model instanceof HumanoidModel<?> humanoid
                    ? collectHumanoidParts(humanoid)
                    : Map.of();
        }
    }

    /**
     * Every buffer request resets armorTexture: it is set only when the render type equals
     * m_110431_ built from its own texture, and is null otherwise, so parts drawn with any other
     * type are not captured as armor.
     */
    static MultiBufferSource wrapArmorBuffer(MultiBufferSource source, LivingEntity entity) {
        Frame frame = getCurrentFrame(entity);
        if (frame == null) {
            return source;
        }
        return renderType -> {
            Optional<ResourceLocation> texture = RenderTypeTextureResolver.getTexture(renderType);
            frame.armorTexture = texture.isPresent() && renderType == RenderType.m_110431_(texture.get())
                    ? texture.get()
                    : null;
            return source.m_6299_(renderType);
        };
    }

    /**
     * Acts on the top frame whatever its entity, so the parts that follow fall back to the body
     * model lookup.
     */
    static void finishArmor() {
        Frame frame = FRAMES.peek();
        if (frame == null) {
            return;
        }
        frame.armorParts = Map.of();
        frame.armorTexture = null;
    }

    /**
     * Called as each model part renders. A part in the armor lookup is captured with the armor
     * texture and is then skipped for the body lookup, so one part is never captured twice.
     */
    static void beginModelPart(ModelPart part, PoseStack pose) {
        Frame frame = FRAMES.peek();
        if (frame == null || !frame.active || frame.capturing || LuminousRenderer.renderingOutline) {
            return;
        }
        if (frame.armorTexture != null && frame.armorParts.containsKey(part)) {
            frame.captureModel(frame.armorParts.get(part), part, frame.armorTexture, pose);
        } else if (frame.modelTexture != null && frame.modelParts.containsKey(part)) {
            frame.captureModel(frame.modelParts.get(part), part, frame.modelTexture, pose);
        }
        // Only the outermost model part of an item captures geometry; nested parts render with it.
        if (frame.itemPart != null && frame.partDepth++ == 0 && frame.itemTexture != null) {
            // The replay draws this same part with the pose given here, using the frame's item
            // texture.
            frame.capture(frame.parts.get(frame.itemPart), frame.itemTexture,
                    (consumer, pass) -> part.m_104301_(pose, consumer, 0xf000f0, OverlayTexture.f_118083_));
        }
    }

    /**
     * Uses the same conditions as the increment in beginModelPart, so a part skipped there is not
     * counted here.
     */
    static void finishModelPart() {
        Frame frame = FRAMES.peek();
        if (frame != null
                && frame.itemPart != null
                && !frame.capturing
                && !LuminousRenderer.renderingOutline) {
            frame.partDepth--;
        }
    }

    /**
     * Two different model parts both map to HEAD; the identity map keeps them as separate keys
     * even if the parts would compare equal.
     */
    private static Map<ModelPart, LuminousRenderer.BodyPart> collectHumanoidParts(HumanoidModel<?> model) {
        Map<ModelPart, LuminousRenderer.BodyPart> parts = new IdentityHashMap<>();
        parts.put(model.f_102808_, LuminousRenderer.BodyPart.HEAD);
        parts.put(model.f_102809_, LuminousRenderer.BodyPart.HEAD);
        parts.put(model.f_102810_, LuminousRenderer.BodyPart.BODY);
        parts.put(model.f_102812_, LuminousRenderer.BodyPart.LEFT_ARM);
        parts.put(model.f_102811_, LuminousRenderer.BodyPart.RIGHT_ARM);
        parts.put(model.f_102814_, LuminousRenderer.BodyPart.LEFT_LEG);
        parts.put(model.f_102813_, LuminousRenderer.BodyPart.RIGHT_LEG);
        return parts;
    }

    /**
     * Null unless the top frame is active and belongs to this very entity instance; a frame
     * further down the stack is never used, even if it belongs to the same entity.
     */
    @Nullable
    private static Frame getCurrentFrame(LivingEntity entity) {
        Frame frame = FRAMES.peek();
        return frame == null || frame.livingEntity != entity || !frame.active ? null : frame;
    }

    /**
     * Capture state for one entity render: styles and captured parts per body part, plus the
     * model, armor and item context the hooks need.
     */
    private static final class Frame {
        private final LivingEntity livingEntity;
        private final boolean active;
        private final float ageTicks;
        private final boolean feetVisible;

        /**
         * Kept in step with parts: entry i of parts for a body part is built from entry i of its
         * styles, which positionParts relies on.
         */
        private final Map<LuminousRenderer.BodyPart, List<LuminousRenderer.PartStyle>> styles =
                new EnumMap<>(LuminousRenderer.BodyPart.class);
        private final Map<LuminousRenderer.BodyPart, List<CapturedPart>> parts =
                new EnumMap<>(LuminousRenderer.BodyPart.class);
        /**
         * Body parts whose root matrices are already set in this frame.
         */
        private final Set<LuminousRenderer.BodyPart> positioned = EnumSet.noneOf(LuminousRenderer.BodyPart.class);
        /**
         * Both lookups start as empty immutable maps, so lookups are safe before selectModel or
         * beginArmor runs.
         */
        private Map<net.minecraft.client.model.geom.ModelPart, LuminousRenderer.BodyPart> modelParts = Map.of();
        private ResourceLocation modelTexture;
        private Map<net.minecraft.client.model.geom.ModelPart, LuminousRenderer.BodyPart> armorParts = Map.of();
        /**
         * True while geometry is replayed into batches, so the hooks set off by that replay don't
         * record it again.
         */
        private boolean capturing;
        private LuminousRenderer.BodyPart itemPart;
        /**
         * How deeply model parts are nested inside the current item; only depth 0 is captured.
         */
        private int partDepth;
        private ResourceLocation itemTexture;
        private ResourceLocation armorTexture;
        private Matrix4f renderRoot;

        /**
         * Styles are read once here; providers registered later don't change this frame.
         */
        private Frame(LivingEntity entity, float partialTick, boolean firstPerson) {
            this.livingEntity = entity;
            this.ageTicks = entity.f_19797_ + partialTick;

            LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
            // No styles are collected while EntitySnapshotRenderer reports capturing, or when
            // there is a local player and m_20177_ holds for it; the frame is then inactive.
            if (!EntitySnapshotRenderer.isCapturing()
                    && (localPlayer == null || !entity.m_20177_(localPlayer))) {
                for (LuminousRenderer.StyleProvider provider : PROVIDERS.values()) {
                    provider.styles(entity, partialTick, firstPerson)
                            .forEach((bodyPart, style) -> styles.computeIfAbsent(
                                    bodyPart,
                                    ignored -> new ArrayList<>()
                            ).add(style));
                }
            }
            // Active only if some provider returned at least one style.
            this.active = !styles.isEmpty();
            // areFeetVisible is consulted only when the frame is active and a leg has a style.
            this.feetVisible = active
                    && (isSelected(LuminousRenderer.BodyPart.LEFT_LEG)
                    || isSelected(LuminousRenderer.BodyPart.RIGHT_LEG))
                    && LuminousRenderer.areFeetVisible(entity, partialTick);

            // Makes one CapturedPart per style, starting with an identity root and a zero plane
            // until positionParts sets them; only leg parts take the feet flag.
            styles.forEach((part, styles) -> {
                List<CapturedPart> created = new ArrayList<>();
                boolean feetPart = part == LuminousRenderer.BodyPart.LEFT_LEG
                        || part == LuminousRenderer.BodyPart.RIGHT_LEG;
                for (LuminousRenderer.PartStyle style : styles) {
                    created.add(new CapturedPart(
                            new Matrix4f(),
                            new Vector4f(),
                            style.style(),
                            ageTicks,
                            entity.m_19879_(),
                            feetPart && feetVisible
                    ));
                }
                parts.put(part, created);
            });

            // Links each arm's mask group with its item's, and only when both the arm and the item
            // have styles.
            link(LuminousRenderer.BodyPart.LEFT_ARM, LuminousRenderer.BodyPart.LEFT_ITEM);
            link(LuminousRenderer.BodyPart.RIGHT_ARM, LuminousRenderer.BodyPart.RIGHT_ITEM);
        }

        /**
         * Closes every part; parts already rendered ignore this. The maps are then cleared, and
         * the frame is not used again once popped.
         */
        private void close() {
            for (List<CapturedPart> selected : parts.values()) {
                for (CapturedPart part : selected) {
                    part.close();
                }
            }
            parts.clear();
            positioned.clear();
            styles.clear();
            modelParts = Map.of();
            armorParts = Map.of();
        }

        private boolean isSelected(LuminousRenderer.BodyPart part) {
            return styles.containsKey(part);
        }

        /**
         * Requires the part to have a style, since otherwise parts has no list for it. The first
         * call in a frame sets the root of each style to the pose (plus the model transform for
         * local styles), moved up by bottom and flipped on y. Example: bottom 1.5 and height 0
         * give pose times translate(0, 1.5, 0) times scale(1, -1, 1) and a zero plane.
         */
        private List<CapturedPart> positionParts(LuminousRenderer.BodyPart part,
                                                 PoseStack pose,
                                                 net.minecraft.client.model.geom.ModelPart model) {
            List<CapturedPart> selected = parts.get(part);
            if (!positioned.add(part)) {
                return selected;
            }

            for (int index = 0; index < selected.size(); index++) {
                LuminousRenderer.PartStyle style = styles.get(part).get(index);
                pose.m_85836_();
                Matrix4f rootMatrix;
                try {
                    // The local transform is used only when a model is given; item positioning
                    // passes none.
                    if (style.local() && model != null) {
                        model.m_104299_(pose);
                    }
                    // The work done on the pose before the try is undone in the finally block, so
                    // the caller's pose comes back unchanged even if positioning throws.
                    rootMatrix = new Matrix4f(pose.m_85850_().m_252922_())
                            .translate(0.0F, style.bottom(), 0.0F)
                            .scale(1.0F, -1.0F, 1.0F);
                } finally {
                    pose.m_85849_();
                }
                Vector4f heightPlane = style.height() <= 0.0F
                        ? new Vector4f()
                        : LuminousRenderer.getHeightPlane(rootMatrix, style.height());
                selected.get(index).position(rootMatrix, heightPlane);
            }
            return selected;
        }

        /**
         * Skips parts with no style and models whose f_104207_ is false. The first model captured
         * for a part also fixes that part's root matrix.
         */
        private void captureModel(LuminousRenderer.BodyPart part,
                                  net.minecraft.client.model.geom.ModelPart model,
                                  ResourceLocation texture,
                                  PoseStack pose) {
            if (!isSelected(part) || !model.f_104207_) {
                return;
            }
            capture(positionParts(part, pose, model), texture,
                    (consumer, pass) -> model.m_104301_(pose, consumer, 0xf000f0, OverlayTexture.f_118083_));
        }

        /**
         * capturing is cleared in finally, so an exception during replay can't leave every hook
         * switched off.
         */
        private void capture(List<CapturedPart> parts, ResourceLocation texture,
                             LuminousRenderer.Geometry geometry) {
            capturing = true;
            try {
                for (CapturedPart part : parts) {
                    part.capture(texture, geometry);
                }
            } finally {
                capturing = false;
            }
        }

        /**
         * The first part of the first list becomes the owner, and every part of both lists joins
         * its mask group. Example: a left arm with 2 styles and a left item with 1 end up in one
         * group of 3. Lists are never empty, because a list is created only when a style is added.
         */
        private void link(LuminousRenderer.BodyPart first, LuminousRenderer.BodyPart second) {
            if (!parts.containsKey(first) || !parts.containsKey(second)) {
                return;
            }
            CapturedPart owner = parts.get(first).get(0);
            for (CapturedPart part : parts.get(first)) {
                owner.shareMaskWith(part);
            }
            for (CapturedPart part : parts.get(second)) {
                owner.shareMaskWith(part);
            }
        }
    }

    /**
     * Glow for one style on one body part, with one layer per pass. It may be linked before
     * capture, then positioned and captured, and finally rendered or closed; any use after that
     * throws.
     */
    private static final class CapturedPart implements AutoCloseable {
        private final Matrix4f rootMatrix;
        private final Vector4f heightPlane;
        private final boolean seeThrough;
        private final boolean feetVisible;
        private final List<Layer> layers = new ArrayList<>();
        /**
         * Shared with every linked part; replaced when this part joins another part's group.
         */
        private MaskGroup masks = new MaskGroup();
        /**
         * Set once the group has collected bodies for capture or masking; from then on, linking
         * fails.
         */
        private boolean captured;
        private boolean closed;

        /**
         * Copies the matrix and plane it is given, and starts in a group of its own.
         */
        public CapturedPart(Matrix4f rootMatrix,
                            Vector4f heightPlane,
                            LuminousStyle style,
                            float age,
                            int entityId,
                            boolean feetVisible) {
            this.rootMatrix = new Matrix4f(rootMatrix);
            this.heightPlane = new Vector4f(heightPlane);
            this.seeThrough = style.seeThrough();
            this.feetVisible = feetVisible;
            masks.members.add(this);
            LuminousRenderer.forEachPass(style, age, entityId, this::addLayer);
        }

        /**
         * First writes the geometry into the body batch of every layer of every member of the
         * group. Then it writes the geometry into each of this part's layers with that layer's
         * pass, and outline passes also go into the layer's entry batch.
         */
        public void capture(ResourceLocation texture, LuminousRenderer.Geometry geometry) {
            requireOpen();
            masks.capture(texture, geometry);
            for (Layer layer : layers) {
                LuminousRenderer.capture(layer.mask(), texture, layer.pass(), (consumer, pass) -> {
                    if (pass.type() == LuminousRenderer.PassType.OUTLINE) {
                        consumer = VertexMultiConsumer.m_86168_(consumer,
                                layer.entry().m_6299_(LuminousRenderer.luminousEntryType(texture)));
                    }
                    geometry.render(consumer, pass);
                });
            }
        }

        /**
         * Each distinct group wraps the delegate once, so parts that share a group don't duplicate
         * vertices; groups are told apart by identity, and later groups wrap the earlier result.
         */
        static VertexConsumer mask(List<CapturedPart> parts,
                                   VertexConsumer delegate,
                                   ResourceLocation texture) {
            Set<MaskGroup> masks = new HashSet<>();
            for (CapturedPart part : parts) {
                part.requireOpen();
                if (masks.add(part.masks)) {
                    delegate = part.masks.mask(delegate, texture);
                }
            }
            return delegate;
        }

        /**
         * Moves every member of the other group into this group. Parts already in the same group
         * are left alone, and once either part has captured geometry, linking throws.
         */
        public void shareMaskWith(CapturedPart other) {
            requireOpen();
            other.requireOpen();
            if (masks == other.masks) {
                return;
            }
            if (captured || other.captured) {
                throw new IllegalStateException("Link luminous masks before capturing geometry");
            }
            for (CapturedPart member : other.masks.members) {
                member.masks = masks;
                masks.members.add(member);
            }
        }

        /**
         * Copies the values into this part's own matrix and plane.
         */
        void position(Matrix4f rootMatrix, Vector4f heightPlane) {
            requireOpen();
            this.rootMatrix.set(rootMatrix);
            this.heightPlane.set(heightPlane);
        }

        /**
         * Marks the part closed first, so it renders at most once. Layers with an empty body or
         * mask are closed without being submitted. The finally block closes only the layers the
         * loop never reached, such as those left after an exception.
         */
        public void render(MultiBufferSource source) {
            requireOpen();
            closed = true;
            int renderedLayers = 0;
            try {
                for (Layer layer : layers) {
                    if (layer.body().isEmpty() || layer.mask().isEmpty()) {
                        layer.close();
                    } else {
                        LuminousRenderer.Pass pass = layer.pass();
                        LuminousRenderer.submitLuminous(
                                layer.body(),
                                layer.mask(),
                                layer.entry(),
                                rootMatrix,
                                heightPlane,
                                layer.gradient(),
                                pass.getGlowLayer(),
                                seeThrough,
                                feetVisible,
                                pass.getFillMode(),
                                source
                        );
                    }
                    renderedLayers++;
                }
            } finally {
                for (int index = renderedLayers; index < layers.size(); index++) {
                    layers.get(index).close();
                }
            }
        }

        /**
         * Calling it again, or after render, does nothing.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            for (Layer layer : layers) {
                layer.close();
            }
        }

        /**
         * Each pass gets three empty batches: body, mask and entry.
         */
        private void addLayer(LuminousRenderer.Pass pass, ColorGradient gradient) {
            layers.add(new Layer(new RenderBatch(), new RenderBatch(), new RenderBatch(), pass, gradient));
        }

        private void requireOpen() {
            if (closed) {
                throw new IllegalStateException("Luminous part has already been submitted or closed");
            }
        }

        private record Layer(RenderBatch body, RenderBatch mask, RenderBatch entry,
                             LuminousRenderer.Pass pass, ColorGradient gradient) implements AutoCloseable {
            @Override
            public void close() {
                body.close();
                mask.close();
                entry.close();
            }
        }

        /**
         * The parts linked together, whose bodies all receive each capture made by any of them.
         */
        private static final class MaskGroup {
            private final List<CapturedPart> members = new ArrayList<>();

            /**
             * Marking every member captured here is what stops later links.
             */
            private List<RenderBatch> collectBodies() {
                List<RenderBatch> bodies = new ArrayList<>();
                for (CapturedPart member : members) {
                    member.requireOpen();
                    member.captured = true;
                    for (Layer layer : member.layers) {
                        bodies.add(layer.body());
                    }
                }
                return bodies;
            }

            /**
             * Each body batch receives the geometry with a fixed MASK pass, whatever passes the
             * member's layers use.
             */
            private void capture(ResourceLocation texture, LuminousRenderer.Geometry geometry) {
                for (RenderBatch body : collectBodies()) {
                    LuminousRenderer.capture(body, texture,
                            new LuminousRenderer.Pass(LuminousRenderer.PassType.MASK, 0.0F, 0xffffff, 1.0F),
                            geometry);
                }
            }

            /**
             * The delegate comes first, then one consumer per body built with maskType, and each
             * vertex goes to all of them. Example: two members with two layers each give 4 bodies
             * and 5 consumers.
             */
            private VertexConsumer mask(VertexConsumer delegate, ResourceLocation texture) {
                List<RenderBatch> bodies = collectBodies();
                VertexConsumer[] consumers = new VertexConsumer[bodies.size() + 1];
                consumers[0] = delegate;
                for (int index = 0; index < bodies.size(); index++) {
                    consumers[index + 1] = bodies.get(index).m_6299_(LuminousRenderer.maskType(texture));
                }
                return VertexMultiConsumer.m_167063_(consumers);
            }
        }
    }
}
