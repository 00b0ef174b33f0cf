/*
 * A spark particle that moves with its starting velocity under light gravity and friction and,
 * over its life, fades, shrinks and shifts from yellow to red. Registration binds it to the SPARK
 * type through the sprite-set provider event, and each spark takes a sprite from that set in its
 * constructor.
 */
package dev.mhr.equipment.client;

import dev.mhr.equipment.EquipmentModule;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 金属の火花パーティクル。寿命に合わせて薄れ、縮み、赤みを増す。
 */
public final class MetalSpark extends TextureSheetParticle {

    private MetalSpark(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, vx, vy, vz);
        // The velocity is written after the super constructor, so the spark starts with exactly
        // vx, vy and vz.
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107226_ = 0.55f;
        this.f_172258_ = 0.9f;
        this.f_107225_ = 7 + this.f_107223_.m_188503_(6);
        this.f_107663_ = 0.028f + this.f_107223_.m_188501_() * 0.025f;
        // The random angle is copied into f_107204_ as well, so the spark does not appear to spin
        // on its first frame.
        this.f_107231_ = this.f_107223_.m_188501_() * 6.283f;
        this.f_107204_ = this.f_107231_;
        this.f_107219_ = false;
        this.m_107253_(1.0f, 0.82f, 0.36f);
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // After the base update, the ratio f_107224_/f_107225_ drives the colour; red stays at 1.
        // For example, at ratio 0.5 alpha is 0.5, green 0.65 and blue 0.175.
        this.f_107230_ = 1.0f - (float) this.f_107224_ / (float) this.f_107225_;
        this.f_107228_ = 0.85f - 0.40f * (float) this.f_107224_ / (float) this.f_107225_;
        this.f_107229_ = 0.35f * (1.0f - (float) this.f_107224_ / (float) this.f_107225_);
    }

    public float m_5902_(float partialTick) {
        // The size is interpolated with partialTick and shrinks to 35% of f_107663_ by the end of
        // the lifetime.
        return this.f_107663_ * (1.0f - 0.65f * ((float) this.f_107224_ + partialTick) / (float) this.f_107225_);
    }

    public int m_6355_(float partialTick) {
        // A fixed packed light value, so the spark's brightness does not depend on where it is.
        return 0xF000F0;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Registration {
        @SubscribeEvent
        public static void register(RegisterParticleProvidersEvent event) {
            // The factory captures sprites, so every spark of this type uses the registered set.
            event.registerSpriteSet(EquipmentModule.SPARK.get(),
                    sprites -> (type, level, x, y, z, vx, vy, vz) ->
                            new MetalSpark(level, x, y, z, vx, vy, vz, sprites));
        }
    }
}
