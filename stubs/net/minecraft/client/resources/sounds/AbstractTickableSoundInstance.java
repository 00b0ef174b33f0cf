// Stand-in for the host's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
