/*
 * Holds one player's current weapon, move, timers, resources and input flags as public mutable
 * fields, and converts them to and from an NBT compound. interrupt returns to idle and bumps
 * serial; readSnapshot compares serial, weapon, move and impactSequence to tell whether an
 * incoming snapshot describes the action already running locally. Move data is looked up through
 * ActionData by weapon and move name.
 */
package dev.mhr.weapon.action;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Synced player-facing action state. */
public final class ActionState {
	public String weapon = "great_sword";
	public String move = "idle";
	public String previous = "idle";
	public int age;
	public int serial;
	public int grace;
	public int chargeTicks;
	public int chargeLevel;
	public int stage;
	public int spirit;
	public int spiritTicks;
	public int regenTicks;
	public int powerTicks;
	public int sacredSpent;
	public int counterTicks;
	public float gauge;
	public float yaw;
	public float forward;
	public float side;
	public boolean attackHeld;
	public boolean guardHeld;
	public boolean guardTackle;
	public boolean rage;
	public boolean adamant;
	public boolean drawDouble;
	public boolean reckoning;
	public boolean sakura;
	public boolean sacred;
	public boolean countered;
	public boolean firstHit;
	public boolean rageHit;
	public boolean spiritRaised;
	public long requestTick = Long.MIN_VALUE;
	public int requestMask;
	public int spiritChain;
	public int spentSpirit;
	public boolean drySpirit;

	/**
	 * Level is clamped to 0..3 and picks the timer from the table: level 2 gives 40 * 60 = 2400,
	 * level 0 gives 0.
	 */
	public void spirit(int level) {
		spirit = Mth.m_14045_(level, 0, 3);
		spiritTicks = new int[] { 0, 60 * 60, 40 * 60, 20 * 60 }[spirit];
	}

	/**
	 * -1 marks no buffered input; interrupt puts it back to -1.
	 */
	public int buffer = -1;
	public int bufferLife;
	public float bufferForward;
	public float bufferSide;
	public int impactSequence;

	/** Set while hit-stop freezes the current action. */
	public boolean pausedThisTick;
	public boolean impactFollowup;
	public int afterDraw = -1;
	public int primaryInput = -1;
	public int primarySerial = -1;
	public int hitStop;
	public ItemStack stack = ItemStack.f_41583_;

	/** Per-target hit flags for the current action. */
	public final Map<UUID, BitSet> hits = new HashMap<>();

	/**
	 * Any move other than "idle" counts as active, including "guard".
	 */
	public boolean active() {
		return !move.equals("idle");
	}

	public boolean charging() {
		return Set.of("charge", "strong_charge", "true_charge", "rage_charge", "air_charge", "sacred_charge")
				.contains(move);
	}

	/**
	 * True for the six charge moves plus iai_hold and guard.
	 */
	public boolean holding() {
		return charging() || move.equals("iai_hold") || move.equals("guard");
	}

	public boolean rolling() {
		return move.startsWith("roll_");
	}

	public ActionData.Move data() {
		return ActionData.get(weapon, move);
	}

	/**
	 * Cancel every live-tick continuation, return to idle and start a new
	 * serial.
	 */
	public void interrupt() {
		// Weapon, spirit and its timers, gauge, yaw, stick input, style preferences, stack and
		// impactSequence are left untouched; only the action and its per-action counters and flags
		// reset.
		impactFollowup = false;
		pausedThisTick = false;
		move = "idle";
		previous = "idle";
		hitStop = 0;
		spiritChain = 0;
		spentSpirit = 0;
		sacredSpent = 0;
		counterTicks = 0;
		bufferLife = 0;
		stage = 0;
		chargeLevel = 0;
		chargeTicks = 0;
		grace = 0;
		age = 0;
		primarySerial = -1;
		primaryInput = -1;
		afterDraw = -1;
		buffer = -1;
		drySpirit = false;
		spiritRaised = false;
		rageHit = false;
		firstHit = false;
		countered = false;
		guardHeld = false;
		attackHeld = false;
		hits.clear();
		// A new serial makes readSnapshot treat the next snapshot as a different action, so its
		// age and hit-stop are taken as sent.
		serial++;
	}

	/**
	 * Keys here are the ones read expects; buffer, hit map, request fields, stack, pausedThisTick
	 * and the spirit chain counters are not written.
	 */
	public CompoundTag save() {
		CompoundTag nbt = new CompoundTag();
		nbt.m_128359_("weapon", weapon);
		nbt.m_128359_("move", move);
		nbt.m_128359_("previous", previous);
		nbt.m_128405_("age", age);
		nbt.m_128405_("serial", serial);
		nbt.m_128405_("grace", grace);
		nbt.m_128405_("charge", chargeTicks);
		nbt.m_128405_("level", chargeLevel);
		nbt.m_128405_("stage", stage);
		nbt.m_128405_("hitStop", hitStop);
		nbt.m_128405_("impactSequence", impactSequence);
		nbt.m_128405_("spirit", spirit);
		nbt.m_128405_("spiritTicks", spiritTicks);
		nbt.m_128405_("regenTicks", regenTicks);
		nbt.m_128405_("powerTicks", powerTicks);
		nbt.m_128405_("spent", sacredSpent);
		nbt.m_128350_("gauge", gauge);
		nbt.m_128350_("yaw", yaw);
		nbt.m_128350_("forward", forward);
		nbt.m_128350_("side", side);
		nbt.m_128379_("attackHeld", attackHeld);
		nbt.m_128379_("guardHeld", guardHeld);
		nbt.m_128379_("countered", countered);
		nbt.m_128379_("guardTackle", guardTackle);
		nbt.m_128379_("rage", rage);
		nbt.m_128379_("adamant", adamant);
		nbt.m_128379_("drawDouble", drawDouble);
		nbt.m_128379_("reckoning", reckoning);
		nbt.m_128379_("sakura", sakura);
		nbt.m_128379_("sacred", sacred);
		return nbt;
	}

	/** Reads the toggleable style preferences. */
	public void preferences(CompoundTag nbt) {
		guardTackle = nbt.m_128471_("guardTackle");
		rage = nbt.m_128471_("rage");
		adamant = nbt.m_128471_("adamant");
		drawDouble = nbt.m_128471_("drawDouble");
		reckoning = nbt.m_128471_("reckoning");
		sakura = nbt.m_128471_("sakura");
		sacred = nbt.m_128471_("sacred");
	}

	/** Applies a snapshot; within the same action it never rewinds age or lengthens hit-stop. */
	public void readSnapshot(CompoundTag nbt) {
		boolean wasPaused = pausedThisTick;
		int oldSerial = serial;
		int oldAge = age;
		int oldImpact = impactSequence;
		int oldStop = hitStop;
		String oldWeapon = weapon;
		String oldMove = move;
		read(nbt);
		// Same serial, weapon, move and impact sequence means the same action: local age 12
		// against a sent 10 stays 12, local hit-stop 2 against a sent 5 stays 2, and a pause
		// already flagged this tick is kept.
		if (serial == oldSerial && weapon.equals(oldWeapon) && move.equals(oldMove)
				&& impactSequence == oldImpact) {
			age = Math.max(oldAge, age);
			hitStop = Math.min(oldStop, hitStop);
			pausedThisTick = wasPaused || hitStop > 0;
		}
	}

	public void read(CompoundTag nbt) {
		String loadedWeapon = nbt.m_128461_("weapon");
		// Any other stored weapon returns here, leaving every field, move included, unchanged.
		if (!(loadedWeapon.equals("great_sword") || loadedWeapon.equals("long_sword")))
			return;
		weapon = loadedWeapon;
		String loadedMove = nbt.m_128461_("move");
		// Unknown moves fall back to idle, except guard, which is accepted even without a table
		// entry.
		move = loadedMove.equals("guard") || ActionData.table(weapon).containsKey(loadedMove) ? loadedMove : "idle";
		previous = nbt.m_128461_("previous");
		// Ranges are enforced on load: age floored at 0, charge level 0..3, stage 0..2, hit-stop
		// 0..8, sacredSpent 0..3 and gauge 0..100; timers such as spiritTicks are taken as stored.
		age = Math.max(0, nbt.m_128451_("age"));
		serial = nbt.m_128451_("serial");
		grace = nbt.m_128451_("grace");
		chargeTicks = nbt.m_128451_("charge");
		chargeLevel = Mth.m_14045_(nbt.m_128451_("level"), 0, 3);
		stage = Mth.m_14045_(nbt.m_128451_("stage"), 0, 2);
		hitStop = Mth.m_14045_(nbt.m_128451_("hitStop"), 0, 8);
		impactSequence = nbt.m_128451_("impactSequence");
		// A nonzero hit-stop marks the action as paused for this tick.
		pausedThisTick = hitStop > 0;
		spirit = Mth.m_14045_(nbt.m_128451_("spirit"), 0, 3);
		spiritTicks = nbt.m_128451_("spiritTicks");
		regenTicks = nbt.m_128451_("regenTicks");
		powerTicks = nbt.m_128451_("powerTicks");
		sacredSpent = Mth.m_14045_(nbt.m_128451_("spent"), 0, 3);
		gauge = Mth.m_14036_(nbt.m_128457_("gauge"), 0.0F, 100.0F);
		yaw = nbt.m_128457_("yaw");
		forward = nbt.m_128457_("forward");
		side = nbt.m_128457_("side");
		attackHeld = nbt.m_128471_("attackHeld");
		guardHeld = nbt.m_128471_("guardHeld");
		countered = nbt.m_128471_("countered");
		// Style preferences come from the same compound, under the keys save writes.
		preferences(nbt);
	}
}
