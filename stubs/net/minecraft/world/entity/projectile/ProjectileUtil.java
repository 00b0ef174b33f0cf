// Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileUtil.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
