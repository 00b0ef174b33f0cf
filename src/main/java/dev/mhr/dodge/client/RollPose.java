/*
 * Drives a humanoid model from the roll clip. apply runs only when the roll is active and not
 * blocked. It samples the clip at the partial-tick roll age and fades it in and out with blend. It
 * also rotates the pose by the gap between the current body yaw and the yaw the roll was posed
 * with. Great swords get an extra hand rotation. The result goes to HumanoidRigRenderer.solve and
 * then HumanoidRigRenderer.apply.
 */
package dev.mhr.dodge.client;

import dev.mhr.animation.PoseSampling;
import dev.mhr.animation.client.HumanoidRigRenderer;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.dodge.RollMotion;
import dev.mhr.weapon.HuntingWeaponItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

public final class RollPose {
  private RollPose(){}
  /**
   * True only for a player whose roll is active and not blocked.
   */
  public static boolean active(LivingEntity e){return e instanceof Player p&&HunterRoll.active(p)&&!HunterRoll.blocked(p);}
  private static float smin(float x){return PoseSampling.smooth(x);}
  /**
   * Product of two smoothed ramps: one climbs with age over the first 2 ticks, the other falls
   * over the last 4 ticks before the variant's duration. For example, with a duration of 20 at
   * t=18, the factors are smooth(9) and smooth(0.5).
   */
  private static float blend(Player p,float t){return smin(t/2)*smin((RollMotion.duration(HunterRoll.state(p).variant())-t)/4);}
  // Left-handed players use the mirrored clip: paired bones are swapped and rotations reflected.
  private static Quaternionf[]sample(Player p,float t){var v=HunterRoll.state(p).variant();var clip=RollMotion.clip(v);var s=RollMotion.frame(v,t);float b=blend(p,t);var a=PoseSampling.sample(clip.frames(),s);boolean left=p.m_5737_()==HumanoidArm.LEFT;int[]m={0,1,3,2,5,4,7,6,9,8,10};var q=new Quaternionf[clip.frames()[0].length];for(int j=0;j<q.length;j++){int k=left?m[j]:j;Quaternionf r=a[k];if(left)r.set(r.x,-r.y,-r.z,r.w);q[j]=j<10?new Quaternionf().slerp(r,b):r;}return q;}
  /**
   * The fix rotation is the wrapped difference between the interpolated body yaw and poseYaw,
   * converted to radians and scaled by the blend. For example, body yaw 370 against poseYaw 0
   * wraps to 10 degrees, about 0.1745 rad times b. For a great sword, bone 10 (left unblended by
   * sample) becomes the main-arm hand rotation, turned a quarter turn about Y with the sign
   * flipped for left-handed players.
   */
  public static void apply(HumanoidModel<?>model,LivingEntity e){if(!active(e))return;Player p=(Player)e;var c=Minecraft.m_91087_();float pt=c.m_91296_(),t=HunterRoll.age(p,pt),b=blend(p,t);var q=sample(p,t);float yaw=Mth.m_14189_(pt,p.f_20884_,p.f_20883_);var fix=new Quaternionf().rotationY(Mth.m_14177_(yaw-HunterRoll.state(p).poseYaw())*0.017453292F*b);Quaternionf l=null,r=null;if(q.length>10&&p.m_21205_().m_41720_()instanceof HuntingWeaponItem w&&w.kind()==HuntingWeaponItem.Kind.GREAT_SWORD){boolean left=p.m_5737_()==HumanoidArm.LEFT;var ah=new Quaternionf(q[10]).rotateY(left?-(float)Math.PI/2:(float)Math.PI/2);if(left)l=ah;else r=ah;}var rig=HumanoidRigRenderer.solve(q,fix,HumanoidRigRenderer.geometry(model),p.m_20096_(),l,r);HumanoidRigRenderer.apply(model,p,rig,false,l!=null,r!=null,b);}
}
