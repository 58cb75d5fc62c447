// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    /**
     * Scissor rectangles are only pushed and popped here; nothing is clipped, unlike the game,
     * which applies them as a scissor test.
     */
    private final Deque<int[]> scissorStack = new ArrayDeque<>();
    /** The text drawn with this, in order. */
    public final List<String> drawnText = new ArrayList<>();
    /** The fills and blits drawn with this, in order. */
    public final List<Drawn> drawn = new ArrayList<>();

    /** A fill in its colour, or a blit of its texture in the shader colour (ARGB). */
    public record Drawn(String what, int color) {
        @Override
        public String toString() {
            return what + String.format(" #%08X", color);
        }
    }

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public void m_280588_(int minX, int minY, int maxX, int maxY) {
        scissorStack.push(new int[]{minX, minY, maxX, maxY});
    }

    public void m_280618_() {
        scissorStack.pop();
    }

    /**
     * Records the colour alone; the rectangle is dropped and nothing is drawn.
     */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add(new Drawn("fill", color));
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /**
     * Records the text alone, without colour or position, and draws nothing.
     */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawnText.add(text);
        return x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280488_(font, text, x - font.m_92895_(text) / 2, y, color);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /**
     * Tooltips draw nothing here.
     */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blit(texture);
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        blit(texture);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(texture);
    }

    public void m_280260_(ResourceLocation texture, int x, int y, int width, int height, int border,
                          int regionWidth, int regionHeight, int u, int v) {
        blit(texture);
    }

    public void m_280159_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
        blit(sprite.m_247685_());
    }

    /**
     * Items draw nothing here.
     */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /**
     * Records the texture and current shader colour instead of drawing; every blit overload lands
     * here with its coordinates dropped.
     */
    private void blit(ResourceLocation texture) {
        float[] color = RenderSystem.getShaderColor();
        drawn.add(new Drawn("blit " + texture, Math.round(color[3] * 255) << 24 | Math.round(color[0] * 255) << 16
                | Math.round(color[1] * 255) << 8 | Math.round(color[2] * 255)));
    }
}
