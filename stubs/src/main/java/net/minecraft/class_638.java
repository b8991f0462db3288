// Stand-in for Minecraft's client level (intermediary class_638): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    /**
     * Only a dimension key here; the game's constructor also takes the connection and more.
     */
    public class_638(class_5321<class_1937> key) { super(key, true); }

    public Iterable<class_1297> method_18112() { return new ArrayList<>(allEntities()); }
    public void method_53875(class_1297 entity) { method_8649(entity); }
    public void method_2945(int id, class_1297.class_5529 reason) {
        class_1297 entity = method_8469(id);
        if (entity != null) { entity.method_5650(reason); allEntities().remove(entity); }
    }
    @Override public List<class_742> method_18456() {
        List<class_742> out = new ArrayList<>();
        for (class_1297 e : allEntities()) if (e instanceof class_742 p) out.add(p);
        return out;
    }
}
