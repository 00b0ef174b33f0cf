// Stand-in for the host's net.minecraft.server.packs.PackType.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String directory() {
        return directory;
    }
}
