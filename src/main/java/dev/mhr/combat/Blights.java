/*
 * Registers elemental blights as mob effects and adds, shortens, cures and ticks them on living
 * entities. apply is the gate for adding one: it raises a thread-local flag so the applicable
 * listener admits blights onto MonsterCombatant targets only through it, and it stores owner and
 * source keys in persistent data. The tick listener strips unowned monster blights, clears stale
 * keys, deals fireblight damage to the stored source's credit and keeps the iceblight speed
 * modifier in step with actionRate.
 */
package dev.mhr.combat;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.valstrax.combat.ValstraxDragonblight;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "mhr")
public final class Blights {
	public enum Type { FIRE, WATER, THUNDER, ICE, DRAGON }
	private static final Map<Type, RegistryObject<MobEffect>> EFFECTS = new EnumMap<>(Type.class);
	private static final UUID ICE_SPEED = UUID.fromString("15ec09f5-f38e-4323-863c-daf866d1944a");
	/**
	 * This flag is true only while apply adds an effect, and the applicable listener reads it.
	 */
	private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
	static {
		// Colors are indexed by ordinal and cover only the first four types; DRAGON comes from
		// ValstraxDragonblight instead, and names register as e.g. fireblight.
		int[] colors = {0xE77636,0x578BD5,0xE6CE56,0x9CD9EA};
		for (Type type : Type.values()) if (type != Type.DRAGON) EFFECTS.put(type, Mhr.EFFECTS.register(type.name().toLowerCase(Locale.ROOT)+"blight", () -> new BlightEffect(colors[type.ordinal()])));
	}
	public static class BlightEffect extends MobEffect {
		public BlightEffect(int color) { super(MobEffectCategory.HARMFUL, color); }
		@Override public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
			consumer.accept(new IClientMobEffectExtensions() {
				@Override public boolean isVisibleInGui(MobEffectInstance effect) { return CreatureOnlyRuntime.ENABLED; }
			});
		}
	}
	/**
	 * Calling it loads the class, which runs the static block that registers the effects.
	 */
	public static void install() {}
	public static MobEffect effect(Type type) { return type == Type.DRAGON ? ValstraxDragonblight.EFFECT.get() : EFFECTS.get(type).get(); }
	public static boolean has(LivingEntity e, Type type) { return e.m_21023_(effect(type)); }
	public static boolean apply(LivingEntity target, LivingEntity source, Type type, int ticks) {
		if (target.m_9236_().f_46443_ || ticks <= 0 || !ControlEffects.eligible(target) || target == source) return false;
		if (target instanceof Player && ArmorSkills.resistance(target, type.name().toLowerCase(Locale.ROOT)) >= 20) return false;
		if (source != null && (source.m_9236_() != target.m_9236_() || source.m_7307_(target) || source.m_20365_(target))) return false;
		// A MonsterCombatant takes blights only from a Player or another MonsterCombatant, so a
		// null source is refused too.
		if (target instanceof MonsterCombatant && !(source instanceof Player) && !(source instanceof MonsterCombatant)) return false;
		if (!(target instanceof Player) && type == Type.DRAGON) return false;
		if (!(target instanceof Player) && type == Type.ICE && StatusEngine.active(target, StatusType.EXHAUST)) return false;
		// Restoring the previous value in finally keeps nested calls and a throwing add from
		// leaving the flag wrong.
		boolean old = APPLYING.get();
		APPLYING.set(true);
		boolean added;
		// Duration is capped at 72000 ticks, so 100000 becomes 72000.
		try { added = target.m_147207_(new MobEffectInstance(effect(type), Math.min(72000, ticks), 0, false, false, true), source); }
		finally { APPLYING.set(old); }
		// The owned flag stops the tick listener from stripping the blight; the source UUID is
		// later used to credit fireblight damage.
		if (added && target instanceof MonsterCombatant) target.getPersistentData().m_128379_("MhrBlightOwned"+type, true);
		if (added && source != null) target.getPersistentData().m_128362_("MhrBlightSource"+type, source.m_20148_());
		return added;
	}
	public static boolean cure(LivingEntity e) {
		if (e.m_9236_().f_46443_) return false;
		boolean changed = false;
		for (Type t : Type.values()) {
			changed |= e.m_21195_(effect(t));
			e.getPersistentData().m_128473_("MhrBlightSource"+t);
			e.getPersistentData().m_128473_("MhrBlightOwned"+t);
		}
		AttributeInstance speed = e.m_21051_(Attributes.f_22279_);
		if (speed != null) speed.m_22120_(ICE_SPEED);
		return changed;
	}
	public static float staminaRecovery(Player p) { return has(p,Type.WATER)?0.5F:1F; }
	/**
	 * With iceblight, wire recovery runs only on even ticks, halving its rate.
	 */
	public static boolean wireRecoveryTick(Player p) { return !has(p,Type.ICE) || (p.f_19797_&1)==0; }
	public static float actionRate(LivingEntity e) { return !(e instanceof Player) && has(e,Type.ICE) && !StatusEngine.active(e,StatusType.EXHAUST) ? 0.8F : 1F; }
	/**
	 * Physical kinds up to SHOT on a water-blighted non-player move meat a fifth of the way to
	 * 100, so 45 becomes 56.
	 */
	public static float physicalMeat(LivingEntity e, float meat, MonsterHitzones.Kind kind) { return !(e instanceof Player) && has(e,Type.WATER) && kind.ordinal()<=MonsterHitzones.Kind.SHOT.ordinal() ? meat+(100F-meat)*0.2F : meat; }
	public static float partRate(LivingEntity e) { return !(e instanceof Player) && has(e,Type.FIRE) ? 1.1F : 1F; }
	public static void evade(Player p, boolean wiredash) {
		if (p.m_9236_().f_46443_) return;
		for (Type type : Type.values()) {
			if (wiredash && type != Type.WATER) continue;
			MobEffectInstance old = p.m_21124_(effect(type));
			if (old == null) continue;
			// A wiredash only shortens waterblight. Fire loses 600 ticks when m_20072_ holds and
			// 200 otherwise, other types lose 60, so fire at 500 drops to 300; the effect is
			// re-added with the old amplifier only if time remains.
			int remaining = old.m_19557_() - (type == Type.FIRE ? (p.m_20072_() ? 600 : 200) : 60);
			p.m_21195_(effect(type));
			if (remaining > 0) p.m_7292_(new MobEffectInstance(effect(type), remaining, old.m_19564_(), false, false, true));
		}
	}
	public static void afterHit(AttackContext.Hit hit) {
		if (StatusEngine.internalDamage() || !hit.target().m_6084_() || !(hit.source().m_7639_() instanceof LivingEntity source)) return;
		LivingEntity target = hit.target();
		MonsterHitzones.Kind kind = MonsterHitzones.kind(hit.source());
		if (has(target,Type.THUNDER) && kind.ordinal()<=MonsterHitzones.Kind.SHOT.ordinal()) {
			AttackContext.Contact c = hit.contact();
			// A head hit means a Player target, or a contact on this target whose hitzone stun
			// value is above zero.
			boolean head = target instanceof Player || c!=null && c.target()==target && MonsterHitzones.stun(c.species(),c.meat(),c.phase())>0;
			float amount = head ? 35F : 10F;
			// Body hits stop just short of the stun threshold so they never start a stun:
			// threshold 100 and value 95 give 4.99.
			if (!head) amount = Math.min(amount, Math.max(0F, StatusEngine.threshold(target, StatusType.STUN)-StatusEngine.value(target, StatusType.STUN)-0.01F));
			if (amount > 0F) StatusEngine.add(target, source, StatusType.STUN, amount);
			if (StatusEngine.active(target,StatusType.STUN)) target.m_21195_(effect(Type.THUNDER));
		}
		// Monster hits of a kind from FIRE to DRAGON give the blight of the same name for 600
		// ticks; Type.valueOf throws if a kind name there has no Type constant.
		if (source instanceof MonsterCombatant && kind.ordinal()>=MonsterHitzones.Kind.FIRE.ordinal() && kind.ordinal()<=MonsterHitzones.Kind.DRAGON.ordinal()) apply(target, source, Type.valueOf(kind.name()), 600);
	}
	@SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
		LivingEntity e = event.getEntity();
		if (e.m_9236_().f_46443_) return;
		for (Type t : Type.values()) {
			// A MonsterCombatant loses any blight lacking the owned flag, and both keys are
			// cleared once a blight is gone.
			if (e instanceof MonsterCombatant && has(e,t) && !e.getPersistentData().m_128471_("MhrBlightOwned"+t)) e.m_21195_(effect(t));
			if (!has(e,t)) { e.getPersistentData().m_128473_("MhrBlightOwned"+t); e.getPersistentData().m_128473_("MhrBlightSource"+t); }
		}
		// Every 20 ticks fireblight deals 1 to players and 2 to others, credited to the stored
		// UUID only if it still resolves to a living entity in this level.
		if (has(e,Type.FIRE) && e.f_19797_%20==0) {
			LivingEntity source = null;
			String key = "MhrBlightSource"+Type.FIRE;
			if (e.getPersistentData().m_128403_(key) && ((ServerLevel)e.m_9236_()).m_8791_(e.getPersistentData().m_128342_(key)) instanceof LivingEntity s) source = s;
			StatusEngine.periodicDamage(e, source, e instanceof Player ? 1F : 2F);
		}
		AttributeInstance speed = e.m_21051_(Attributes.f_22279_);
		if (speed != null) {
			// actionRate is 1 for players, so only slowed non-players get the -20% modifier, added
			// once and removed when the slow ends.
			boolean slow = actionRate(e) < 1F;
			if (slow && speed.m_22111_(ICE_SPEED) == null) speed.m_22118_(new AttributeModifier(ICE_SPEED, "MHR iceblight", -0.20D, AttributeModifier.Operation.MULTIPLY_TOTAL));
			else if (!slow) speed.m_22120_(ICE_SPEED);
		}
	}
	@SubscribeEvent(priority=EventPriority.LOWEST) public static void applicable(MobEffectEvent.Applicable event) {
		// At LOWEST priority it denies any BlightEffect on a MonsterCombatant unless apply is
		// running.
		if (event.getEntity() instanceof MonsterCombatant && event.getEffectInstance().m_19544_() instanceof BlightEffect && !APPLYING.get()) event.setResult(Event.Result.DENY);
	}
	private Blights() {}
}
