// Stand-in for the host's net.minecraft.sounds.SoundEvents (each event is named after its field: the stand-in plays no sound).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11671_ = make("f_11671_");
    public static final SoundEvent f_11677_ = make("f_11677_");
    public static final SoundEvent f_11785_ = make("f_11785_");
    public static final SoundEvent f_11788_ = make("f_11788_");
    public static final SoundEvent f_11791_ = make("f_11791_");
    public static final SoundEvent f_11871_ = make("f_11871_");
    public static final SoundEvent f_11913_ = make("f_11913_");
    public static final SoundEvent f_11928_ = make("f_11928_");
    public static final SoundEvent f_11930_ = make("f_11930_");
    public static final SoundEvent f_11941_ = make("f_11941_");
    public static final SoundEvent f_12019_ = make("f_12019_");
    public static final SoundEvent f_12316_ = make("f_12316_");
    public static final SoundEvent f_12317_ = make("f_12317_");
    public static final SoundEvent f_12346_ = make("f_12346_");
    public static final SoundEvent f_12442_ = make("f_12442_");
    public static final SoundEvent f_144243_ = make("f_144243_");
    public static final SoundEvent f_215676_ = make("f_215676_");
    public static final SoundEvent f_12313_ = make("f_12313_");

    private SoundEvents() { }

    private static SoundEvent make(String name) {
        // Unlike the host's SoundEvents, which also enters each event into the sound event
        // registry, make only creates the event.
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }
}
