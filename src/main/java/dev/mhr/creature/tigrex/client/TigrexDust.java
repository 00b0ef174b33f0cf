/*
 * Dust particle registered as the provider for TigrexModule.DUST. The constructor sets fixed
 * starting values, and each tick recomputes f_107663_ and f_107230_ from f_107224_.
 */
package dev.mhr.creature.tigrex.client;

import dev.mhr.creature.tigrex.TigrexModule;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TigrexDust extends TextureSheetParticle{
	private TigrexDust(ClientLevel level, double x, double y, double z, SpriteSet sprites){
		super(level, x, y, z);
		m_108337_(sprites.m_5819_(0, 1));
		this.f_107225_=15;
		this.f_107226_=0F;
		this.f_107219_=false;
		this.f_172258_=0.97F;
		this.f_107216_=0.04;
		this.f_107227_=0.91F;
		this.f_107228_=0.91F;
		this.f_107229_=0.91F;
		this.f_107663_=0.3F;
		this.f_107230_=0.75F;
	}

	@Override
	public void m_5989_(){
		super.m_5989_();
		// Each tick advances three source frames.
		float source=f_107224_*3;
		// Grows from 0.3 at source 0 toward (0.5+25)*0.6 = 15.3. At source 30 it is about 4.2.
		f_107663_=(float)((0.5D+0.25D*(1D-Math.pow(0.99D, source))/0.01D)*0.6D);
		// Holds 0.75 until source 15, then falls linearly to 0 at source 45. For example, source
		// 30 gives 0.375.
		f_107230_=Math.max(0F, 1F-Math.max(0F, source-15F)/30F)*0.75F;
	}

	@Override
	public ParticleRenderType m_7556_(){
		return ParticleRenderType.f_107431_;
	}

	@SubscribeEvent
	public static void register(RegisterParticleProvidersEvent event){
		// The provider ignores the particle type and the three velocity arguments.
		event.registerSpriteSet(TigrexModule.DUST.get(),
			sprites->(type, world, x, y, z, dx, dy, dz)->new TigrexDust(world, x, y, z, sprites));
	}
}
