// Stand-in for the host's net.minecraftforge.common.ToolActions.
package net.minecraftforge.common;

public class ToolActions {
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");
}
