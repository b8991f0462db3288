// Stand-in for Minecraft's simple menu provider (intermediary class_747): only what the mod uses.
package net.minecraft;

/** A menu provider made of a menu factory and a title. */
public class class_747 implements class_3908 {
    private final Factory factory;
    private final class_2561 title;

    public class_747(Factory factory, class_2561 title) { this.factory = factory; this.title = title; }

    @Override public class_2561 method_5476() { return title; }
    @Override public class_1703 createMenu(int containerId, class_1661 inventory, class_1657 player) { return factory.create(containerId, inventory, player); }

    /** Makes the menu for a player. */
    @FunctionalInterface
    public interface Factory {
        class_1703 create(int containerId, class_1661 inventory, class_1657 player);
    }
}
