// Stand-in for Minecraft's block state (intermediary class_2680): only what the mod uses.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A block with one value for each of its properties; states come from the block's state definition. */
public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;
    final class_2689<class_2248, class_2680> owner;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values, class_2689<class_2248, class_2680> owner) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.owner = owner;
    }

    public class_2248 method_26204() { return block; }
    public boolean method_27852(class_2248 other) { return block == other; }
    public boolean method_26164(class_6862<class_2248> tag) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        return id != null && class_7923.field_41175.method_10223(id).map(holder -> holder.method_40220(tag)).orElse(false);
    }
    public boolean method_26215() { return block == class_2246.field_10124; }
    public class_3610 method_26227() { return block.fluid; }
    public int method_26213() { return block.field_23155.lightEmission.applyAsInt(this); }
    public boolean method_51176() { return false; }
    public class_2498 method_26231() { return class_2498.DEFAULT; }

    public boolean method_26229() { return block.method_9542(this); }
    public void method_26199(class_3218 level, class_2338 pos, class_5819 random) { block.method_9514(this, level, pos, random); }
    public class_1269 method_55780(class_1799 stack, class_1937 level, class_1657 player, class_1268 hand, class_3965 hit) {
        return block.method_55765(stack, this, level, hit.method_17777(), player, hand, hit);
    }
    public class_1269 method_55781(class_1937 level, class_1657 player, class_3965 hit) { return block.method_55766(this, level, hit.method_17777(), player, hit); }

    /**
     * Passes null as the collision context, where the game passes an empty context.
     */
    public class_265 method_26220(class_1922 level, class_2338 pos) { return block.method_9530(this, level, pos, null); }
    public boolean method_26184(class_4538 level, class_2338 pos) { return block.method_9558(this, level, pos); }
    /**
     * Ignores the side: any non-empty shape counts, where the game checks whether that face gives
     * full support.
     */
    public boolean method_26206(class_1922 level, class_2338 pos, class_2350 side) { return !method_26220(level, pos).method_1110(); }

    public Map<class_2769<?>, Comparable<?>> method_11656() { return values; }
    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }
    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        // The value is not checked against the property's allowed values, unlike the game, which
        // throws for such a value.
        changed.put(property, value);
        return owner.state(changed);
    }

    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString()); }
}
