// Stand-in for the host's net.minecraftforge.registries.MissingMappingsEvent.
package net.minecraftforge.registries;

public class MissingMappingsEvent {
}
