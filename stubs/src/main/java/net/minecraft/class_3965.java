// Stand-in for Minecraft's block hit result (intermediary class_3965): only what the mod uses.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean miss;

    public class_3965(class_243 location, class_2350 side, class_2338 blockPos, boolean miss) {
        super(location); this.side = side; this.blockPos = blockPos; this.miss = miss;
    }

    public class_2338 method_17777() { return blockPos; }
    @Override public class_240 method_17783() { return miss ? class_240.field_1333 : class_240.field_1332; }
}
