// Stand-in for the host's net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

public interface Entity {
    public static class MoveFunction {
    }
    public static class RemovalReason {
    }
}
