/*
 * Defines EMISSION, the render type that ValstraxWeaponGlow feeds its glow quads into. It is built
 * with m_173215_ from a composite state over the TextureAtlas.f_118259_ texture, using the
 * inherited shard constants with quads and a 4096 buffer size.
 */
package dev.mhr.weapon.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

final class WeaponGlowRenderType extends RenderType {
    static final RenderType EMISSION = m_173215_("mhr_weapon_emission", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 4096, false, true,
            CompositeState.m_110628_().m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(TextureAtlas.f_118259_, false, false))
                    .m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110687_(f_110115_).m_110669_(f_110118_).m_110691_(false));

    /**
     * The class is never instantiated; subclassing RenderType exists only so that the static
     * initializer can reach its protected factory and shard constants.
     */
    private WeaponGlowRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int capacity,
            boolean paged, boolean translucent, Runnable setup, Runnable clear) {
        super(name, format, mode, capacity, paged, translucent, setup, clear);
    }
}
