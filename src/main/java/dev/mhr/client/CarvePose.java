/*
 * Poses a humanoid model for carving on the client. A keyframed clip of ten rotations per frame is
 * loaded once from a JSON resource when the class loads. track records a world-space contact point
 * for each living entity. apply samples the clip at a time derived from the entity's CARVING
 * countdown, fades it in and out, and caps the body tilt. It mirrors the pose for left-handed
 * entities and writes the angles and pivots to six model parts, then drops the parts so the lowest
 * leg corner sits at y 24. If a contact is tracked, aim bends both arms toward it with a
 * two-segment solve.
 */
package dev.mhr.client;

import com.google.gson.Gson;

import dev.mhr.Mhr;
import dev.mhr.hunting.CarveWeapon;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Carving motion: keyframed pose plus arms aimed at the carve contact point. */
public final class CarvePose {
    /**
     * frames is indexed by frame (0 to 64), then by bone (0 and 1 for the first two parts, 2 to 5
     * for the limbs, 6 to 9 for the bends of limbs 2 to 5), then by quaternion x, y, z and w.
     */
    private record Clip(String source, float[][][] frames) {
    }

    private static final Clip CLIP;
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere, so
     * nothing needs to remove entries.
     */
    private static final Map<LivingEntity, Vec3> CONTACTS = new WeakHashMap<>();

    static {
        try (InputStream in = CarvePose.class.getResourceAsStream("/assets/mhr/player/carving.json")) {
            CLIP = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Clip.class);
        } catch (Exception e) {
            // A missing resource makes the reader throw, and that is caught here as well, so the
            // class fails to initialise instead of running without a clip.
            throw new IllegalStateException("Missing carving motion", e);
        }
    }

    public static void track(int id, double x, double y, double z) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Ids that do not resolve to a living entity, or calls made with no client level, are
        // ignored.
        if (level != null && level.m_6815_(id) instanceof LivingEntity entity) {
            CONTACTS.put(entity, new Vec3(x, y, z));
        }
    }

    private static float smooth(float t) {
        // This is a smoothstep on input clamped to 0 to 1: 0.25 gives 0.15625, 0.5 gives 0.5 and 1
        // gives 1.
        t = Mth.m_14036_(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static Quaternionf quat(float[] q) {
        return new Quaternionf(q[0], q[1], q[2], q[3]);
    }

    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        // Clip time is 64 minus the remaining count plus the partial tick, clamped to 0 to 64.
        // With 40 remaining and a partial tick of 0.5, t is 24.5.
        float t = Mth.m_14036_(64 - entity.m_21124_(Mhr.CARVING.get()).m_19557_()
                + Minecraft.m_91087_().m_91296_(), 0, 64);
        // b is capped at 64, so at the last frame both samples are frame 64.
        int a = (int) t, b = Math.min(64, a + 1);
        // The pose fades in over the first 7 ticks and out over the last 10. At t = 3.5 the weight
        // is 0.5, and from t = 7 to 54 it is 1.
        float weight = smooth(t / 7) * smooth((64 - t) / 10);
        Quaternionf[] q = new Quaternionf[10];
        for (int i = 0; i < 10; i++) {
            // Each bone is interpolated between frames a and b by the fraction of t, then slerped
            // from identity by the weight, so a weight of 0 gives the rest pose.
            q[i] = new Quaternionf().slerp(quat(CLIP.frames[a][i]).slerp(quat(CLIP.frames[b][i]), t - a), weight);
        }
        // Limit the body tilt; the head takes over the remaining rotation.
        Vector3f down = q[1].transform(new Vector3f(0, 1, 0));
        float tilt = (float) Math.acos(Mth.m_14036_(down.y, -1, 1));
        if (tilt > 0.55F) {
            // The tilt is scaled down to 0.55 rad: a tilt of 1.1 uses a fraction of 0.5. The part
            // of the rotation that was removed is premultiplied onto bone 0.
            Quaternionf corrected = new Quaternionf().slerp(q[1], 0.55F / tilt);
            Quaternionf change = new Quaternionf(q[1]).mul(new Quaternionf(corrected).invert());
            q[0].premul(change);
            q[1] = corrected;
        }
        if (entity.m_5737_() == HumanoidArm.LEFT) {
            // Left-handed entities swap each left and right limb pair, along with their bends, and
            // negate y and z of every quaternion, which mirrors the pose across the x plane.
            for (int i : new int[] { 2, 4, 6, 8 }) {
                var v = q[i];
                q[i] = q[i + 1];
                q[i + 1] = v;
            }
            for (var v : q) {
                v.y = -v.y;
                v.z = -v.z;
            }
        }
        ModelPart[] parts = { model.f_102808_, model.f_102810_, model.f_102812_, model.f_102811_, model.f_102814_,
                model.f_102813_ };
        // Pivots are measured from 12 units up. The first four are turned by the body rotation so
        // those parts follow the torso, and the last two stay fixed.
        float[][] pivots = { { 0, -12, 0 }, { 0, -12, 0 },
                { model.f_102812_.m_233566_().f_171405_, model.f_102812_.m_233566_().f_171406_ - 12, 0 },
                { model.f_102811_.m_233566_().f_171405_, model.f_102811_.m_233566_().f_171406_ - 12, 0 }, { 1.9F, 0, 0 },
                { -1.9F, 0, 0 } };
        float floor = -100;
        for (int i = 0; i < 6; i++) {
            Vector3f at = new Vector3f(pivots[i]);
            if (i < 4)
                q[1].transform(at);
            at.y += 12;
            parts[i].m_104227_(at.x, at.y, at.z);
            Quaternionf r = q[i].normalize();
            // These lines convert the normalised quaternion to X, Y and Z Euler angles. asin is
            // clamped so rounding cannot give NaN.
            parts[i].f_104203_ = (float) Math.atan2(2 * (r.w * r.x + r.y * r.z), 1 - 2 * (r.x * r.x + r.y * r.y));
            parts[i].f_104204_ = (float) Math.asin(Mth.m_14036_(2 * (r.w * r.y - r.z * r.x), -1, 1));
            parts[i].f_104205_ = (float) Math.atan2(2 * (r.w * r.z + r.x * r.y), 1 - 2 * (r.y * r.y + r.z * r.z));
            if (i >= 2)
                LimbBend.set(parts[i], i < 4 ? 4 : 6, q[i + 4]);
            if (i >= 4) {
                for (int corner = 0; corner < 12; corner++) {
                    // The loop samples a 4-wide leg box: bits 0 and 1 choose x and z of ±2, and
                    // corner / 4 gives y of 0, 6 or 12. floor keeps the largest transformed y.
                    Vector3f v = new Vector3f((corner & 1) == 0 ? -2 : 2, corner / 4 * 6, (corner & 2) == 0 ? -2 : 2);
                    LimbBend.deform(v, LimbBend.get(parts[i]));
                    floor = Math.max(floor, q[i].transform(v).add(at).y);
                }
            }
        }
        for (ModelPart part : parts)
            part.f_104201_ += 24 - floor;

        Vec3 contact = CONTACTS.get(entity);
        if (contact != null) {
            // The hand targets a point pulled back from the contact along the entity's horizontal
            // facing by the weapon reach.
            Vec3 strokeContact = contact.m_82546_(entity.m_20154_().m_82542_(1, 0, 1).m_82541_()
                    .m_82490_(CarveWeapon.reach(entity)));
            Vec3 delta = strokeContact.m_82546_(entity.m_20318_(
                    Minecraft.m_91087_().m_91296_()));
            // The world offset is turned by body yaw into model space and scaled by about 17.07
            // per block, with x and y negated, then raised by 24.016.
            Vector3f target = new Vector3f((float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_)
                    .rotateY((entity.f_20883_ - 180) * Mth.f_23096_ / 180).mul(-8 / 0.46875F, -8 / 0.46875F, 8 / 0.46875F)
                    .add(0, 24.016F, 0);
            // Offset the hand target slightly from the contact point.
            target.y -= 1.4F;
            target.z += 1.3F;
            // The cutting hand swings sideways by up to 0.65 units, peaking at t = 17.5.
            float cut = (float) Math.sin((t - 12) * Math.PI / 11) * (3.25F / 5);
            // left is true when the entity is not left-handed. It picks which arm cuts and which
            // takes the ±3 side offset.
            boolean left = entity.m_5737_() != HumanoidArm.LEFT;
            aim(left ? model.f_102812_ : model.f_102811_, new Vector3f(target).add(cut, 0, 0),
                    smooth((t - 7) / 8) * smooth((62 - t) / 9));
            aim(left ? model.f_102811_ : model.f_102812_, new Vector3f(target).add(left ? -3 : 3, -0.4F, 0),
                    smooth((t - 7) / 8) * smooth((62 - t) / 9));
        }
        // The second head part copies the final pose of the first.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * This is a two-segment solve with an upper length of 4 and a lower length of 5.5. The
     * distance is clamped to 1 to 9.3, just under the full reach of 9.5. A weight of zero or less
     * leaves the arm untouched.
     */
    private static void aim(ModelPart arm, Vector3f target, float weight) {
        if (weight <= 0)
            return;
        Vector3f origin = new Vector3f(arm.f_104200_, arm.f_104201_, arm.f_104202_);
        Vector3f d = target.sub(origin);
        float distance = Math.min(9.3F, Math.max(1, d.length()));
        d.normalize();
        // along is the elbow's projection on the reach line, by the law of cosines. For a distance
        // of 5, along is 1.075 and height is about 3.85.
        float along = (16 + distance * distance - 30.25F) / (2 * distance);
        float height = (float) Math.sqrt(Math.max(0, 16 - along * along));
        Vector3f side = new Vector3f(arm.f_104200_ > 0 ? 1 : -1, 0, 0.25F);
        // The bend direction points outward on the arm's side and is made perpendicular to the
        // reach, so the elbow never folds across the body.
        side.sub(new Vector3f(d).mul(side.dot(d))).normalize();
        Vector3f elbow = new Vector3f(d).mul(along).add(side.mul(height));
        Vector3f wrist = new Vector3f(d).mul(distance);
        Quaternionf upper = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), new Vector3f(elbow).normalize());
        // The forearm direction is expressed in the upper arm's frame, so the bend is relative to
        // the upper arm.
        Vector3f lower = new Quaternionf(upper).invert().transform(wrist.sub(elbow)).normalize();
        Quaternionf bend = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), lower);
        // The current angles are blended toward the solved upper rotation by the weight, and the
        // bend is blended from its previous value.
        Quaternionf actual = new Quaternionf().rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_).slerp(upper,
                weight);
        LimbBend.Bend old = LimbBend.get(arm);
        LimbBend.set(arm, 4, new Quaternionf(old.rotation()).slerp(bend, weight));
        arm.f_104203_ = (float) Math.atan2(2 * (actual.w * actual.x + actual.y * actual.z), 1 - 2 * (actual.x * actual.x + actual.y * actual.y));
        arm.f_104204_ = (float) Math.asin(Mth.m_14036_(2 * (actual.w * actual.y - actual.z * actual.x), -1, 1));
        arm.f_104205_ = (float) Math.atan2(2 * (actual.w * actual.z + actual.x * actual.y), 1 - 2 * (actual.y * actual.y + actual.z * actual.z));
    }

    private CarvePose() {}
}
