/*
 * Loads wing control-point bindings once, checks them against the rig's bone list, and indexes the
 * faces by quad number. Callers take a buffer from buffer(), fill it each frame through sample
 * with the current bone matrices, and use controls(face) to find the control points of each quad.
 */
package dev.mhr.creature.khezu;

import com.google.gson.Gson;

import dev.mhr.combat.RigPoseLibrary;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Wing control points bound to weighted rig bones, loaded from {@code wing_bindings.json}.
 */
public final class KhezuWingBindings {
  private record Data(Control[] controls, Face[] faces, String[] bone_names, int quad_count) {}
  public record Control(Term[] terms, float[] rest) {}
  public record Term(int b, float[] p) {}
  public record Face(int quad, int[] controls) {}

  private static final Data DATA;
  private static final int[][] FACES;
  static {
    try (var stream = KhezuWingBindings.class.getResourceAsStream("/data/mhr/khezu/wing_bindings.json")) {
      DATA = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Data.class);
      FACES = new int[DATA.quad_count][];
      // Term bone indices are positions in this list, so the names must match RigPoseLibrary.BONES
      // exactly and in order.
      if (!Arrays.equals(DATA.bone_names, RigPoseLibrary.BONES)) throw new IllegalStateException("Wing animation bone identity changed");
      for (var control : DATA.controls) for (var term : control.terms)
        if (term.b < 0 || term.b >= KhezuWingMotion.count()) throw new IllegalStateException("Wing control bone index");
      // A quad without a face entry keeps a null row, and a repeated quad takes the later entry.
      for (var face : DATA.faces) FACES[face.quad] = face.controls;
    } catch (Exception failure) {
      throw new IllegalStateException("Khezu wing animation binding", failure);
    }
  }
  public static int[] controls(int face) { return FACES[face]; }
  public static int quadCount() { return FACES.length; }
  /**
   * The buffer holds one vector per control, matching what sample fills.
   */
  public static Vector3f[] buffer() { Vector3f[] out = new Vector3f[DATA.controls.length]; Arrays.setAll(out, i -> new Vector3f()); return out; }
  /**
   * Each control point is the sum, over its terms, of the term's four-component point transformed
   * by that bone's matrix, keeping xyz and dropping w. scratch is reused for every term, and out
   * must not be longer than the control list.
   */
  public static void sample(Matrix4f[] bones, Vector3f[] out, Vector4f scratch) {
    for (int i = 0; i < out.length; i++) {
      Vector3f point = out[i].zero();
      for (var term : DATA.controls[i].terms) {
        bones[term.b].transform(scratch.set(term.p[0], term.p[1], term.p[2], term.p[3]));
        point.add(scratch.x, scratch.y, scratch.z);
      }
    }
  }
  private KhezuWingBindings() {}
}
