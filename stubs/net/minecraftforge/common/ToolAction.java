// Stand-in for the host's net.minecraftforge.common.ToolAction.
package net.minecraftforge.common;

public class ToolAction {
}
