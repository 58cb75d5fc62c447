/*
 * Wraps a consumer and multiplies every UV pair by fixed factors before passing it on, so scaleU 4
 * turns u from 0..1 into 0..4; only the UV call is altered.
 */
package net.albevia.turtlecore.client.renderer.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;

public class RepeatingVertexConsumer extends VertexConsumerWrapper {
    private final float scaleU;
    private final float scaleV;

    public RepeatingVertexConsumer(VertexConsumer parent, float scaleU, float scaleV){
        super(parent);
        this.scaleU = scaleU;
        this.scaleV = scaleV;
    }


    @Override
    public VertexConsumer m_7421_(float u, float v) {
        parent.m_7421_(u * scaleU, v * scaleV);
        return this;
    }
}
