// Stand-in for Forge's IConfigSpec (not the real loader): checks, corrects and takes a loaded config.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> extends UnmodifiableConfig {
    void acceptConfig(CommentedConfig data);
    boolean isCorrecting();
    boolean isCorrect(CommentedConfig config);
    /** Corrects the config; the number of corrections made. */
    int correct(CommentedConfig config);
    void afterReload();
}
