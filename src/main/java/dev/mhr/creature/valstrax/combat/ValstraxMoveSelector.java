/*
 * Chooses the next Valstrax move from a Context snapshot of range, angle, stance, recent moves and
 * the target. select first tries two random shortcuts, for a target behind and for a target close
 * to the side; it then filters every random-eligible move by range, repeats, stance, rage, power,
 * side and reach, and lets the shared CombatMoveSelector pick among moves weighted 1.0 each. Moves
 * chosen elsewhere must be passed to commit so the selector can count them, and reset clears that
 * record. A result of -1 means no move.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.entity.ai.CombatMoveSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Picks Valstrax moves from range, angle and stance through the shared
 * recency/family selector.
 */
public final class ValstraxMoveSelector {
	public record Context(float angle,double range,int lastMove,int previousMove,
			int groundCooldown,int rageTicks,boolean wingStance,boolean powered,
			Vec3 offset,float targetHeight,float yaw,
			BooleanSupplier clearAir,BooleanSupplier visible){}

	private final CombatMoveSelector selector=new CombatMoveSelector(3,8);
	public void commit(int id) {
		selector.commit(Integer.toString(id),Integer.toString(ValstraxCombatRules.family(id)));
	}

	public void reset() {
		selector.clear();
	}

	public int select(Context c,RandomSource random){
		return select(c,random,false);
	}

	public int afterRetreat(Context c,RandomSource random){
		return select(c,random,true);
	}

	/**
	 * Lists follow-up moves for spacing: only retreat follow-ups whose start matches the current
	 * stance, with power-only and rage-only moves gated; range and visibility are not checked.
	 */
	public List<Integer> spacingCandidates(Context c) {
		return ValstraxMoves.all().stream()
			.filter(m->retreatFollow(m.id())&&
				(ValstraxCombatRules.start(m.id(),ValstraxCombatRules.Stance.WING_TIP)==
				ValstraxCombatRules.Stance.JET)==c.wingStance)
			.filter(m->(m.id()!=74&&
				m.id()!=75&&
				m.id()!=83&&
				m.id()!=84)||c.powered)
			.filter(m->m.id()!=70||c.rageTicks>0)
			.map(ValstraxMoves.Move::id).toList();
	}

	/** Chooses among spacing candidates through the shared selector. */
	public int chooseSpacing(List<Integer> candidates,RandomSource random) {
		var selected=selector.choose(candidates.stream()
			.map(id->new CombatMoveSelector.Move(Integer.toString(id),
				Integer.toString(ValstraxCombatRules.family(id)),1.0))
			.toList(),id->true,id->1.0,random::m_188500_);
		// -1 when the selector returns nothing.
		return selected==null?-1:Integer.parseInt(selected);
	}

	private int select(Context c,RandomSource random,boolean afterRetreat){
		// A hidden target yields no move before any roll is made.
		if(!c.visible.getAsBoolean())return -1;
		float angle=c.angle;
		double range=c.range;
		// Target more than 110 degrees off and within 16: a roll on random that returns 0 picks 72
		// when raging, else 24, unless that move was the last one.
		if(!afterRetreat&&Math.abs(angle)>110&&range<16&&
				c.lastMove!=24&&
				c.lastMove!=72&&
				random.m_188503_(3)==0)return c.rageTicks>0
				?72:24;
		// Close, off to the side and off ground cooldown, with the last move outside 4 to 7: a
		// roll that returns 0 picks 4 to 7 by stance and by which side the target is on.
		if(!afterRetreat&&range<6&&Math.abs(angle)>45&&c.groundCooldown==0&&
				(c.lastMove<4||
				c.lastMove>7)&&
				random.m_188503_(4)==0)return c.wingStance
					?(angle<0?5:7)
					:(angle<0?4:6);

		List<ValstraxMoves.Move> candidates=new ArrayList<>();
		for(ValstraxMoves.Move m:ValstraxMoves.all()){
			// After a retreat only moves listed in retreatFollow stay in.
			if(!m.randomEligible()||afterRetreat&&!retreatFollow(m.id()))continue;
			// Never picked at random.
			if(m.id()==76||m.id()==37||
				m.id()==24||m.id()==72)continue;
			if(range<m.minRange()||range>m.maxRange())continue;
			if(m.id()==c.lastMove||m.id()==c.previousMove)continue;
			boolean fromJet=ValstraxCombatRules.start(m.id(),
				ValstraxCombatRules.Stance.WING_TIP)==ValstraxCombatRules.Stance.JET;
			if(fromJet!=c.wingStance)continue;
			if(m.id()==70&&c.rageTicks==0)continue;
			if(m.id()==35&&c.rageTicks<=0)continue;
			if((m.id()==83||
				m.id()==84)&&!c.powered)continue;
			if((m.id()==74||m.id()==75)&&
				!c.powered)continue;
			if((m.id()==34||m.id()==35)&&(
				Math.abs(angle)<60||Math.abs(angle)>120||
				(!c.powered&&range>6)))continue;
			if(m.id()==42&&!c.powered&&range>4.5)continue;
			if(m.id()==10&&range>7.0)continue;
			if(ValstraxSpearAim.supports(m.id())&&!ValstraxSpearAim.canReach(
					m.id(),c.offset,c.targetHeight,c.yaw))continue;
			// Side-bound moves are skipped when the target lies too far to the other side.
			if((m.id()==28||
				m.id()==32||
				m.id()==8||
				m.id()==83)&&angle>25)continue;
			if((m.id()==29||
				m.id()==33||
				m.id()==12||
				m.id()==84)&&angle<-25)continue;
			// Moves that open airborne need clear air; visibility is checked again for each move.
			if(m.phases()[0].air()&&!c.clearAir.getAsBoolean())continue;
			if(!c.visible.getAsBoolean())continue;
			candidates.add(m);
		}
		if(candidates.isEmpty()){
			if(afterRetreat)return -1;
			// Fall back to a basic attack only when it can reach from here.
			int fallback=c.wingStance?2:11;
			var aim=ValstraxMeleeAim.aim(fallback,0,c.offset,c.targetHeight,c.yaw);
			return range<12&&aim!=null&&aim.reachError()<=0.4?fallback:-1;
		}

		// Only moves whose aim can reach the target enter the selector.
		var reachable=candidates.stream().filter(m->{
			// Moves ValstraxMeleeAim cannot sample pass without a reach check.
			if(!ValstraxMeleeAim.supports(m.id()))return true;
			var aim=ValstraxMeleeAim.aim(m.id(),0,c.offset,c.targetHeight,c.yaw);
			return aim!=null&&aim.reachError()<=0.4;
		}).map(m->new CombatMoveSelector.Move(Integer.toString(m.id()),
			Integer.toString(ValstraxCombatRules.family(m.id())),1.0)).toList();
		var selected=selector.choose(reachable,id->true,id->1.0,random::m_188500_);
		return selected==null?-1:Integer.parseInt(selected);
	}

	/**
	 * Moves allowed as the follow-up after a retreat, used by afterRetreat and spacingCandidates.
	 */
	private static boolean retreatFollow(int id){
		return switch(id){
			case 1,2,8,10,11,12,13,28,29,32,33,39,41,63,70,74,75,83,84->true;
			default->false;
		};
	}
}
