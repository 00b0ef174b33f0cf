/*
 * Hooks a monster implements to run its own knockdown.
 */
package dev.mhr.combat;

public interface MonsterCombatant {
	default boolean nativeKnockdownPose() { return false; }
	boolean tickMonsterKnockdown();
	void beginMonsterKnockdown();
}
