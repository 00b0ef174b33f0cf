/*
 * Projects a world point to screen coordinates from 0 to 1 with y pointing down, plus a visibility
 * factor that fades near the screen border.
 */
package dev.mhr.creature.valstrax.assault.client;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

final class ValstraxHaloProjection {
    record ScreenPoint(float x, float y, float edge) {
    }

    static ScreenPoint project(float x, float y, float z, Matrix4fc worldToView, Matrix4fc projection) {
        Vector4f clip = new Vector4f(x, y, z, 1.0f).mul(worldToView).mul(projection);
        if (!Float.isFinite(clip.w) || clip.w <= 0.0f) {
            return null;
        }
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) {
            return null;
        }
        float extent = Math.max(Math.abs(ndcX), Math.abs(ndcY));
        if (extent >= 1.15f) {
            return null;
        }
        // Fully visible up to extent 0.85, then a linear fade: extent 1.0 gives 0.5, and extents
        // of 1.15 or more were already rejected above.
        float visible = 1.0f - Math.max(0.0f, Math.min(1.0f, (extent - 0.85f) / 0.30f));
        return new ScreenPoint((ndcX + 1.0f) * 0.5f, (1.0f - ndcY) * 0.5f, visible);
    }

    private ValstraxHaloProjection() {
    }
}
