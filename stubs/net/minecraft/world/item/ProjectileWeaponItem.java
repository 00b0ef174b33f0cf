// Stand-in for the host's net.minecraft.world.item.ProjectileWeaponItem.
package net.minecraft.world.item;

public class ProjectileWeaponItem {
}
