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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.LevelResource;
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

    private final DeferredRegister<Block> blocks = DeferredRegister.create(Registries.BLOCK, "fantasy");
    private final DeferredRegister<EntityType<?>> entityTypes = DeferredRegister.create(Registries.ENTITY_TYPE, "fantasy");

    private final DeferredRegister<Item> items = DeferredRegister.create(Registries.ITEM, "fantasy");
    private final DeferredRegister<SoundEvent> sounds = DeferredRegister.create(Registries.SOUND_EVENT, "fantasy");
    private final DeferredRegister<MobEffect> effects = DeferredRegister.create(Registries.MOB_EFFECT, "fantasy");
    private final DeferredRegister<ParticleType<?>> particles = DeferredRegister.create(Registries.PARTICLE_TYPE, "fantasy");
    private final DeferredRegister<MenuType<?>> menus = DeferredRegister.create(Registries.MENU, "fantasy");
    private final DeferredRegister<CreativeModeTab> tabs = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "fantasy");
    private final DeferredRegister<BlockEntityType<?>> blockEntityTypes =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fantasy");
    /**
     * Registers for registries beyond the fixed ones above, keyed by registry key.
     */
    private final Map<ResourceKey<?>, DeferredRegister<?>> simple = new LinkedHashMap<>();
    private final List<PendingConfig> configs = new ArrayList<>();
    private final List<PayloadType<?>> payloads = new ArrayList<>();

    /** Registered payload ids, keyed by their payload type. */
    private final Map<PayloadType<?>, CustomPacketPayload.Type<Wrapped>> payloadIds = new HashMap<>();

    /** Attach registries, configs and network handlers to the mod event bus. */
    public void attach(IEventBus modBus, ModContainer container) {
        // This runs once. Any register, config or payload queued after attach is never handed to
        // the bus, to NeoForge's config system or to the network registrar.
        for (DeferredRegister<?> register : List.of(
                blocks, entityTypes, items, sounds, effects, particles, menus, tabs, blockEntityTypes)) {
            register.register(modBus);
        }
        // The LinkedHashMap keeps extra registers in the order they were first requested.
        for (DeferredRegister<?> register : simple.values()) register.register(modBus);
        // Config specs are built by the schema writer, so they hand over to NeoForge here.
        for (PendingConfig config : configs) {
            container.registerConfig(config.type(), config.spec(), config.fileName());
        }
        modBus.addListener(RegisterPayloadHandlersEvent.class, this::registerPayloads);
        NeoForgeHandshake.register(modBus);
    }

    // ---- Registration -------------------------------------------------

    @Override
    public <T extends Block> RegistryEntry<Block, T> registerBlock(
        String name, Function<BlockBehaviour.Properties, T> factory,
        UnaryOperator<BlockBehaviour.Properties> properties
    ) {
        // The id is set on the base properties before the caller's operator runs, so the operator
        // and factory see properties already keyed to this block.
        return new Entry<>(blocks.register(name, id -> {
            BlockBehaviour.Properties base = BlockBehaviour.Properties.of();
            base = base.setId(ResourceKey.create(Registries.BLOCK, id));
            return factory.apply(properties.apply(base));
        }));
    }

    @Override
    public boolean mayPlaceBlock(Entity placer, Level level, BlockPos pos) {
        // onBlockPlace reports whether the placement event was cancelled, so the result is negated
        // to mean "may place".
        return !EventHooks.onBlockPlace(
            placer, BlockSnapshot.create(
                level.dimension(), level, pos), Direction.UP);
    }

    @Override
    public boolean naturalSpawnPositionOk(Mob mob,
                                          ServerLevelAccessor level,
                                          boolean generating) {
        // The spawn reason depends on whether the spawn happens during world generation or at run
        // time.
        return EventHooks.checkSpawnPosition(
            mob, level, NaturalSpawns.reason(generating));
    }

    @Override
    public boolean finalizeNaturalSpawn(Mob mob,
                                        ServerLevelAccessor level,
                                        DifficultyInstance difficulty,
                                        boolean generating,
                                        SpawnGroupData data) {
        // Both a null result and the cancellation flag reject the spawn.
        return EventHooks.finalizeMobSpawn(
                mob, level, difficulty, NaturalSpawns.reason(generating), data)
            != null && !mob.isSpawnCancelled();
    }

    @Override
    public boolean spawnCancelled(Mob mob) {
        return mob.isSpawnCancelled();
    }

    @Override
    public <T extends Entity> RegistryEntry<EntityType<?>, EntityType<T>> registerEntityType(
        String name, Supplier<EntityType.Builder<T>> builder
    ) {
        // The builder supplier is called inside the registration callback, so each build gets a
        // fresh builder keyed to this entity's id.
        return new Entry<>(entityTypes.register(name, id -> {
            EntityType.Builder<T> mob = builder.get();
            return mob.build(ResourceKey.create(Registries.ENTITY_TYPE, id));
        }));
    }

    @Override
    public <T extends Item> RegistryEntry<Item, T> registerItem(
        String name, Function<Item.Properties, T> factory,
        UnaryOperator<Item.Properties> properties
    ) {
        // As with blocks, the id is set first and the caller's operator adjusts those keyed
        // properties.
        return new Entry<>(items.register(name, id ->
            factory.apply(properties.apply(baseProperties(id)))));
    }

    /** The base item properties keyed by the item's own id. */
    private static Item.Properties baseProperties(Identifier id) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id));
    }

    @Override
    public void aliasItem(String oldName, RegistryEntry<Item, ? extends Item> target) {
        // Redirects the old id to the target item.
        items.addAlias(Fantasy.id(oldName), target.id());
    }

    @Override
    public RegistryEntry<Item, Item> registerSpawnEgg(
        String name, Supplier<? extends EntityType<? extends Mob>> type,
        int primaryColor, int secondaryColor
    ) {
        // The entity type supplier is only resolved when the item itself is constructed during
        // registration.
        return new Entry<>(items.register(name, id -> new SpawnEggItem(baseProperties(id).spawnEgg(type.get()))));
    }

    @Override
    public <T extends SoundEvent> RegistryEntry<SoundEvent, T> registerSoundEvent(
        String name, Supplier<T> factory
    ) {
        return new Entry<>(sounds.register(name, factory));
    }

    @Override
    public <T extends MobEffect> RegistryEntry<MobEffect, T> registerMobEffect(
        String name, Supplier<T> factory
    ) {
        return new Entry<>(effects.register(name, factory));
    }

    @Override
    public RegistryEntry<ParticleType<?>, SimpleParticleType> registerParticle(String name) {
        // false means this particle does not override the client's particle limiter.
        return new Entry<>(particles.register(name, () -> new SimpleParticleType(false)));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <R, T extends R> RegistryEntry<R, T> registerSimple(
        Registry<R> registry, ResourceKey<? extends Registry<R>> key, String name, Supplier<T> factory
    ) {
        // One DeferredRegister per registry key, created on first use and reused for later entries
        // of that registry. The casts only re-type that shared register.
        DeferredRegister<R> register = (DeferredRegister<R>) (DeferredRegister) simple.computeIfAbsent(
            key, k -> DeferredRegister.create(key, "fantasy"));
        return new Entry<>(register.register(name, factory));
    }

    @Override
    public <T extends BlockEntity> RegistryEntry<BlockEntityType<?>, BlockEntityType<T>> registerBlockEntityType(
        String name, BlockEntityFactory<T> factory, Supplier<? extends Block> block
    ) {
        // Each block entity type built here is valid for exactly one block, resolved when the type
        // is registered.
        return new Entry<>(blockEntityTypes.register(name, () -> new BlockEntityType<>(
            factory::create, block.get())));
    }

    @Override
    public <T extends AbstractContainerMenu> RegistryEntry<MenuType<?>, MenuType<T>> registerMenu(
        String name, MenuFactory<T> factory
    ) {
        // The extra data buffer written by openMenu reaches the factory on the client side.
        return new Entry<>(menus.register(name, () -> IMenuTypeExtension.create(
            (id, inventory, data) -> factory.create(id, inventory, data))));
    }

    @Override
    public RegistryEntry<CreativeModeTab, CreativeModeTab> registerCreativeTab(
        String name, Supplier<ItemStack> icon,
        Supplier<List<ItemStack>> contents
    ) {
        // The title key is "itemGroup.fantasy." plus the name. For example, "main" gives
        // "itemGroup.fantasy.main". Contents are fetched each time the tab's items are built.
        return new Entry<>(tabs.register(name, () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.fantasy." + name))
            .icon(icon)
            .displayItems((parameters, output) -> contents.get().forEach(output::accept))
            .build()));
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
        return FMLConfig.getBoolConfigValue(FMLConfig.ConfigValue.VERSION_CHECK);
    }

    @Override
    public String modVersion() {
        // "?" is returned when no mod with this id is loaded.
        return ModList.get().getModContainerById("fantasymounts")
            .map(mod -> mod.getModInfo().getVersion().toString())
            .orElse("?");
    }

    @Override
    public Optional<String> modName(String modId) {
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getDisplayName());
    }

    @Override
    public Path defaultConfigDir() {
        // The default config path is resolved against the game directory.
        return FMLPaths.GAMEDIR.get().resolve(FMLConfig.defaultConfigPath());
    }

    // ---- Config -------------------------------------------------------

    @Override
    public SettingsSource registerConfig(ConfigSchema schema, ConfigSide side, String fileName) {
        // The schema writer fills this builder and returns each setting's config value. The spec
        // is only built after all settings are defined.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        Map<Setting<?>, ModConfigSpec.ConfigValue<?>> values =
            ConfigSchemaWriter.write(schema, new SpecSink(builder));
        ModConfigSpec spec = builder.build();
        // The spec is wrapped together with the schema's migrations.
        configs.add(new PendingConfig(side == ConfigSide.SERVER ? WORLD_CONFIG : ModConfig.Type.CLIENT,
            new MigratingConfigSpec(spec, schema.migrations(), fileName), fileName));

        // Server values are persisted through the world file path. Client values save straight to
        // their own config file.
        Consumer<ModConfigSpec.ConfigValue<?>> save = side == ConfigSide.SERVER
            ? value -> saveWorldFile(fileName, value)
            : ModConfigSpec.ConfigValue::save;

        // spec::isLoaded lets the returned source tell whether values can be read yet.
        return ConfigSchemaWriter.source(values, spec::isLoaded, ModConfigSpec.ConfigValue::get,
            NeoForgePlatform::put, save);
    }

    /**
     * ConfigValue<?> cannot take an Object, so the raw type is used. The caller must pass a value
     * of the setting's own type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void put(ModConfigSpec.ConfigValue<?> value, Object newValue) {
        ((ModConfigSpec.ConfigValue) value).set(newValue);
    }

    @Override
    public Path worldConfigDir(MinecraftServer server) {
        // Server configs live under "syncedconfig" in the world root, normalized so the path has
        // no "." or ".." segments.
        return server.getWorldPath(LevelResource.ROOT).resolve("syncedconfig").normalize();
    }

    /**
     * Persist a server-side value through {@link WorldFiles}, which is given the loaded
     * config's path and a writer that dumps the loaded config to a target file.
     */
    private static void saveWorldFile(String fileName, ModConfigSpec.ConfigValue<?> value) {
        // When no matching config is loaded, the path supplier yields null. The writer then throws
        // from orElseThrow, so it may only run while the config is loaded.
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
        // Only configs with a loaded backing config qualify. The first match by file name wins,
        // and the result is empty before loading.
        return ModConfigs.getModConfigs("fantasymounts").stream()
            .filter(candidate -> candidate.getFileName().equals(fileName)
                && candidate.getLoadedConfig() != null)
            .findFirst();
    }

    // ---- Networking ---------------------------------------------------

    @Override
    public <T> void registerPayload(PayloadType<T> type) {
        payloads.add(type);
        // The id is built from the payload's name through Fantasy.id. The payloads list keeps
        // registration order for the later handler registration.
        payloadIds.put(type, new CustomPacketPayload.Type<>(Fantasy.id(type.name())));
    }

    /** Registers every queued payload with NeoForge's network. */
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "38" is the network protocol version.
        PayloadRegistrar registrar = event.registrar("38").executesOn(HandlerThread.MAIN);
        for (PayloadType<?> type : payloads) register(registrar, type);
    }

    private <T> void register(PayloadRegistrar registrar, PayloadType<T> type) {
        CustomPacketPayload.Type<Wrapped> id = payloadIds.get(type);
        // Encoding casts the wrapped value back to the payload's declared type. Decoding rewraps
        // it under this same id, so one codec serves a single payload type.
        var codec = StreamCodec.<RegistryFriendlyByteBuf, Wrapped>of(
            (buffer, wrapped) -> type.encoder().accept(type.type().cast(wrapped.value()), buffer),
            buffer -> new Wrapped(id, type.decoder().apply(buffer)));

        if (type.direction() == PayloadType.Direction.TO_SERVER) {
            // Server-bound handlers get the sending player. Client-bound handlers below always
            // receive a null player.
            registrar.playToServer(id, codec, (wrapped, context) ->
                type.handler().handle(type.type().cast(wrapped.value()), (ServerPlayer) context.player()));
        } else {
            registrar.playToClient(id, codec, (wrapped, context) ->
                type.handler().handle(type.type().cast(wrapped.value()), null));
        }
    }

    private <T> Wrapped wrap(PayloadType<T> type, T payload) {
        CustomPacketPayload.Type<Wrapped> id = payloadIds.get(type);
        // Each payload type must be passed to registerPayload before it is sent. Otherwise there
        // is no id to put on the wire.
        if (id == null) throw new IllegalStateException("Payload " + type.name() + " was not registered");
        return new Wrapped(id, payload);
    }

    @Override
    public <T> void sendToServer(PayloadType<T> type, T payload) {
        ClientPacketDistributor.sendToServer(wrap(type, payload));
    }

    @Override
    public <T> void sendToPlayer(ServerPlayer player, PayloadType<T> type, T payload) {
        Wrapped wrapped = wrap(type, payload);
        // Sends are dropped without error when the player has no connection yet or the client
        // never negotiated this payload's channel, so callers cannot assume delivery.
        if (player.connection == null || !player.connection.hasChannel(wrapped)) return;
        PacketDistributor.sendToPlayer(player, wrapped);
    }

    @Override
    public void openMenu(ServerPlayer player, MenuProvider provider,
                         Consumer<FriendlyByteBuf> extraData) {
        player.openMenu(provider, extraData::accept);
    }

    // ---- Internals ----------------------------------------------------

    private record PendingConfig(ModConfig.Type type, MigratingConfigSpec spec, String fileName) {}

    /** Bridges NeoForge's {@link ModConfigSpec.Builder} to the shared schema writer. */
    private record SpecSink(ModConfigSpec.Builder builder) implements ConfigSpecSink<ModConfigSpec.ConfigValue<?>> {

        @Override
        public void push(String name, String comment) {
            // The comment is set before push so it attaches to the section. A null comment leaves
            // the section without one.
            if (comment != null) builder.comment(comment);
            builder.push(name);
        }

        @Override
        public void pop() {
            builder.pop();
        }

        @Override
        public void describe(String comment, String translationKey) {
            // Comment and translation key apply to the next value defined on the builder.
            builder.comment(comment).translation(translationKey);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> bool(String key, boolean defaultValue) {
            return builder.define(key, defaultValue);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> integer(String key, int defaultValue, int min, int max) {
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
            // Only a string no longer than maxLength passes. For example, with maxLength 16, "abc"
            // is accepted and a 17-character string is rejected.
            return builder.define(key, defaultValue,
                value -> value instanceof String text && text.length() <= maxLength);
        }

        @Override
        public ModConfigSpec.ConfigValue<?> strings(String key, List<String> defaultValue) {
            // Any list whose elements are all strings passes, including an empty list.
            return builder.define(key, defaultValue, value ->
                value instanceof List<?> list && list.stream().allMatch(String.class::isInstance));
        }
    }

    /** A registry entry backed by a {@link DeferredHolder}. */
    private record Entry<R, T extends R>(DeferredHolder<R, T> deferred) implements RegistryEntry<R, T> {

        @Override
        public T get() {
            return deferred.get();
        }

        @Override
        public Identifier id() {
            return deferred.getId();
        }

        @Override
        public Holder<R> holder() {
            // The DeferredHolder is itself the holder, so no lookup is needed.
            return deferred;
        }
    }

    /** Pairs an arbitrary payload with its id, making it a {@link CustomPacketPayload}. */
    private record Wrapped(CustomPacketPayload.Type<Wrapped> id, Object value) implements CustomPacketPayload {

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            // The id is the same CustomPacketPayload.Type created in registerPayload, which the
            // network matches against its registered codecs.
            return id;
        }
    }

}
