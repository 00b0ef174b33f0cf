/*
 * Sets a sprite particle's fields from kind (0, 1 or any other value) and an optional size, with
 * zero initial motion values and a random starting angle. While f_107220_ is false, each tick
 * reselects the sprite from the set and sets f_107230_ to one minus f_107224_ over f_107225_, a
 * value that falls from 1 toward 0.
 */
package dev.mhr.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

public final class SourceParticle extends TextureSheetParticle {

   private final SpriteSet sprites;
   private final int kind;

   public SourceParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, int kind, double size) {
      super(level, x, y, z, 0.0, 0.0, 0.0);
      this.sprites = sprites;
      this.kind = kind;
      this.f_107219_ = false;
      this.f_107226_ = 0.0f;
      this.f_107217_ = 0.0;
      this.f_107216_ = 0.0;
      this.f_107215_ = 0.0;
      // Kind 0 gives 7, kind 1 gives 9 and any other kind gives 3; this is the divisor used in the
      // tick.
      this.f_107225_ = kind == 0 ? 7 : kind == 1 ? 9 : 3;
      // A positive size is used, capped at 5; zero or a negative size falls back to the per-kind
      // default.
      this.f_107663_ = (float) (size > 0.0 ? Math.min(size, 5.0) : (kind == 0 ? 0.70 : kind == 1 ? 0.55 : 1.0));
      this.f_107227_ = kind == 1 ? 0.60f : 0.84f;
      this.f_107228_ = kind == 1 ? 0.70f : 0.93f;
      this.f_107229_ = 1.0f;
      this.f_107231_ = this.f_107204_ = this.f_107223_.m_188501_() * (float) Math.PI * 2.0f;
      m_108339_(sprites);
   }

   @Override
   public void m_5989_() {
      super.m_5989_();
      if (!this.f_107220_) {
         m_108339_(this.sprites);
         // Example: with f_107225_ at 9 and f_107224_ at 3, f_107230_ becomes 1 - 3/9, about 0.67.
         this.f_107230_ = 1.0f - ((float) this.f_107224_ / (float) this.f_107225_);
      }
   }

   @Override
   public int m_6355_(float partialTick) {
      // Always returns the same constant as 0xf000f0 in RoarEffects, whatever partialTick is.
      return 15728880;
   }

   @Override
   public ParticleRenderType m_7556_() {
      return ParticleRenderType.f_107431_;
   }
}
