// Stand-in for the host's net.minecraftforge.event.entity.EntityMountEvent.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Has no mounted entity or level, which Forge's event carries.
 */
@Cancelable
public class EntityMountEvent extends EntityEvent {
    private final boolean isMounting;

    public EntityMountEvent(Entity entityMounting, boolean isMounting) {
        super(entityMounting);
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() {
        return getEntity();
    }

    public boolean isMounting() {
        return isMounting;
    }
}
