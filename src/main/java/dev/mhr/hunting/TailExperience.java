/*
 * Gives a detached tail simple gravity each server tick and drives its corpse lifecycle. Once the
 * tail is removed, it spawns one experience orb. The paid flag is saved and loaded, so a reload
 * cannot pay twice.
 */
package dev.mhr.hunting;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.GameRules;

/** Moves a detached tail under gravity and pays its experience once when it is removed. */
public final class TailExperience {
  public static final int EXPERIENCE = 5;
  private boolean paid;

  public void tick(Entity tail, CorpseLifecycle corpse) {
    if (!(tail.m_9236_() instanceof ServerLevel level) || tail.m_213877_()) return;
    tail.m_20256_(tail.m_20184_().m_82520_(0.0D, -0.08D, 0.0D));
    tail.m_6478_(MoverType.SELF, tail.m_20184_());
    // Keeps 80% of horizontal speed; vertical speed drops to zero when m_20096_ is set.
    tail.m_20256_(tail.m_20184_().m_82542_(0.8D, tail.m_20096_() ? 0.0D : 0.98D, 0.8D));
    corpse.tick(tail.m_20096_(), true);
    // Payment can only happen on the tick that corpse.tick removes the tail, since an already
    // removed tail returns above. paid is set before the game-rule check, so a disabled rule
    // forfeits the orb.
    if (!tail.m_213877_() || paid) return;
    paid = true;
    if (!level.m_46469_().m_46207_(GameRules.f_46135_)) return;
    ExperienceOrb orb = new ExperienceOrb(level, tail.m_20185_(), tail.m_20186_(), tail.m_20189_(), EXPERIENCE);
    orb.getPersistentData().m_128362_("MhrTailSource", tail.m_20148_());
    level.m_7967_(orb);
  }

  public void save(CompoundTag tag) { tag.m_128379_("MhrTailExperiencePaid", paid); }

  public void load(CompoundTag tag) { paid = tag.m_128471_("MhrTailExperiencePaid"); }
}
