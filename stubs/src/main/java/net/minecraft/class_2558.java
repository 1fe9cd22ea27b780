// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): ClickEvent.
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    public enum class_2559 {
        field_21462("copy_to_clipboard");

        private final String name;

        class_2559(String name) {
            this.name = name;
        }

        @Override
        public String toString() { return name; }
    }
}
