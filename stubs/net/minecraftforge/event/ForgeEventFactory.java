// Stand-in for the host's net.minecraftforge.event.ForgeEventFactory.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The hooks' events have no listeners in the stand-in host, so each returns the host's default outcome. */
public class ForgeEventFactory {
    public static boolean onAnimalTame(Animal animal, Player tamer) {
        return false;
    }

    public static int getExperienceDrop(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        return originalExperience;
    }

    /** The mobGriefing game rule's default. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        return true;
    }
}
