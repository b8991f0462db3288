// Stand-in for Minecraft's path (intermediary class_11): only what the mod uses.
package net.minecraft;

import java.util.List;

/** Nodes from start to end, the index of the next node, and whether the end is the target. */
public class class_11 {
    private final List<class_2338> nodes;
    private final boolean reachesTarget;
    private int next;

    public class_11(List<class_2338> nodes, boolean reachesTarget) { this.nodes = List.copyOf(nodes); this.reachesTarget = reachesTarget; }

    public boolean method_21655() { return reachesTarget; }
    public boolean method_46() { return next >= nodes.size(); }
    public void method_44() { next++; }
    public class_2338 method_31032() { return nodes.get(next); }
}
