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
    /** A click on a slot: picking up, putting down, merging or swapping with the carried stack; a shift-click moves the
     *  slot's stack over (again while some of it moves). */
    public void method_7593(int slotId, int button, class_1713 clickType, class_1657 player) {
        // Minecraft drops the carried stack for slot -999; this stub ignores all out-of-range
        // clicks.
        if (slotId < 0 || slotId >= field_7761.size()) return;
        class_1735 slot = field_7761.get(slotId);
        if (clickType == class_1713.field_7794) {
            for (class_1799 moved = method_7601(player, slotId); !moved.method_7960() && moved.method_7909() == slot.method_7677().method_7909(); ) moved = method_7601(player, slotId);
            return;
        }
        if (clickType != class_1713.field_7790) return;
        class_1799 inSlot = slot.method_7677();
        // The button is ignored, unlike Minecraft, where a right click takes half or places one.
        if (cursor.method_7960()) {
            if (!inSlot.method_7960() && slot.method_7674(player)) { cursor = inSlot; slot.method_53512(class_1799.field_8037); }
        } else if (!slot.method_7680(cursor)) {
            return;
        } else if (inSlot.method_7960()) {
            slot.method_53512(cursor.method_7971(Math.min(cursor.method_7947(), slot.method_7675())));
        } else if (inSlot.method_7909() == cursor.method_7909()) {
            int moved = Math.min(cursor.method_7947(), Math.min(slot.method_7675(), inSlot.method_7914()) - inSlot.method_7947());
            if (moved > 0) { inSlot.method_7939(inSlot.method_7947() + moved); cursor.method_7934(moved); slot.method_7668(); }
        } else if (slot.method_7674(player) && cursor.method_7947() <= slot.method_7675()) {
            slot.method_53512(cursor);
            cursor = inSlot;
        }
    }
    public void method_7595(class_1657 player) {}
    /**
     * Minecraft merges into matching stacks first; this stub only fills one empty slot with the
     * whole stack.
     */
    protected boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) {
        for (int i = fromLast ? end - 1 : start; fromLast ? i >= start : i < end; i += fromLast ? -1 : 1) {
            class_1735 slot = field_7761.get(i);
            if (!slot.method_7681() && slot.method_7680(stack)) { slot.method_53512(stack.method_7971(stack.method_7947())); return true; }
        }
        return false;
    }
}
