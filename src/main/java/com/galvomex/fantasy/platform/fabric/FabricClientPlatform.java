package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.platform.ClientPlatform;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * Fabric half of {@link com.galvomex.fantasy.platform.ClientPlatform}.
 */
public final class FabricClientPlatform implements ClientPlatform {

    /**
     * Each binding that was copied onto, mapped to the binding it was copied from.
     */
    private static final Map<class_304, class_304> MIRRORS = new IdentityHashMap<>();

    @Override
    public class_3675.class_306 boundKey(class_304 mapping) {
        return key(mapping);
    }

    @Override
    public boolean sameBinding(class_304 a, class_304 b) {
        // Compares only the bound keys, so two different mappings on the same key count as the
        // same binding.
        return key(a).equals(key(b));
    }

    @Override
    public void copyBinding(class_304 from, class_304 to) {
        // Keys are compared by identity. Copying onto the same target again replaces the source
        // that was recorded for it.
        MIRRORS.put(to, from);
        to.method_1422(key(from));
        // copyBinding calls this after changing a key, but bind does not.
        class_304.method_1426();
    }

    @Override
    public boolean keysClash(class_304 a, class_304 b) {
        // Same test as sameBinding.
        return key(a).equals(key(b));
    }

    @Override
    public void bind(class_304 mapping, class_3675.class_306 key) {
        mapping.method_1422(key);
    }

    /**
     * A read-only view of the copied bindings.
     */
    public static Map<class_304, class_304> mirrors() {
        // A live view: it shows later copies, but callers can't change it.
        return Collections.unmodifiableMap(MIRRORS);
    }

    /**
     * The key currently bound to the mapping.
     */
    public static class_3675.class_306 key(class_304 mapping) {
        return KeyBindingHelper.getBoundKeyOf(mapping);
    }
}
