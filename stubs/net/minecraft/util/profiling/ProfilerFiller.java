// Stand-in for the host's net.minecraft.util.profiling.ProfilerFiller.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
