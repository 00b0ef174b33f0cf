/*
 * Provides begin and finish hooks whose bodies are empty, so calls do nothing.
 */
package dev.mhr.vfx.client;

public final class SourceBallBloom {
    public static void begin() {
    }

    public static void finish() {
    }

    private SourceBallBloom() {
    }
}
