// Stand-in for the host's net.minecraft.world.entity.projectile.ThrowableItemProjectile.
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile {
}
