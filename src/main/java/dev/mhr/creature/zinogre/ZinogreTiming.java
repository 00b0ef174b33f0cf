/*
 * Looks up per-action projectile release ticks and reports whether a frame step has just crossed
 * one.
 */
package dev.mhr.creature.zinogre;

import com.google.gson.JsonObject;

import dev.mhr.entity.ai.MonsterActionRuntime;

public final class ZinogreTiming {
    private static final JsonObject PROJECTILES = ZinogreAssets.json("projectile-markers");

    public static float projectileRelease(String action) {
        // NaN marks an action with no marker; every comparison with NaN is false, so projectileDue
        // never fires for it.
        return PROJECTILES.has(action)
            ? PROJECTILES.getAsJsonObject(action).get("tick").getAsFloat() : Float.NaN;
    }

    public static boolean projectileDue(String action, MonsterActionRuntime.Frame frame) {
        float release = projectileRelease(action);
        // The interval is half-open, from exclusive to to inclusive: a release at 10 fires on a
        // step from 9 to 10 but not on a step from 10 to 11, so it cannot fire twice.
        return frame.advanced() && frame.from() < release && release <= frame.to();
    }

    private ZinogreTiming() {
    }
}
