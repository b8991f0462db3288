/*
 * Registers an entity type and a spawn egg for each MountType returned by MountCatalog.all(), then
 * a fixed set of helper entity types, all through Services.PLATFORM during class initialization.
 * The mount entries are kept in two insertion-ordered maps keyed by MountType, and type(),
 * create(), mounts() and spawnEggs() read those maps. registerAttributes passes attribute sets for
 * the living types to a consumer the caller supplies, so the caller decides how they are stored.
 * Calling bootstrap() or any other static member first triggers all of this.
 */
package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.entity.DormantMount;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountDecoy;
import com.galvomex.fantasy.entity.MountProjectile;
import com.galvomex.fantasy.entity.MountSpirit;
import com.galvomex.fantasy.entity.MountTornado;
import com.galvomex.fantasy.entity.MountZone;
import com.galvomex.fantasy.entity.QuestNpc;
import com.galvomex.fantasy.entity.SpiritLight;
import com.galvomex.fantasy.entity.WebSpray;
import com.galvomex.fantasy.entity.WebWrap;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_3730;
import net.minecraft.class_5132;

/**
 * Mod entity types: one per catalogued mount type, each with its spawn egg,
 * plus the helper entities used by mounts, spirits and quests.
 */
public final class ModEntities {
    private ModEntities() {}

    /**
     * Declared before the static block, so the map already exists when the block fills it, because
     * static initializers run in textual order. LinkedHashMap keeps the MountCatalog.all() order
     * when the map is iterated.
     */
    private static final Map<MountType, RegistryEntry<class_1299<?>, class_1299<FantasyBeast>>> MOUNTS =
            new LinkedHashMap<>();
    private static final Map<MountType, RegistryEntry<class_1792, class_1792>> SPAWN_EGGS =
            new LinkedHashMap<>();

    static {
        // Each type's entity is registered under type.name() and its egg under that name plus
        // "_spawn_egg", so a type named "drake" yields "drake" and "drake_spawn_egg". The maps
        // themselves are keyed by the MountType object.
        for (MountType type : MountCatalog.all()) {
            RegistryEntry<class_1299<?>, class_1299<FantasyBeast>> entry =
                    Services.PLATFORM.registerEntityType(type.name(), () -> {
                        class_1299.class_1300<FantasyBeast> builder = class_1299.class_1300.<FantasyBeast>method_5903(
                                (entityType, level) -> new FantasyBeast(entityType, level, type),
                                        category(type))
                                .method_17687(type.width(), type.height())
                                .method_27299(type.trackingRange());
                        // Fire-immune types get method_19947, the same builder call that most
                        // helper types below make unconditionally.
                        if (type.fireImmune()) {
                            builder.method_19947();
                        }
                        return builder;
                    });
            MOUNTS.put(type, entry);
            // The egg is given the entity's RegistryEntry rather than its resolved value, together
            // with the type's eggPrimary and eggSecondary values.
            SPAWN_EGGS.put(type, Services.PLATFORM.registerSpawnEgg(
                    type.name() + "_spawn_egg", entry,
                    type.eggPrimary(), type.eggSecondary()));
        }
    }

    /** Vanilla spawn category matching the mount type's own spawn category. */
    private static class_1311 category(MountType type) {
        // A switch expression over the spawnCategory enum with no default: any new constant there
        // must get a case here, or this no longer compiles.
        return switch (type.spawnCategory()) {
            case CREATURE -> class_1311.field_6294;
            case CAVE_CREATURE -> class_1311.field_34447;
            case MONSTER -> class_1311.field_6302;
        };
    }

    /** Projectiles shot by mounts. */
    public static final RegistryEntry<class_1299<?>, class_1299<MountProjectile>> PROJECTILE =
            Services.PLATFORM.registerEntityType("mount_projectile", () -> class_1299.class_1300
                    .<MountProjectile>method_5903(MountProjectile::new, class_1311.field_17715)
                    .method_17687(0.3F, 0.3F)
                    .method_27299(4)
                    .method_27300(10));

    /**
     * Like every helper type, uses category class_1311.field_17715 with literal sizes and numbers.
     * The helper types from here through SPIRIT_LIGHT differ in which of method_5904, method_5901
     * and method_19947 they call.
     */
    public static final RegistryEntry<class_1299<?>, class_1299<MountTornado>> TORNADO =
            Services.PLATFORM.registerEntityType("mount_tornado", () -> class_1299.class_1300
                    .<MountTornado>method_5903(MountTornado::new, class_1311.field_17715)
                    .method_17687(0.9F, 0.9F)
                    .method_5904().method_5901().method_19947()
                    .method_27299(6)
                    .method_27300(1));

    public static final RegistryEntry<class_1299<?>, class_1299<MountZone>> ZONE =
            Services.PLATFORM.registerEntityType("mount_zone", () -> class_1299.class_1300
                    .<MountZone>method_5903(MountZone::new, class_1311.field_17715)
                    .method_17687(0.5F, 0.25F)
                    .method_5904().method_5901().method_19947()
                    .method_27299(6)
                    .method_27300(20));

    public static final RegistryEntry<class_1299<?>, class_1299<MountDecoy>> DECOY =
            Services.PLATFORM.registerEntityType("mount_decoy", () -> class_1299.class_1300
                    .<MountDecoy>method_5903(MountDecoy::new, class_1311.field_17715)
                    .method_17687(0.9F, 1.4F)
                    .method_5904().method_5901().method_19947()
                    .method_27299(10)
                    .method_27300(20));

    public static final RegistryEntry<class_1299<?>, class_1299<WebSpray>> WEB_SPRAY =
            Services.PLATFORM.registerEntityType("web_spray", () -> class_1299.class_1300
                    .<WebSpray>method_5903(WebSpray::new, class_1311.field_17715)
                    .method_17687(0.25F, 0.25F)
                    .method_5904().method_5901().method_19947()
                    .method_27299(4)
                    .method_27300(20));

    public static final RegistryEntry<class_1299<?>, class_1299<WebWrap>> WEB_WRAP =
            Services.PLATFORM.registerEntityType("web_wrap", () -> class_1299.class_1300
                    .<WebWrap>method_5903(WebWrap::new, class_1311.field_17715)
                    .method_17687(0.25F, 0.25F)
                    .method_5904().method_5901().method_19947()
                    .method_27299(10)
                    .method_27300(10));

    /**
     * The only type in this class that calls method_5901 without also calling method_19947.
     */
    public static final RegistryEntry<class_1299<?>, class_1299<QuestNpc>> QUEST_NPC =
            Services.PLATFORM.registerEntityType("quest_npc", () -> class_1299.class_1300
                    .<QuestNpc>method_5903(QuestNpc::new, class_1311.field_17715)
                    .method_17687(0.6F, 1.8F)
                    .method_5901()
                    .method_27299(10));

    /**
     * DORMANT_MOUNT and SPIRIT_LIGHT are the two types with a 0 by 0 size and 0 passed to
     * method_27299.
     */
    public static final RegistryEntry<class_1299<?>, class_1299<DormantMount>> DORMANT_MOUNT =
            Services.PLATFORM.registerEntityType("dormant_mount", () -> class_1299.class_1300
                    .<DormantMount>method_5903(DormantMount::new, class_1311.field_17715)
                    .method_17687(0.0F, 0.0F)
                    .method_5901().method_19947()
                    .method_27299(0));

    public static final RegistryEntry<class_1299<?>, class_1299<MountSpirit>> SPIRIT =
            Services.PLATFORM.registerEntityType("mount_spirit", () -> class_1299.class_1300
                    .<MountSpirit>method_5903(MountSpirit::new, class_1311.field_17715)
                    .method_17687(0.9F, 1.4F)
                    .method_5901().method_19947()
                    .method_27299(10));

    public static final RegistryEntry<class_1299<?>, class_1299<SpiritLight>> SPIRIT_LIGHT =
            Services.PLATFORM.registerEntityType("spirit_light", () -> class_1299.class_1300
                    .<SpiritLight>method_5903(SpiritLight::new, class_1311.field_17715)
                    .method_17687(0.0F, 0.0F)
                    .method_5904().method_5901().method_19947()
                    .method_27299(0));

    /**
     * Has no body; calling it only forces class initialization, and with it every registration in
     * this class.
     */
    public static void bootstrap() {}

    /**
     * Throws NullPointerException for a MountType that MountCatalog.all() did not return during
     * initialization, because MOUNTS.get returns null for it.
     */
    public static class_1299<FantasyBeast> type(MountType type) {
        return MOUNTS.get(type).get();
    }

    /**
     * Returns a read-only view, not a copy: it reflects MOUNTS and iterates in catalog order.
     */
    public static Map<MountType, RegistryEntry<class_1299<?>, class_1299<FantasyBeast>>> mounts() {
        return Collections.unmodifiableMap(MOUNTS);
    }

    /**
     * Same read-only view over SPAWN_EGGS, in the same order as mounts().
     */
    public static Map<MountType, RegistryEntry<class_1792, class_1792>> spawnEggs() {
        return Collections.unmodifiableMap(SPAWN_EGGS);
    }

    /**
     * Builds a new FantasyBeast from the registered entity type via method_5883, always with the
     * same class_3730 constant, and inherits the NullPointerException from type() for an
     * unregistered MountType.
     */
    public static FantasyBeast create(MountType type, class_1937 level) {
        return type(type).method_5883(level, class_3730.field_16466);
    }

    /**
     * Passes the attribute set of every living mod entity type to {@code register}.
     */
    public static void registerAttributes(
            BiConsumer<class_1299<? extends class_1309>, class_5132> register) {
        // Every mount type gets its own freshly built set from Attr.mountAttributes(), which
        // receives no MountType, so the mount's type has no effect on which builder is used.
        for (RegistryEntry<class_1299<?>, class_1299<FantasyBeast>> entry : MOUNTS.values()) {
            register.accept(entry.get(), Attr.mountAttributes().method_26866());
        }
        // Among the helper types, only QUEST_NPC, DECOY and SPIRIT are passed to register; the
        // other helper types get no attribute set here.
        register.accept(QUEST_NPC.get(), QuestNpc.attributes().method_26866());
        register.accept(DECOY.get(), MountDecoy.attributes().method_26866());
        register.accept(SPIRIT.get(), MountSpirit.attributes().method_26866());
    }
}
