// Stand-in for the host's net.minecraft.network.chat.HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override public String toString() { return "HoverEvent{" + action.name + ", " + value + "}"; }

    public static class Action<T> {
        /**
         * Only show_text here; Minecraft also has show_item and show_entity.
         */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        final String name;

        private Action(String name) { this.name = name; }
    }
}
