// Stand-in for WTHIT's ITooltip (not the real mod): the tooltip lines being built.
package mcp.mobius.waila.api;

public interface ITooltip {
    void addLine(net.minecraft.class_2561 line);
}
