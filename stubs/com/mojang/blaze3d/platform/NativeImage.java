// Stand-in for the host's com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
