// Stand-in for Jade's ITooltip (not the real mod): the tooltip lines being built.
package snownee.jade.api;

public interface ITooltip {
    void add(net.minecraft.class_2561 line);
}
