// Stand-in for the host's net.minecraft.util.Mth.
package net.minecraft.util;

public final class Mth {
    public static final float f_23096_ = (float) Math.PI;
    public static final float DEG_TO_RAD = f_23096_ / 180.0F;
    public static final float RAD_TO_DEG = 180.0F / f_23096_;

    private Mth() { }

    /**
     * Exact Math.sin, and Math.cos below; the host's versions read a lookup table, so their
     * results approximate these and can differ slightly.
     */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    public static float m_14177_(float deg) {
        float r = deg % 360.0F;
        if (r >= 180.0F) r -= 360.0F;
        if (r < -180.0F) r += 360.0F;
        return r;
    }

    public static double m_14175_(double deg) {
        double r = deg % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }

    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    public static float m_14121_(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from);
    }

    public static float m_14148_(float from, float to, float step) {
        return m_14121_(from, from + m_14177_(to - from), step);
    }
}
