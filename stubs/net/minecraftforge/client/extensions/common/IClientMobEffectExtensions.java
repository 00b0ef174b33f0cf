// Stand-in for the host's net.minecraftforge.client.extensions.common.IClientMobEffectExtensions.
package net.minecraftforge.client.extensions.common;

public class IClientMobEffectExtensions {
}
