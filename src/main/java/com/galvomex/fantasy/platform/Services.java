package com.galvomex.fantasy.platform;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the running loader's implementations. Each loader's jar lists one provider per service
 * in {@code META-INF/services}.
 */
public final class Services {

    /** Loaded once when the class initialises; the loader entrypoints cast it to their own platform. */
    public static final Platform PLATFORM = load(Platform.class);

    private Services() {}

    /** The one provider of {@code service} on the mod's class loader; a missing one fails with its name. */
    public static <T> T load(Class<T> service) {
        // The mod's own loader, not the caller's thread's, so the jar's service files are the ones read.
        Iterator<T> providers = ServiceLoader.load(service, Services.class.getClassLoader()).iterator();
        if (!providers.hasNext()) {
            throw new IllegalStateException("No implementation of " + service.getName()
                    + " found: the jar must list one in META-INF/services/" + service.getName());
        }
        return providers.next();
    }
}
