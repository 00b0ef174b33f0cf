// Stand-in for the host's net.minecraft.world.item.SpawnEggItem.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = type;
    }

    /**
     * Ignores the tag and always gives the egg's own type, unlike the host, which takes the type
     * from the id under the tag's EntityTag entry when there is one.
     */
    public EntityType<?> m_43228_(CompoundTag tag) {
        return defaultType;
    }

    /** Used on a block face, the egg spawns its type in the clicked block if it has no shape, else beside the face. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack egg = context.m_43722_();
        BlockPos clicked = context.m_8083_();
        BlockPos at = level.m_8055_(clicked).m_60812_(level, clicked).m_83281_() ? clicked : clicked.m_5484_(context.m_43719_(), 1);
        Entity entity = m_43228_(egg.m_41783_()).m_20615_(level);
        if (entity == null) return InteractionResult.CONSUME;
        float yaw = level.f_46441_.m_188501_() * 360.0F - 180.0F;
        entity.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0F);
        if (entity instanceof Mob mob) {
            mob.m_5616_(yaw);
            mob.m_5618_(yaw);
            mob.m_6518_(level, level.m_6436_(at), MobSpawnType.SPAWN_EGG, null, egg.m_41783_());
        }
        if (level.m_7967_(entity)) egg.m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
