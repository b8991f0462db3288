package com.galvomex.fantasy.platform;

import com.galvomex.fantasy.command.FantasyCommands;
import com.galvomex.fantasy.compat.NaturalSpawns;
import com.galvomex.fantasy.core.config.ConfigSchema;
import com.galvomex.fantasy.core.config.SettingsSource;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.class_1266;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1315;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2396;
import net.minecraft.class_2400;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3908;
import net.minecraft.class_3917;
import net.minecraft.class_4970;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5425;
import net.minecraft.server.MinecraftServer;

/**
 * Loader-specific operations, with one implementation per loader.
 *
 * <p>Registration takes suppliers and factories rather than values.</p>
 */
public interface Platform {

    <T extends class_2248> RegistryEntry<class_2248, T> registerBlock(
            String id, Function<class_4970.class_2251, T> factory, UnaryOperator<class_4970.class_2251> settings);

    /** Whether the actor may place a block at the position. */
    boolean mayPlaceBlock(class_1297 actor, class_1937 level, class_2338 pos);

    <T extends class_1297> RegistryEntry<class_1299<?>, class_1299<T>> registerEntityType(
            String id, Supplier<class_1299.class_1300<T>> factory);

    <T extends class_1792> RegistryEntry<class_1792, T> registerItem(
            String id, Function<class_1792.class_1793, T> factory, UnaryOperator<class_1792.class_1793> settings);

    /** Leaves an item resolvable under another name. */
    void aliasItem(String oldId, RegistryEntry<class_1792, ? extends class_1792> item);

    RegistryEntry<class_1792, class_1792> registerSpawnEgg(
            String id, Supplier<? extends class_1299<? extends class_1308>> entityType, int shell, int spots);

    <T extends class_3414> RegistryEntry<class_3414, T> registerSoundEvent(
            String id, Supplier<T> factory);

    <T extends class_1291> RegistryEntry<class_1291, T> registerMobEffect(
            String id, Supplier<T> factory);

    /**
     * Takes only an id, so each loader's implementation decides which particle type it creates.
     */
    RegistryEntry<class_2396<?>, class_2400> registerParticle(String id);

    /** Registers into the given registry, addressed by the given registry key. */
    <R, T extends R> RegistryEntry<R, T> registerSimple(
            class_2378<R> registry, class_5321<? extends class_2378<R>> registryKey,
            String id, Supplier<T> factory);

    <T extends class_2586> RegistryEntry<class_2591<?>, class_2591<T>> registerBlockEntityType(
            String id, BlockEntityFactory<T> factory, Supplier<? extends class_2248> block);

    <T extends class_1703> RegistryEntry<class_3917<?>, class_3917<T>> registerMenu(
            String id, MenuFactory<T> factory);

    /**
     * Icon and contents are suppliers, so this call does not need the item stacks to exist yet.
     */
    RegistryEntry<class_1761, class_1761> registerCreativeTab(
            String id, Supplier<class_1799> icon, Supplier<List<class_1799>> contents);

    /** The directory the loader places configuration in. */
    Path configDir();

    /** The game directory. */
    Path gameDir();

    /** Whether update checks may run. */
    default boolean updateChecksAllowed() {
        // Checks are allowed by default. A loader overrides this to turn them off.
        return true;
    }

    /** The mod's version. */
    String modVersion();

    /**
     * Empty when the loader reports no name for that id.
     */
    Optional<String> modName(String modId);

    /** The default world config directory. */
    Path defaultConfigDir();

    /** Registers and loads a configuration file under a schema. */
    SettingsSource registerConfig(ConfigSchema schema, ConfigSide side, String fileStem);

    /** Where world-scoped configuration lives for {@code server}: {@code serverconfig/} inside the world folder. */
    default Path worldConfigDir(MinecraftServer server) {
        // E.g. a world folder of saves/Alpha gives saves/Alpha/serverconfig. normalize removes "."
        // and ".." segments, so one folder always yields one path string.
        return server.method_27050(class_5218.field_24188).resolve("serverconfig").normalize();
    }

    /** Whether every world shares the same configuration files. */
    default boolean worldFilesShared() {
        // By default each world has its own files. Returning true makes every world read one
        // shared set.
        return false;
    }

    <T> void registerPayload(PayloadType<T> type);

    <T> void sendToServer(PayloadType<T> type, T payload);

    <T> void sendToPlayer(class_3222 player, PayloadType<T> type, T payload);

    /**
     * The consumer writes the extra data that the client side reads when it builds the menu.
     */
    void openMenu(class_3222 player, class_3908 provider, Consumer<class_2540> extraData);

    /** The height a mob may step up unassisted. */
    default float stepHeight(class_1309 mob) {
        // By default this returns the mob's own value unchanged.
        return mob.method_49476();
    }

    default Predicate<class_2168> commandPermission(String path) {
        // The default ignores the path and gives every command the same OPERATORS check.
        return FantasyCommands.OPERATORS;
    }

    /** Whether the loader accepts this spawn position. */
    default boolean naturalSpawnPositionOk(class_1308 mob, class_5425 level, boolean generating) {
        // By default this defers to NaturalSpawns for every loader.
        return NaturalSpawns.positionOk(mob, level, generating);
    }

    /** Finishes setting up a naturally spawned mob. */
    default boolean finalizeNaturalSpawn(
            class_1308 mob, class_5425 level, class_1266 difficulty, boolean generating, class_1315 data) {
        NaturalSpawns.finalizeSpawn(mob, level, difficulty, generating, data);
        // The default always reports that finalizing went ahead.
        return true;
    }

    /** Whether a loader has cancelled the mob's natural spawn. */
    default boolean spawnCancelled(class_1308 mob) {
        // The default never reports a cancelled spawn.
        return false;
    }

    /** Which side owns a configuration. */
    enum ConfigSide {
        SERVER,
        CLIENT
    }

    @FunctionalInterface
    interface BlockEntityFactory<T extends class_2586> {
        /**
         * A functional interface, so a block entity constructor taking a position and a state can
         * be passed directly.
         */
        T create(class_2338 pos, class_2680 state);
    }

    @FunctionalInterface
    interface MenuFactory<T extends class_1703> {
        /**
         * syncId and extraData reach the menu on both sides through this factory.
         */
        T create(int syncId, class_1661 inventory, class_2540 extraData);
    }
}
