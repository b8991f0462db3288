// Stand-in for Minecraft's mob renderer (intermediary class_909): only what the mod uses.
package net.minecraft;

public abstract class class_909<T extends class_1308, S extends class_10042, M extends class_583<S>> extends class_922<T, S, M> {
    public class_909(class_5617.class_5618 context, M model, float shadowRadius) { super(context, model, shadowRadius); }

    public void method_62366(T entity, S state, float partialTick) { super.method_62355(entity, state, partialTick); }
    @Override public void method_62355(T entity, S state, float partialTick) { method_62366(entity, state, partialTick); }
}
