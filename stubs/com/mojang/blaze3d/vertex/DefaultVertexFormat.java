// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;

public class DefaultVertexFormat {
    /**
     * Elements here hold only an index and a usage, while the game's also give a component type
     * and count, so these formats carry no byte sizes.
     */
    private static final VertexFormatElement POSITION = new VertexFormatElement(0, VertexFormatElement.Usage.POSITION);
    private static final VertexFormatElement COLOR = new VertexFormatElement(0, VertexFormatElement.Usage.COLOR);
    private static final VertexFormatElement UV0 = new VertexFormatElement(0, VertexFormatElement.Usage.UV);
    private static final VertexFormatElement UV1 = new VertexFormatElement(1, VertexFormatElement.Usage.UV);
    private static final VertexFormatElement UV2 = new VertexFormatElement(2, VertexFormatElement.Usage.UV);
    private static final VertexFormatElement NORMAL = new VertexFormatElement(0, VertexFormatElement.Usage.NORMAL);
    private static final VertexFormatElement PADDING = new VertexFormatElement(0, VertexFormatElement.Usage.PADDING);

    public static final VertexFormat f_85811_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", POSITION).put("Color", COLOR).put("UV0", UV0).put("UV2", UV2)
            .put("Normal", NORMAL).put("Padding", PADDING).build());
    public static final VertexFormat f_85812_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", POSITION).put("Color", COLOR).put("UV0", UV0).put("UV1", UV1).put("UV2", UV2)
            .put("Normal", NORMAL).put("Padding", PADDING).build());
    public static final VertexFormat f_85813_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", POSITION).put("UV0", UV0).put("Color", COLOR).put("UV2", UV2).build());
    public static final VertexFormat f_85817_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", POSITION).put("UV0", UV0).build());
    public static final VertexFormat f_85818_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", POSITION).put("Color", COLOR).put("UV0", UV0).build());
}
