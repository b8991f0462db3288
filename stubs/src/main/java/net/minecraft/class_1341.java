// Stand-in for Minecraft's breed goal (intermediary class_1341): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1341 extends class_1352 {
    private final class_1429 animal;
    private class_1429 partner;
    private int loveTime;

    public class_1341(class_1429 animal, double speed) { this.animal = animal; }

    /** An animal in love finds a mate in love within 8 blocks (no pathfinding: they meet where they stand). */
    @Override public boolean method_6264() {
        if (!animal.method_6479()) return false;
        partner = animal.method_73183().method_8390(class_1429.class, animal.method_5829().method_1014(8.0), animal::method_6474)
                .stream().filter(other -> other != animal).findFirst().orElse(null);
        return partner != null;
    }
    @Override public boolean method_6266() { return partner.method_5805() && partner.method_6479() && loveTime < 60; }
    @Override public void method_6270() { partner = null; loveTime = 0; }
    /** After 60 ticks together the pair has its young one, a baby where the parent stands. */
    @Override public void method_6268() {
        if (++loveTime < 60 || !(animal.method_73183() instanceof class_3218 level)) return;
        class_1296 child = animal.method_5613(level, partner);
        if (child == null) return;
        child.method_5614(-24000);
        child.method_5808(animal.method_23317(), animal.method_23318(), animal.method_23321(), 0.0F, 0.0F);
        animal.method_49794(level, partner, child);
        level.method_8649(child);
    }
}
