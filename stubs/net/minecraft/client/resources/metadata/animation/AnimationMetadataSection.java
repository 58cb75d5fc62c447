// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.resources.metadata.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public class AnimationMetadataSection {
    public static final MetadataSectionSerializer<AnimationMetadataSection> f_119011_ = new MetadataSectionSerializer<>() {
        @Override
        public String m_7991_() {
            return "animation";
        }

        @Override
        public AnimationMetadataSection m_6322_(JsonObject json) {
            // The game's serializer rejects a frametime below 1, a frame index below 0, a
            // per-frame time below 1 and a width or height below 1; this stub checks none of these
            // and keeps such values as given.
            int frameTime = json.has("frametime") ? json.get("frametime").getAsInt() : 1;
            List<int[]> frames = new ArrayList<>();
            if (json.has("frames")) {
                for (JsonElement frame : json.getAsJsonArray("frames")) {
                    if (frame.isJsonObject()) {
                        JsonObject entry = frame.getAsJsonObject();
                        frames.add(new int[]{entry.get("index").getAsInt(), entry.has("time") ? entry.get("time").getAsInt() : -1});
                    } else {
                        frames.add(new int[]{frame.getAsInt(), -1});
                    }
                }
            }
            return new AnimationMetadataSection(frames,
                    json.has("width") ? json.get("width").getAsInt() : -1,
                    json.has("height") ? json.get("height").getAsInt() : -1,
                    frameTime, json.has("interpolate") && json.get("interpolate").getAsBoolean());
        }
    };
    public static final AnimationMetadataSection f_119012_ = new AnimationMetadataSection(List.of(), -1, -1, 1, false);

    private final List<int[]> frames;
    private final int frameWidth;
    private final int frameHeight;
    private final int defaultFrameTime;
    private final boolean interpolatedFrames;

    public AnimationMetadataSection(List<int[]> frames, int frameWidth, int frameHeight, int defaultFrameTime, boolean interpolatedFrames) {
        this.frames = frames;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.defaultFrameTime = defaultFrameTime;
        this.interpolatedFrames = interpolatedFrames;
    }

    public FrameSize m_245821_(int imageWidth, int imageHeight) {
        if (this.frameWidth != -1) {
            return new FrameSize(this.frameWidth, this.frameHeight != -1 ? this.frameHeight : imageHeight);
        }
        if (this.frameHeight != -1) {
            return new FrameSize(imageWidth, this.frameHeight);
        }
        int size = Math.min(imageWidth, imageHeight);
        return new FrameSize(size, size);
    }

    public int m_119030_() {
        return this.defaultFrameTime;
    }

    public boolean m_119036_() {
        return this.interpolatedFrames;
    }

    public void m_174861_(FrameOutput output) {
        for (int[] frame : this.frames) {
            output.m_174863_(frame[0], frame[1] == -1 ? this.defaultFrameTime : frame[1]);
        }
    }

    @FunctionalInterface
    public interface FrameOutput {
        void m_174863_(int index, int time);
    }
}
