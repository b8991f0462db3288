// Stand-in for Minecraft's crafting input (intermediary class_9694): only what the mod uses.
package net.minecraft;

import java.util.List;

/** The stacks in a crafting grid. */
public record class_9694(List<class_1799> items) {
    public int method_59983() { return items.size(); }
    public class_1799 method_59984(int slot) { return items.get(slot); }
}
