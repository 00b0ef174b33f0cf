// Stand-in for the host's net.minecraft.client.resources.sounds.AbstractSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;

    /**
     * The random source is dropped here, unlike the game's class, which keeps it.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
    }

    /** What the plain sound manager prints of a sound it is asked to play. */
    @Override
    public String toString() {
        return String.format("%s (%s) at %.1f %.1f %.1f volume %.2f pitch %.2f", sound.m_11660_(),
                source.name().toLowerCase(java.util.Locale.ROOT), f_119575_, f_119576_, f_119577_, f_119573_, f_119574_);
    }
}
