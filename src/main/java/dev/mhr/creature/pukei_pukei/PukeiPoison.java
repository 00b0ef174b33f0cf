/*
 * A thrown poison glob with two synced stages: stage 0 flies under gravity that the tick code
 * applies, and stage 1 is a still cloud. START holds the level time of the current stage's start,
 * so age() and the 100-tick LIFE restart when cloud() runs. Every hit path ends in cloud(), and
 * saving stores a relative age so the clock survives a reload.
 */
package dev.mhr.creature.pukei_pukei;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.NetworkHooks;

/** Thrown poison: hits the nearest target on its path, then lingers as a cloud that poisons every 10 ticks. */
public final class PukeiPoison extends Projectile {
    public static final int LIFE=100;
    public static final double GRAVITY=0.015*PukeiScale.WORLD_SCALE,RADIUS=0.20*PukeiScale.WORLD_SCALE,CLOUD_RADIUS=1.30*PukeiScale.WORLD_SCALE;
    private static final EntityDataAccessor<Integer> STAGE=SynchedEntityData.m_135353_(PukeiPoison.class,EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START=SynchedEntityData.m_135353_(PukeiPoison.class,EntityDataSerializers.f_244073_);
    /**
     * START is written after super has defined the data, so the spawn time replaces the default 0.
     */
    public PukeiPoison(EntityType<? extends PukeiPoison> t, Level l){super((EntityType)t,l);m_20242_(true);f_19804_.m_135381_(START,l.m_46467_());}
    @Override protected void m_8097_(){f_19804_.m_135372_(STAGE,0);f_19804_.m_135372_(START,0L);}
    /**
     * Age is level time since START plus the partial tick, never below zero.
     */
    public int stage(){return f_19804_.m_135370_(STAGE);} public float age(float p){return Math.max(0F,m_9236_().m_46467_()-f_19804_.m_135370_(START)+p);}
    /**
     * Velocity is zeroed and START is reset, giving the cloud a fresh LIFE window.
     */
    public void cloud(){f_19804_.m_135381_(STAGE,1);f_19804_.m_135381_(START,m_9236_().m_46467_());m_20256_(Vec3.f_82478_);f_19812_=true;}
    /**
     * Excludes dead entities, the owner, other Pukei-Pukei, m_5833_ entities, players for whom
     * m_7500_ is true, and anything the owner's m_7307_ accepts.
     */
    private boolean eligible(LivingEntity e){return e.m_6084_()&&e!=m_19749_()&&!(e instanceof PukeiPukeiEntity)&&!e.m_5833_()&&(!(e instanceof Player p)||!p.m_7500_())&&(m_19749_()==null||!m_19749_().m_7307_(e));}
    @Override protected boolean m_5603_(Entity e){return super.m_5603_(e)&&e instanceof LivingEntity l&&eligible(l);}
    /**
     * 100 ticks at amplifier 0, credited to the owner.
     */
    private void poison(LivingEntity e){e.m_147207_(new MobEffectInstance(MobEffects.f_19614_,100,0),m_19749_());}
    /**
     * Runs on the server only. The glob is removed when the owner is dead or removed, when
     * m_20072_ is true, or once age reaches LIFE.
     */
    @Override public void m_8119_(){super.m_8119_();if(m_9236_().f_46443_)return;if((m_19749_()!=null&&(!m_19749_().m_6084_()||m_19749_().m_213877_()))||m_20072_()||age(0)>=LIFE){m_146870_();return;}
        // The cloud pulses when f_19797_ is a multiple of 10. A target in range takes 2 damage and
        // poison only if a block ray from just above the cloud to its box centre misses.
        if(stage()==1){if(f_19797_%10!=0)return;var area=m_20191_().m_82377_(CLOUD_RADIUS,.65*PukeiScale.WORLD_SCALE,CLOUD_RADIUS);var shapes=List.of(CombatVolume.box(area));for(LivingEntity e:CombatQueries.candidates(m_9236_(),area,this::eligible)){var h=CombatQueries.contact(shapes,e);if(h!=null&&m_9236_().m_45547_(new ClipContext(m_20182_().m_82520_(0,.1,0),e.m_20191_().m_82399_(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)).m_6662_()==HitResult.Type.MISS&&h.hurt(e,m_269291_().m_269104_(this,m_19749_()),2)){poison(e);}}return;}
        // The step runs from a to b=a+v. ProjectileUtil finds blocks and ordinary entities, while
        // CombatBody targets are swept apart, and a sweep contact wins only if it is nearer than
        // that hit by squared distance.
        Vec3 a=m_20182_(),v=m_20184_(),b=a.m_82549_(v);HitResult block=ProjectileUtil.m_278158_(this,e->!(e instanceof CombatBody)&&!(e instanceof PartEntity)&&m_5603_(e));double best=block.m_6662_()==HitResult.Type.MISS?Double.POSITIVE_INFINITY:block.m_82450_().m_82557_(a);LivingEntity target=null;CombatQueries.SweepContact contact=null;for(LivingEntity e:CombatQueries.candidates(m_9236_(),new AABB(a,b).m_82400_(RADIUS),e->e instanceof CombatBody body&&eligible(e))){var h=CombatQueries.sweep(e,a,b,RADIUS);if(h.isPresent()&&h.get().center().m_82557_(a)<best){target=e;contact=h.get();best=contact.center().m_82557_(a);}}
        // A body contact deals 6 damage and turns into a cloud at the contact point. Otherwise a
        // hit goes to the hit handlers, or the glob moves to b and its vertical speed drops by
        // GRAVITY.
        if(target!=null){if(contact.hurt(target,m_269291_().m_269104_(this,m_19749_()),6))poison(target);m_146884_(contact.center());cloud();}else if(block.m_6662_()!=HitResult.Type.MISS)m_6532_(block);else{m_146884_(b);m_20256_(v.m_82520_(0,-GRAVITY,0));f_19812_=true;}}
    /**
     * The glob becomes a cloud at the hit point even when the target is ineligible or takes no
     * damage.
     */
    @Override protected void m_5790_(EntityHitResult h){if(h.m_82443_() instanceof LivingEntity e&&eligible(e)&&e.m_6469_(m_269291_().m_269104_(this,m_19749_()),6))poison(e);m_146884_(h.m_82450_());cloud();}
    /**
     * Moves the cloud 0.03 out along the struck face so it starts outside the block.
     */
    @Override protected void m_8060_(BlockHitResult h){m_146884_(h.m_82450_().m_82549_(Vec3.m_82528_(h.m_82434_().m_122436_()).m_82490_(.03)));cloud();}
    @Override protected void m_7380_(CompoundTag t){super.m_7380_(t);t.m_128405_("PukeiStage",stage());t.m_128350_("PukeiAge",age(0));}
    /**
     * Stage is clamped to 0 or 1, and START is rebuilt as current time minus the saved age; for
     * example, age 40 loaded at time 1000 gives START 960.
     */
    @Override protected void m_7378_(CompoundTag t){super.m_7378_(t);f_19804_.m_135381_(STAGE,Math.max(0,Math.min(1,t.m_128451_("PukeiStage"))));f_19804_.m_135381_(START,m_9236_().m_46467_()-(long)Math.max(0,t.m_128457_("PukeiAge")));if(stage()==1)m_20256_(Vec3.f_82478_);}
    @Override public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}
}
