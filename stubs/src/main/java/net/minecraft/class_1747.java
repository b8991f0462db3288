// Stand-in for Minecraft's block item (intermediary class_1747): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.Map;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1793 settings) { super(settings); this.block = block; }

    public class_2248 method_7711() { return block; }
    public void method_7713(Map<class_2248, class_1792> map, class_1792 item) { map.put(block, item); }
    public class_1269 method_7712(class_1750 context) { return class_1269.field_5811; }
    @Override public class_1269 method_7884(class_1838 context) { return method_7712(new class_1750(context)); }
}
