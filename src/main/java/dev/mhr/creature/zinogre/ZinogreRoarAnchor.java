/*
 * Reads two bone-relative points, plus a charged pair, from the roar-front asset once at class
 * load and places them under a solved skeleton pose. upper() and lower() return the plain points
 * in pose space, and frame() builds a matrix centred midway between the chosen pair.
 */
package dev.mhr.creature.zinogre;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.mhr.animation.SkeletonPose;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Roar origin placed between two bone-relative points loaded from the roar-front asset.
 */
public final class ZinogreRoarAnchor {
    /**
     * Gson fills the bone name and the bone-local coordinates from the matching JSON fields.
     */
    private record Point(String bone, float[] point) {}
    private static final Point UPPER, LOWER, CHARGED_UPPER, CHARGED_LOWER;
    static {
        JsonObject data = ZinogreAssets.json("roar-front");
        Gson gson = new Gson();
        UPPER = gson.fromJson(data.get("upper"), Point.class);
        LOWER = gson.fromJson(data.get("lower"), Point.class);
        // A missing charged object or point fails class initialization.
        JsonObject charged = data.getAsJsonObject("charged");
        CHARGED_UPPER = gson.fromJson(charged.get("upper"), Point.class);
        CHARGED_LOWER = gson.fromJson(charged.get("lower"), Point.class);
        ZinogreAssets.SKELETON.index(UPPER.bone);
        ZinogreAssets.SKELETON.index(LOWER.bone);
    }
    private ZinogreRoarAnchor() {}
    public static Vector3f upper(SkeletonPose.WorldPose pose) { return pose.matrix(UPPER.bone).transformPosition(new Vector3f(UPPER.point)); }
    public static Vector3f lower(SkeletonPose.WorldPose pose) { return pose.matrix(LOWER.bone).transformPosition(new Vector3f(LOWER.point)); }
    public static Matrix4f frame(SkeletonPose.WorldPose pose) { return frame(pose, false); }
    public static Matrix4f frame(SkeletonPose.WorldPose pose, boolean charged) {
        Point up = charged ? CHARGED_UPPER : UPPER, low = charged ? CHARGED_LOWER : LOWER;
        // The center is the midpoint of the two transformed points; for example, (0, 2, 0) and (0,
        // 0, 0) give (0, 1, 0).
        Vector3f center = pose.matrix(up.bone).transformPosition(new Vector3f(up.point))
                .lerp(pose.matrix(low.bone).transformPosition(new Vector3f(low.point)), 0.5F);
        // Keeps the upper bone's rotation and scale, turned half a turn about Y.
        return pose.matrix(up.bone).setTranslation(center).rotateY((float) Math.PI);
    }
}
