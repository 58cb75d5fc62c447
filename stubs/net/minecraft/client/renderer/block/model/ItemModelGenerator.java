// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.block.model;

import java.util.List;

public class ItemModelGenerator {
    public static final List<String> f_111635_ = List.of("layer0", "layer1", "layer2", "layer3", "layer4");
}
