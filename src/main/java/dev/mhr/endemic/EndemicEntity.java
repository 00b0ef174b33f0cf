/*
 * A passive creature whose behaviour follows its EndemicKind. It has no goals, is never pushed and
 * never despawns by distance. Flying kinds discard their velocity each tick and are moved along an
 * EndemicMotion loop around a home point that is saved in NBT. On the server, birds are collected
 * automatically by nearby players every 5 ticks, while other kinds are collected by interacting
 * with them. A successful collection plays a sound and removes the entity.
 */
package dev.mhr.endemic;

import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.wirebug.Wirebugs;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class EndemicEntity extends PathfinderMob {
  /**
   * home stays null until a flyer's first server tick and is restored from NBT when saved.
   */
  private final EndemicKind kind;private Vec3 home;
  /**
   * Applies the kind's flying flag at construction.
   */
  public EndemicEntity(EntityType<? extends EndemicEntity> t,Level l,EndemicKind kind){super(t,l);this.kind=kind;m_20242_(kind.flying());}
  public EndemicKind kind(){return kind;}
  /**
   * Registers no goals, so the entity has no AI of its own.
   */
  @Override protected void m_8099_(){}
  /**
   * This override and the two below disable pushing in both directions.
   */
  @Override public boolean m_6094_(){return false;}
  @Override protected void m_7324_(Entity e){}
  @Override protected void m_6138_(){}
  /**
   * Never removed for being far from players.
   */
  @Override public boolean m_6785_(double distance){return false;}
  /**
   * Spawn packet built through NetworkHooks.
   */
  @Override public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}
  /**
   * Spawn requires the block below to be in one block tag, raw brightness above 8 at the position
   * and no fluid there.
   */
  public static boolean canSpawn(EntityType<EndemicEntity>t,ServerLevelAccessor l,MobSpawnType r,BlockPos p,RandomSource s){return l.m_8055_(p.m_7495_()).m_204336_(BlockTags.f_184228_)&&l.m_45524_(p,0)>8&&l.m_6425_(p).m_76178_();}
  // Flyers follow a looping motion path around a home point that is reset when they drift too far away.
  @Override public void m_8119_(){super.m_8119_();if(kind.flying()){m_20256_(Vec3.f_82478_);if(m_9236_()instanceof ServerLevel s){if(home==null||home.m_82557_(m_20182_())>64)home=m_20182_();var d=EndemicMotion.sample(s,kind,m_9236_().m_46467_(),m_19879_()).m_82524_((float)Math.toRadians(-m_146908_()));m_6478_(MoverType.SELF,home.m_82549_(d).m_82520_(0,0.6,0).m_82546_(m_20182_()));}}if(!m_9236_().f_46443_&&m_6084_()&&kind.bird()&&f_19797_%5==0)for(var p:m_9236_().m_6443_(Player.class,m_20191_().m_82400_(0.75),q->q.m_6084_()&&!q.m_5833_()))if(collect(p))break;}
  /**
   * Fails without effect unless on the server with both parties alive, in the same level, within 3
   * blocks (squared distance 9), the player not riding, in sight and not incapacitated. Birds go
   * to Spiribirds.collect, the wild wirebug to Wirebugs.collectWild, and the spider or mink item
   * into the inventory. If that step fails, the entity stays.
   */
  public boolean collect(Player p){if(m_9236_().f_46443_||!m_6084_()||m_213877_()||p.m_9236_()!=m_9236_()||p.m_5833_()||!p.m_6084_()||p.m_20280_(this)>9||p.m_20159_()||!p.m_142582_(this)||HunterCombatState.incapacitated(p))return false;var stack=kind.bird()?ItemStack.f_41583_:new ItemStack(kind==EndemicKind.PUPPET_SPIDER?EndemicLife.SPIDER.get():EndemicLife.MINK.get());boolean ok=kind.bird()?Spiribirds.collect(p,kind):(kind==EndemicKind.WILD_WIREBUG?Wirebugs.collectWild(p):p.m_150109_().m_36054_(stack));if(!ok)return false;m_9236_().m_5594_(null,m_20183_(),SoundEvents.f_11871_,SoundSource.PLAYERS,0.45f,1.25f);m_146870_();return true;}
  /**
   * The client always reports SUCCESS, and the server decides between CONSUME and PASS.
   */
  @Override protected InteractionResult m_6071_(Player p,InteractionHand h){return m_9236_().f_46443_?InteractionResult.SUCCESS:collect(p)?InteractionResult.CONSUME:InteractionResult.PASS;}
  /**
   * The flying flag is reapplied after the saved data is read so it always follows the kind. Home
   * is restored only when the X key exists.
   */
  @Override public void m_7378_(CompoundTag t){super.m_7378_(t);m_20242_(kind.flying());if(t.m_128441_("EndemicHomeX"))home=new Vec3(t.m_128459_("EndemicHomeX"),t.m_128459_("EndemicHomeY"),t.m_128459_("EndemicHomeZ"));}
  /**
   * Writes home only once it has been set.
   */
  @Override public void m_7380_(CompoundTag t){super.m_7380_(t);if(home!=null){t.m_128347_("EndemicHomeX",home.f_82479_);t.m_128347_("EndemicHomeY",home.f_82480_);t.m_128347_("EndemicHomeZ",home.f_82481_);}}
}
