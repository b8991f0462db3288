// Stand-in for Minecraft's use-on-block context (intermediary class_1838): only what the mod uses. Not the real thing.
package net.minecraft;

/**
 * Holds the clicked block and side directly, where the game's context keeps a block hit result.
 */
public class class_1838 {
    private final class_1937 level;
    private final class_1657 player;
    private final class_1268 hand;
    private final class_1799 stack;
    private final class_2338 pos;
    private final class_2350 side;

    public class_1838(class_1937 level, class_1657 player, class_1268 hand, class_1799 stack, class_2338 pos, class_2350 side) {
        this.level = level; this.player = player; this.hand = hand; this.stack = stack; this.pos = pos; this.side = side;
    }
    protected class_1838(class_1838 other) { this(other.level, other.player, other.hand, other.stack, other.pos, other.side); }

    public class_1937 method_8045() { return level; }
    public class_1657 method_8036() { return player; }
    public class_1799 method_8041() { return stack; }
    public class_2338 method_8037() { return pos; }
    public class_2350 method_8038() { return side; }
    public float method_8044() { return player == null ? 0.0F : player.method_36454(); }
}
