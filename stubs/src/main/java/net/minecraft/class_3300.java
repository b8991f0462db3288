// Stand-in for Minecraft's resource manager (intermediary class_3300): only what the mod uses.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public interface class_3300 {
    Set<String> method_14487();
    List<class_3298> method_14489(class_2960 id);
    /** The resource under an id from the pack that wins (the last one), if any pack has it. */
    default Optional<class_3298> method_14486(class_2960 id) {
        List<class_3298> all = method_14489(id);
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(all.size() - 1));
    }
    Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter);
}
