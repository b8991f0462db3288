/*
 * Implements the Platform hooks for Fabric. Every register method goes through one private
 * register helper. It builds a key under the mod's id, lets a factory build the object with that
 * key, registers it and returns an Entry wrapping the resulting reference. Loader facts are read
 * from FabricLoader on each call, except the default-config folder, which is looked up once by
 * reflection and cached in static fields. Config schemas become a ModConfigSpec through SpecSink,
 * are registered with Forge Config API Port, and come back as a SettingsSource whose save path
 * depends on the side.
 */
package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.platform.PayloadType;
import com.galvomex.fantasy.platform.Platform;
import com.galvomex.fantasy.platform.RegistryEntry;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * {@link Platform} on Fabric. Registration goes straight to the vanilla registries and loader data comes from Fabric
 * Loader. Config specs are built with NeoForge's {@link ModConfigSpec} behind the {@link SpecSink} below, and
 * registered through Forge Config API Port.
 */
public final class FabricPlatform implements Platform {

    /**
     * registerPayload, sendToServer and sendToPlayer all use this same instance, so a payload type
     * registered here is the one they send with.
     */
    private final FabricNetwork network = new FabricNetwork();

    /** Operator level that grants a command without the permission node. */
    private static final int GAMEMASTER_LEVEL = 2;

    /**
     * Package-private access to this platform's network for other classes in the package.
     */
    FabricNetwork network() { return network; }

    /** Registers the built thing under the mod's id and wraps its holder. */
    private static <R, T extends R> RegistryEntry<R, T> register(
            net.minecraft.class_2378<R> registry, net.minecraft.class_5321<? extends net.minecraft.class_2378<R>> key,
            String name, java.util.function.Function<net.minecraft.class_5321<R>, T> factory) {
        // Joins the registry key with Fantasy.id(name) to form the entry's own key. The factory
        // receives this key before registration, so blocks and items can carry it in their
        // properties.
        net.minecraft.class_5321<R> id = net.minecraft.class_5321.method_29179(key, Fantasy.id(name));
        // The object is built and registered in one expression; the returned reference is what
        // Entry later reads for get, id and holder.
        net.minecraft.class_6880.class_6883<? extends R> reference =
                net.minecraft.class_2378.method_47984(registry, id, factory.apply(id));
        return new Entry<>(reference);
    }

    /**
     * The base properties get the block's key through method_63500 first, and only then pass
     * through the caller's properties operator. The operator therefore sees properties that
     * already hold the key, and the factory receives the operator's result.
     */
    @Override
    @SuppressWarnings("deprecation")
    public <T extends net.minecraft.class_2248> RegistryEntry<net.minecraft.class_2248, T> registerBlock(
            String name, java.util.function.Function<net.minecraft.class_4970.class_2251, T> factory,
            java.util.function.UnaryOperator<net.minecraft.class_4970.class_2251> properties) {
        return register(net.minecraft.class_7923.field_41175, net.minecraft.class_7924.field_41254, name, id ->
                factory.apply(properties.apply(net.minecraft.class_4970.class_2251.method_9637().method_63500(id))));
    }

    /**
     * FabricProtection checks only server levels and allows placing on any other level.
     */
    @Override
    public boolean mayPlaceBlock(net.minecraft.class_1297 placer, net.minecraft.class_1937 level, net.minecraft.class_2338 pos) {
        return FabricProtection.mayPlaceBlock(placer, level, pos);
    }

    /**
     * The builder supplier is called only inside the factory, once the key exists, and method_5905
     * turns it into the type with that key.
     */
    @Override
    public <T extends net.minecraft.class_1297> RegistryEntry<net.minecraft.class_1299<?>, net.minecraft.class_1299<T>> registerEntityType(
            String name, java.util.function.Supplier<net.minecraft.class_1299.class_1300<T>> builder) {
        return register(net.minecraft.class_7923.field_41177, net.minecraft.class_7924.field_41266, name,
                id -> builder.get().method_5905(id));
    }

    @Override
    public <T extends net.minecraft.class_1792> RegistryEntry<net.minecraft.class_1792, T> registerItem(
            String name, java.util.function.Function<net.minecraft.class_1792.class_1793, T> factory,
            java.util.function.UnaryOperator<net.minecraft.class_1792.class_1793> properties) {
        // As with blocks, the factory receives properties that already hold the item key (via
        // itemProperties), after the caller's operator has run.
        return register(net.minecraft.class_7923.field_41178, net.minecraft.class_7924.field_41197, name, id -> {
            T item = factory.apply(properties.apply(itemProperties(id)));
            // Block items are entered into the block-to-item map.
            if (item instanceof net.minecraft.class_1747 blockItem) {
                blockItem.method_7713(net.minecraft.class_1792.field_8003, item);
            }
            return item;
        });
    }

    /** Item properties carrying the item's registry id. */
    private static net.minecraft.class_1792.class_1793 itemProperties(net.minecraft.class_5321<net.minecraft.class_1792> id) {
        // Shared by registerItem and registerSpawnEgg so both attach the key the same way.
        return new net.minecraft.class_1792.class_1793().method_63686(id);
    }

    @Override
    public void aliasItem(String oldName, RegistryEntry<net.minecraft.class_1792, ? extends net.minecraft.class_1792> target) {
        // Nothing is registered under oldName; only the pair Fantasy.id(oldName) to the target's
        // registered id is recorded. For example, aliasing "old_x" to an entry with id
        // fantasymounts:x makes ItemAliases.resolve map the old id to fantasymounts:x.
        ItemAliases.add(Fantasy.id(oldName), target.id());
    }

    /**
     * The entity-type supplier is read only inside the factory, at registration time, so it must
     * be able to answer by then.
     */
    @Override
    public RegistryEntry<net.minecraft.class_1792, net.minecraft.class_1792> registerSpawnEgg(
            String name, java.util.function.Supplier<? extends net.minecraft.class_1299<? extends net.minecraft.class_1308>> type,
            int primaryColor, int secondaryColor) {
        // The colours are not used here.
        return register(net.minecraft.class_7923.field_41178, net.minecraft.class_7924.field_41197, name,
                id -> new net.minecraft.class_1826(itemProperties(id).method_72499(type.get())));
    }

    @Override
    public <T extends net.minecraft.class_3414> RegistryEntry<net.minecraft.class_3414, T> registerSoundEvent(
            String name, java.util.function.Supplier<T> factory) {
        // The key passed to the factory is ignored here, so the sound event gets no id from this
        // method.
        return register(net.minecraft.class_7923.field_41172, net.minecraft.class_7924.field_41225, name, id -> factory.get());
    }

    @Override
    public <T extends net.minecraft.class_1291> RegistryEntry<net.minecraft.class_1291, T> registerMobEffect(
            String name, java.util.function.Supplier<T> factory) {
        // Same shape as registerSoundEvent: the key is not handed to the factory.
        return register(net.minecraft.class_7923.field_41174, net.minecraft.class_7924.field_41208, name, id -> factory.get());
    }

    @Override
    public RegistryEntry<net.minecraft.class_2396<?>, net.minecraft.class_2400> registerParticle(String name) {
        // The particle type comes entirely from Fabric's helper; the name only decides the key.
        return register(net.minecraft.class_7923.field_41180, net.minecraft.class_7924.field_41210, name,
                id -> net.fabricmc.fabric.api.particle.v1.FabricParticleTypes.simple(false));
    }

    @Override
    public <R, T extends R> RegistryEntry<R, T> registerSimple(
            net.minecraft.class_2378<R> registry, net.minecraft.class_5321<? extends net.minecraft.class_2378<R>> key,
            String name, java.util.function.Supplier<T> factory) {
        // Generic path for any registry the caller names; the factory gets no key.
        return register(registry, key, name, id -> factory.get());
    }

    @Override
    public <T extends net.minecraft.class_2586> RegistryEntry<net.minecraft.class_2591<?>, net.minecraft.class_2591<T>> registerBlockEntityType(
            String name, Platform.BlockEntityFactory<T> factory, java.util.function.Supplier<? extends net.minecraft.class_2248> block) {
        // factory::create adapts the Platform factory to Fabric's builder. The block supplier is
        // read at registration time, so the block must already be available.
        return register(net.minecraft.class_7923.field_41181, net.minecraft.class_7924.field_41255, name,
                id -> net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder
                        .create(factory::create, block.get()).build());
    }

    @Override
    public <T extends net.minecraft.class_1703> RegistryEntry<net.minecraft.class_3917<?>, net.minecraft.class_3917<T>> registerMenu(
            String name, Platform.MenuFactory<T> factory) {
        // Opening data travels as raw bytes, and field_48987 is the codec Fabric uses for them. On
        // arrival the bytes are wrapped in a fresh buffer, so the factory reads them in the order
        // openMenu wrote them.
        return register(net.minecraft.class_7923.field_41187, net.minecraft.class_7924.field_41207, name,
                id -> new net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType<>((containerId, inventory, data) ->
                        factory.create(containerId, inventory, new net.minecraft.class_2540(io.netty.buffer.Unpooled.wrappedBuffer(data))),
                        net.minecraft.class_9135.field_48987));
    }

    @Override
    public RegistryEntry<net.minecraft.class_1761, net.minecraft.class_1761> registerCreativeTab(
            String name, java.util.function.Supplier<net.minecraft.class_1799> icon, java.util.function.Supplier<java.util.List<net.minecraft.class_1799>> contents) {
        // Created before registration but filled in only inside the factory.
        net.minecraft.class_1761.class_7913 builder = net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup.builder();
        // The title is built from the string itemGroup.fantasy.<name>; for example, a name of
        // mounts gives itemGroup.fantasy.mounts. The contents supplier runs each time the entries
        // callback is invoked, not once at registration, so the list can change between calls.
        return register(net.minecraft.class_7923.field_44687, net.minecraft.class_7924.field_44688, name, id ->
                builder.method_47321(net.minecraft.class_2561.method_43471("itemGroup.fantasy." + name))
                        .method_47320(icon)
                        .method_47317((parameters, output) -> contents.get().forEach(output::method_45420))
                        .method_47324());
    }

    /**
     * Both folders come from Fabric Loader on every call; nothing is cached.
     */
    @Override public java.nio.file.Path configDir()        { return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir(); }
    @Override public java.nio.file.Path gameDir()          { return net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir(); }
    /**
     * Looks up the literal mod id fantasymounts and returns "?" when no container has that id.
     */
    @Override public String modVersion() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer("fantasymounts")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }
    /**
     * Empty when no loaded mod has the given id.
     */
    @Override public java.util.Optional<String> modName(String modId) {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer(modId)
                .map(m -> m.getMetadata().getName());
    }

    /**
     * Forge Config API Port's config class, asked by reflection for its defaultconfigs folder; when that fails the
     * game directory's {@code defaultconfigs} is used instead.
     */
    private static final String FCAP_CONFIG_CLASS = "fuzs.forgeconfigapiport.fabric.impl.config.ForgeConfigApiPortConfig";

    /**
     * The first call runs fcapDefaultConfigDir and stores the answer in the static field. Later
     * calls on any instance return that stored path without asking again.
     */
    @Override public java.nio.file.Path defaultConfigDir() {
        java.nio.file.Path dir = defaultConfigDir;
        if (dir == null) defaultConfigDir = dir = fcapDefaultConfigDir();
        return dir;
    }
    /**
     * Static, so every FabricPlatform instance shares it; null means not yet looked up.
     */
    private static volatile java.nio.file.Path defaultConfigDir;
    /** Whether FCAP answered with its own folder, read once {@link #defaultConfigDir} has been asked. */
    private static volatile boolean defaultConfigDirFound;

    /**
     * Because the lookup goes through reflection, a missing class or method lands in the catch
     * below. Only a Path result sets defaultConfigDirFound. A null or non-Path result, or any
     * reflective, linkage or runtime failure, is logged and falls back to
     * <gameDir>/defaultconfigs.
     */
    private java.nio.file.Path fcapDefaultConfigDir() {
        try {
            // invoke(null) because the method is called as a static method.
            Object dir = Class.forName(FCAP_CONFIG_CLASS).getMethod("getDefaultConfigsDirectory").invoke(null);
            if (dir instanceof java.nio.file.Path p) {
                defaultConfigDirFound = true;
                return p;
            }
            com.galvomex.fantasy.Fantasy.LOGGER.warn("Forge Config API Port's {}.getDefaultConfigsDirectory() gave {}, not a folder; using defaultconfigs", FCAP_CONFIG_CLASS, dir);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            com.galvomex.fantasy.Fantasy.LOGGER.warn("Could not ask Forge Config API Port for its defaultconfigs folder ({}); using defaultconfigs", e.toString());
        }
        // With the flag left false, callers of defaultConfigDirFound can tell that this fallback
        // was used.
        return gameDir().resolve("defaultconfigs");
    }

    /** Whether FCAP named its own defaultconfigs folder; asks it first if that hasn't happened yet. */
    static boolean defaultConfigDirFound() {
        // defaultConfigDir is an instance method, but its cache and flag are static, so a
        // throwaway instance is enough to trigger the lookup.
        new FabricPlatform().defaultConfigDir();
        return defaultConfigDirFound;
    }

    /**
     * ConfigSchemaWriter.write walks the schema and defines each setting on the builder through
     * SpecSink, returning the ConfigValue made for each Setting.
     */
    @Override
    public com.galvomex.fantasy.core.config.SettingsSource registerConfig(
            com.galvomex.fantasy.core.config.ConfigSchema schema, Platform.ConfigSide side, String fileName) {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        java.util.Map<com.galvomex.fantasy.core.config.Setting<?>, ModConfigSpec.ConfigValue<?>> values =
                com.galvomex.fantasy.core.config.ConfigSchemaWriter.write(schema, new SpecSink(builder));
        // Built only after write returns, so every setting defined through SpecSink is part of the
        // spec.
        ModConfigSpec spec = builder.build();

        // Any side other than SERVER is registered as a CLIENT config.
        net.neoforged.fml.config.ModConfig.Type type = side == ConfigSide.SERVER
                ? net.neoforged.fml.config.ModConfig.Type.SERVER
                : net.neoforged.fml.config.ModConfig.Type.CLIENT;
        // The spec is registered wrapped with the schema's migrations.
        MigratingConfigSpec migrating = new MigratingConfigSpec(spec, schema.migrations(), fileName);
        // Registered under the id fantasymounts with this file name; loaded() later finds the
        // config again by the same name.
        fuzs.forgeconfigapiport.fabric.api.v5.ConfigRegistry.INSTANCE
                .register("fantasymounts", type, migrating, fileName);

        // Server files are per world, so they are saved through WorldFiles.
        java.util.function.Consumer<ModConfigSpec.ConfigValue<?>> save = side == ConfigSide.SERVER
                ? value -> saveWorldFile(fileName, value)
                : ModConfigSpec.ConfigValue::save;

        // The source receives spec::isLoaded so it can tell whether the file has been loaded,
        // along with get, put and the save function chosen above.
        return com.galvomex.fantasy.core.config.ConfigSchemaWriter.source(values, spec::isLoaded,
                ModConfigSpec.ConfigValue::get, FabricPlatform::put, save);
    }

    /** Saves a server config value through WorldFiles, writing the loaded config as TOML when a target is given. */
    private static void saveWorldFile(String fileName, ModConfigSpec.ConfigValue<?> value) {
        // WorldFiles.save receives three things: value::save; a supplier of the loaded config's
        // full path, which gives null when no config with that name is loaded; and a writer for a
        // given target.
        com.galvomex.fantasy.config.WorldFiles.save(fileName, value::save,
                () -> loaded(fileName).map(net.neoforged.fml.config.ModConfig::getFullPath).orElse(null),
                target -> {
                    // The writer assumes the config is still loaded when it runs; if not,
                    // orElseThrow throws NoSuchElementException.
                    net.neoforged.fml.config.ModConfig config =
                            loaded(fileName).orElseThrow();
                    // Writes the whole loaded config, not just this value, and REPLACE overwrites
                    // whatever the target held.
                    com.electronwill.nightconfig.toml.TomlFormat.instance().createWriter()
                            .write(config.getLoadedConfig().config(), target, com.electronwill.nightconfig.core.io.WritingMode.REPLACE);
                });
    }

    /**
     * Takes the first of the mod's configs that has this file name and currently holds loaded
     * data; empty if there is none.
     */
    private static java.util.Optional<net.neoforged.fml.config.ModConfig> loaded(String fileName) {
        return net.neoforged.fml.config.ModConfigs.getModConfigs("fantasymounts").stream()
                .filter(c -> c.getFileName().equals(fileName) && c.getLoadedConfig() != null)
                .findFirst();
    }

    /**
     * The raw cast lets one method set any ConfigValue; nothing here checks that newValue matches
     * the value's type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void put(ModConfigSpec.ConfigValue<?> value, Object newValue) {
        ((ModConfigSpec.ConfigValue) value).set(newValue);
    }

    /** Maps the schema's settings onto {@link ModConfigSpec.Builder} calls. */
    private record SpecSink(ModConfigSpec.Builder builder)
            implements com.galvomex.fantasy.core.config.ConfigSpecSink<ModConfigSpec.ConfigValue<?>> {

        /**
         * A non-null comment is attached before push so it lands on the section being opened; null
         * adds no comment.
         */
        @Override
        public void push(String name, String comment) {
            if (comment != null) builder.comment(comment);
            builder.push(name);
        }

        @Override
        public void pop() { builder.pop(); }

        /**
         * The comment and translation key are set on the builder and apply to the next value it
         * defines.
         */
        @Override
        public void describe(String comment, String translationKey) {
            builder.comment(comment).translation(translationKey);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> bool(String key, boolean defaultValue) {
            return builder.define(key, defaultValue);
        }

        /**
         * Values outside min..max fail the spec's range check; for example, with min 1 and max 10,
         * 0 and 11 are rejected.
         */
        @Override
        public ModConfigSpec.ConfigValue<?> integer(String key, int defaultValue, int min, int max) {
            return builder.defineInRange(key, defaultValue, min, max);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> decimal(String key, double defaultValue, double min, double max) {
            return builder.defineInRange(key, defaultValue, min, max);
        }

        /**
         * Stored as the enum constant's name and read back as that constant.
         */
        @Override
        public <E extends Enum<E>> ModConfigSpec.ConfigValue<?> choice(String key, E defaultValue) {
            return builder.defineEnum(key, defaultValue);
        }

        /**
         * With maxLength 16, "abc" passes, while a 17-character string or any non-string fails.
         */
        @Override
        public ModConfigSpec.ConfigValue<?> text(String key, String defaultValue, int maxLength) {
            // Only strings up to maxLength are valid.
            return builder.define(key, defaultValue, v -> v instanceof String s && s.length() <= maxLength);
        }

        /**
         * The validator accepts any List whose items are all strings, an empty list included;
         * anything else is rejected.
         */
        @SuppressWarnings("unchecked")
        @Override
        public ModConfigSpec.ConfigValue<?> strings(String key, List<String> defaultValue) {
            return builder.define(key, defaultValue,
                    v -> v instanceof List<?> list && list.stream().allMatch(String.class::isInstance));
        }
    }

    /**
     * Stored on the same network instance that sendToPlayer uses.
     */
    @Override public <T> void registerPayload(PayloadType<T> type) { network.register(type); }

    /**
     * Client-side sending is left to FabricClientNetwork, which is given this platform's network.
     */
    @Override public <T> void sendToServer(PayloadType<T> type, T payload) { FabricClientNetwork.sendToServer(network, type, payload); }

    @Override public <T> void sendToPlayer(net.minecraft.class_3222 player, PayloadType<T> type, T payload) {
        network.sendToPlayer(player, type, payload);
    }

    /**
     * extraData writes into a fresh unpooled buffer. Its readable bytes are then copied into an
     * array, which is the opening data that registerMenu's factory wraps in a buffer again; for
     * example, 5 bytes written give a 5-byte array.
     */
    @Override
    public void openMenu(net.minecraft.class_3222 player, net.minecraft.class_3908 provider, java.util.function.Consumer<net.minecraft.class_2540> extraData) {
        net.minecraft.class_2540 buffer = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
        extraData.accept(buffer);
        byte[] data = new byte[buffer.readableBytes()];
        // Reads every readable byte into the array, which was sized to readableBytes.
        buffer.method_52979(data);
        // The anonymous factory passes the title and menu creation through to the provider and
        // only adds the copied bytes.
        player.method_17355(new net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory<byte[]>() {
            @Override public byte[] getScreenOpeningData(net.minecraft.class_3222 p) { return data; }
            @Override public net.minecraft.class_2561 method_5476() { return provider.method_5476(); }
            @Override public net.minecraft.class_1703 createMenu(int containerId, net.minecraft.class_1661 inventory, net.minecraft.class_1657 p) {
                return provider.createMenu(containerId, inventory, p);
            }
        });
    }

    /** Fabric Permissions API: granted by the node, or by operator level when no permission mod decides. */
    @Override
    public java.util.function.Predicate<net.minecraft.class_2168> commandPermission(String node) {
        // Players without the node are still granted the command at GAMEMASTER_LEVEL.
        return me.lucko.fabric.api.permissions.v0.Permissions.require(node, GAMEMASTER_LEVEL);
    }

    /**
     * Holds the registration reference. get casts its value to T, which matches because register
     * stored a T; id reads the key's id, and holder returns the reference itself cast to the
     * registry's type.
     */
    private record Entry<R, T extends R>(net.minecraft.class_6880.class_6883<? extends R> reference)
            implements RegistryEntry<R, T> {
        @SuppressWarnings("unchecked")
        @Override public T get() { return (T) reference.comp_349(); }
        @Override public net.minecraft.class_2960 id() { return reference.method_40237().method_29177(); }
        @SuppressWarnings("unchecked")
        @Override public net.minecraft.class_6880<R> holder() { return (net.minecraft.class_6880<R>) reference; }
    }
}
