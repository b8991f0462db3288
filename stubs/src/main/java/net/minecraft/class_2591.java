// Stand-in for Minecraft's block entity type (intermediary class_2591): only what the mod uses.
package net.minecraft;

import java.util.Set;

/** Makes the block entities of one kind, for the blocks that have them. */
public class class_2591<T extends class_2586> {
    private final Factory<? extends T> factory;
    private final Set<class_2248> blocks;

    public class_2591(Factory<? extends T> factory, class_2248... blocks) { this.factory = factory; this.blocks = Set.of(blocks); }

    /** Forge's builder: the factory and blocks, built into the type. */
    public static final class Builder<T extends class_2586> {
        private final Factory<? extends T> factory;
        private final class_2248[] blocks;
        private Builder(Factory<? extends T> factory, class_2248[] blocks) { this.factory = factory; this.blocks = blocks; }
        public static <T extends class_2586> Builder<T> m_155273_(Factory<? extends T> factory, class_2248... blocks) { return new Builder<>(factory, blocks); }
        /** The data fixer type is not used. */
        public class_2591<T> m_58966_(Object dataFixerType) { return new class_2591<>(factory, blocks); }
    }

    /** How a block entity of the type is made. */
    @FunctionalInterface
    public interface Factory<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
