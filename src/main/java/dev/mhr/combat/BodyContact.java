/*
 * Models a posed convex eight-corner solid, a unit cube mapped through a matrix, and tests it
 * against axis-aligned boxes with separating-axis projections. Vertices are stored relative to a
 * world origin, and each interval projection adds that origin back. The candidate axes are the
 * world axes, the three face normals from edge cross products, and each edge crossed with each
 * world axis, with near-parallel duplicates removed. overlaps gives a static test, while cast and
 * span give entry times for a box under linear motion. sweep handles motion between two poses: it
 * uses cast when every vertex moves by the same offset, and sub-stepped deformingSweep otherwise.
 */
package dev.mhr.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Convex eight-vertex shape tested against boxes along separating axes. */
public final class BodyContact {
   /**
    * Tolerance on penetration and timing: a separation of at most this much counts as touching,
    * not overlapping.
    */
   public static final double EPS = 1.0E-6D;

   /** Contact time, contact normal and penetration depth. */
   public record Hit(double time, Vec3 normal, double depth) {}

   /**
    * World axes are always added first, because every box tested here has these as its face
    * normals.
    */
   private static final Vec3[] WORLD = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};

   /**
    * World point the vertices are measured from; interval() adds it back as a projected offset.
    */
   private final Vec3 origin;
   /**
    * Vertex i is the image of unit-cube corner (bit 2, bit 1, bit 0 of i), so 0 is (0,0,0) and
    * vertices 4, 2 and 1 differ from it only in x, y and z.
    */
   private final Vec3[] vertices = new Vec3[8];
   /**
    * Unit-length separating axes, none within about 1e-8 of parallel or antiparallel to another.
    */
   private final List<Vec3> axes = new ArrayList<>();

   /**
    * World-space box around the shape, used as a cheap reject before the axis tests.
    */
   public final AABB bounds;

   public BodyContact(CombatVolume volume) {
      origin = volume.worldOrigin();
      bounds = volume.bounds();
      Matrix4f matrix = volume.unitCubeToRelative();
      for (int i = 0; i < 8; i++) {
         // Example: i = 5 gives corner (1,0,1), since bit 2 is 1, bit 1 is 0 and bit 0 is 1.
         Vector3f p = matrix.transformPosition(new Vector3f((i >> 2) & 1, (i >> 1) & 1, i & 1));
         vertices[i] = new Vec3(p.x, p.y, p.z);
      }
      // Axes come from the edges, so they can only be built after all eight vertices are set.
      addAxes();
   }

   /**
    * Only the origin and bounds move; vertices and axes are relative to the origin, so the copy
    * reuses them unchanged.
    */
   public BodyContact translated(Vec3 delta) {
      return new BodyContact(this, delta);
   }

   private BodyContact(BodyContact original, Vec3 delta) {
      origin = original.origin.m_82549_(delta);
      bounds = original.bounds.m_82383_(delta);
      System.arraycopy(original.vertices, 0, vertices, 0, 8);
      axes.addAll(original.axes);
   }

   /** Shape interpolated at fraction {@code t} between two poses, kept relative to the first pose's origin. */
   private BodyContact(BodyContact a, BodyContact b, double t) {
      // Both poses are expressed in a's frame by shifting b's vertices by the origin difference,
      // so t = 0 reproduces a and t = 1 reproduces b.
      origin = a.origin;
      Vec3 shift = b.origin.m_82546_(origin);
      // Running min/max of the blended vertices gives the relative bounding box, which is then
      // moved by the origin.
      double x1 = Double.POSITIVE_INFINITY, y1 = x1, z1 = x1;
      double x2 = -x1, y2 = -x1, z2 = -x1;
      for (int i = 0; i < 8; i++) {
         Vec3 p = a.vertices[i].m_165921_(b.vertices[i].m_82549_(shift), t);
         vertices[i] = p;
         x1 = Math.min(x1, p.f_82479_); y1 = Math.min(y1, p.f_82480_); z1 = Math.min(z1, p.f_82481_);
         x2 = Math.max(x2, p.f_82479_); y2 = Math.max(y2, p.f_82480_); z2 = Math.max(z2, p.f_82481_);
      }
      bounds = new AABB(x1, y1, z1, x2, y2, z2).m_82383_(origin);
      // The axes are rebuilt because a deforming blend can change edge directions.
      addAxes();
   }

   private void axis(Vec3 a) {
      // A near-zero vector, such as the cross product of parallel edges, gives no usable direction
      // and is dropped.
      if (a.m_82556_() < 1.0E-14D) return;
      a = a.m_82541_();
      // The absolute dot product also rejects opposite directions, since an axis and its negation
      // project identically.
      for (Vec3 old : axes) if (Math.abs(old.m_82526_(a)) > 1.0D - 1.0E-8D) return;
      axes.add(a);
   }

   private void addAxes() {
      for (Vec3 a : WORLD) axis(a);
      // The cube's x, y and z edges from vertex 0; pairs (i, i+1 mod 3) give the three face
      // normals.
      Vec3[] edges = {vertices[4].m_82546_(vertices[0]), vertices[2].m_82546_(vertices[0]), vertices[1].m_82546_(vertices[0])};
      for (int i = 0; i < 3; i++) {
         axis(edges[i].m_82537_(edges[(i + 1) % 3]));
         for (Vec3 a : WORLD) axis(edges[i].m_82537_(a));
      }
   }

   /**
    * Projects the vertices onto the axis in the frame of relativeTo; passing this shape's own
    * origin makes the offset zero.
    */
   private double[] interval(Vec3 axis, Vec3 relativeTo) {
      double a = Double.POSITIVE_INFINITY, b = -a;
      double offset = origin.m_82546_(relativeTo).m_82526_(axis);
      for (Vec3 p : vertices) {
         double d = p.m_82526_(axis) + offset;
         a = Math.min(a, d); b = Math.max(b, d);
      }
      return new double[] {a, b};
   }

   private double[] interval(AABB box, Vec3 axis) {
      // The box centre's projection plus a half-extent sum; example: a 2-wide cube centred 3 units
      // along x from origin, axis (1,0,0), gives [2,4].
      double c = box.m_82399_().m_82546_(origin).m_82526_(axis);
      double r = (box.m_82362_() * Math.abs(axis.f_82479_) + box.m_82376_() * Math.abs(axis.f_82480_)
         + box.m_82385_() * Math.abs(axis.f_82481_)) * 0.5D;
      return new double[] {c - r, c + r};
   }

   /** True when the box penetrates this shape by more than {@link #EPS} on every axis. */
   public boolean overlaps(AABB box) {
      // The bounds test rejects early; each axis then needs overlap above EPS, so faces that only
      // touch return false.
      if (!bounds.m_82381_(box)) return false;
      for (Vec3 axis : axes) {
         double[] a = interval(axis, origin), b = interval(box, axis);
         if (a[1] - b[0] <= EPS || b[1] - a[0] <= EPS) return false;
      }
      return true;
   }

   /**
    * Returns the first time in [0,1] a box moving by motion touches this shape, or a time-0
    * push-out when it already overlaps; null otherwise.
    */
   public Hit cast(AABB box, Vec3 motion) {
      // Reject when the box's whole swept extent misses the slightly inflated bounds.
      if (!bounds.m_82400_(EPS).m_82381_(box.m_82369_(motion))) return null;
      double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
      double depth = Double.POSITIVE_INFINITY;
      Vec3 normal = null, escape = null;
      boolean overlap = true;
      for (Vec3 axis : axes) {
         double[] a = interval(axis, origin), b = interval(box, axis);
         double speed = motion.m_82526_(axis);
         // negative is the overlap removed by pushing the box toward -axis (box max minus shape
         // min), positive that for +axis; the smaller is the depth.
         double negative = b[1] - a[0], positive = a[1] - b[0];
         if (negative <= EPS || positive <= EPS) overlap = false;
         Vec3 outward = negative < positive ? axis.m_82490_(-1.0D) : axis;
         double d = Math.min(negative, positive);
         // When the two depths tie within EPS, the outward side follows the sign of the motion on
         // this axis.
         if (Math.abs(negative - positive) < EPS) outward = speed >= 0.0D ? axis : axis.m_82490_(-1.0D);
         // Keep the shallowest axis; on a tie within EPS, prefer the outward direction more
         // aligned with the motion.
         if (d < depth - EPS || Math.abs(d - depth) <= EPS
            && (escape == null || motion.m_82526_(outward) > motion.m_82526_(escape))) {
            depth = d;
            escape = outward;
         }
         // Without motion along this axis the intervals never change, so a gap here rules out
         // contact at any time.
         if (Math.abs(speed) < 1.0E-12D) {
            if (negative <= EPS || positive <= EPS) return null;
            continue;
         }
         // Times the box interval enters and leaves the shape's; example: a = [0,1], b = [2,3],
         // speed -1 gives lo = 3, hi = 1, swapped to [1,3].
         double lo = (a[0] - b[1]) / speed, hi = (a[1] - b[0]) / speed;
         // The normal opposes the motion along this axis, facing the incoming box.
         Vec3 n = axis.m_82490_(speed > 0.0D ? -1.0D : 1.0D);
         if (lo > hi) { double t = lo; lo = hi; hi = t; }
         // The latest entry over all axes is the contact time, and its axis supplies the normal.
         if (lo > enter) { enter = lo; normal = n; }
         exit = Math.min(exit, hi);
         // Entry after the earliest exit means no moment when all axes overlap at once.
         if (enter > exit + EPS) return null;
      }

      if (overlap) {
         // Already overlapping: motion that does not head against the direction from the bounds
         // centre to the box centre is moving away, so no hit.
         Vec3 outward = box.m_82399_().m_82546_(bounds.m_82399_());
         if (motion.m_82526_(outward) >= -EPS) return null;
         // A time-0 hit is reported only when the motion pushes against the shallowest escape
         // direction.
         return motion.m_82526_(escape) < -EPS ? new Hit(0.0D, escape, depth) : null;
      }
      // A hit needs entry in [0,1] (allowing -EPS), overlap lasting past entry, and motion against
      // the normal; the time is clamped to 0.
      return normal != null && enter >= -EPS && enter <= 1.0D && exit > Math.max(0.0D, enter) + EPS
         && motion.m_82526_(normal) < -EPS ? new Hit(Math.max(0.0D, enter), normal, 0.0D) : null;
   }

   public record Span(double enter, double exit) {}

   /**
    * Unclamped entry and exit times with no normals; they stay infinite only when every axis has
    * zero speed and the shapes overlap. Null on a static gap or disjoint times.
    */
   public Span span(AABB box, Vec3 motion) {
      double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
      for (Vec3 axis : axes) {
         double[] a = interval(axis, origin), b = interval(box, axis);
         double speed = motion.m_82526_(axis);
         if (Math.abs(speed) < 1.0E-12D) {
            if (a[1] - b[0] <= EPS || b[1] - a[0] <= EPS) return null;
            continue;
         }
         double lo = (a[0] - b[1]) / speed, hi = (a[1] - b[0]) / speed;
         if (lo > hi) { double t = lo; lo = hi; hi = t; }
         enter = Math.max(enter, lo);
         exit = Math.min(exit, hi);
         if (enter > exit) return null;
      }
      return new Span(enter, exit);
   }

   /** Penetration on one world-space exit normal. Positive values intersect, negative values clear. */
   public double separation(AABB box, Vec3 normal) {
      // The shape's far end along the normal minus the box's near end.
      return interval(normal, origin)[1] - interval(box, normal)[0];
   }

   /** First contact with the target while the shape moves between two poses; deforming motion is sub-stepped. */
   public static Hit sweep(BodyContact from, BodyContact to, AABB target) {
      // Nothing is reported when the union of both poses misses the target, or when the target
      // already overlaps the starting pose.
      if (!from.bounds.m_82367_(to.bounds).m_82400_(EPS).m_82381_(target) || from.overlaps(target)) return null;
      double travel = 0.0D;
      Vec3 shift = to.origin.m_82546_(from.origin);
      // travel is the largest distance any vertex moves once to's vertices are placed in from's
      // frame.
      for (int i = 0; i < 8; i++) travel = Math.max(travel,
         from.vertices[i].m_82554_(to.vertices[i].m_82549_(shift)));
      Vec3 first = to.vertices[0].m_82549_(shift).m_82546_(from.vertices[0]);
      boolean translated = true;
      for (int i = 1; i < 8; i++) {
         // The motion counts as a pure translation only if every vertex moves within 1e-5 (squared
         // 1e-10) of vertex 0's displacement.
         if (to.vertices[i].m_82549_(shift).m_82546_(from.vertices[i]).m_82557_(first) > 1.0E-10D) translated = false;
      }
      if (translated) {
         // Moving the box backwards is equivalent to moving the shape forwards.
         Hit h = from.cast(target, first.m_82490_(-1.0D));
         return h == null ? null : new Hit(h.time, h.normal, 0.0D);
      }

      // One step per 0.125 of vertex travel, clamped to 1..32; example: travel 1.0 gives 8 steps,
      // travel 10 gives 32.
      int steps = Math.max(1, Math.min(32, (int)Math.ceil(travel / 0.125D)));
      BodyContact a = from;
      for (int step = 1; step <= steps; step++) {
         // The last step uses to itself so the end pose is exact; earlier poses are blends in
         // from's frame.
         BodyContact b = step == steps ? to : new BodyContact(from, to, (double)step / (double)steps);
         Hit hit = deformingSweep(a, b, target);
         // Maps the local time back to the whole sweep: step 3 of 8 at local 0.5 gives (2 + 0.5) /
         // 8 = 0.3125.
         if (hit != null) return new Hit((step - 1 + hit.time) / (double)steps, hit.normal, 0.0D);
         a = b;
      }
      return null;
   }

   /** Entry time of the box into a hull whose faces move linearly from one pose to the next. */
   private static Hit deformingSweep(BodyContact a, BodyContact b, AABB box) {
      // Each shape face moves linearly over local time [0,1] while the box stays still; starting
      // at 0 and 1 limits the search to this step.
      double enter = 0.0D, exit = 1.0D;
      Vec3 normal = null;
      ArrayList<Vec3> axes = new ArrayList<>(a.axes);
      axes.addAll(b.axes);
      for (Vec3 axis : axes) {
         // Both poses are projected in a's frame so their intervals are comparable; the axes of
         // both poses are tried.
         double[] old = a.interval(axis, a.origin), next = b.interval(axis, a.origin);
         double[] target = a.interval(box, axis);
         for (int face = 0; face < 2; face++) {
            // Face 0 is the shape's low end against the box's high end, face 1 the reverse; the
            // gap at time t is gap + delta·t, and positive means separated.
            double gap = face == 0 ? old[0] - target[1] : target[0] - old[1];
            double delta = face == 0 ? next[0] - old[0] : old[1] - next[1];
            if (Math.abs(delta) < 1.0E-12D) {
               // A face that does not move and is separated, or within EPS of touching, stays
               // separated for the whole step.
               if (gap >= -EPS) return null;
            } else {
               double time = -gap / delta;
               // Closing faces (delta < 0) give entry times and opening faces give exit times; the
               // normal points out of the side that was closing.
               if (delta < 0.0D) {
                  if (time >= enter) { enter = time; normal = axis.m_82490_(face == 0 ? -1.0D : 1.0D); }
               } else {
                  exit = Math.min(exit, time);
               }
            }
         }
         if (enter > exit) return null;
      }
      return normal != null && enter >= 0.0D && enter <= 1.0D && enter <= exit
         ? new Hit(enter, normal, 0.0D) : null;
   }
}
