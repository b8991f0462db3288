// Stand-in for Minecraft's server boss bar (intermediary class_3213): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A boss bar shown to a set of players: each sees it added, its name and progress as they change, and its removal. */
public class class_3213 extends class_1259 {
    private final List<class_3222> players = new ArrayList<>();

    public class_3213(class_2561 name, class_1259.class_1260 color, class_1259.class_1261 overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    public void method_14088(class_3222 player) { if (!players.contains(player)) { players.add(player); player.bossBar.accept(name, percent); } }
    public void method_14089(class_3222 player) { if (players.remove(player)) player.bossBar.accept(name, null); }
    public Collection<class_3222> method_14092() { return Collections.unmodifiableList(players); }
    public void method_14094() { players.forEach(player -> player.bossBar.accept(name, null)); players.clear(); }

    /** Each player watching sees the new name and progress. */
    @Override protected void changed() { players.forEach(player -> player.bossBar.accept(name, percent)); }
}
