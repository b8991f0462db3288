/*
 * Collects the ids of all the wild behaviour kinds and binds each one to its constructor in a
 * registry. ALL lists the twenty-three ids in the same order that registerAll registers them. A
 * new kind needs an id constant, an entry in ALL and a register call. Kinds such as Wary have
 * package-private constructors, so only code in this package can supply these constructor
 * references.
 */
package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.wild.WildRegistry;

import java.util.List;

/** The kind catalog: twenty-three behaviours, stable ids, one registration call. */
public final class WildKinds {

    public static final Id GRAZE = Id.fantasy("graze");
    public static final Id DRINK = Id.fantasy("drink");
    public static final Id BURROW = Id.fantasy("burrow");
    public static final Id BASK = Id.fantasy("bask");
    public static final Id REST = Id.fantasy("rest");
    public static final Id CALL = Id.fantasy("call");
    public static final Id DISPLAY = Id.fantasy("display");
    public static final Id PERCH = Id.fantasy("perch");
    public static final Id ROOST = Id.fantasy("roost");
    public static final Id SOAR = Id.fantasy("soar");
    public static final Id BREACH = Id.fantasy("breach");
    public static final Id HUNT = Id.fantasy("hunt");
    public static final Id FORAGE = Id.fantasy("forage");
    public static final Id HOARD = Id.fantasy("hoard");
    public static final Id SPAR = Id.fantasy("spar");
    public static final Id BLINK = Id.fantasy("blink");
    public static final Id STARTLE = Id.fantasy("startle");
    public static final Id TEND = Id.fantasy("tend");
    public static final Id SHAKE = Id.fantasy("shake");
    /** Spins webs beside nearby blocks. */
    public static final Id WEAVE = Id.fantasy("weave");
    public static final Id GATHER = Id.fantasy("gather");
    public static final Id WALLOW = Id.fantasy("wallow");
    public static final Id WARY = Id.fantasy("wary");

    /**
     * An immutable list built by List.of, kept in the same order as the register calls below.
     */
    public static final List<Id> ALL = List.of(GRAZE, DRINK, BURROW, BASK, REST, CALL, DISPLAY, PERCH,
        ROOST, SOAR, BREACH, HUNT, FORAGE, HOARD, SPAR, BLINK, STARTLE, TEND, SHAKE, WEAVE, GATHER, WALLOW, WARY);

    /**
     * A private constructor, so the class only holds constants and the static method.
     */
    private WildKinds() {
    }

    /**
     * Each call pairs an id with a constructor reference; the constructors shown, Weave and Wary,
     * build a behaviour from a JsonObjectReader holding its config.
     */
    public static void registerAll(final WildRegistry registry) {
        registry.register(GRAZE, Graze::new);
        registry.register(DRINK, Drink::new);
        registry.register(BURROW, Burrow::new);
        registry.register(BASK, Bask::new);
        registry.register(REST, Rest::new);
        registry.register(CALL, Call::new);
        registry.register(DISPLAY, Display::new);
        registry.register(PERCH, Perch::new);
        registry.register(ROOST, Roost::new);
        registry.register(SOAR, Soar::new);
        registry.register(BREACH, Breach::new);
        registry.register(HUNT, Hunt::new);
        registry.register(FORAGE, Forage::new);
        registry.register(HOARD, Hoard::new);
        registry.register(SPAR, Spar::new);
        registry.register(BLINK, Blink::new);
        registry.register(STARTLE, Startle::new);
        registry.register(TEND, Tend::new);
        registry.register(SHAKE, Shake::new);
        registry.register(WEAVE, Weave::new);
        registry.register(GATHER, Gather::new);
        registry.register(WALLOW, Wallow::new);
        registry.register(WARY, Wary::new);
    }
}
