/*
 * A stationary guild NPC that opens the guild menu when a player interacts with it on the server.
 * Each interaction sets a synced GREETING counter to 30. The server counts it down once per tick,
 * and the client renderer reads it through greeting() to pose a bow. The entity ignores every
 * damage type except one and never takes part in pushing.
 */
package dev.mhr.guild;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class HinoaEntity extends PathfinderMob {
    /**
     * Shared between server and client. Its starting value of 0 is defined in m_8097_, which must
     * run before greeting() reads it.
     */
    private static final EntityDataAccessor<Integer> GREETING = SynchedEntityData.m_135353_(
            HinoaEntity.class, EntityDataSerializers.f_135028_);
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(GREETING, 0);
    }

    // Client-visible acknowledgement timer; it drives the bow pose of the
    // existing model parts.
    public int greeting() {return f_19804_.m_135370_(GREETING);}
    @Override public void m_8119_() {
        super.m_8119_();
        // Only the side where f_46443_ is false decrements the counter. It goes from 30 down to 0
        // over 30 ticks and then stays at 0.
        if (!m_9236_().f_46443_ && greeting() > 0) f_19804_.m_135381_(GREETING, greeting() - 1);
    }

    public HinoaEntity(EntityType<? extends HinoaEntity> type, Level level) {
        super(type, level); m_21530_();
    }

    @Override public boolean m_6673_(DamageSource source) {
        // Returns true, so the source is ignored, for every source except those matching
        // DamageTypes.f_268724_.
        return !source.m_276093_(DamageTypes.f_268724_);
    }
    public static AttributeSupplier.Builder attributes() {
        // Sets the three attributes to 20, 0 and 1 on top of the Mob.m_21552_ base.
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 20)
                .m_22268_(Attributes.f_22279_, 0).m_22268_(Attributes.f_22278_, 1);
    }

    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Goals are added with priorities 0, 1 and 2. LookAtPlayerGoal uses a range of 6.
        f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 6));
        f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
    }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Runs only on the server for a ServerPlayer. Each interaction resets the timer to 30,
        // even in the middle of a bow.
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer p) {
            GuildMenu.open(p, m_20183_(), m_19879_());
            f_19804_.m_135381_(GREETING, 30);
        }
        // Passes the client flag to InteractionResult.m_19078_, so both sides report a result.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }
    // The NPC stays at its counter: it cannot be pushed and pushes nothing.
    @Override public boolean m_6094_() {return false;}
    /**
     * An empty body means nothing happens when an entity is passed in.
     */
    @Override public void m_7334_(Entity e) {}
}
