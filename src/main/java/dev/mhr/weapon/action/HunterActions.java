/*
 * Runs a per-player action state machine on the server for hunting weapons other than dual blades,
 * with a separate move set for the great sword. request checks client input codes, drops repeats
 * within a tick, handles releases and buffers presses made before a move's branch point. Otherwise
 * it lets execute choose the next move from the current or previous move, the weapon kind and the
 * saved toggles. start resets per-move fields, and advance, run each end-phase player tick, counts
 * down timers, ages the move, applies hits, fires the buffer, and chains through finish or idles
 * through recover. Event handlers cancel attacks in evasion and counter windows, soften armored
 * moves and interrupt on other damage.
 */
package dev.mhr.weapon.action;

import com.google.common.collect.MapMaker;

import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatBody;
import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.hunter.HunterStamina;
import dev.mhr.hunting.BarrelBombEntity;
import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.WeaponTransitions;
import dev.mhr.wirebug.WirebugNetwork;
import dev.mhr.wirebug.WirebugState;
import dev.mhr.wirebug.Wirebugs;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class HunterActions {
    /**
     * Input codes sent by clients. request accepts only X through SPECIAL_SHEATHE and uses each
     * code as a bit in a per-tick int mask, so all 16 fit. X, A and XA branch at a move's combo
     * point; every other code branches at its cancel point.
     */
    public static final int X = 0, A = 1, XA = 2, GUARD = 3, GUARD_RELEASE = 4, SHEATHE = 5, EVADE = 6,
            WIRE_X = 7, WIRE_A = 8, RELEASE = 9, SWITCH_0 = 10, SWITCH_1 = 11, SWITCH_2 = 12,
            SWITCH_3 = 13, MOVE_CANCEL = 14, SPECIAL_SHEATHE = 15;
    /**
     * Holds one state per player, created lazily by state(). The weak keys let an entry go once
     * its player is unreachable, and Guava weak-key maps compare keys by identity, so a new player
     * entity object gets a fresh state.
     */
    private static final Map<Player, ActionState> STATES = new MapMaker().weakKeys().makeMap();

    /**
     * Gates nearly every entry point: the m_21205_ stack must hold a HuntingWeaponItem whose kind
     * is not DUAL_BLADE.
     */
    public static boolean equipped(Player player) {
        return player.m_21205_().m_41720_() instanceof HuntingWeaponItem weapon && weapon.kind() != HuntingWeaponItem.Kind.DUAL_BLADE;
    }

    public static ActionState state(Player player) {
        // Any call creates the entry, including calls from event handlers. The toggles are seeded
        // from the "MhrHunterActions" compound in persistent data, where logout and the switch
        // inputs save them.
        return STATES.computeIfAbsent(player, ignored -> {
            ActionState state = new ActionState();
            state.preferences(player.getPersistentData().m_128469_("MhrHunterActions"));
            return state;
        });
    }

    public static boolean busy(Player player) {
        return equipped(player) && state(player).active();
    }

    /**
     * A move cancel needs a running move that is not holding, no pending weapon transition, no hit
     * stop or pause this tick, and a rule that allows cancelling at the current age.
     */
    public static boolean canMoveCancel(Player player) {
        ActionState state = state(player);
        return equipped(player) && state.active() && !state.holding() && !WeaponTransitions.transferring(player)
                && state.hitStop == 0 && !state.pausedThisTick
                && ActionRules.get(state.weapon, state.move).canMoveCancel(state.age);
    }

    /**
     * Example: with comboAt 10 and cancelAt 6, a GUARD at age 7 can branch at once, while an X at
     * age 7 must be buffered for three more ticks.
     */
    private static int branchAt(ActionState state, int action) {
        ActionRules.Rule rule = ActionRules.get(state.weapon, state.move);
        return action == 0 || action == 1 || action == 2 ? rule.comboAt() : rule.cancelAt();
    }

    /**
     * Returns full speed when not busy. During a move, rules with inertia use airSteer when the
     * m_20096_ check fails, and otherwise the rule's movementScale applies. A scale of 0 hands
     * motion over to root movement in beforeTravel.
     */
    public static float movementScale(Player player) {
        if (!busy(player)) return 1.0F;
        ActionState state = state(player);
        ActionRules.Rule rule = ActionRules.get(state.weapon, state.move);
        return !player.m_20096_() && rule.inertia() ? rule.airSteer() : rule.movementScale();
    }

    /**
     * Picks between the two move sets in execute, and also sets the wirebug costs, the charge
     * logic and whether the spirit damage bonus applies.
     */
    public static boolean gs(Player player) {
        return player.m_21205_().m_41720_() instanceof HuntingWeaponItem weapon && weapon.kind() == HuntingWeaponItem.Kind.GREAT_SWORD;
    }

    /**
     * A blocked player can start nothing new; advance then interrupts any running move, and avoid
     * ignores incoming attacks.
     */
    private static boolean blocked(Player player) {
        return HunterCombatState.incapacitated(player) || player.m_20159_() || player.m_5803_()
                || player.m_21255_() || player.m_20072_() || player.m_20077_();
    }

    /**
     * Compares stacks by reference, so any new stack object in the slot, even of the same item,
     * interrupts the move and zeroes the gauge, the spirit level and the spirit, power and regen
     * timers. The weapon key only changes when the new stack holds a HuntingWeaponItem.
     */
    private static void equipment(Player player, ActionState state) {
        if (state.stack == player.m_21205_()) return;
        state.interrupt();
        state.gauge = 0;
        state.spirit = 0;
        state.spiritTicks = 0;
        state.powerTicks = 0;
        state.regenTicks = 0;
        state.stack = player.m_21205_();
        if (state.stack.m_41720_() instanceof HuntingWeaponItem weapon) state.weapon = weapon.kind().catalogKey();
    }

    public static boolean request(Player player, int action, float forward, float side) {
        // Works only when the level's f_46443_ is false. It rejects non-finite stick values,
        // values outside -1 to 1, and unknown codes.
        if (player.m_9236_().f_46443_ || !equipped(player) || !Float.isFinite(forward)
                || !Float.isFinite(side) || Math.abs(forward) > 1 || Math.abs(side) > 1
                || action < X || action > SPECIAL_SHEATHE) return false;
        ActionState state = state(player);
        equipment(player, state);
        // Each code is accepted at most once per tick because the mask resets only when the tick
        // changes. A second X in the same tick returns false, while an A in that tick still goes
        // through.
        long now = player.f_19797_;
        if (state.requestTick != now) {
            state.requestTick = now;
            state.requestMask = 0;
        }
        if ((state.requestMask & (1 << action)) != 0) return false;
        state.requestMask |= 1 << action;
        // Releases are handled before the blocked check, so a let-go button is still recorded. For
        // the great sword, a running charge turns into its slash.
        if (action == RELEASE) {
            state.attackHeld = false;
            if (gs(player) && state.charging()) release(player, state, false);
            sync(player);
            return true;
        }
        // Letting go of guard ends a guard with guard_end, fires the counter from sacred_sheathe,
        // and starts the first sacred slash from sacred_charge. Other moves only clear the flag.
        if (action == GUARD_RELEASE) {
            state.guardHeld = false;
            if (state.move.equals("guard") || state.move.equals("guard_start")) {
                player.m_5810_();
                continueAction(player, "guard_end", 0, 0);
            } else if (state.move.equals("sacred_sheathe")) {
                continueAction(player, "sacred_counter", forward, side);
            } else if (state.move.equals("sacred_charge")) {
                continueAction(player, "sacred_1", forward, side);
            }
            sync(player);
            return true;
        }
        if (blocked(player)) return false;
        // While a weapon transition is pending, only a sheathe request passes.
        if (WeaponTransitions.pending(player) && action != SHEATHE) return false;
        if (action == MOVE_CANCEL) {
            if (!canMoveCancel(player)) return false;
            // A move cancel skips finish, so no follow-up move chains and any queued press is not
            // replayed.
            recover(player, state);
            return true;
        }
        // Toggles change only while sheathed and idle. The great sword has three toggles and
        // rejects the fourth slot; the other weapon uses all four. The result is written to
        // persistent data at once.
        if (action >= SWITCH_0 && action <= SWITCH_3) {
            if (!WeaponCarry.sheathed(player) || state.active()) return false;
            int slot = action - SWITCH_0;
            if (gs(player)) {
                if (slot == 0) state.guardTackle = !state.guardTackle;
                else if (slot == 1) state.rage = !state.rage;
                else if (slot == 2) state.adamant = !state.adamant;
                else return false;
            } else {
                if (slot == 0) state.sakura = !state.sakura;
                else if (slot == 1) state.drawDouble = !state.drawDouble;
                else if (slot == 2) state.reckoning = !state.reckoning;
                else state.sacred = !state.sacred;
            }
            player.getPersistentData().m_128365_("MhrHunterActions", state.save());
            sync(player);
            return true;
        }
        // Held flags are set before any buffering or later rejection. This lets the charge, finish
        // and the guard-based branches see the button as down even when this press is only
        // buffered.
        if (action == X) state.attackHeld = true;
        if (action == GUARD || action == SPECIAL_SHEATHE) state.guardHeld = true;
        // X during a charge only refreshes attackHeld, and the charge goes on.
        if (action == X && state.charging()) return true;
        // During draw or sheathe, the press is parked in afterDraw, replacing any earlier one, and
        // finish replays it when the draw or sheathe ends. A second sheathe during a sheathe is
        // absorbed.
        if (state.move.equals("draw") || state.move.equals("sheathe")) {
            if (action == SHEATHE && state.move.equals("sheathe")) return true;
            state.afterDraw = action;
            state.bufferForward = forward;
            state.bufferSide = side;
            return true;
        }
        // In these states a press branches at once, whatever the branch point. They are the
        // charges, guard, iai hold, sacred sheathe, the rebound, soaring contact, and X during a
        // roll.
        boolean special = state.charging() || state.move.equals("guard") || state.move.equals("iai_hold")
                || state.move.equals("sacred_sheathe") || state.move.equals("hunting_edge_rebound")
                || state.move.equals("soaring_contact") || (state.rolling() && action == X);
        // An X+A chord pressed within two ticks of the X or A that started a move, before it hits,
        // replaces that move at once.
        boolean chord = action == XA && state.age <= 2 && state.primarySerial == state.serial
                && (state.primaryInput == X || state.primaryInput == A) && !state.firstHit;
        // A press is buffered when the move is in hit stop or paused, or when it comes before its
        // branch point and is neither special nor a chord. Example: branch point 12, age 8,
        // bufferTicks 6 leaves remaining 4, which fits, so the buffer lives 6 ticks. At age 4,
        // remaining 8 exceeds 6 and the press is dropped.
        if (state.active() && state.data() != null && (state.hitStop > 0 || state.pausedThisTick
                || (!special && !chord && state.age < branchAt(state, action)))) {
            int remaining = Math.max(0, branchAt(state, action) - state.age);
            if (remaining > ActionRules.get(state.weapon, state.move).bufferTicks()) return false;
            // There is one slot: a later buffered press replaces an earlier one, and start clears
            // it.
            state.buffer = action;
            state.bufferLife = remaining + 2;
            state.bufferForward = forward;
            state.bufferSide = side;
            return true;
        }
        // primaryInput is stored only when execute began a new move, seen as a changed serial, and
        // the chord rule reads it.
        int serial = state.serial;
        boolean accepted = execute(player, action, forward, side);
        if (accepted && state.serial != serial) {
            state.primaryInput = action;
            state.primarySerial = state.serial;
        }
        return accepted;
    }

    /**
     * Returns whether the input was consumed. True does not always mean a new move started, as a
     * guard press during a sacred sheathe shows.
     */
    private static boolean execute(Player player, int action, float forward, float side) {
        ActionState state = state(player);
        // During the recovery grace window the finished move still counts as the previous one.
        String prev = state.active() ? state.move : state.grace > 0 ? state.previous : "idle";

        if (action == SHEATHE) {
            if (WeaponCarry.sheathed(player)) return false;
            startInput(player, "sheathe", forward, side);
            return true;
        }
        if (action == SPECIAL_SHEATHE) {
            // Special sheathe needs the non-GS weapon, a passing m_20096_ check and a drawn
            // weapon. It works only inside a move or its grace window, and not straight after an
            // iai, sacred or special sheathe move.
            if (gs(player) || !player.m_20096_() || WeaponCarry.sheathed(player)
                    || (!state.active() && state.grace <= 0) || prev.startsWith("iai_")
                    || prev.startsWith("sacred_") || prev.equals("special_sheathe")) return false;
            startInput(player, state.sacred ? "sacred_sheathe" : "special_sheathe", forward, side);
            return true;
        }

        // Attack or guard while sheathed first draws and queues the press for finish to replay
        // when the draw ends. The sheathed checks further down therefore never see these inputs.
        if (WeaponCarry.sheathed(player) && (action == X || action == A || action == XA
                || action == GUARD)) {
            WeaponCarry.set(player, false);
            startInput(player, "draw", forward, side);
            state.afterDraw = action;
            state.bufferForward = forward;
            state.bufferSide = side;
            return true;
        }
        if (action == EVADE) {
            if (!player.m_20096_()) return false;
            // With guard held, evade becomes the special sheathe in the same cases where that
            // sheathe is allowed, before any stamina is spent.
            if (!gs(player) && state.guardHeld && !state.move.equals("sacred_charge")
                    && !WeaponCarry.sheathed(player) && !prev.startsWith("sacred_")
                    && !prev.equals("special_sheathe")
                    && !prev.startsWith("iai_") && (state.active() || state.grace > 0)) {
                WeaponCarry.set(player, false);
                startInput(player, state.sacred ? "sacred_sheathe" : "special_sheathe", forward, side);
                return true;
            }
            // Without the stamina there is no evade. A paid evade from sacred_charge steps instead
            // of rolling.
            if (!HunterStamina.spend(player, 15, 16)) return false;
            if (state.move.equals("sacred_charge")) {
                startInput(player, "sacred_step", forward, side);
                return true;
            }
            // Backward input wins over sideways input. Example: forward -0.5 with side 0.8 gives
            // roll_back, and forward 0.2 with side -0.6 gives roll_right.
            String roll = forward < -0.3 ? "roll_back" : side > 0.3 ? "roll_left"
                    : side < -0.3 ? "roll_right" : "roll_front";
            // A neutral stick is recorded as full forward for the roll.
            if (forward == 0 && side == 0) forward = 1;
            startInput(player, roll, forward, side);
            Blights.evade(player, false);
            return true;
        }
        if (action == WIRE_X || action == WIRE_A) {
            if (WeaponCarry.sheathed(player) || Wirebugs.blocked(player)
                    || Wirebugs.state(player).pulling()) return false;
            // Great sword: WIRE_X costs two bugs unless adamant is on, and WIRE_A costs one. Other
            // weapon: WIRE_A costs two and WIRE_X one.
            int cost = gs(player) ? (action == WIRE_X && !state.adamant ? 2 : 1) : (action == WIRE_A ? 2 : 1);
            WirebugState wire = Wirebugs.state(player);
            // Availability is checked before spending, so a failed request spends nothing. Each
            // bug then gets the same spendSkill value, chosen by input and toggles; for example, a
            // non-GS WIRE_X with sakura spends 600 once.
            if (wire.available() < cost) return false;
            for (int i = 0; i < cost; i++) {
                wire.spendSkill(action == WIRE_A ? 300 : gs(player)
                        ? (state.adamant ? 300 : 200) : (state.sakura ? 600 : 400));
            }
            if (player instanceof ServerPlayer serverPlayer) WirebugNetwork.sync(serverPlayer);
            startInput(player, gs(player)
                    ? (action == WIRE_A ? "power_sheathe" : state.adamant ? "adamant" : "hunting_edge")
                    : (action == WIRE_A ? "serene" : state.sakura ? "sakura_start" : "soaring_kick"),
                    forward, side);
            return true;
        }
        // Great-sword move set; every path through this block returns, so it never reaches the
        // other weapon's rules.
        if (gs(player)) {
            // Guard plunges while the m_20096_ check fails, and on the ground raises the guard and
            // calls m_6672_ with the main hand. XA always starts rising.
            if (!player.m_20096_() && action == GUARD) {
                WeaponCarry.set(player, false);
                startInput(player, "plunge", forward, side);
                return true;
            }
            if (action == GUARD) {
                WeaponCarry.set(player, false);
                startInput(player, "guard_start", forward, side);
                player.m_6672_(InteractionHand.MAIN_HAND);
                sync(player);
                return true;
            }
            if (action == XA) {
                WeaponCarry.set(player, false);
                startInput(player, "rising", forward, side);
                return true;
            }
            if (action == A) {
                if (state.charging()) {
                    // Tackling out of a charge records the level reached. Example: 45 charge ticks
                    // with ArmorSkills.chargeTicks returning 20 gives level 2, and max(1, ...)
                    // keeps a zero from being a divisor. The stage rises by one, to at most 2.
                    state.chargeLevel = Math.min(3,
                            state.chargeTicks / Math.max(1, ArmorSkills.chargeTicks(player, 20)));
                    state.stage = Math.min(2, state.stage + 1);
                    startInput(player, state.guardTackle ? "guard_tackle" : "tackle", forward, side);
                } else {
                    // Without a charge, A follows the sweep chain: a strong sweep after a strong
                    // slash or plunge landing, a leaping sweep after any tackle, a tackle after a
                    // sweep, and otherwise a plain sweep.
                    startInput(player, prev.equals("strong_slash") || prev.equals("plunge_land")
                            ? "strong_sweep" : prev.contains("tackle") ? "leaping_sweep"
                            : prev.equals("sweep") ? (state.guardTackle ? "guard_tackle" : "tackle")
                            : "sweep", forward, side);
                }
                WeaponCarry.set(player, false);
                return true;
            }
            // Past this point the great sword handles only X.
            if (action != X) return false;
            if (prev.equals("guard")) {
                startInput(player, "kick", forward, side);
                return true;
            }
            // A kick or any roll leads straight into a tackle at stage 1.
            if (prev.equals("kick") || prev.startsWith("roll_")) {
                state.stage = 1;
                startInput(player, state.guardTackle ? "guard_tackle" : "tackle", forward, side);
                return true;
            }
            if (WeaponCarry.sheathed(player) && Math.abs(forward) + Math.abs(side) < 0.1) {
                WeaponCarry.set(player, false);
                startInput(player, "draw", forward, side);
                return true;
            }
            WeaponCarry.set(player, false);
            // While the m_20096_ check fails, X starts an air charge, which release turns into
            // air_slash.
            if (!player.m_20096_()) {
                startInput(player, "air_charge", forward, side);
                state.chargeTicks = 0;
                return true;
            }
            // A slash followed by a neutral-stick X gives the slap.
            if ((prev.equals("slash") || prev.equals("strong_slash"))
                    && Math.abs(forward) + Math.abs(side) < 0.1) {
                startInput(player, "slap", forward, side);
                return true;
            }
            // The stage picks the charge: 1 after a slash or slap, 2 after a strong slash or
            // strong sweep, at least 1 after a tackle, and 0 otherwise. Stage 0 is charge, 1 is
            // strong_charge, and 2 is the rage or true charge, by the rage toggle.
            state.stage = (prev.equals("slash") || prev.equals("slap")) ? 1
                    : prev.equals("strong_slash") || prev.equals("strong_sweep") ? 2
                    : prev.contains("tackle") ? Math.max(1, state.stage) : 0;
            startInput(player, state.stage == 0 ? "charge" : state.stage == 1 ? "strong_charge"
                    : state.rage ? "rage_charge" : "true_charge", forward, side);
            state.chargeTicks = 0;
            // A press already let go before the charge started releases it at once.
            if (!state.attackHeld) release(player, state, false);
            return true;
        }

        // From the iai hold only X and GUARD have their own moves; other presses fall through to
        // the usual rules.
        if (prev.equals("iai_hold")) {
            if (action == X) {
                startInput(player, "iai_slash", forward, side);
                return true;
            }
            if (action == GUARD) {
                startInput(player, "iai_spirit", forward, side);
                // The counter window opens as soon as the move starts.
                state.counterTicks = 5;
                return true;
            }
        }
        if (!player.m_20096_()) {
            // Helm breaker needs a soaring contact that landed a hit and at least one spirit
            // level. The level is recorded before one is spent.
            if (action == GUARD && prev.equals("soaring_contact") && state.firstHit && state.spirit > 0) {
                state.spentSpirit = state.spirit;
                state.spirit(state.spirit - 1);
                startInput(player, "helm_breaker", forward, side);
                return true;
            }
            if (action == X) {
                startInput(player, "jump", forward, side);
                WeaponCarry.set(player, false);
                return true;
            }
            if (action == GUARD) {
                // An empty gauge marks the jump spirit as dry, which picks the plain variant and
                // keeps it from leading to spirit_2. Otherwise spirit levels 1 and 3 pick the
                // stronger variants.
                state.drySpirit = state.gauge <= 0;
                state.gauge = Math.max(0, state.gauge - 10);
                WeaponCarry.set(player, false);
                startInput(player, !state.drySpirit && state.spirit >= 3 ? "jump_spirit_3"
                        : !state.drySpirit && state.spirit >= 1 ? "jump_spirit_2" : "jump_spirit", forward, side);
                return true;
            }
        }
        // XA with no move and no grace is always a plain fade. Otherwise side above 0.3 fades left
        // and side below -0.3 fades right.
        if (action == XA) {
            WeaponCarry.set(player, false);
            startInput(player, (!state.active() && state.grace <= 0) ? "fade"
                    : side > 0.3 ? "fade_left" : side < -0.3 ? "fade_right" : "fade", forward, side);
            return true;
        }
        // A with guard held during a move or its grace becomes the foresight counter, except after
        // roundslash and iai spirit. It needs some gauge, spends all of it, and opens a 10-tick
        // counter window.
        if (action == A && state.guardHeld && (state.active() || state.grace > 0)
                && !prev.equals("roundslash") && !prev.equals("iai_spirit")) {
            if (state.gauge <= 0) return false;
            state.gauge = 0;
            state.countered = false;
            startInput(player, "foresight", forward, side);
            state.counterTicks = 10;
            return true;
        }
        if (action == GUARD) {
            // A guard press during the sacred sheathe or charge is absorbed without a new move.
            if (prev.equals("sacred_sheathe") || prev.equals("sacred_charge")) return true;
            // Spirit chain: roundslash, or reckoning, finishes after a countered foresight that
            // hit, a countered sacred counter, spirit_3 or dividing. spirit_2 follows chain step
            // 1, iai slash or a non-dry jump spirit. spirit_3, or dividing, follows step 2, serene
            // counter, a countered iai spirit or the stronger jump spirits. A fade leads to
            // spirit_step, and anything else is spirit_1.
            String move = (state.countered && state.firstHit && prev.equals("foresight"))
                    || (state.countered && prev.equals("sacred_counter"))
                    || prev.equals("spirit_3") || prev.equals("dividing")
                    ? (state.reckoning ? "reckoning" : "roundslash")
                    : state.spiritChain == 1 || prev.equals("iai_slash") || (prev.equals("jump_spirit") && !state.drySpirit) ? "spirit_2"
                    : state.spiritChain == 2 || prev.equals("serene_counter")
                    || (prev.equals("iai_spirit") && state.countered) || prev.equals("jump_spirit_2")
                    || prev.equals("jump_spirit_3") ? (state.reckoning ? "dividing" : "spirit_3")
                    : prev.startsWith("fade") ? "spirit_step" : "spirit_1";
            // Below 10 gauge only spirit_1 may start, and it is marked dry. Each spirit move takes
            // 10 gauge, floored at 0.
            if (state.gauge < 10 && !move.equals("spirit_1")) return false;
            state.drySpirit = state.gauge < 10;
            state.gauge = Math.max(0, state.gauge - 10);
            WeaponCarry.set(player, false);
            startInput(player, move, forward, side);
            return true;
        }
        if (action == X || action == A) {
            if (WeaponCarry.sheathed(player)) {
                WeaponCarry.set(player, false);
                startInput(player, Math.abs(forward) + Math.abs(side) < 0.1 && action == X ? "draw"
                        : state.drawDouble ? "draw_double" : "step", forward, side);
                return true;
            }
            // Basic combo. X runs step, overhead, thrust, rising, then overhead again, while A
            // alternates thrust and rising. After spirit_1 the next press is a thrust, and after
            // spirit_2 or spirit_step it is a rising, which keeps the spirit chain going.
            startInput(player, prev.equals("spirit_1") ? "thrust"
                    : (prev.equals("spirit_2") || prev.equals("spirit_step")) ? "rising"
                    : action == A ? (prev.equals("thrust") ? "rising" : "thrust")
                    : prev.equals("step") || prev.equals("rising") ? "overhead"
                    : prev.equals("overhead") || prev.equals("draw_double") ? "thrust"
                    : prev.equals("thrust") ? "rising" : state.drawDouble ? "draw_double" : "step", forward, side);
            return true;
        }
        return false;
    }

    /**
     * Public entry that always takes the player's current facing as the stance yaw.
     */
    public static void start(Player player, String move, float forward, float side) {
        start(player, move, forward, side, false);
    }

    private static void startInput(Player player, String move, float forward, float side) {
        ActionState state = state(player);
        // A new move keeps the old stance yaw only when it interrupts a committed move (not draw,
        // sheathe, guard or a roll), its rule's rootMode is "source", and it is not a roll itself.
        boolean committed = state.active() && !state.move.equals("draw") && !state.move.equals("sheathe")
                && !state.move.equals("guard") && !state.rolling();
        start(player, move, forward, side,
                committed && ActionRules.get(state.weapon, move).rootMode().equals("source")
                        && !move.startsWith("roll_"));
    }

    /**
     * Chained follow-ups always keep the stance yaw.
     */
    private static void continueAction(Player player, String move, float forward, float side) {
        start(player, move, forward, side, true);
    }

    private static void start(Player player, String move, float forward, float side, boolean inheritYaw) {
        ActionState state = state(player);
        // Every move name that reaches here must be registered for the current weapon key, or this
        // throws.
        if (ActionData.get(state.weapon, move) == null) throw new IllegalArgumentException("Unregistered move " + state.weapon + ":" + move);
        // spiritChain lets spirit_1, thrust, GUARD still pick spirit_2, and spirit_2, rising,
        // GUARD pick spirit_3. Any other move breaks the chain.
        if (move.equals("spirit_1")) {
            state.spiritChain = 1;
        } else if (move.equals("spirit_2") || move.equals("spirit_step")) {
            state.spiritChain = 2;
        } else if ((move.equals("thrust") && state.spiritChain == 1)
                || (move.equals("rising") && state.spiritChain == 2)) {
            // Keep the Spirit chain going.
        } else {
            state.spiritChain = 0;
        }
        // The serial increment lets request and the chord rule see that a new move began. Clearing
        // hits lets the new move strike the same targets again, and the buffer and per-move flags
        // start empty.
        state.previous = state.move;
        state.move = move;
        state.age = 0;
        state.grace = 0;
        state.serial++;
        if (!inheritYaw) state.yaw = player.m_146908_();
        state.forward = forward;
        state.side = side;
        state.hits.clear();
        state.afterDraw = -1;
        state.buffer = -1;
        state.hitStop = 0;
        state.bufferLife = 0;
        state.impactFollowup = false;
        state.pausedThisTick = false;
        state.firstHit = false;
        state.rageHit = false;
        state.spiritRaised = false;
        state.counterTicks = 0;
        // Example: forward 0 with side 1 gives atan2 of a quarter turn in radians, and the factor
        // converts it to degrees, lowering the stance yaw by 90.
        if (!inheritYaw && (move.equals("special_sheathe") || move.equals("sacred_sheathe")
                || move.equals("power_sheathe") || move.equals("adamant")) && Math.abs(forward) + Math.abs(side) > 0.1) {
            // Turn the stance toward the held movement direction.
            state.yaw = (float) (state.yaw - Math.atan2(side, forward) * 57.2957763671875);
        }
        player.m_5810_();
        player.m_6858_(false);
        player.f_20911_ = false;
        player.f_20913_ = 0;
        // Wirebug launches push 0.35 along the stance yaw and 0.65 upward, and give the wirebug
        // state a fallGrace of 80.
        if (move.equals("hunting_edge") || move.equals("soaring_kick")) {
            player.m_20256_(Vec3.m_82498_(0, state.yaw).m_82490_(0.35)
                    .m_82520_(0, 0.65, 0));
            player.f_19864_ = true;
            Wirebugs.state(player).fallGrace = 80;
        }
        if (move.equals("sacred_sheathe")) {
            state.sacredSpent = 0; state.chargeTicks = 0; state.countered = false;
        }
        if (move.equals("sacred_counter")) state.counterTicks = 5;
        // If guard was already released, sacred_charge passes straight to sacred_1. Returning
        // early avoids a second sync, since that nested start already synced.
        if (move.equals("sacred_charge") && !state.guardHeld) {
            continueAction(player, "sacred_1", forward, side);
            return;
        }
        if (move.equals("sacred_1") && state.sacredSpent == 0) state.chargeLevel = 0;
        sync(player);
    }

    /**
     * over is true when advance reaches the charge limit, which fixes level 2. A manual release
     * counts charge ticks per level, capped at 3; with 20 ticks per level, 25 ticks gives 1 and 70
     * gives 3.
     */
    private static void release(Player player, ActionState state, boolean over) {
        state.chargeLevel = over ? 2 : Math.min(3, state.chargeTicks / Math.max(1, ArmorSkills.chargeTicks(player, 20)));
        String next = state.move.equals("charge") ? "slash" : state.move.equals("strong_charge") ? (state.previous.equals("adamant") ? "adamant_slash" : "strong_slash")
                : state.move.equals("true_charge") ? "true_slash" : state.move.equals("rage_charge") ? "rage_slash" : "air_slash";
        // start clears rageHit, so it is carried across. An armored hit taken during rage_charge
        // then still boosts rage_slash.
        boolean rageHit = state.rageHit;
        continueAction(player, next, state.forward, state.side);
        state.rageHit = rageHit;
    }

    private static void finish(Player player, ActionState state) {
        String done = state.move;
        // The queued press and its stick values are copied before any follow-up start clears
        // afterDraw.
        int queued = state.afterDraw;
        float queuedForward = state.bufferForward;
        float queuedSide = state.bufferSide;
        state.afterDraw = -1;
        // Follow-ups chained at the end of the duration; null ends the move. sacred_1 goes on to
        // sacred_3 when three levels were spent, sacred_2 for two, and otherwise ends. Soaring
        // contact plunges only after a hit.
        String next = switch (done) {
            case "guard_start" -> state.guardHeld ? "guard" : "guard_end";
            case "hunting_edge" -> "hunting_edge_hit";
            case "power_sheathe" -> "power_sheathe_end";
            case "adamant" -> "strong_charge";
            case "special_sheathe" -> "iai_hold";
            case "sacred_sheathe" -> "sacred_charge";
            case "sacred_step" -> "sacred_charge";
            case "sacred_1" -> state.sacredSpent >= 2 ? (state.sacredSpent == 3 ? "sacred_3" : "sacred_2") : null;
            case "sakura_start" -> "sakura";
            case "soaring_kick" -> "soaring_contact";
            case "soaring_contact" -> state.firstHit ? "plunge" : null;
            default -> null;
        };
        if (next != null) {
            continueAction(player, next, state.forward, state.side);
            if (next.equals("guard")) player.m_6672_(InteractionHand.MAIN_HAND);
            return;
        }
        ActionRules.Rule done_rule = ActionRules.get(state.weapon, done);
        // A move whose rule stores the weapon sheathes it. power_sheathe_end also starts 600 power
        // ticks, which give the 1.1 damage bonus in hit.
        if (done_rule.storesWeapon()) {
            WeaponCarry.set(player, true);
            if (done.equals("power_sheathe_end")) state.powerTicks = 600;
        }
        recover(player, state);
        // A press queued during draw or sheathe replays now, unless a transition is pending. A
        // queued guard replays only if guard is still held.
        if ((done.equals("draw") || done.equals("sheathe")) && queued >= 0
                && !WeaponTransitions.pending(player) && (queued != GUARD || state.guardHeld)) {
            execute(player, queued, queuedForward, queuedSide);
        }
    }

    /**
     * Returns to idle with a 12-tick grace, during which execute still treats the finished move as
     * previous. When the grace runs out, advance clears the spirit chain.
     */
    private static void recover(Player player, ActionState state) {
        state.previous = state.move;
        state.move = "idle";
        state.age = 0;
        state.grace = 12;
        state.serial++;
        state.hits.clear();
        state.buffer = -1;
        state.bufferLife = 0;
        sync(player);
    }

    public static void advance(Player player) {
        ActionState state = state(player);
        // Paused is recorded before hit stop counts down, so request and beforeTravel see this
        // tick as frozen.
        state.pausedThisTick = state.hitStop > 0;
        // When f_46443_ is set, this only mirrors hit stop, age and turning; every move decision
        // below runs on the other side.
        if (player.m_9236_().f_46443_) {
            state.pausedThisTick = state.hitStop > 0;
            if (state.pausedThisTick) state.hitStop--;
            else if (state.active()) state.age++;
            turn(player, state);
            return;
        }
        if (!equipped(player)) {
            if (state.active()) {
                state.interrupt();
                sync(player);
            }
            return;
        }
        equipment(player, state);
        if (blocked(player)) {
            if (state.active()) {
                state.interrupt();
                sync(player);
            }
            return;
        }
        turn(player, state);
        // Hit stop freezes everything else this tick, including timers, gauge changes and buffer
        // life.
        if (state.hitStop > 0) {
            state.hitStop--;
            return;
        }
        // Set by a landed hunting_edge_hit. The next tick keeps horizontal velocity, adds 0.8
        // upward and starts the rebound.
        if (state.impactFollowup) {
            player.m_20256_(player.m_20184_().m_82542_(1, 0, 1).m_82520_(0, 0.8, 0));
            player.f_19864_ = true;
            continueAction(player, "hunting_edge_rebound", 0, 0);
            return;
        }
        if (state.powerTicks > 0) state.powerTicks--;
        if (state.counterTicks > 0) state.counterTicks--;
        // Spirit loses a level when spiritTicks counts down to zero; a timer already at zero never
        // decays it.
        if (state.spirit > 0 && state.spiritTicks > 0 && --state.spiritTicks == 0) state.spirit(state.spirit - 1);
        // Gauge gains 0.5 per tick while regenTicks lasts, so 200 ticks can add up to 100.
        // Otherwise it loses 0.025 per tick, one point every 40 ticks, and stays within 0 to 100.
        if (state.regenTicks > 0) { state.regenTicks--; state.gauge = Math.min(100, state.gauge + 0.5F); }
        else state.gauge = Math.max(0, state.gauge - 0.025F);
        if (!state.active() && state.grace > 0 && --state.grace == 0) state.spiritChain = 0;
        if (state.bufferLife > 0 && --state.bufferLife == 0) state.buffer = -1;
        if (!state.active()) {
            // Idle states resync when f_19797_ is a multiple of 10.
            if (player.f_19797_ % 10 == 0) sync(player);
            return;
        }
        state.age++;
        if (state.charging()) {
            state.chargeTicks++;
            // The sacred charge spends one spirit level every 20 charge ticks, at most 3. Other
            // charges force a release once they reach ArmorSkills.chargeTicks(player, 80).
            if (state.move.equals("sacred_charge")) {
                if (state.spirit > 0 && state.sacredSpent < 3 && state.chargeTicks % 20 == 0) {
                    state.spirit(state.spirit - 1); state.sacredSpent++; sync(player);
                }
            } else if (state.chargeTicks >= ArmorSkills.chargeTicks(player, 80)) release(player, state, true);
        } else if (state.move.equals("iai_hold")) {
            // The iai hold ends itself after 40 ticks and sheathes the weapon. Guard never ends
            // here; it waits for its release.
            if (state.age >= 40) { WeaponCarry.set(player, true); finish(player, state); }
        } else if (!state.move.equals("guard")) {
            // A great-sword plunge turns into its landing once the m_20096_ check passes.
            if (state.move.equals("plunge") && gs(player) && player.m_20096_()) {
                continueAction(player, "plunge_land", state.forward, state.side);
                return;
            }
            String current = state.move;
            hit(player, state);
            // If the hit changed the move or hit stop is set, nothing more happens this tick. A
            // buffered press fires once age reaches its branch point, taking precedence over
            // finishing at the duration.
            if (!current.equals(state.move) || state.hitStop > 0) return;
            if (state.buffer >= 0 && state.age >= branchAt(state, state.buffer)) {
                int action = state.buffer;
                state.buffer = -1;
                execute(player, action, state.bufferForward, state.bufferSide);
            }
            else if (state.age >= state.data().duration()) finish(player, state);
        }
        if (player.f_19797_ % 10 == 0) sync(player);
    }

    /**
     * Moves the player along the move's authored root motion when the move allows no free
     * movement, and holds horizontal motion still during hit stop.
     */
    public static void beforeTravel(Player player) {
        if (!equipped(player) || !state(player).active() || blocked(player)) return;
        ActionState state = state(player);
        ActionData.Move data = state.data();
        if (data == null || state.holding()) return;
        // During hit stop horizontal motion is zeroed and vertical motion kept.
        if (state.hitStop > 0 || state.pausedThisTick) {
            player.m_20334_(0.0, player.m_20184_().f_82480_, 0.0);
            return;
        }
        // Only moves with a movement scale of 0 follow root motion.
        if (movementScale(player) > 0) return;
        // The step per tick is the root offset at age+1 minus the one at age; roots of 1.0 and 1.3
        // give 0.3.
        Vec3 delta = data.root(state.age + 1).m_82546_(data.root(state.age));
        if (state.rolling() && delta.m_82556_() < 1.0E-8) {
            delta = new Vec3(0.0, 0.0, 0.0);
        }
        float yaw = state.yaw;
        // Rotates by the stance yaw, converted from degrees to radians, and applies only the
        // horizontal parts.
        Vec3 velocity = delta.m_82524_(-yaw * 0.017453292F);
        player.m_20334_(velocity.f_82479_, player.m_20184_().f_82480_, velocity.f_82481_);
        player.m_6858_(false);
    }

    /**
     * Eases the stance yaw toward m_146908_ through Mth.m_14148_ with turnDegrees. This happens
     * only while turnAlways holds or age is below turnUntil, and never during rolls or hit stop.
     */
    private static void turn(Player player, ActionState state) {
        if (!state.active() || state.rolling() || state.hitStop > 0) return;
        ActionRules.Rule rule = ActionRules.get(state.weapon, state.move);
        if (rule.turnAlways() || state.age < rule.turnUntil()) {
            state.yaw = Mth.m_14148_(state.yaw, player.m_146908_(), rule.turnDegrees());
        }
    }

    /**
     * Skips the player itself and entities failing m_6084_, m_5833_ or m_7307_. Other players pass
     * only when m_7099_ allows, and a TamableAnimal is skipped when m_21830_(player) holds.
     */
    private static boolean target(Player player, LivingEntity victim) {
        return victim != player && victim.m_6084_() && !victim.m_5833_() && !player.m_7307_(victim)
                && (!(victim instanceof Player other) || player.m_7099_(other))
                && (!(victim instanceof TamableAnimal pet) || !pet.m_21830_(player));
    }

    /**
     * Damages every target the current move's active hit windows reach, once per window.
     */
    private static void hit(Player player, ActionState state) {
        ActionData.Move data = state.data();
        if (data == null) return;
        // The window set depends on a level and a flag. sacred_1 uses its spent spirit capped at
        // 1, and other moves use the charge level. true_slash varies by whether its first hit
        // landed, and other moves by countered.
        ActionData.Hit[] windows = data.hits(
                state.move.equals("sacred_1") ? Math.min(1, state.sacredSpent) : state.chargeLevel,
                state.move.equals("true_slash") ? state.firstHit : state.countered);
        // With no window open this tick, no sweep or world query happens.
        if (Arrays.stream(windows).noneMatch(candidate -> state.age >= candidate.start()
                && state.age <= candidate.end())) return;
        ActionSweep.Sweep sweep = ActionSweep.sample(player, state);
        AABB query = sweep.bounds();
        // The entity search grows the sweep bounds by 14 on each side; sweep.contact makes the
        // exact test, and victims without a contact point are skipped.
        for (LivingEntity victim : player.m_9236_().m_6443_(LivingEntity.class,
                query.m_82400_(14), candidate -> target(player, candidate))) {
            ActionSweep.Contact collision = sweep.contact(victim);
            int part = collision == null ? -1 : collision.part();
            Vec3 point = collision == null ? null : collision.point();
            if (point == null) continue;
            // Blocks between the player's eyes and the contact point stop the hit.
            if (player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_()
                    != HitResult.Type.MISS) continue;
            // A per-victim BitSet, keyed by UUID and cleared per move, marks the windows that
            // landed. A window that failed may try again later in its span.
            BitSet accepted = state.hits.computeIfAbsent(victim.m_20148_(), ignored -> new BitSet());
            for (int i = 0; i < windows.length; i++) {
                ActionData.Hit window = windows[i];
                if (state.age < window.start() || state.age > window.end() || accepted.get(i)) continue;
                // Example: power ticks running and spirit level 2 on the non-GS weapon give 1.1 ×
                // 1.1 = 1.21. A rage slash after an armored hit multiplies by 1.5 more. spirit
                // indexes a four-entry table.
                float bonus = (state.powerTicks > 0 ? 1.1F : 1) * (gs(player) ? 1 : new float[]{1, 1.05F, 1.1F, 1.2F}[state.spirit]);
                if (state.move.equals("rage_slash") && state.rageHit) bonus *= 1.5F;
                // Damage is the m_21133_ attribute value × window damage × bonus; for example, 10
                // × 1.5 × 1.21 = 18.15.
                float damage = (float) player.m_21133_(Attributes.f_22281_) * window.damage() * bonus;
                Vec3 contact = point;
                int hitPart = part;
                // Open the target's invulnerability gate for this hit only, keeping the longer
                // of the two afterwards.
                int invul = victim.f_19802_;
                victim.f_19802_ = 0;
                // Kick and tackle moves pass 10 in the third Modifiers slot, and spirit moves and
                // true_slash set the boolean.
                AttackContext.Modifiers modifiers = new AttackContext.Modifiers(1, 1,
                    (state.move.equals("kick") || state.move.contains("tackle")) ? 10 : 0, 0,
                    1, 1, state.move.startsWith("spirit") || state.move.equals("true_slash"), 1);
                boolean landed;
                try {
                    landed = AttackContext.with(modifiers,
                        () -> victim instanceof CombatBody body
                            ? body.hurtContact(player.m_269291_().m_269075_(player), damage,
                                hitPart, contact)
                            : victim.m_6469_(player.m_269291_().m_269075_(player), damage));
                } finally { victim.f_19802_ = Math.max(invul, victim.f_19802_); }
                // A window counts only when the hurt call returns true.
                if (landed) {
                    accepted.set(i);
                    // For true_slash only window 0 sets firstHit, because firstHit also selects
                    // its window set.
                    if (!state.move.equals("true_slash") || i == 0) state.firstHit = true;
                    ActionImpact.landed(player, contact);
                    // Non-GS resources: gauge gains 8 × focus except on spirit moves and
                    // finishers. The spirit level rises once per move on roundslash, sakura or
                    // reckoning's last window. Iai slash and plunge start 200 regen ticks, and a
                    // countered foresight fills the gauge.
                    if (!gs(player)) {
                        if (!state.move.startsWith("spirit") && !state.move.equals("roundslash")
                                && !state.move.equals("reckoning")) {
                            state.gauge = Math.min(100, state.gauge + 8 * ArmorSkills.focus(player));
                        }
                        if ((state.move.equals("roundslash") || state.move.equals("sakura")
                                || (state.move.equals("reckoning") && i == windows.length - 1))
                                && !state.spiritRaised) { state.spirit(state.spirit + 1); state.spiritRaised = true; }
                        if (state.move.equals("iai_slash") || state.move.equals("plunge")) state.regenTicks = 200;
                        if (state.move.equals("foresight") && state.countered) state.gauge = 100;
                    }
                    // Hunting edge sets the rebound and returns, so later windows and victims are
                    // not processed this tick. Soaring contact bounces up with damped horizontal
                    // motion.
                    if (state.move.equals("hunting_edge_hit")) {
                        state.impactFollowup = true;
                        return;
                    } else if (state.move.equals("soaring_contact")) {
                        player.m_20256_(player.m_20184_().m_82542_(0.3, 0, 0.3).m_82520_(0, 0.9, 0));
                        player.f_19864_ = true;
                    }
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void avoid(LivingAttackEvent event) {
        // Only handles attacks on the server against equipped, unblocked players, where the
        // source's m_7639_ is not null and the source lacks the f_268738_ tag.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || !equipped(player) || blocked(player) || event.getSource().m_7639_() == null
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        ActionState state = state(player);
        // Rolls evade during ages 0 to 3, the first four ticks.
        if (state.rolling() && state.age <= 3) { event.setCanceled(true); return; }
        // A counter move inside its window cancels the attack and marks countered, which later
        // picks roundslash and the counter window sets.
        if ((state.move.equals("foresight") || state.move.equals("iai_spirit") || state.move.equals("sacred_counter")) && state.counterTicks > 0) {
            state.countered = true;
            event.setCanceled(true);
            if (state.move.equals("iai_spirit") && !state.spiritRaised) { state.spirit(state.spirit + 1); state.spiritRaised = true; }
            if (state.move.equals("sacred_counter")) state.gauge = 100;
            sync(player);
        } else if (state.move.equals("serene")) {
            event.setCanceled(true);
            state.spentSpirit = state.spirit;
            state.spirit(state.spirit - 1);
            continueAction(player, "serene_counter", 0, 0);
        } else if (state.move.equals("sacred_sheathe") && state.spirit > 0) {
            event.setCanceled(true);
            state.spirit(state.spirit - 1);
            continueAction(player, "sacred_auto", 0, 0);
        } else if (state.move.equals("guard_tackle")) {
            event.setCanceled(true);
            state.stage = 2;
            state.countered = true;
            sync(player);
        }
    }

    /**
     * Moves that halve damage and ignore knockback and interruption; draw_double has this only for
     * its first 10 ticks.
     */
    private static boolean armor(ActionState state) {
        return state.move.equals("tackle") || state.move.equals("adamant")
                || state.move.equals("rage_charge") || state.move.equals("rage_slash")
                || (state.move.equals("draw_double") && state.age < 10);
    }

    /** Armored moves halve incoming damage and mark the hit for Rage Slash. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void reduce(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player && equipped(player)
                && armor(state(player))) {
            event.setAmount(event.getAmount() * 0.5F);
            // Only rage_slash reads this flag, and release carries it over from rage_charge.
            state(player).rageHit = true;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof Player player && equipped(player)
                && armor(state(player))) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingDamageEvent event) {
        // LOWEST priority sees the amount after other handlers. Any positive damage outside
        // armored moves interrupts.
        if (event.getAmount() > 0 && event.getEntity() instanceof Player player && !player.m_9236_().f_46443_
                && equipped(player) && !armor(state(player))) {
            state(player).interrupt();
            sync(player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs in the END phase, also for players who still have a state after unequipping, so
        // advance can interrupt their move.
        if (event.phase == TickEvent.Phase.END && (equipped(event.player) || STATES.containsKey(event.player))) advance(event.player);
    }

    /** A Hunter attack owns every swing; vanilla melee must not layer above or below this frame model. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanilla(AttackEntityEvent event) {
        // Barrel bombs are left to normal attacks.
        if (equipped(event.getEntity()) && !(event.getTarget() instanceof BarrelBombEntity)) {
            event.setCanceled(true);
        }
    }

    private static void sync(Player player) {
        // Does nothing for players that are not ServerPlayer.
        if (player instanceof ServerPlayer serverPlayer) ActionNetwork.sync(serverPlayer);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A viewer that starts tracking an equipped player receives that player's current action
        // state.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer actor && equipped(actor)) {
            ActionNetwork.syncTo(viewer, actor);
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Saves the toggles and then drops the entry, so a later state() reloads them from
        // persistent data.
        event.getEntity().getPersistentData().m_128365_("MhrHunterActions", state(event.getEntity()).save());
        STATES.remove(event.getEntity());
    }
    /**
     * A dimension change interrupts the move and resyncs.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { state(event.getEntity()).interrupt(); sync(event.getEntity()); }
    /**
     * Copies the saved toggles onto the new player entity's state.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { state(event.getEntity()).preferences(state(event.getOriginal()).save()); }

    /**
     * Static members only; no instances.
     */
    private HunterActions() {}
}
