// Stand-in for the host's net.minecraftforge.registries.RegistryObject.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
