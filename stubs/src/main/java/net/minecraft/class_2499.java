// Stand-in for Minecraft's list NBT tag (intermediary class_2499): only what the mod uses.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();

    public class_2499() { }

    @Override public class_2520 get(int index) { return values.get(index); }
    @Override public int size() { return values.size(); }
    @Override public class_2520 set(int index, class_2520 tag) { return values.set(index, tag); }
    @Override public void add(int index, class_2520 tag) { values.add(index, tag); }
    @Override public class_2520 remove(int index) { return values.remove(index); }
    @Override public class_2520 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 tag : values) copy.add(tag.method_10707());
        return copy;
    }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) out.append(i == 0 ? "" : ",").append(values.get(i));
        return out.append(']').toString();
    }
}
