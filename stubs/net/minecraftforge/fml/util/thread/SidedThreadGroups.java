// Stand-in for the host's net.minecraftforge.fml.util.thread.SidedThreadGroups.
package net.minecraftforge.fml.util.thread;

public final class SidedThreadGroups {
    /** The host runs its server thread in this group. */
    public static final ThreadGroup SERVER = new ThreadGroup("SERVER");

    private SidedThreadGroups() {
    }
}
