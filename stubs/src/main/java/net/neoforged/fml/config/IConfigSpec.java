// Stand-in for FML's IConfigSpec (NeoForge, also used through Forge Config API Port; not the real loader): checks, corrects and takes a loaded config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

public interface IConfigSpec {
    boolean isEmpty();
    default void validateSpec(ModConfig config) {}
    boolean isCorrect(UnmodifiableCommentedConfig config);
    void correct(CommentedConfig config);
    /** Takes the loaded config, or null when it is unloaded. */
    void acceptConfig(ILoadedConfig config);

    /** A config as loaded from its file. */
    interface ILoadedConfig {
        CommentedConfig config();
        void save();
    }
}
