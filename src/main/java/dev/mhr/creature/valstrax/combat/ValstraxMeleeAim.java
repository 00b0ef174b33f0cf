/*
 * Chooses where and how far a melee move should be aimed so that its hit reaches a target offset.
 * points poses the rig at seven evenly spaced times inside each melee window and records sample
 * hit centres with their vertical span. It carries root travel and yaw forward through the leading
 * phases that have no windows and stops after the first phase that has some. aim then scores every
 * cached point against the target for reach, turn and height, and returns the yaw and the
 * horizontal approach for the best one.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Picks the sampled attack point whose reach best matches the target offset. */
public final class ValstraxMeleeAim {
	public record Aim(float yaw, Vec3 approach, double reachError) {}

	/**
	 * low and high bound the point's vertical extent; seconds is +infinity for points from phases
	 * after the starting one, so aim's time filter never drops them.
	 */
	private record Point(Vec3 center, double low, double high, float seconds) {}
	/**
	 * Keyed by "id:firstPhase" and never cleared; callers share the returned list and must not
	 * change it.
	 */
	private static final Map<String, List<Point>> CACHE=new HashMap<>();

	public static boolean supports(int id) {
		return switch(id){
			case 2,8,10,11,12,24,39,41,43,70,71,72,73,83,84->true;
			default->false;
		};
	}

	private static synchronized List<Point> points(int id, int firstPhase) {
		String key=id+":"+firstPhase;
		if(CACHE.containsKey(key))return CACHE.get(key);
		ValstraxAssaultRig rig=ValstraxAssaultRig.INSTANCE;
		ValstraxSurface surface=ValstraxAssaultEntity.surfaceDefinition();
		ValstraxMoves.Phase[] phases=ValstraxMoves.get(id).phases();
		List<Point> out=new ArrayList<>();
		ValstraxFootPlacement foot=new ValstraxFootPlacement(surface,rig::boneParent);
		Vec3 localOrigin=Vec3.f_82478_;
		float localYaw=0f;
		for(int pi=firstPhase;pi<phases.length;pi++){
			ValstraxMoves.Phase phase=phases[pi];
			// Cancels the clip's own starting heading, so each phase begins at the yaw the
			// previous phase ended on.
			float rootYaw=localYaw-rig.sourceHeading(phase.clip(),0f,phase.mirror());
			var windows=ValstraxMeleeWindows.windows(phase.source());
			for(var window:windows){
				int mask=phase.mirror()?ValstraxMeleeWindows.mirror(window.mask()):window.mask();
				// Removes the two always-on torso bits; when any limb bit remains, aiming uses the
				// limbs alone, and otherwise the torso mask is kept.
				int limbs=mask&~ValstraxMeleeWindows.withTorso(0);
				if(limbs!=0)mask=limbs;
				// An unchanging copy of mask, since the lambda below can only capture variables
				// that are never reassigned.
				int aimMask=mask;
				for(int s=0;s<7;s++){
					// Window bounds are divided by 60 to give seconds; for a window 30 to 42,
					// sample s=3 lands at (30+6)/60 = 0.6 s.
					float seconds=(window.start()+(window.end()-window.start())*s/6f)/60f;
					float sourceYaw=rig.sourceHeading(phase.clip(),seconds,phase.mirror());
					Matrix4f[] mats=rig.matricesInto(phase.clip(),seconds,
						phase.clip(),seconds,1f,phase.mirror(),phase.mirror(),null,sourceYaw,sourceYaw);
					rig.removeNativeVerticalRoot(mats,phase.clip(),seconds,phase.clip(),seconds,1f);
					rig.removeHorizontalRoot(mats);
					// Foot placement runs unless the phase is airborne with no ground exit.
					if(!phase.air()||phase.groundExit())foot.apply(mats);
					Vector3f root=rig.rootTravel(phase.clip(),seconds);
					if(phase.mirror())root.x=-root.x;
					ValstraxAssaultRig.world(rootYaw).transformDirection(root);
					Vec3 origin=localOrigin.m_82520_(root.x,root.y,root.z);
					Matrix4f world=ValstraxAssaultRig.world(rootYaw+sourceYaw);
					var source=ValstraxAttackShapes.volumes(mats,world,origin,
						window.attack(),aimMask,false);
					for(var v:source){
						for(int i=0;i<3;i++){
							// Takes three points on each capsule, at parameters 0, 0.5 and 1
							// between capsuleStart and capsuleEnd, each spanning the centre height
							// plus or minus the capsule radius.
							Vec3 c=v.capsuleStart().m_165921_(v.capsuleEnd(),i*0.5);
							out.add(new Point(c,c.f_82480_-v.capsuleRadius(),
								c.f_82480_+v.capsuleRadius(),
								pi==firstPhase?seconds:Float.POSITIVE_INFINITY));
						}
					}
					// Fallback when the attack has no volumes: uses the pose cubes of each masked
					// part among bits 0 to 8.
					if(source.isEmpty()){
						var pose=surface.pose(mats,world,b->
							(aimMask&1<<surface.bone(b).part())!=0);
						for(int p=0;p<9;p++){
							if((mask&(1<<p))==0||pose.bounds(p).isEmpty())continue;
							int part=p;
							for(var cube:pose.cubes(pose.bounds(p).get(),partIndex->partIndex==part)){
								Vector3f cc=cube.transform().transformPosition(
									new Vector3f(0.5f,0.5f,0.5f));
								// Half the summed magnitudes of the cube's transformed Y axis,
								// which is never less than half that axis's length, gives the
								// point's vertical half-extent.
								double r=(Math.abs(cube.transform().m01())+
									Math.abs(cube.transform().m11())+
									Math.abs(cube.transform().m21()))*0.5;
								Vec3 c=origin.m_82520_(cc.x,cc.y,cc.z);
								out.add(new Point(c,c.f_82480_-r,c.f_82480_+r,
									pi==firstPhase?seconds:Float.POSITIVE_INFINITY));
							}
						}
					}
				}
			}
			// Stops after the first phase that has windows; phases without any only advance the
			// origin and yaw.
			if(windows.length!=0)break;
			// A looping phase ends after its tick count (20 ticks per second); any other phase
			// ends at the clip's full duration.
			float end=phase.loop()?phase.ticks()/20f:rig.duration(phase.clip());
			Vector3f root=rig.rootTravel(phase.clip(),end);
			if(phase.mirror())root.x=-root.x;
			ValstraxAssaultRig.world(rootYaw).transformDirection(root);
			localOrigin=localOrigin.m_82520_(root.x,root.y,root.z);
			localYaw=rootYaw+rig.sourceHeading(phase.clip(),end,phase.mirror());
		}
		CACHE.put(key,out);
		return out;
	}

	public static Aim aim(int id,int phaseIndex,Vec3 toTarget,
			double valstraxHeight,float currentYaw){
		// Assumes no root travel has yet been consumed and the phase has just started.
		return aim(id,phaseIndex,toTarget,valstraxHeight,currentYaw,Vec3.f_82478_,0f);
	}

	public static Aim aim(int id,int phaseIndex,Vec3 toTarget,
			double valstraxHeight,float currentYaw,Vec3 consumedRoot,float currentPhaseSeconds){
		ValstraxAssaultRig rig=ValstraxAssaultRig.INSTANCE;
		ValstraxMoves.Phase phase=ValstraxMoves.get(id).phases()[phaseIndex];
		float sourceStart=rig.sourceHeading(phase.clip(),0f,phase.mirror());
		float sourceDelta=rig.sourceHeading(phase.clip(),currentPhaseSeconds,phase.mirror())-
			sourceStart;
		Vector3f consumed=new Vector3f((float)consumedRoot.f_82479_,
			(float)consumedRoot.f_82480_,(float)consumedRoot.f_82481_);
		// Turns the root travel already consumed in world space back into clip-local space by
		// undoing the starting heading, so it can be subtracted from each cached point.
		ValstraxAssaultRig.world(-sourceStart).transformDirection(consumed);
		Vec3 consumedLocal=new Vec3(consumed.x,consumed.y,consumed.z);
		double desiredReach=toTarget.m_165924_();
		double bestScore=Double.POSITIVE_INFINITY;
		Point best=null;
		Vec3 bestLocal=null;
		// Target heading in degrees, measured as atan2 of -x over z.
		double desiredAngle=Math.toDegrees(Math.atan2(-toTarget.f_82479_,toTarget.f_82481_));
		for(Point p:points(id,phaseIndex)){
			// Skips points that the current phase time has already passed.
			if(p.seconds<currentPhaseSeconds)continue;
			Vec3 local=p.center.m_82546_(consumedLocal);
			// Drops points whose top sits under the target's base plus 0.15 or whose bottom sits
			// over the target's top minus 0.15.
			if(p.high-consumedLocal.f_82480_<toTarget.f_82480_+0.15)continue;
			if(p.low-consumedLocal.f_82480_>toTarget.f_82480_+valstraxHeight-0.15)continue;
			double reach=local.m_165924_();
			if(reach<1.0)continue;
			double alignmentCorrection=desiredAngle-
				Math.toDegrees(Math.atan2(-local.f_82479_,local.f_82481_))+sourceDelta;
			double turn=Math.abs(Mth.m_14175_(alignmentCorrection-currentYaw));
			double vertical=Math.max(0,Math.max(
				toTarget.f_82480_+0.2-local.f_82480_,
				local.f_82480_-(toTarget.f_82480_+valstraxHeight-0.2)));
			// Reach mismatch dominates, turn and height break ties; reach 5 against a desired 6
			// with a 50 degree turn and no height gap scores 1 + 0.6 = 1.6.
			double score=Math.abs(reach-desiredReach)+turn*0.012+vertical*3.0;
			if(score<bestScore){bestScore=score;best=p;bestLocal=local;}
		}
		// No point passed the filters, so the move cannot be aimed at all.
		if(best==null)return null;
		float yaw=(float)(desiredAngle-Math.toDegrees(Math.atan2(
			-bestLocal.f_82479_,bestLocal.f_82481_))+sourceDelta);
		double reach=bestLocal.m_165924_();
		// Limits the approach to 3 either way; reachError is the remainder, so a desired 10
		// against a reach of 4 moves 3 and leaves 3.
		double desired=Mth.m_14008_(desiredReach-reach,-3,3);
		Vec3 approach=toTarget.m_82542_(1,0,1).m_82541_().m_82490_(desired);
		return new Aim(yaw,approach,Math.abs(desiredReach-reach-desired));
	}

	private ValstraxMeleeAim(){}
}
