/*
 * Defines the dual blade move set and loads each move's frame timing from a bundled JSON resource
 * on first use of the enum. For every constant, load reads the entry named by key(), checks its
 * duration and hit windows, and builds the combat modifiers for each hit. It stores the result in
 * an unmodifiable map that timing() reads. Timing.root samples a per-move root-motion curve by
 * tick. The predicate methods group moves by fixed constant lists.
 */
package dev.mhr.weapon.dual;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.combat.AttackContext;
import dev.mhr.weapon.action.ActionRules;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Constant order is part of the data format: DualState stores a move as its ordinal and decode
 * maps it back, so reordering or inserting constants changes what stored and synced values mean.
 */
public enum DualMove {
  IDLE,
  DEMON_IDLE,
  DRAW,
  SHEATHE,
  LUNGING_STRIKE,
  RISING_SLASH,
  DOUBLE_SLASH,
  RETURN_STROKE,
  CIRCLE_SLASH,
  TURN_SLASH,
  LEFT_ROUNDSLASH,
  RIGHT_ROUNDSLASH,
  JUMPING_DOUBLESLASH,
  DEMON_MODE,
  FERAL_MODE,
  DEMON_RELEASE,
  DEMON_FANGS,
  TWOFOLD_DEMON,
  SIXFOLD_DEMON,
  FLURRY_RUSH,
  LEFT_DOUBLE_ROUNDSLASH,
  RIGHT_DOUBLE_ROUNDSLASH,
  BLADE_DANCE,
  DEMON_FLURRY_1,
  DEMON_FLURRY_2,
  DEMON_FLURRY_3,
  MIDAIR_ROUNDSLASH,
  SPINNING_DANCE,
  SPINNING_LOOP,
  SPINNING_FINISHER,
  PIERCING_BIND,
  SHROUDED_VAULT,
  VAULT_COUNTER,
  DEMON_FLIGHT,
  FLIGHT_FOLLOWUP,
  TOWER_VAULT,
  ROLL,
  STEP_FRONT,
  STEP_LEFT,
  STEP_RIGHT,
  STEP_BACK,
  FERAL_STEP_FRONT,
  FERAL_STEP_LEFT,
  FERAL_STEP_RIGHT,
  FERAL_STEP_BACK,
  ROLL_BACK;

  /**
   * Filled once during class initialization; if load fails, the exception it throws surfaces from
   * that first initialization.
   */
  private static final Map<DualMove,Timing> TIMINGS = load();

  public String key() { return name().toLowerCase(Locale.ROOT); }
  public Timing timing() { return TIMINGS.get(this); }
  public boolean idle() { return this == IDLE || this == DEMON_IDLE; }
  public boolean aerial() { return this == JUMPING_DOUBLESLASH || this == MIDAIR_ROUNDSLASH || spinning() || this == FLIGHT_FOLLOWUP || this == TOWER_VAULT; }
  public boolean spinning() { return this == SPINNING_DANCE || this == SPINNING_LOOP || this == SPINNING_FINISHER; }
  /**
   * The name match covers all four STEP_ constants and all four FERAL_STEP_ constants.
   */
  public boolean dodge() { return this == ROLL || this == ROLL_BACK || name().contains("STEP_"); }
  public boolean flurry() { return this == DEMON_FLURRY_1 || this == DEMON_FLURRY_2 || this == DEMON_FLURRY_3; }
  /**
   * Ids outside 0 to count minus one, including negatives, decode to IDLE rather than throwing.
   */
  public static DualMove decode(int id) { return id >= 0 && id < values().length ? values()[id] : IDLE; }

  public record Hit(int start,int end,float damage,AttackContext.Modifiers combat) { public Hit(int start,int end,float damage) { this(start,end,damage,AttackContext.Modifiers.DEFAULT); } }
  public record Timing(int duration,int comboAt,List<Hit> hits,float sourceSpeed,float[][] rootCurve) {
    public Vec3 root(float tick) {
      // The curve index advances three points per tick scaled by sourceSpeed and is held within
      // the curve. With five points and sourceSpeed 1, tick 0.5 gives index 1.5, so a is 1, b is 2
      // and f is 0.5, a point midway between rows 1 and 2. Tick 2 gives 6, which is held at 4,
      // where a and b are both 4.
      float index = Math.max(0f,Math.min(rootCurve.length - 1,tick * 3f * sourceSpeed));
      int a = (int) index; int b = Math.min(a + 1,rootCurve.length - 1); float f = index - a;
      return new Vec3(Mth.m_14179_(f,rootCurve[a][0],rootCurve[b][0]),0,Mth.m_14179_(f,rootCurve[a][1],rootCurve[b][1]));
    }
  }

  private static Map<DualMove,Timing> load() {
    try (InputStream in = DualMove.class.getResourceAsStream("/data/mhr/combat/dual_blades.json")) {
      if (in == null) throw new IOException("Missing dual blade timings");
      JsonObject root = JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject();
      EnumMap<DualMove,Timing> result = new EnumMap<>(DualMove.class);
      for (DualMove move : values()) {
        // A move missing from the JSON makes getAsJsonObject return null, and the resulting
        // exception is wrapped as an IllegalStateException below.
        JsonObject o = root.getAsJsonObject(move.key()); ArrayList<Hit> hits = new ArrayList<>(); int duration = o.get("duration").getAsInt(); int combo = o.get("comboAt").getAsInt();
        for (JsonElement e : o.getAsJsonArray("hits")) {
          JsonObject h = e.getAsJsonObject(); int start = h.get("start").getAsInt(); int end = h.get("end").getAsInt(); float damage = h.get("damage").getAsFloat();
          // A hit window must start at tick 1 or later, must not end before it starts, and must
          // end within the move's duration. Its damage must be finite and positive.
          if (start < 1 || end < start || end > duration || !Float.isFinite(damage) || damage <= 0) throw new IOException("Invalid dual blade hit: " + move);
          JsonObject c = h.has("combat") ? h.getAsJsonObject("combat") : new JsonObject();
          // Keys absent from the optional combat object fall back to 1 for element, status, part,
          // sever and sharpness cost, to 0 for stun and exhaust, and to false for ignores_bounce.
          hits.add(new Hit(start,end,damage,new AttackContext.Modifiers(GsonHelper.m_13820_(c,"element",1f),GsonHelper.m_13820_(c,"status",1f),GsonHelper.m_13820_(c,"stun",0f),GsonHelper.m_13820_(c,"exhaust",0f),GsonHelper.m_13820_(c,"part",1f),GsonHelper.m_13820_(c,"sever",1f),GsonHelper.m_13855_(c,"ignores_bounce",false),GsonHelper.m_13824_(c,"sharpness_cost",1))));
        }
        if (duration < 1 || combo < 1 || combo > duration) throw new IOException("Invalid timing: " + move);
        float[][] rootCurve = new Gson().fromJson(o.get("rootCurve"),float[][].class);
        if (rootCurve == null || rootCurve.length < 2) throw new IOException("Missing root curve " + move);
        // The stored combo point comes from ActionRules, not from the JSON comboAt, which is only
        // range-checked above.
        result.put(move,new Timing(duration,ActionRules.get("dual_blades",move.key()).comboAt(),List.copyOf(hits),o.get("sourceSpeed").getAsFloat(),rootCurve));
      }
      return Collections.unmodifiableMap(result);
    } catch (IOException | RuntimeException e) { throw new IllegalStateException("Cannot load dual blade move table",e); }
  }
}
