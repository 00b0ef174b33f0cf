// Stand-in for the host's net.minecraft.network.chat.ClickEvent.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    @Override public String toString() { return "ClickEvent{" + action + ", " + value + "}"; }

    /**
     * Minecraft's enum also has OPEN_FILE and CHANGE_PAGE.
     */
    public enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD }
}
