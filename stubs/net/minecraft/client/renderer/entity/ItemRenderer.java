// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class ItemRenderer {
    private static final BakedModel EMPTY_MODEL = new BakedModel() {
        @Override
        public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public boolean m_7539_() {
            return false;
        }

        @Override
        public boolean m_7547_() {
            return false;
        }

        @Override
        public ItemTransforms m_7442_() {
            return ItemTransforms.f_111786_;
        }
    };
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return this.blockEntityRenderer;
    }

    /**
     * Always returns a model with no quads, so nothing is drawn; the game resolves the stack's
     * model through its item models and overrides.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return EMPTY_MODEL;
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                          PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        this.m_269491_(null, stack, context, false, poseStack, buffer, level, packedLight, packedOverlay, seed);
    }

    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                          PoseStack poseStack, MultiBufferSource buffer, Level level, int packedLight,
                          int packedOverlay, int seed) {
        if (!stack.m_41619_()) {
            this.m_115143_(stack, context, leftHand, poseStack, buffer, packedLight, packedOverlay,
                    this.m_174264_(stack, level, entity, seed));
        }
    }

    /**
     * Skips the game's special cases (custom item renderers, glint and a buffer chosen per render
     * type) and always writes into one sheet buffer.
     */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                          MultiBufferSource buffer, int packedLight, int packedOverlay, BakedModel model) {
        if (stack.m_41619_()) {
            return;
        }
        poseStack.m_85836_();
        model.m_7442_().m_269404_(context).m_111763_(leftHand, poseStack);
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
        this.m_115189_(model, stack, packedLight, packedOverlay, poseStack,
                buffer.m_6299_(Sheets.m_110791_()));
        poseStack.m_85849_();
    }

    /**
     * Tints every vertex white and draws from one unseeded random source; the game applies item
     * colour tints and reseeds the random with 42 before each face.
     */
    public void m_115189_(BakedModel model, ItemStack stack, int packedLight, int packedOverlay,
                          PoseStack poseStack, VertexConsumer consumer) {
        RandomSource random = RandomSource.m_216327_();
        List<Direction> sides = new ArrayList<>(Arrays.asList(Direction.values()));
        sides.add(null);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        for (Direction side : sides) {
            for (BakedQuad quad : model.m_213637_(null, side, random)) {
                int[] vertices = quad.m_111303_();
                int stride = vertices.length / 4;
                Vector3f normal = poseStack.m_85850_().m_252943_().transform(new Vector3f(
                        quad.m_111306_().m_122429_(), quad.m_111306_().m_122430_(), quad.m_111306_().m_122431_()));
                for (int i = 0; i < 4; i++) {
                    int offset = i * stride;
                    Vector4f position = pose.transform(new Vector4f(Float.intBitsToFloat(vertices[offset]),
                            Float.intBitsToFloat(vertices[offset + 1]), Float.intBitsToFloat(vertices[offset + 2]), 1.0F));
                    consumer.m_5954_(position.x(), position.y(), position.z(), 1.0F, 1.0F, 1.0F, 1.0F,
                            Float.intBitsToFloat(vertices[offset + 4]), Float.intBitsToFloat(vertices[offset + 5]),
                            packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    public static VertexConsumer m_115211_(MultiBufferSource buffer, RenderType renderType, boolean item, boolean foil) {
        return foil ? VertexMultiConsumer.m_86168_(buffer.m_6299_(item ? RenderType.m_110490_() : RenderType.m_110496_()),
                buffer.m_6299_(renderType)) : buffer.m_6299_(renderType);
    }

    public static VertexConsumer m_115222_(MultiBufferSource buffer, RenderType renderType, boolean item, boolean foil) {
        return foil ? VertexMultiConsumer.m_86168_(buffer.m_6299_(item ? RenderType.m_110493_() : RenderType.m_110499_()),
                buffer.m_6299_(renderType)) : buffer.m_6299_(renderType);
    }
}
