// Stand-in for the host's net.minecraft.world.entity.ai.control.LookControl.
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
