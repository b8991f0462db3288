// Stand-in for Minecraft's click event (intermediary class_2558): only what the mod uses.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** Opens a link. */
    record class_10608(URI comp_3506) implements class_2558 { }
    /** Runs a command. */
    record class_10609(String comp_3509) implements class_2558 { }
    /** Puts a command into the chat box. */
    record class_10610(String comp_3510) implements class_2558 { }
}
