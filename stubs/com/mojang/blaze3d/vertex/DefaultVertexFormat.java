// Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;

public class DefaultVertexFormat {
    /**
     * Each element here holds only a byte size, without the real elements' type, usage and index.
     */
    public static final VertexFormatElement f_85804_ = new VertexFormatElement(12);
    public static final VertexFormatElement f_85806_ = new VertexFormatElement(8);
    public static final VertexFormatElement f_85808_ = new VertexFormatElement(4);
    public static final VertexFormatElement f_85809_ = new VertexFormatElement(3);
    public static final VertexFormatElement f_85810_ = new VertexFormatElement(1);
    public static final VertexFormat f_85812_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", f_85804_).put("Color", new VertexFormatElement(4)).put("UV0", f_85806_)
            .put("UV1", new VertexFormatElement(4))
            .put("UV2", f_85808_).put("Normal", f_85809_).put("Padding", f_85810_).build());
    public static final VertexFormat f_85815_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "Color", new VertexFormatElement(4)));
    public static final VertexFormat POSITION_TEX = new VertexFormat(ImmutableMap.of("Position", f_85804_, "UV0", f_85806_));
}
