// Stand-in for the host's net.minecraft.core.particles.ParticleType.
package net.minecraft.core.particles;

public class ParticleType<T> {
}
