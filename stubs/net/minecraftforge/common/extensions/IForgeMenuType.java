// Stand-in for the host's net.minecraftforge.common.extensions.IForgeMenuType.
package net.minecraftforge.common.extensions;

public class IForgeMenuType {
}
