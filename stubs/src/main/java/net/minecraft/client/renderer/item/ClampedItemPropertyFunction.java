// Stand-in for Minecraft's ClampedItemPropertyFunction: the item model predicate ItemProperties.register takes.
package net.minecraft.client.renderer.item;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_638;

@FunctionalInterface
public interface ClampedItemPropertyFunction {
    float call(class_1799 stack, class_638 level, class_1309 entity, int seed);
}
