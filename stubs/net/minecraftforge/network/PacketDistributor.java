// Stand-in for the host's net.minecraftforge.network.PacketDistributor.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>();
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>();
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>();

    private PacketDistributor() {
    }

    public PacketTarget with(Supplier<T> input) {
        // The supplier is called here, at once; Forge's target calls it only when a message is
        // sent.
        return new PacketTarget(this, input.get());
    }

    /** Where a message goes: the distributor and the player, entity or point it was given. */
    public record PacketTarget(PacketDistributor<?> distributor, Object target) {
    }

    public record TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
    }
}
