// Stand-in for the host's net.minecraftforge.fml.util.thread.SidedThreadGroups.
package net.minecraftforge.fml.util.thread;

public class SidedThreadGroups {
}
