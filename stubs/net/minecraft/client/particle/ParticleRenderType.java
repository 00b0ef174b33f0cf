// Stand-in for the host's net.minecraft.client.particle.ParticleRenderType.
package net.minecraft.client.particle;

public class ParticleRenderType {
}
