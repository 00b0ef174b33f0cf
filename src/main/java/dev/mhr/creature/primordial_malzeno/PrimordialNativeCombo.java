/*
 * Runs a data-driven state machine loaded from JSON tables. tryRoutine picks a table by weighted
 * lot using distance and the previous table, begin pushes it as a frame, and pump walks states
 * until an action set hands a phase chain to the entity and sets waiting. Each state runs its
 * actions on entry, may push a child table, then follows the first passing condition; a state
 * without conditions pops its frame. The owner must call completed when a dispatched sequence
 * finishes so pump resumes with ended true. Timers, counters, the random case, target snapshot and
 * offset persist across calls and are shared by actions and conditions.
 */
package dev.mhr.creature.primordial_malzeno;

import com.google.gson.JsonObject;

import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.hunting.RideAim;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Walks em132's think-table graph as a combo, dispatching each action set as
 * the phase chain for the side the target is on.
 */
final class PrimordialNativeCombo {
    private static final JsonObject TABLES = PrimordialRig.read("/data/mhr/primordial_malzeno/native-think-tables.json", JsonObject.class);
    /**
     * Keyed by "category:no", each row holding phase chains per side; package-visible because the
     * static chain method reads it.
     */
    static final JsonObject DISPATCH = PrimordialRig.read("/data/mhr/primordial_malzeno/native-dispatch.json", JsonObject.class);
    private static final JsonObject LOTS = PrimordialRig.read("/data/mhr/primordial_malzeno/native-final-lots.json", JsonObject.class);
    /**
     * Maps a timer id string to seconds; timers are turned into expiry times at 20 per second.
     */
    private static final JsonObject TIMERS = PrimordialRig.read("/data/mhr/primordial_malzeno/native-think-timers.json", JsonObject.class);

    /**
     * One running table on the stack: state is the current _ID, entered means its actions already
     * ran, and childDone means a child table pushed from this state has popped.
     */
    private static final class Frame {
        final String table;
        int state;
        boolean entered;
        boolean childDone;
        Frame(final String table) {
            this.table = table;
        }
    }

    private final PrimordialEntity entity;
    private final Deque<Frame> stack = new ArrayDeque<>();
    /**
     * Timer id to the time it becomes ready; an id with no entry reads as 0 in ready, so it counts
     * as ready at once.
     */
    private final Map<Integer, Long> expires = new HashMap<>();
    private final Map<Integer, Integer> counters = new HashMap<>();
    private int randomCase;
    /**
     * Number of action sets dispatched since the last begin; begin uses it to decide whether
     * anything actually started.
     */
    private int atomicActions;
    /**
     * The last table begun that dispatched an action; tryRoutine skips lots listing this pair, and
     * -1 blocks only lots that list -1.
     */
    private int previousCategory = -1;
    private int previousTable = -1;
    /**
     * True from the moment an action set is dispatched until completed clears it; tick does not
     * pump while it is set.
     */
    private boolean waiting;
    private boolean noCancel;
    private boolean noReaction;
    private Vec3 savedTarget = Vec3.f_82478_;
    private Vec3 offset = Vec3.f_82478_;

    PrimordialNativeCombo(final PrimordialEntity entity) {
        this.entity = entity;
    }

    boolean active() {
        return !stack.isEmpty();
    }

    boolean noReaction() {
        return active() && noReaction;
    }

    boolean noCancel() {
        return active() && noCancel;
    }

    int atomicActions() {
        return this.atomicActions;
    }

    /**
     * Only the running graph and its flags are reset; timers, counters, the previous-table pair
     * and the saved target survive.
     */
    void cancel() {
        stack.clear();
        noReaction = false;
        noCancel = false;
        waiting = false;
        offset = Vec3.f_82478_;
    }

    /**
     * Restarts every configured timer from now, so a value of 2.5 seconds becomes now plus 50.
     */
    void enteredFinalForm() {
        cancel();
        expires.clear();
        for (final var e : TIMERS.entrySet()) {
            expires.put(Integer.parseInt(e.getKey()), entity.m_9236_().m_46467_() + Math.round(e.getValue().getAsFloat() * 20.0F));
        }
    }

    /**
     * Pumping with ended false lets only non-end conditions move a state that is stalled without
     * an outstanding sequence.
     */
    void tick() {
        if (active() && !waiting) pump(false);
    }

    boolean ready(final int timer) {
        return entity.m_9236_().m_46467_() >= expires.getOrDefault(timer, 0L);
    }

    /**
     * Clears the previous-table pair so the next tryRoutine blocks no lot.
     */
    void adaptedMove() {
        previousTable = -1;
        previousCategory = -1;
    }

    /**
     * Converts distance to source units, picks a range bucket, then draws one unblocked lot entry
     * weighted by _TransitionRate and begins its table.
     */
    boolean tryRoutine(final double worldDistance) {
        final double sourceDistance = worldDistance / PrimordialScale.SOURCE_TO_WORLD;
        int range = 1;
        // The bucket is 1 plus the count of thresholds reached; with thresholds [10, 30] a
        // distance of 15 gives range 2.
        for (final var element : LOTS.getAsJsonArray("ranges")) if (sourceDistance >= element.getAsDouble()) range++;
        final var lot = LOTS.getAsJsonObject("lots").getAsJsonArray(Integer.toString(range));
        final var eligible = new java.util.ArrayList<JsonObject>();
        int total = 0;
        for (final var value : lot) {
            final var candidate = value.getAsJsonObject();
            boolean blocked = false;
            for (final var previous : candidate.getAsJsonArray("_CheckPrevTableInfoList")) {
                final var p = previous.getAsJsonObject();
                if (intField(p, "_Category") == previousCategory && intField(p, "_TableNo") == previousTable) blocked = true;
            }
            if (!blocked) {
                eligible.add(candidate);
                total += intField(candidate, "_TransitionRate");
            }
        }
        // Zero when every entry is blocked or all rates are zero, so nothing is drawn.
        if (total == 0) return false;
        // With rates 30 and 70, a draw of 45 leaves 15 after the first entry and -55 after the
        // second, so the second is chosen.
        int selected = entity.m_217043_().m_188503_(total);
        for (final var candidate : eligible) {
            selected -= intField(candidate, "_TransitionRate");
            if (selected >= 0) continue;
            final var table = candidate.getAsJsonObject("_TransitionActTbl");
            final int number = intField(table, "_TableNo");
            // Only category 1 tables that exist are started; any other pick returns false without
            // trying another entry.
            return intField(table, "_Category") == 1 && TABLES.has("em132_combo_" + number) && begin(number);
        }
        return false;
    }

    /**
     * Refuses while a combo runs or the target is invalid, snapshots the target position, and
     * pumps immediately so the first action set is dispatched within this call.
     */
    boolean begin(final int table) {
        if (active() || !entity.validTarget(entity.m_5448_())) return false;
        atomicActions = 0;
        this.savedTarget = entity.m_5448_().m_20182_();
        stack.push(new Frame("em132_combo_" + table));
        pump(false);
        // The pair is recorded only when something was dispatched, so an empty run does not block
        // that table next time.
        if (atomicActions > 0) {
            previousCategory = 1;
            previousTable = table;
        }
        return active() || atomicActions > 0;
    }

    /**
     * Resumes after the dispatched sequence ends; returns true only if another action set was
     * dispatched, false when the combo finished or is stalled on conditions that tick will keep
     * retrying.
     */
    boolean completed() {
        if (!active()) return false;
        waiting = false;
        pump(true);
        return waiting;
    }

    /**
     * Linear search of the table's _StateList for the frame's current _ID.
     */
    private JsonObject state(final Frame frame) {
        final var table = TABLES.getAsJsonObject(frame.table);
        if (table == null) throw new IllegalStateException("Missing native table " + frame.table);
        for (final var value : table.getAsJsonArray("_StateList")) {
            final var state = value.getAsJsonObject();
            if (intField(state, "_ID") == frame.state) return state;
        }
        throw new IllegalStateException("Missing native state " + frame.table + ":" + frame.state);
    }

    private void pump(boolean ended) {
        int guard = 0;
        while (active() && !waiting) {
            // At most 128 steps per call and a stack depth of 12 before the whole combo is
            // cancelled and an exception thrown.
            if (guard++ >= 128 || stack.size() > 12) {
                cancel();
                throw new IllegalStateException("Native primordial graph exceeded transition bound");
            }
            // A lost or invalid target ends the combo quietly instead of throwing.
            if (!entity.validTarget(entity.m_5448_())) {
                cancel();
                return;
            }
            final var frame = stack.peek();
            final var state = state(frame);
            if (!frame.entered) {
                frame.entered = true;
                frame.childDone = false;
                for (final var value : state.getAsJsonArray("_ActionList")) run(value.getAsJsonObject());
                final var ref = state.get("_ReferenceThinkData");
                if (ref != null && !ref.isJsonNull() && ref.getAsJsonObject().has("$resource")) {
                    final var path = ref.getAsJsonObject().get("$resource").getAsString();
                    // A resource path such as "a/b/child.user" yields the table name "child".
                    final String child = path.substring(path.lastIndexOf('/') + 1).replace(".user", "");
                    stack.push(new Frame(child));
                    // Reset so the child's first end conditions are not satisfied by an end that
                    // belonged to the parent.
                    ended = false;
                    continue;
                }
                // Once an action set has been dispatched the state must wait for completed before
                // any condition is tested.
                if (waiting) return;
            }
            final var conditions = state.getAsJsonArray("_ConditionList");
            if (!conditions.isEmpty()) {
                JsonObject eligible = null;
                for (final var value : conditions) {
                    final var candidate = value.getAsJsonObject();
                    // Under-layer-end transitions are only considered after the child pushed from
                    // this state has popped.
                    if (boolField(candidate, "_IsUnderLayerEnd") && !frame.childDone) continue;
                    if (test(candidate.getAsJsonObject("_Condition"), ended)) {
                        eligible = candidate;
                        break;
                    }
                }
                // No condition passed: the state is kept and retried on a later tick or completed.
                if (eligible == null) return;
                frame.state = intField(eligible, "_NextStateID");
                frame.entered = false;
                ended = false;
                continue;
            }
            // A state without conditions ends its table; the parent then sees childDone and an
            // ended pass.
            stack.pop();
            if (active()) stack.peek().childDone = true;
            ended = true;
        }
        // Flags and offset only matter while a combo runs, so they are cleared when the stack
        // empties.
        if (!active()) {
            noReaction = false;
            noCancel = false;
            offset = Vec3.f_82478_;
        }
    }

    private void run(final JsonObject action) {
        // An action is skipped only when its enable flag is present and false.
        if (action.has("v0_Enabled") && !boolField(action, "v0_Enabled")) return;
        final String type = shortName(action);
        if (type.contains("ActionSet")) {
            // A type such as "EnemyActionSetFoo" gives category "Foo", the text after the nine
            // letters of "ActionSet".
            final String category = type.substring(type.indexOf("ActionSet") + 9);
            final int no = intField(action, "_ActionNo");
            // A positive relative angle selects the left chain, zero or negative the right.
            final String side = angle() > 0.0F ? "left" : "right";
            final var phases = chain(category, no, side);
            if (phases.isEmpty()) throw new IllegalStateException("Empty native dispatch " + category + ":" + no);
            atomicActions++;
            waiting = true;
            entity.sequence(phases, MonsterActionRuntime.Origin.NATURAL);
            return;
        }
        switch (type) {
            case "EnemyUpdateTargetPos" -> this.savedTarget = entity.m_5448_().m_20182_();
            case "EnemySetTargetOffset" -> {
                final var v = action.getAsJsonArray("_Offset");
                offset = new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble()).m_82490_(PrimordialScale.SOURCE_TO_WORLD);
            }
            case "Em132ThinkTimerReset" -> {
                final int id = intField(action, "_TimerUniqueId");
                final var seconds = TIMERS.get(Integer.toString(id));
                if (seconds == null) throw new IllegalStateException("Unknown native timer " + id);
                expires.put(id, entity.m_9236_().m_46467_() + Math.round(seconds.getAsFloat() * 20.0F));
            }
            case "Em132ThinkCounterAdd" -> counters.merge(intField(action, "_CounterUniqueId"), 1, Integer::sum);
            case "Em132ThinkCounterClear" -> counters.remove(intField(action, "_CounterUniqueId"));
            // Draws in [0, sum); the max keeps a missing or zero sum from reaching the random call
            // with 0.
            case "EnemyRandomIntSet" -> randomCase = entity.m_217043_().m_188503_(Math.max(1, intField(action, "RandomValueSum")));
            case "EnemyNoCancelSet" -> noCancel = true;
            case "EnemyNoCancelReset" -> noCancel = false;
            case "EnemyNoDamageReactionSet" -> noReaction = true;
            case "EnemyNoDamageReactionReset" -> noReaction = false;
            // Accepted and ignored so tables containing it do not hit the unsupported-action
            // error.
            case "EnemyBTAActionTableSet" -> { }
            default -> throw new IllegalStateException("Unsupported native action " + type);
        }
    }

    /**
     * Looks up the dispatch row and copies the chain for one side into an immutable list.
     */
    static List<String> chain(final String category, final int no, final String side) {
        final var row = DISPATCH.getAsJsonObject(category + ":" + no);
        if (row == null) throw new IllegalArgumentException("Missing native dispatch " + category + ":" + no);
        final var result = new java.util.ArrayList<String>();
        for (final var value : row.getAsJsonObject("chains").getAsJsonArray(side)) result.add(value.getAsString());
        return List.copyOf(result);
    }

    /**
     * Adds the offset, rotated by the negative of the target's yaw, to the saved position; with no
     * target the saved position is returned without the offset.
     */
    Vec3 destination() {
        final var target = entity.m_5448_();
        if (target == null) return savedTarget;
        final float yaw = target.m_146908_();
        return savedTarget.m_82549_(offset.m_82524_((float) Math.toRadians(-yaw)));
    }

    /**
     * Relative yaw to the target minus the entity's own yaw, normalized through Mth; its sign
     * chooses left or right.
     */
    private float angle() {
        return Mth.m_14177_(RideAim.yaw(entity, entity.m_5448_()) - entity.m_146908_());
    }

    private boolean test(final JsonObject condition, final boolean ended) {
        final String type = shortName(condition);
        final float angle = angle();
        final double sourceDistance = entity.m_20270_(entity.m_5448_()) / PrimordialScale.SOURCE_TO_WORLD;
        boolean result = switch (type) {
            case "EnemyActionEnd" -> ended;
            case "EnemyAiFsmCondition" -> true;
            case "EnemyTargetDistanceCheck" -> sourceDistance < floatField(condition, "_checkDistance");
            // lrCheck 0 passes for angles of 0 or more, any other value for negative angles.
            case "EnemyTargetLRCheck" -> intField(condition, "lrCheck") == 0 ? angle >= 0.0F : angle < 0.0F;
            // fbCheck 1 passes when the target is more than 90 degrees off the facing, otherwise
            // at 90 or less.
            case "EnemyTargetFBCheck" -> intField(condition, "fbCheck") == 1 ? Math.abs(angle) > 90.0F : Math.abs(angle) <= 90.0F;
            case "EnemyTargetLRAngleCheck" -> Math.abs(angle) <= floatField(condition, "VisionRange");
            case "Em132CheckThinkTimer" -> ready(intField(condition, "_TimerUniqueId"));
            case "EnemyRandomIntCase" -> randomCase < intField(condition, "PercentValue");
            case "Em132_05CheckPowerState" -> power(intField(condition, "_PowerUpMode"));
            case "Em132CheckPowerState" -> entity.form() > 0;
            case "EnemyBTCStanceStatus" -> entity.nativeStance() == intField(condition, "stanceStatus");
            case "EnemyStatusCheck" -> intField(condition, "_Type") == 6 && entity.validTarget(entity.m_5448_());
            case "EnemyTargetUpHeightCheck" -> entity.m_5448_().m_20186_() - entity.m_20186_() > floatField(condition, "_differenceHeight") * PrimordialScale.SOURCE_TO_WORLD;
            case "EnemyTargetFieldCheck" -> intField(condition, "_checkType") == 3 && (sourceDistance > 64.0 || !entity.m_9236_().m_6857_().m_61937_(entity.m_5448_().m_20183_()));
            case "EnemyCheckThinkMain" -> entity.form() == 3;
            case "Em132_05CheckTargetRange" -> sourceDistance < floatField(condition, "_Range");
            case "Em132_05CheckTooFarAwayArea" -> sourceDistance > 64.0 || !entity.m_9236_().m_6857_().m_61937_(entity.m_5448_().m_20183_());
            default -> throw new IllegalStateException("Unsupported native condition " + type);
        };
        // When v2_Condition is present and false the result is negated.
        return condition.has("v2_Condition") && !boolField(condition, "v2_Condition") ? !result : result;
    }

    /**
     * Form n maps to bit n-1, so form 2 gives 2 and mode 3 matches; form 0 gives 0 and never
     * matches.
     */
    private boolean power(final int mode) {
        final int current = entity.form() == 0 ? 0 : 1 << (entity.form() - 1);
        return (current & mode) != 0;
    }

    /**
     * Keeps the text after the last dot, so "a.b.C" becomes "C".
     */
    private static String shortName(final JsonObject value) {
        final String type = value.get("$type").getAsString();
        return type.substring(type.lastIndexOf('.') + 1);
    }

    /**
     * Missing fields read as 0, which many conditions then compare against.
     */
    private static int intField(final JsonObject value, final String name) {
        return value.has(name) ? value.get(name).getAsInt() : 0;
    }

    private static float floatField(final JsonObject value, final String name) {
        return value.has(name) ? value.get(name).getAsFloat() : 0.0F;
    }

    private static boolean boolField(final JsonObject value, final String name) {
        return value.has(name) && value.get(name).getAsBoolean();
    }
}
