/*
 * Runs a severed-tail entity that falls under gravity, can be carved once by each eligible hunter,
 * and fades through a CorpseLifecycle. spawn places it at the parent's tail bone and fills the
 * eligible hunters from the parent's participants and the damaging player. Each server tick
 * advances age and hands the fade state to the corpse lifecycle. The tick passes the lifecycle a
 * flag that turns true once every eligible hunter has claimed a carve. When
 * CreatureOnlyRuntime.ENABLED is set, both ticking and carving are handed to TailExperience
 * instead. carveContact finds the point of the loaded contact mesh nearest a player, and save/load
 * keep age, the hunters and their claims.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.Gson;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.Carving;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.TailExperience;
import dev.mhr.review.CreatureReview;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public final class TigrexTail extends Entity implements CarveTarget, CorpseBody {
  /**
   * One quad of the contact mesh, with four vertices in model units.
   */
  public record Face(float[][]vertices,float[][]uv,float[]normal){}
  /** Falls back to a ratio of 0.2099 when the mesh data omits {@code model_to_blocks}. */
  public record Mesh(Face[]quads,float model_to_blocks){public float worldRatio(){return TigrexEntity.SCALE/(model_to_blocks>0?model_to_blocks:0.2099F);}}   private final TailExperience tailExperience=new TailExperience();
  /**
   * Synced fade start, set to -1 when the entity's data is registered.
   */
  private static final EntityDataAccessor<Long>FADE_START=SynchedEntityData.m_135353_(TigrexTail.class,EntityDataSerializers.f_244073_);
  private final CorpseLifecycle corpse=new CorpseLifecycle(this,FADE_START);@Override public CorpseLifecycle corpseLifecycle(){return corpse;}
  /**
   * Loaded once when the class is initialised. A missing or unreadable resource throws
   * IllegalStateException and so fails class initialisation.
   */
  public static final Mesh MESH=load();private static Mesh load(){try(var r=new InputStreamReader(Objects.requireNonNull(TigrexTail.class.getResourceAsStream("/assets/mhr/geo/tigrex/native-tail-contact.json")),StandardCharsets.UTF_8)){return new Gson().fromJson(r,Mesh.class);}catch(Exception e){throw new IllegalStateException("Tigrex tail",e);}}
  /**
   * claimed only ever holds ids that are also in eligible: canCarve requires eligibility, and load
   * adds a claim only for a listed hunter. age counts server ticks.
   */
  private final Set<UUID>eligible=new HashSet<>();private final Set<UUID>claimed=new HashSet<>();private int age;
  public TigrexTail(EntityType<? extends TigrexTail>type,Level level){super(type,level);}
  /**
   * If the tail type yields no entity, nothing spawns. The damage source's attacker is added only
   * when it is a ServerPlayer.
   */
  static void spawn(TigrexEntity parent,DamageSource damage){TigrexTail tail=TigrexModule.TAIL.get().m_20615_(parent.m_9236_());if(tail==null)return;Vec3 at=parent.bonePoint("tail_4",new Vector3f(),0);tail.m_146884_(at);tail.m_146922_(parent.m_146908_());tail.eligible.addAll(parent.participants());if(damage.m_7639_()instanceof ServerPlayer player)tail.eligible.add(player.m_20148_());CreatureReview.inheritOwnership(parent,tail);parent.m_9236_().m_7967_(tail);}
  @Override protected void m_8097_(){f_19804_.m_135372_(FADE_START,-1L);} @Override public Packet<ClientGamePacketListener>m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);} @Override public boolean m_6087_(){return corpse.canInteract();}
  /**
   * The isEmpty check matters because containsAll on an empty set is true. Without it, a tail with
   * no hunters would count as fully claimed at once. After falling by 0.08 per tick, velocity is
   * scaled by 0.8 horizontally, and vertically by 0.98 or by 0 while m_20096_ holds.
   */
  @Override public void m_8119_(){super.m_8119_();if(!m_9236_().f_46443_){age++;if(CreatureOnlyRuntime.ENABLED){tailExperience.tick(this,corpse);return;}corpse.tick(true,!eligible.isEmpty()&&claimed.containsAll(eligible));if(m_213877_())return;m_20256_(m_20184_().m_82520_(0,-.08,0));m_6478_(MoverType.SELF,m_20184_());m_20256_(m_20184_().m_82542_(.8,m_20096_()?0:.98,.8));}}
  /**
   * remainingCarves is 0 or 1, since each player gets at most one carve. In creature-only mode
   * claimCarve always refuses.
   */
  @Override public Entity entity(){return this;}@Override public boolean canCarve(ServerPlayer player){return Carving.permitted(player,this)&&!m_213877_()&&player.m_9236_()==m_9236_()&&m_20096_()&&eligible.contains(player.m_20148_())&&!claimed.contains(player.m_20148_());}@Override public int remainingCarves(ServerPlayer player){return canCarve(player)?1:0;}@Override public boolean claimCarve(ServerPlayer player){if(CreatureOnlyRuntime.ENABLED)return false;if(!canCarve(player))return false;claimed.add(player.m_20148_());HuntRewards.give(player,new ItemStack(TigrexModule.TAIL_ITEM.get()));return true;}
  /**
   * The search starts 0.7 above the player's position. Each quad is split into triangles abc and
   * acd and compared by squared distance. It returns null when the mesh has no quads or when a
   * block collider lies on the line to the nearest point.
   */
  @Override public Vec3 carveContact(ServerPlayer player){Vec3 from=player.m_20182_().m_82520_(0,.7,0);Vec3 best=null;double bestDistance=Double.POSITIVE_INFINITY;for(var face:MESH.quads){var v=face.vertices;Vec3 a=world(v[0]),b=world(v[1]),c=world(v[2]),d=world(v[3]);Vec3 near=closestTriangle(from,a,b,c);Vec3 second=closestTriangle(from,a,c,d);if(second.m_82557_(from)<near.m_82557_(from))near=second;double distance=near.m_82557_(from);if(distance<bestDistance){bestDistance=distance;best=near;}}return best!=null&&m_9236_().m_45547_(new ClipContext(from,best,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player)).m_6662_()==HitResult.Type.MISS?best:null;}
  /**
   * Scales model units by worldRatio, rotates by the negated yaw in radians, then offsets by the
   * entity position.
   */
  private Vec3 world(float[]local){return new Vec3(local[0],local[1],local[2]).m_82490_(MESH.worldRatio()).m_82524_(-m_146908_()*(float)Math.PI/180f).m_82549_(m_20182_());}
  /**
   * Finds the closest point by testing which region of the triangle q projects into: vertex a,
   * vertex b, edge ab, vertex c, edge ac, edge bc, or the interior. For example, with a=(0,0,0),
   * b=(1,0,0), c=(0,1,0) and q=(2,-1,0), d1=2 and d2=-1 pass the a test. Then d3=1 and d4=-1
   * satisfy d3>=0 and d4<=d3, so b is returned.
   */
  private static Vec3 closestTriangle(Vec3 q,Vec3 a,Vec3 b,Vec3 c){
    Vec3 ab=b.m_82546_(a),ac=c.m_82546_(a),ap=q.m_82546_(a);
    double d1=ab.m_82526_(ap),d2=ac.m_82526_(ap);if(d1<=0&&d2<=0)return a;
    Vec3 bp=q.m_82546_(b);double d3=ab.m_82526_(bp),d4=ac.m_82526_(bp);if(d3>=0&&d4<=d3)return b;
    double vc=d1*d4-d3*d2;if(vc<=0&&d1>=0&&d3<=0)return a.m_82549_(ab.m_82490_(d1/(d1-d3)));
    Vec3 cp=q.m_82546_(c);double d5=ab.m_82526_(cp),d6=ac.m_82526_(cp);if(d6>=0&&d5<=d6)return c;
    double vb=d5*d2-d1*d6;if(vb<=0&&d2>=0&&d6<=0)return a.m_82549_(ac.m_82490_(d2/(d2-d6)));
    double va=d3*d6-d5*d4;if(va<=0&&d4-d3>=0&&d5-d6>=0)return b.m_82549_(c.m_82546_(b).m_82490_((d4-d3)/(d4-d3+d5-d6)));
    // A near-zero denominator means a degenerate triangle, so a is returned instead of dividing.
    double denominator=va+vb+vc;if(Math.abs(denominator)<1e-10)return a;return a.m_82549_(ab.m_82490_(vb/denominator)).m_82549_(ac.m_82490_(vc/denominator));
  }

  @Override public InteractionResult m_6096_(Player player,InteractionHand hand){return player instanceof ServerPlayer sp&&Carving.start(sp,this)?InteractionResult.SUCCESS:InteractionResult.PASS;}
  @Override protected void m_7380_(CompoundTag tag){corpse.save(tag);tailExperience.save(tag);tag.m_128405_("Age",age);ListTag list=new ListTag();for(UUID id:eligible){CompoundTag row=new CompoundTag();row.m_128362_("Player",id);row.m_128379_("Claimed",claimed.contains(id));list.add(row);}tag.m_128365_("Hunters",list);}
  /**
   * Age is clamped to non-negative, and it restarts the corpse fade from elapsed time after the
   * corpse state loads. Hunter rows without a Player id are ignored.
   */
  @Override protected void m_7378_(CompoundTag tag){corpse.load(tag);tailExperience.load(tag);age=Math.max(0,tag.m_128451_("Age"));corpse.beginFromElapsed(age);eligible.clear();claimed.clear();for(Tag value:tag.m_128437_("Hunters",10)){CompoundTag row=(CompoundTag)value;if(row.m_128403_("Player")){UUID id=row.m_128342_("Player");eligible.add(id);if(row.m_128471_("Claimed"))claimed.add(id);}}}
}
