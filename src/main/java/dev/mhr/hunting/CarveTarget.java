package dev.mhr.hunting;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Corpse that a player can carve. */
public interface CarveTarget {
    /**
     * Carving compares this entity by identity and checks its removal state and level.
     */
    Entity entity();

    /** Whether the player may carve this corpse. */
    boolean canCarve(ServerPlayer player);

    /** Carve point for the player, or null when none is found. */
    Vec3 carveContact(ServerPlayer player);

    /** Claims one carve for the player; false when none was granted. */
    boolean claimCarve(ServerPlayer player);

    /** Carves the player has left. */
    int remainingCarves(ServerPlayer player);
}
