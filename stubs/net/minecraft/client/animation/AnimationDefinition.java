// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnimationDefinition {
    public static class Builder {
        private final Map<String, List<AnimationChannel>> animationByBone = new LinkedHashMap<>();

        /**
         * Channels are only collected here; no definition is built from them.
         */
        public Builder m_232279_(String bone, AnimationChannel channel) {
            animationByBone.computeIfAbsent(bone, key -> new ArrayList<>()).add(channel);
            return this;
        }
    }
}
