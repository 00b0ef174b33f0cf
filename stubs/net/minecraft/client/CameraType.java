// Stand-in for the host's net.minecraft.client.CameraType.
package net.minecraft.client;

public class CameraType {
}
