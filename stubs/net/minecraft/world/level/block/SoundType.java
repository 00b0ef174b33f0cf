// Stand-in for the host's net.minecraft.world.level.block.SoundType.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56724_ = new SoundType("bone_block");
    public static final SoundType f_56740_ = new SoundType("grass");
    public static final SoundType f_56742_ = new SoundType("stone");
    public static final SoundType f_154677_ = new SoundType("amethyst_cluster");

    /**
     * Step sound only, unlike the host's, which has break, place and fall sounds too.
     */
    private final SoundEvent stepSound;

    private SoundType(String name) {
        this.stepSound = SoundEvent.m_262824_(new ResourceLocation("block." + name + ".step"));
    }

    public SoundEvent m_56775_() {
        return stepSound;
    }
}
