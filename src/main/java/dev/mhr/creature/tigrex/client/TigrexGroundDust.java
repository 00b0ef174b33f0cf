/*
 * Particle registered for TigrexModule.GROUND_DUST. It keeps its SpriteSet so that each tick can
 * choose a new frame. Each tick also recomputes f_107663_ and f_107230_ from f_107224_, at three
 * source frames per tick.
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
public final class TigrexGroundDust extends TextureSheetParticle{
	private final SpriteSet frames;

	private TigrexGroundDust(ClientLevel level, double x, double y, double z, SpriteSet sprites){
		super(level, x, y, z);
		frames=sprites;
		this.f_107225_=22;
		this.f_172258_=0.98F;
		this.f_107216_=0.025D;
		this.f_107219_=false;
		this.f_107227_=56/255F;
		this.f_107228_=54/255F;
		this.f_107229_=33/255F;
		m_108337_(frames.m_5819_(0, 31));
		this.f_107663_=0.35F;
	}

	@Override
	public void m_5989_(){
		super.m_5989_();
		float source=f_107224_*3;
		// Starts at 0.35 and approaches (1+7.5)*0.35 = 2.975.
		f_107663_=(float)((1D+0.15D*(1D-Math.pow(0.98D, source))/0.02D)*0.35D);
		// Fades in over the first 5 source frames and holds from 5 to 20. It then drops linearly
		// to 0 at 65, so both source 2.5 and source 42.5 give 0.5.
		f_107230_=Math.min(1F, source/5F)*Math.max(0F, 1F-Math.max(0F, source-20F)/45F);
		// The frame index grows by 0.4 per source frame. For example, source 30 picks 12, and the
		// index stays at 31 once source reaches 77.5.
		m_108337_(frames.m_5819_(Math.min(31, (int)(source*0.4D)), 31));
	}

	@Override
	public ParticleRenderType m_7556_(){
		return ParticleRenderType.f_107431_;
	}

	@SubscribeEvent
	public static void register(RegisterParticleProvidersEvent event){
		event.registerSpriteSet(TigrexModule.GROUND_DUST.get(),
			sprites->(type, world, x, y, z, dx, dy, dz)->new TigrexGroundDust(world, x, y, z, sprites));
	}
}
