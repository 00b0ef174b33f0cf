// Stand-in for the host's net.minecraftforge.entity.PartEntity.
package net.minecraftforge.entity;

public class PartEntity<T> {
}
