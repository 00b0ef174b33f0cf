// Stand-in for the host's net.minecraft.world.entity.ai.control.BodyRotationControl.
package net.minecraft.world.entity.ai.control;

public class BodyRotationControl {
}
