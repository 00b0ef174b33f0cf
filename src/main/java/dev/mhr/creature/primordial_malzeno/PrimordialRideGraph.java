/*
 * Runs the rider's scripted moves as a stack of state-machine frames read from the ride think
 * tables. begin pushes a root table, and pump enters each state: it runs the state's actions,
 * which may start an action chain on the entity, and follows the first transition that passes. A
 * state with a reference pushes a child table; when that child finishes, the parent's under-layer
 * transitions can fire. While a chain plays the graph is waiting: completed resumes it with the
 * action-end flag set, combo can jump ahead on a timed command, and cancel drops every frame.
 */
package dev.mhr.creature.primordial_malzeno;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.hunting.RideAim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Mth;

final class PrimordialRideGraph {

    /**
     * Tables keyed by table name; each holds a _StateList whose rows carry _ID, _ActionList,
     * _ConditionList and an optional _ReferenceThinkData.
     */
    private static final JsonObject TABLES = PrimordialRig.read("/data/mhr/primordial_malzeno/ride-think-tables.json",
            JsonObject.class);
    /**
     * Maps keys of the form "Marionette:<action number>" to arrays of action names that run as one
     * chain.
     */
    private static final JsonObject DISPATCH = PrimordialRig.read("/data/mhr/primordial_malzeno/ride-dispatch.json",
            JsonObject.class);

    /**
     * One running table: state is the current _ID, entered is false until that state's actions
     * have run, and childDone is set when a child frame pushed from this state pops, which unlocks
     * rows marked _IsUnderLayerEnd.
     */
    private static final class Frame {
        final String table;
        int state;
        boolean entered;
        boolean childDone;
        Frame(String table) {
            this.table = table;
        }
    }

    private final PrimordialEntity e;
    private final Deque<Frame> stack = new ArrayDeque<>();
    /**
     * Set by run when a chain starts and cleared by completed, combo or cancel; pump stops
     * advancing while it is true.
     */
    private boolean waiting;
    /**
     * Last action name of the most recent chain; combo fires only while the entity is playing this
     * action, so its frame windows are measured on the final phase.
     */
    private String terminal;
    PrimordialRideGraph(PrimordialEntity entity) {
        e = entity;
    }
    boolean active() {
        return !stack.isEmpty();
    }

    String diagnosis() {
        return "waiting=" + waiting + " terminal=" + terminal + " frame="
                + (stack.isEmpty() ? "none" : stack.peek().table + ":" + stack.peek().state)
                + " action=" + e.action() + " age=" + e.age(0f);
    }

    void cancel() {
        stack.clear();
        waiting = false;
        terminal = null;
    }

    /**
     * Returns 5 when both axes are within 0.2, otherwise the dominant axis, with ties going to
     * forward: forward 0.5 and side -0.7 gives 4, and forward 0.6 and side 0.6 gives 1.
     */
    static int direction(float forward, float side) {
        if (Math.max(Math.abs(forward), Math.abs(side)) <= 0.2f) {
            return 5;
        }
        return Math.abs(forward) >= Math.abs(side) ? forward > 0f ? 1 : 2 : side > 0f ? 3 : 4;
    }

    /**
     * Replaces any running graph, then pumps at once; if no state waits on an action, the whole
     * table can finish here and leave the graph inactive.
     */
    void begin(String root) {
        cancel();
        stack.push(new Frame("em132_05_mario_" + root));
        pump(false);
    }

    /**
     * Called when the entity's action ends: it clears waiting and pumps with ended true so
     * EnemyActionEnd rows can pass, and returns whether any frame is still running.
     */
    boolean completed() {
        if (!active()) {
            return false;
        }
        waiting = false;
        pump(true);
        return active();
    }

    /**
     * Only command 2 while a chain plays can match, and only against combo rows with _Command 8,
     * _CheckMotIndex 2 and a _Stick of 0 or the current stick direction; the first row whose
     * window holds jumps to its next state.
     */
    boolean combo(int command, float forward, float side) {
        if (!waiting || command != 2) {
            return false;
        }
        Frame frame = stack.peek();
        JsonObject state = state(frame);
        for (JsonElement item : state.getAsJsonArray("_ConditionList")) {
            JsonObject row = item.getAsJsonObject();
            JsonObject c = row.getAsJsonObject("_Condition");
            if (!type(c).equals("EnemyMarioComboCommandCheckByActMotFrameCount") || intAt(c,
                    "_Command") != 8) {
                continue;
            }
            int stick = intAt(c, "_Stick");
            if (stick != 0 && stick != direction(forward, side) || intAt(c,
                    "_CheckMotIndex") != 2) {
                continue;
            }
            if (!e.action().equals(terminal)) {
                continue;
            }
            // Age is scaled by 3 before comparison with the row's frame bounds; age 10 gives 30,
            // which passes a window of 20 to 40.
            float age = e.age(0f) * 3f;
            float start = floatAt(c, "_StartFrame");
            float end = floatAt(c, "_EndFrame");
            // A negative _EndFrame leaves the window open after _StartFrame.
            if (age < start || end >= 0f && age > end) {
                continue;
            }
            // The playing chain is cut off before the jump so that the next state's actions,
            // started by pump, are not queued behind it.
            e.actions.cancel();
            waiting = false;
            frame.state = intAt(row, "_NextStateID");
            frame.entered = false;
            pump(false);
            return true;
        }
        return false;
    }

    /**
     * Linear search of the frame's table for the row whose _ID equals the frame's state; an
     * unknown ID throws instead of stalling the graph.
     */
    private static JsonObject state(Frame frame) {
        for (JsonElement item : TABLES.getAsJsonObject(frame.table).getAsJsonArray("_StateList")) {
            JsonObject row = item.getAsJsonObject();
            if (intAt(row, "_ID") == frame.state) {
                return row;
            }
        }
        throw new IllegalStateException(
                "Unknown ride state " + frame.table + ":" + frame.state);
    }

    /**
     * Advances the top frame until a chain is playing, a state has conditions and none of them
     * passes, or the stack empties. ended reports that the last action finished.
     */
    private void pump(boolean ended) {
        for (int transitions = 0; active() && !waiting; transitions++) {
            // At most 128 transitions per call and 12 nested frames; a table that loops without
            // waiting throws here instead of hanging the tick.
            if (transitions >= 128 || stack.size() > 12) {
                throw new IllegalStateException("Ride graph exceeded transition bound");
            }
            Frame frame = stack.peek();
            JsonObject row = state(frame);
            if (!frame.entered) {
                frame.entered = true;
                frame.childDone = false;
                for (JsonElement item : row.getAsJsonArray("_ActionList")) {
                    run(item.getAsJsonObject());
                }
                JsonElement ref = row.get("_ReferenceThinkData");
                if (!(ref == null || ref.isJsonNull())) {
                    String path = ref.getAsJsonObject().get("$resource").getAsString();
                    // The child table is named by the resource file name without ".user", so
                    // "a/b/foo.user" becomes "foo". ended is cleared so the end that led here is
                    // not consumed by the child; with this state's own action pending, the child
                    // starts when that action ends.
                    stack.push(new Frame(
                            path.substring(path.lastIndexOf('/') + 1).replace(".user", "")));
                    ended = false;
                    continue;
                }
                // The state's actions started a chain, so its conditions are checked only after
                // completed reports the end.
                if (waiting) {
                    return;
                }
            }
            boolean moved = false;
            for (JsonElement item : row.getAsJsonArray("_ConditionList")) {
                JsonObject c = item.getAsJsonObject();
                // Under-layer rows wait until a child table pushed from this state has popped.
                if (c.get("_IsUnderLayerEnd").getAsBoolean() && !frame.childDone) {
                    continue;
                }
                if (!condition(c.getAsJsonObject("_Condition"), ended)) {
                    continue;
                }
                frame.state = intAt(c, "_NextStateID");
                frame.entered = false;
                moved = true;
                // Clearing ended means one action end can move through only one transition and is
                // not seen again by the next state.
                ended = false;
                break;
            }
            if (moved) {
                continue;
            }
            // Unmet conditions keep the frame on this state until the next completed or combo call
            // pumps again.
            if (!row.getAsJsonArray("_ConditionList").isEmpty()) {
                return;
            }
            // A state with an empty condition list ends its table; the frame pops and its parent
            // is marked so its under-layer rows may fire.
            stack.pop();
            if (active()) {
                stack.peek().childDone = true;
            }
        }
    }

    /**
     * Types containing "ActionSet" start a chain of entity actions and set waiting; entries whose
     * v0_Enabled is false are skipped.
     */
    private void run(JsonObject action) {
        if (action.has("v0_Enabled") && !action.get("v0_Enabled").getAsBoolean()) {
            return;
        }
        String kind = type(action);
        if (kind.contains("ActionSet")) {
            // The text after "ActionSet" (9 characters) is the category, so a type ending in
            // "ActionSetFly" gives "Fly".
            String category = kind.substring(kind.indexOf("ActionSet") + 9);
            int no = intAt(action, "_ActionNo");
            List<String> chain;
            if (category.equals("Marionette")) {
                JsonArray data = DISPATCH.getAsJsonArray(category + ":" + no);
                ArrayList<String> phases = new ArrayList<>();
                for (JsonElement value : data) {
                    phases.add(value.getAsString());
                }
                chain = List.copyOf(phases);
            } else if (category.equals("Fly") && no == 9) {
                chain = List.of("ride_quickturn_air_" + side());
            } else {
                chain = PrimordialNativeCombo.chain(category, no, side());
            }
            terminal = chain.get(chain.size() - 1);
            waiting = true;
            e.sequence(chain, MonsterActionRuntime.Origin.RIDER);
        } else if (!Set.of("EnemyBTAActionTableSet", "EnemyUpdateTargetPos",
                "EnemyUpdateTarget").contains(kind)) {
            throw new IllegalStateException("Unsupported riding action " + kind);
        }
    }

    /**
     * Gives "right" when there is a valid target and the adjusted yaw difference toward it is
     * below zero; otherwise "left", including when there is no valid target.
     */
    private String side() {
        return e.validTarget(e.m_5448_())
                && Mth.m_14177_(RideAim.yaw(e, e.m_5448_()) - e.m_146908_()) < 0f ? "right"
                        : "left";
    }

    /**
     * EnemyActionEnd passes only on the pump that follows an action end, and combo rows never pass
     * here because only combo consumes them.
     */
    private boolean condition(JsonObject c, boolean ended) {
        boolean result = switch (type(c)) {
            case "EnemyAiFsmCondition" -> true;
            case "EnemyActionEnd" -> ended;
            case "EnemyMarioComboCommandCheckByActMotFrameCount" -> false;
            case "EnemyBTCStanceStatus" -> e.nativeStance() == intAt(c, "stanceStatus");
            // Form 0 gives mask 0, so the check fails; form 2 gives mask 2, which passes for a
            // _PowerUpMode of 3.
            case "Em132_05CheckPowerState" -> ((e.form() == 0 ? 0 : 1 << e.form() - 1)
                    & intAt(c, "_PowerUpMode")) != 0;
            case "EnemyTargetLRCheck" -> intAt(c, "lrCheck") == 0 ? side().equals("left")
                    : side().equals("right");
            default -> throw new IllegalStateException(
                    "Unsupported riding condition " + type(c));
        };
        // A v2_Condition of false inverts the result; when the key is absent or true, the result
        // is kept.
        return !c.has("v2_Condition") || c.get("v2_Condition").getAsBoolean() ? result
                : !result;
    }

    /**
     * Strips the namespace, keeping the text after the last dot of "$type".
     */
    private static String type(JsonObject o) {
        String s = o.get("$type").getAsString();
        return s.substring(s.lastIndexOf('.') + 1);
    }

    /**
     * Gson returns null for a missing key, so a table row without the key throws here.
     */
    private static int intAt(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static float floatAt(JsonObject o, String key) {
        return o.get(key).getAsFloat();
    }

}
