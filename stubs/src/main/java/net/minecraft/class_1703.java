// Stand-in for Minecraft's container menu (intermediary class_1703): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    public final int field_7763;
    private final class_3917<?> type;
    private class_1799 cursor = class_1799.field_8037;

    protected class_1703(class_3917<?> type, int syncId) { this.type = type; this.field_7763 = syncId; }

    protected class_1735 method_7621(class_1735 slot) { field_7761.add(slot); return slot; }
    public class_1799 method_34255() { return cursor; }
    public class_3917<?> method_17358() { return type; }
    public abstract boolean method_7597(class_1657 player);
    public abstract class_1799 method_7601(class_1657 player, int index);
    public boolean method_7604(class_1657 player, int id) { return false; }
    public boolean method_7613(class_1799 stack, class_1735 slot) { return true; }
    public void method_7593(int slotId, int button, class_1713 clickType, class_1657 player) {}
    public void method_7595(class_1657 player) {}
    protected boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) {
        for (int i = fromLast ? end - 1 : start; fromLast ? i >= start : i < end; i += fromLast ? -1 : 1) {
            class_1735 slot = field_7761.get(i);
            if (!slot.method_7681() && slot.method_7680(stack)) { slot.method_53512(stack.method_7971(stack.method_7947())); return true; }
        }
        return false;
    }
}
