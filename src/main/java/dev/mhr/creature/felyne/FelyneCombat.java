/*
 * Keeps combat plans keyed by action name, loaded once from combat_actions.json, and uses them in
 * two steps. choose picks the next action from the target distance, whether the target is aiming
 * at the cat, the cat's health and its defense and ranged readiness, and returns null for no
 * action. tick is then called with the running action and its age in ticks. Evade actions shift
 * the cat during their first ticks, and each event tick in the plan triggers the plan's effect.
 */
package dev.mhr.creature.felyne;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Server combat action plans, loaded from the bundled combat action table. */
public final class FelyneCombat {
    /** Event ticks, effect kind and damage multiplier of one combat action. */
    public record Plan(int[] events, String effect, float multiplier) {}
    private static final Map<String, Plan> PLANS = load();
    private static Map<String, Plan> load() {
        try (var reader = new InputStreamReader(Objects.requireNonNull(FelyneCombat.class.getResourceAsStream("/data/mhr/felyne/combat_actions.json")), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<Map<String, Plan>>() {}.getType());
        } catch (Exception e) { throw new IllegalStateException("Felyne combat actions", e); }
    }
    public static boolean contains(String action) { return PLANS.containsKey(action); }
    /** Whether the action's effect is a contact effect. */
    public static boolean melee(String action) {
        // Unknown actions count as non-contact. guard and guard_hit sit in the contact set next to
        // the striking effects.
        Plan p = PLANS.get(action); return p != null && Set.of("melee", "upper", "wheel", "counter", "guard", "guard_hit").contains(p.effect());
    }
    public static boolean defending(String action) { return action.equals("guard"); }
    public static boolean evading(String action) { return action.startsWith("evade_"); }
    public static String choose(FelyneEntity cat, LivingEntity target) {
        double distance = cat.m_20280_(target); int roll = cat.m_217043_().m_188503_(100);
        boolean attacked = target instanceof Mob targetMob && targetMob.m_5448_() == cat && distance < 12.0;
        if (attacked && cat.defenseReady()) {
            // Below 45% health the cat only evades: roll 30 gives evade_back, 50 gives evade_left
            // and 80 gives evade_right. Otherwise roll 25 to 34 picks a side by parity, so 30
            // gives evade_left, and roll 35 or more falls through to the distance rules.
            if (cat.m_21223_() < cat.m_21233_() * 0.45f) return roll < 45 ? "evade_back" : roll < 72 ? "evade_left" : "evade_right";
            if (roll < 25) return "guard";
            if (roll < 35) return roll % 2 == 0 ? "evade_left" : "evade_right";
        }
        // In this band the result never falls through: without ranged readiness it returns null
        // rather than trying a contact choice.
        if (distance > 9 && distance < 100) return cat.rangedReady() ? (cat.role() == 3 ? "small_bomb" : "ranged_ready") : null;
        if (distance > 4 && distance <= 9 && cat.defenseReady()) return "evade_front";
        // Contact means the cat's box grown by 1.2 overlaps the target's box. Rolls 0 to 99 split
        // 25 upper, 20 wheel, 27 combo and 28 attack.
        if (cat.m_20191_().m_82400_(1.2).m_82381_(target.m_20191_())) return roll < 25 ? "upper" : roll < 45 ? "wheel" : roll < 72 ? "combo" : "attack";
        return null;
    }
    public static void tick(FelyneEntity cat, String action, int age) {
        // Nothing happens for actions without a plan, while the cat is performing or resting, or
        // when the m_21827_ check holds.
        Plan p = PLANS.get(action); if (p == null || cat.performing() || cat.restTicks() > 0 || cat.m_21827_()) return;
        LivingEntity target = cat.m_5448_(); if (!cat.canCombatTarget(target)) return;
        if (evading(action) && age <= 6 && cat.m_20096_()) {
            Vec3 facing = Vec3.m_82498_(0, cat.m_146908_());
            Vec3 step = switch (action) {
                case "evade_back" -> facing.m_82490_(-0.19);
                // Left and right are the facing vector turned a quarter each way and scaled to
                // 0.17; back uses the slightly longer 0.19.
                case "evade_left" -> new Vec3(facing.f_82481_, 0, -facing.f_82479_).m_82490_(0.17);
                case "evade_right" -> new Vec3(-facing.f_82481_, 0, facing.f_82479_).m_82490_(0.17);
                default -> facing.m_82490_(0.17);
            };
            // Only step when the block below the landing point two steps ahead has a sturdy top face.
            BlockPos landing = BlockPos.m_274446_(cat.m_20182_().m_82549_(step.m_82490_(2)).m_82520_(0, -0.25, 0));
            if (cat.m_9236_().m_8055_(landing).m_60783_(cat.m_9236_(), landing, Direction.UP)) cat.m_6478_(MoverType.SELF, step);
        }
        // An effect fires once per matching entry, so a duplicated event tick fires twice. Effects
        // with no case here, such as guard, do nothing at their events.
        for (int event : p.events()) if (age == event) {
            switch (p.effect()) {
                case "bomb" -> FelyneGadget.launchSmallBomb(cat, target);
                case "boomerang" -> FelyneGadget.launch(cat, FelyneSkill.BOOMERANG, target, 0);
                case "upper", "counter" -> { if (cat.strike(target, p.multiplier())) { Vec3 away = target.m_20182_().m_82546_(cat.m_20182_()).m_82541_(); target.m_147240_(0.3, -away.f_82479_, -away.f_82481_); } }
                // Wheel does not use the chosen target. It strikes every living entity in the
                // cat's box grown by 1.4 that supportEnemy accepts.
                case "wheel" -> { for (LivingEntity nearby : cat.m_9236_().m_6443_(LivingEntity.class, cat.m_20191_().m_82400_(1.4), cat::supportEnemy)) cat.strike(nearby, p.multiplier()); }
                case "melee" -> cat.strike(target, p.multiplier());
            }
        }
    }
    private FelyneCombat() {}
}
