// Stand-in for Minecraft's ChatScreen (class_408): a focused chat line, prefilled; Enter sends it
// ("/…" as a command through the network handler, else as chat to the server) and closes the screen.
package net.minecraft;

public class class_408 extends class_437 {
    private final String originalText;
    private class_342 chatField;

    public class_408(String originalText, boolean draft) {
        super(class_2561.method_43470("Chat"));
        this.originalText = originalText;
    }

    @Override
    protected void method_25426() {
        chatField = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43470("Chat"));
        chatField.method_1880(256);
        chatField.method_1852(originalText);
        method_48265(method_37063(chatField));
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() != 257 && input.comp_4795() != 335) return super.method_25404(input);
        String msg = chatField.method_1882().trim();
        if (msg.startsWith("/")) {
            if (field_22787.method_1562() != null) field_22787.method_1562().method_45730(msg.substring(1));
        } else if (!msg.isEmpty()) {
            class_310.sink.accept("[server] " + msg);
        }
        field_22787.method_1507(null);
        return true;
    }
}
