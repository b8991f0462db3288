/*
 * Binds the shared Platform contract to NeoForge. Registration calls, config schemas and payload
 * types are only queued in deferred registers and lists; attach later hands them all to the mod
 * event bus and the mod container. Each registration returns an Entry wrapping the register's
 * DeferredHolder, so callers can resolve the object once the registry event has run. Config values
 * are routed to either a synced or a client ModConfig. Payloads of any type travel inside one
 * Wrapped record, whose id is looked up in payloadIds.
 */
package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.NaturalSpawns;
import com.galvomex.fantasy.config.WorldFiles;
import com.galvomex.fantasy.core.config.ConfigSchema;
import com.galvomex.fantasy.core.config.ConfigSchemaWriter;
import com.galvomex.fantasy.core.config.ConfigSpecSink;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.config.SettingsSource;
import com.galvomex.fantasy.platform.PayloadType;
import com.galvomex.fantasy.platform.Platform;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_6880;
import net.minecraft.class_2378;
import net.minecraft.class_2396;
import net.minecraft.class_2400;
import net.minecraft.class_7924;
import net.minecraft.class_2540;
import net.minecraft.class_9129;
import net.minecraft.class_2561;
import net.minecraft.class_9139;
import net.minecraft.class_8710;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_1266;
import net.minecraft.class_3908;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_1703;
import net.minecraft.class_3917;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1826;
import net.minecraft.class_1937;
import net.minecraft.class_5425;
import net.minecraft.class_2248;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_4970;
import net.minecraft.class_5218;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The NeoForge binding of {@link Platform}. */
public final class NeoForgePlatform implements Platform {

    /** Config type used for server-side settings. */
    private static final ModConfig.Type WORLD_CONFIG = ModConfig.Type.SYNCED;

    /**
     * Each deferred register uses the "fantasy" namespace and only collects suppliers until attach
     * subscribes it to the mod bus.
     */
    private final DeferredRegister<class_2248> blocks = DeferredRegister.create(class_7924.field_41254, "fantasy");
    private final DeferredRegister<class_1299<?>> entityTypes = DeferredRegister.create(class_7924.field_41266, "fantasy");

    private final DeferredRegister<class_1792> items = DeferredRegister.create(class_7924.field_41197, "fantasy");
    private final DeferredRegister<class_3414> sounds = DeferredRegister.create(class_7924.field_41225, "fantasy");
    private final DeferredRegister<class_1291> effects = DeferredRegister.create(class_7924.field_41208, "fantasy");
    private final DeferredRegister<class_2396<?>> particles = DeferredRegister.create(class_7924.field_41210, "fantasy");
    private final DeferredRegister<class_3917<?>> menus = DeferredRegister.create(class_7924.field_41207, "fantasy");
    private final DeferredRegister<class_1761> tabs = DeferredRegister.create(class_7924.field_44688, "fantasy");
    private final DeferredRegister<class_2591<?>> blockEntityTypes =
        DeferredRegister.create(class_7924.field_41255, "fantasy");
    /**
     * Holds one lazily created register per registry key, filled by registerSimple; the linked map
     * keeps the order in which keys first appeared.
     */
    private final Map<class_5321<?>, DeferredRegister<?>> simple = new LinkedHashMap<>();
    /**
     * Queued by registerConfig and only handed to the container inside attach, so configs
     * registered after attach are never loaded.
     */
    private final List<PendingConfig> configs = new ArrayList<>();
    /**
     * Read when RegisterPayloadHandlersEvent fires rather than in attach, so types queued after
     * attach but before that event are still included.
     */
    private final List<PayloadType<?>> payloads = new ArrayList<>();

    /** Registered payload ids, keyed by their payload type. */
    private final Map<PayloadType<?>, class_8710.class_9154<Wrapped>> payloadIds = new HashMap<>();

    /** Attach registries, configs and network handlers to the mod event bus. */
    public void attach(IEventBus modBus, ModContainer container) {
        // The simple registers are read once here, so a registerSimple call that creates a
        // register for a new key after attach would never be subscribed.
        for (DeferredRegister<?> register : List.of(
                blocks, entityTypes, items, sounds, effects, particles, menus, tabs, blockEntityTypes)) {
            register.register(modBus);
        }
        for (DeferredRegister<?> register : simple.values()) register.register(modBus);
        // Config specs are built by the schema writer, so they hand over to NeoForge here.
        for (PendingConfig config : configs) {
            container.registerConfig(config.type(), config.spec(), config.fileName());
        }
        // Payload registration is deferred to the event because the registrar only exists while
        // RegisterPayloadHandlersEvent is being handled.
        modBus.addListener(RegisterPayloadHandlersEvent.class, this::registerPayloads);
        NeoForgeHandshake.register(modBus);
    }

    // ---- Registration -------------------------------------------------

    @Override
    public <T extends class_2248> RegistryEntry<class_2248, T> registerBlock(
        String name, Function<class_4970.class_2251, T> factory,
        UnaryOperator<class_4970.class_2251> properties
    ) {
        // The base properties are given the block's registry key before the caller's operator
        // runs, so the operator sees keyed properties and could still replace them; the factory
        // then receives the result.
        return new Entry<>(blocks.register(name, id -> {
            class_4970.class_2251 base = class_4970.class_2251.method_9637();
            base = base.method_63500(class_5321.method_29179(class_7924.field_41254, id));
            return factory.apply(properties.apply(base));
        }));
    }

    /**
     * Hook that reports whether the placement is allowed: onBlockPlace returns true when a
     * listener cancels the placement, so the result is negated.
     */
    @Override
    public boolean mayPlaceBlock(class_1297 placer, class_1937 level, class_2338 pos) {
        return !EventHooks.onBlockPlace(
            placer, BlockSnapshot.create(
                level.method_27983(), level, pos), class_2350.field_11036);
    }

    /**
     * Passes the spawn check to NeoForge's hook, with the reason picked by NaturalSpawns from the
     * generating flag.
     */
    @Override
    public boolean naturalSpawnPositionOk(class_1308 mob,
                                          class_5425 level,
                                          boolean generating) {
        return EventHooks.checkSpawnPosition(
            mob, level, NaturalSpawns.reason(generating));
    }

    @Override
    public boolean finalizeNaturalSpawn(class_1308 mob,
                                        class_5425 level,
                                        class_1266 difficulty,
                                        boolean generating,
                                        class_1315 data) {
        // Both a null result and the cancellation flag reject the spawn.
        return EventHooks.finalizeMobSpawn(
                mob, level, difficulty, NaturalSpawns.reason(generating), data)
            != null && !mob.isSpawnCancelled();
    }

    @Override
    public boolean spawnCancelled(class_1308 mob) {
        return mob.isSpawnCancelled();
    }

    /**
     * The builder supplier only runs when the register creates the entry, and the built type is
     * keyed by its own id.
     */
    @Override
    public <T extends class_1297> RegistryEntry<class_1299<?>, class_1299<T>> registerEntityType(
        String name, Supplier<class_1299.class_1300<T>> builder
    ) {
        return new Entry<>(entityTypes.register(name, id -> {
            class_1299.class_1300<T> mob = builder.get();
            return mob.method_5905(class_5321.method_29179(class_7924.field_41266, id));
        }));
    }

    @Override
    public <T extends class_1792> RegistryEntry<class_1792, T> registerItem(
        String name, Function<class_1792.class_1793, T> factory,
        UnaryOperator<class_1792.class_1793> properties
    ) {
        // Items follow the same order as blocks: keyed base properties, then the caller's
        // operator, then the factory.
        return new Entry<>(items.register(name, id ->
            factory.apply(properties.apply(baseProperties(id)))));
    }

    /** The base item properties keyed by the item's own id. */
    private static class_1792.class_1793 baseProperties(class_2960 id) {
        return new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, id));
    }

    /**
     * target.id() comes from the holder's id, so an alias can be added before the target item
     * itself has been created.
     */
    @Override
    public void aliasItem(String oldName, RegistryEntry<class_1792, ? extends class_1792> target) {
        // Redirects the old id to the target item.
        items.addAlias(Fantasy.id(oldName), target.id());
    }

    @Override
    public RegistryEntry<class_1792, class_1792> registerSpawnEgg(
        String name, Supplier<? extends class_1299<? extends class_1308>> type,
        int primaryColor, int secondaryColor
    ) {
        // type.get() is only evaluated when the item is created, so the entity type may be
        // registered later in code order than the egg.
        return new Entry<>(items.register(name, id -> new class_1826(baseProperties(id).method_72499(type.get()))));
    }

    @Override
    public <T extends class_3414> RegistryEntry<class_3414, T> registerSoundEvent(
        String name, Supplier<T> factory
    ) {
        return new Entry<>(sounds.register(name, factory));
    }

    @Override
    public <T extends class_1291> RegistryEntry<class_1291, T> registerMobEffect(
        String name, Supplier<T> factory
    ) {
        return new Entry<>(effects.register(name, factory));
    }

    @Override
    public RegistryEntry<class_2396<?>, class_2400> registerParticle(String name) {
        // Every particle made here is the same simple type; only the name differs.
        return new Entry<>(particles.register(name, () -> new class_2400(false)));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <R, T extends R> RegistryEntry<R, T> registerSimple(
        class_2378<R> registry, class_5321<? extends class_2378<R>> key, String name, Supplier<T> factory
    ) {
        // computeIfAbsent returns the same register for every call with an equal key, so several
        // entries of one registry share it; the raw double cast is needed because the map stores
        // wildcard registers.
        DeferredRegister<R> register = (DeferredRegister<R>) (DeferredRegister) simple.computeIfAbsent(
            key, k -> DeferredRegister.create(key, "fantasy"));
        return new Entry<>(register.register(name, factory));
    }

    @Override
    public <T extends class_2586> RegistryEntry<class_2591<?>, class_2591<T>> registerBlockEntityType(
        String name, BlockEntityFactory<T> factory, Supplier<? extends class_2248> block
    ) {
        // block.get() runs inside the supplier, so the block is resolved when the block entity
        // type is created, not when this method is called.
        return new Entry<>(blockEntityTypes.register(name, () -> new class_2591<>(
            factory::create, block.get())));
    }

    @Override
    public <T extends class_1703> RegistryEntry<class_3917<?>, class_3917<T>> registerMenu(
        String name, MenuFactory<T> factory
    ) {
        // Adapts the shared MenuFactory to NeoForge's three-argument menu constructor, so the
        // extra data sent by openMenu reaches the menu.
        return new Entry<>(menus.register(name, () -> IMenuTypeExtension.create(
            (id, inventory, data) -> factory.create(id, inventory, data))));
    }

    @Override
    public RegistryEntry<class_1761, class_1761> registerCreativeTab(
        String name, Supplier<class_1799> icon,
        Supplier<List<class_1799>> contents
    ) {
        // The title key is built from the name, so a tab named "mounts" gets
        // "itemGroup.fantasy.mounts". The contents supplier is called each time the tab's entries
        // are built, and every returned stack is added in list order.
        return new Entry<>(tabs.register(name, () -> class_1761.builder()
            .method_47321(class_2561.method_43471("itemGroup.fantasy." + name))
            .method_47320(icon)
            .method_47317((parameters, output) -> contents.get().forEach(output::method_45420))
            .method_47324()));
    }

    // ---- Environment --------------------------------------------------

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean updateChecksAllowed() {
        // Reads FML's own version-check setting, so update checks follow the loader's global
        // switch.
        return FMLConfig.getBoolConfigValue(FMLConfig.ConfigValue.VERSION_CHECK);
    }

    @Override
    public String modVersion() {
        // Returns "?" when no container with that id is loaded.
        return ModList.get().getModContainerById("fantasymounts")
            .map(mod -> mod.getModInfo().getVersion().toString())
            .orElse("?");
    }

    @Override
    public Optional<String> modName(String modId) {
        // Empty when the mod id is not loaded; no placeholder is returned here.
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getDisplayName());
    }

    @Override
    public Path defaultConfigDir() {
        // FML gives the default config path relative to the game directory, so it is resolved
        // against GAMEDIR here.
        return FMLPaths.GAMEDIR.get().resolve(FMLConfig.defaultConfigPath());
    }

    // ---- Config -------------------------------------------------------

    @Override
    public SettingsSource registerConfig(ConfigSchema schema, ConfigSide side, String fileName) {
        // The schema writer walks the schema through SpecSink, defining every setting on this
        // builder and mapping each Setting to its ConfigValue; the spec is only built after every
        // setting has been defined.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        Map<Setting<?>, ModConfigSpec.ConfigValue<?>> values =
            ConfigSchemaWriter.write(schema, new SpecSink(builder));
        ModConfigSpec spec = builder.build();
        // The spec is wrapped together with the schema's migrations.
        configs.add(new PendingConfig(side == ConfigSide.SERVER ? WORLD_CONFIG : ModConfig.Type.CLIENT,
            new MigratingConfigSpec(spec, schema.migrations(), fileName), fileName));

        // Server-side values are saved through the world-file path, while client values are saved
        // straight to their own file.
        Consumer<ModConfigSpec.ConfigValue<?>> save = side == ConfigSide.SERVER
            ? value -> saveWorldFile(fileName, value)
            : ModConfigSpec.ConfigValue::save;

        // spec::isLoaded is passed as the readiness check, so the source can tell when values are
        // not yet backed by a loaded file.
        return ConfigSchemaWriter.source(values, spec::isLoaded, ModConfigSpec.ConfigValue::get,
            NeoForgePlatform::put, save);
    }

    /**
     * The unchecked cast lets one method set any setting; the caller must pass a value of that
     * setting's own type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void put(ModConfigSpec.ConfigValue<?> value, Object newValue) {
        ((ModConfigSpec.ConfigValue) value).set(newValue);
    }

    @Override
    public Path worldConfigDir(MinecraftServer server) {
        // Synced configs live in a "syncedconfig" folder under a fixed world-save path;
        // normalize() removes any "." or ".." segments from the result.
        return server.method_27050(class_5218.field_24188).resolve("syncedconfig").normalize();
    }

    /**
     * Persist a server-side value through {@link WorldFiles}, which is given the loaded
     * config's path and a writer that dumps the loaded config to a target file.
     */
    private static void saveWorldFile(String fileName, ModConfigSpec.ConfigValue<?> value) {
        // WorldFiles gets the plain value save as one action, a path supplier that yields null
        // when no loaded config matches, and a writer that throws NoSuchElementException if the
        // config has been unloaded by the time it runs.
        WorldFiles.save(fileName, value::save,
            () -> loaded(fileName).map(ModConfig::getFullPath).orElse(null),
            file -> {
                ModConfig config = loaded(fileName).orElseThrow();
                TomlFormat.instance().createWriter().write(
                    config.getLoadedConfig().config(), file,
                    WritingMode.REPLACE);
            });
    }

    private static Optional<ModConfig> loaded(String fileName) {
        // Picks the first config of the mod whose file name matches and that is loaded; an
        // unloaded config with the same name is skipped, giving an empty result.
        return ModConfigs.getModConfigs("fantasymounts").stream()
            .filter(candidate -> candidate.getFileName().equals(fileName)
                && candidate.getLoadedConfig() != null)
            .findFirst();
    }

    // ---- Networking ---------------------------------------------------

    @Override
    public <T> void registerPayload(PayloadType<T> type) {
        // The id comes from the type's name. A second call with the same type appends it to the
        // list again and replaces its map entry.
        payloads.add(type);
        payloadIds.put(type, new class_8710.class_9154<>(Fantasy.id(type.name())));
    }

    /** Registers every queued payload with NeoForge's network. */
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "38" is the network protocol version.
        PayloadRegistrar registrar = event.registrar("38").executesOn(HandlerThread.MAIN);
        for (PayloadType<?> type : payloads) register(registrar, type);
    }

    /**
     * The id is always present here, because every type in the payloads list also went through
     * registerPayload.
     */
    private <T> void register(PayloadRegistrar registrar, PayloadType<T> type) {
        class_8710.class_9154<Wrapped> id = payloadIds.get(type);
        // Encoding casts the wrapped value to the type's class and throws ClassCastException on a
        // mismatch; decoding re-wraps the decoded value with the same id, so receivers can unwrap
        // it the same way.
        var codec = class_9139.<class_9129, Wrapped>method_56437(
            (buffer, wrapped) -> type.encoder().accept(type.type().cast(wrapped.value()), buffer),
            buffer -> new Wrapped(id, type.decoder().apply(buffer)));

        // Server-bound handlers receive the sending player cast to the server player class; every
        // other direction is treated as client-bound and the handler receives null as the player.
        if (type.direction() == PayloadType.Direction.TO_SERVER) {
            registrar.playToServer(id, codec, (wrapped, context) ->
                type.handler().handle(type.type().cast(wrapped.value()), (class_3222) context.player()));
        } else {
            registrar.playToClient(id, codec, (wrapped, context) ->
                type.handler().handle(type.type().cast(wrapped.value()), null));
        }
    }

    /**
     * Throws IllegalStateException when registerPayload was never called for this type, before
     * anything is sent.
     */
    private <T> Wrapped wrap(PayloadType<T> type, T payload) {
        class_8710.class_9154<Wrapped> id = payloadIds.get(type);
        if (id == null) throw new IllegalStateException("Payload " + type.name() + " was not registered");
        return new Wrapped(id, payload);
    }

    @Override
    public <T> void sendToServer(PayloadType<T> type, T payload) {
        ClientPacketDistributor.sendToServer(wrap(type, payload));
    }

    @Override
    public <T> void sendToPlayer(class_3222 player, PayloadType<T> type, T payload) {
        Wrapped wrapped = wrap(type, payload);
        // The payload is dropped without error when the player has no connection or the connection
        // does not report the payload's channel.
        if (player.field_13987 == null || !player.field_13987.hasChannel(wrapped)) return;
        PacketDistributor.sendToPlayer(player, wrapped);
    }

    @Override
    public void openMenu(class_3222 player, class_3908 provider,
                         Consumer<class_2540> extraData) {
        // The extra-data consumer is adapted to the buffer writer that NeoForge's openMenu
        // expects.
        player.openMenu(provider, extraData::accept);
    }

    // ---- Internals ----------------------------------------------------

    private record PendingConfig(ModConfig.Type type, MigratingConfigSpec spec, String fileName) {}

    /** Bridges NeoForge's {@link ModConfigSpec.Builder} to the shared schema writer. */
    private record SpecSink(ModConfigSpec.Builder builder) implements ConfigSpecSink<ModConfigSpec.ConfigValue<?>> {

        /**
         * The comment is added before push so that it attaches to the new section; a null comment
         * simply leaves the section without one.
         */
        @Override
        public void push(String name, String comment) {
            if (comment != null) builder.comment(comment);
            builder.push(name);
        }

        @Override
        public void pop() {
            builder.pop();
        }

        @Override
        public void describe(String comment, String translationKey) {
            // The comment and translation key are held by the builder and apply to the next define
            // call.
            builder.comment(comment).translation(translationKey);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> bool(String key, boolean defaultValue) {
            return builder.define(key, defaultValue);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> integer(String key, int defaultValue, int min, int max) {
            // Values outside min to max fail the range check; for example, with a range of 1 to
            // 10, a stored 12 is rejected.
            return builder.defineInRange(key, defaultValue, min, max);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> decimal(String key, double defaultValue, double min, double max) {
            return builder.defineInRange(key, defaultValue, min, max);
        }

        @Override
        public <E extends Enum<E>> ModConfigSpec.ConfigValue<?> choice(String key, E defaultValue) {
            return builder.defineEnum(key, defaultValue);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> text(String key, String defaultValue, int maxLength) {
            // The validator rejects any value that is not a String and any string longer than
            // maxLength; with maxLength 16, a 17-character string is rejected.
            return builder.define(key, defaultValue,
                value -> value instanceof String text && text.length() <= maxLength);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> strings(String key, List<String> defaultValue) {
            // Accepts only lists whose every element is a String, so an empty list passes and a
            // list holding a number fails.
            return builder.define(key, defaultValue, value ->
                value instanceof List<?> list && list.stream().allMatch(String.class::isInstance));
        }
    }

    /** A registry entry backed by a {@link DeferredHolder}. */
    private record Entry<R, T extends R>(DeferredHolder<R, T> deferred) implements RegistryEntry<R, T> {

        @Override
        public T get() {
            // Resolving before the register has created the entry goes through DeferredHolder's
            // own get.
            return deferred.get();
        }

        @Override
        public class_2960 id() {
            return deferred.getId();
        }

        /**
         * The deferred holder is returned directly, because DeferredHolder already serves as the
         * holder.
         */
        @Override
        public class_6880<R> holder() {
            return deferred;
        }
    }

    /** Pairs an arbitrary payload with its id, making it a {@link class_8710}. */
    private record Wrapped(class_8710.class_9154<Wrapped> id, Object value) implements class_8710 {

        /**
         * Returning the stored id lets the network pick the codec and handler registered under
         * that id for this value.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return id;
        }
    }

}
