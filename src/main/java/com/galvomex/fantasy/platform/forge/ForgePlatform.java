/*
 * Implements Platform on Forge: registration calls queue suppliers on per-registry
 * DeferredRegisters, config schemas become Forge config specs wrapped for migration, renamed items
 * are recorded as aliases, and payload types are added to one SimpleChannel. attach connects the
 * queued registers, configs and listeners to the mod and game event buses. It must therefore run
 * after every registerConfig call, and after registerSimple has seen each registry key it will
 * ever be given. Spawn hooks post Forge events, using a spawn-position check looked up at runtime
 * when it exists. The remaining methods forward to FML paths, the mod list and Forge network
 * hooks.
 */
package com.galvomex.fantasy.platform.forge;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.NaturalSpawns;
import com.galvomex.fantasy.core.config.ConfigSchema;
import com.galvomex.fantasy.core.config.ConfigSchemaWriter;
import com.galvomex.fantasy.core.config.ConfigSpecSink;
import com.galvomex.fantasy.core.config.ReloadGate;
import com.galvomex.fantasy.core.config.SettingsSource;
import com.galvomex.fantasy.lure.LureBrewing;
import com.galvomex.fantasy.platform.PayloadType;
import com.galvomex.fantasy.platform.Platform;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.registry.ModItems;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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
import net.minecraft.class_2378;
import net.minecraft.class_2396;
import net.minecraft.class_2400;
import net.minecraft.class_7924;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_5321;
import net.minecraft.class_2960;
import net.minecraft.class_6880;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_1266;
import net.minecraft.class_3908;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1308;
import net.minecraft.class_3730;
import net.minecraft.class_1315;
import net.minecraft.class_1703;
import net.minecraft.class_3917;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_5425;
import net.minecraft.class_2248;
import net.minecraft.class_3962;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_4970;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;

/** Forge {@link Platform}. */
public final class ForgePlatform implements Platform {

    /**
     * The nine typed deferred registers all use the "fantasy" namespace; register calls on them
     * only queue suppliers, which run later when the registry event for that registry fires.
     */
    private final DeferredRegister<class_2248> blocks = DeferredRegister.create(class_7924.field_41254, "fantasy");
    private final DeferredRegister<class_1299<?>> entityTypes =
            DeferredRegister.create(class_7924.field_41266, "fantasy");
    private final DeferredRegister<class_1792> items = DeferredRegister.create(class_7924.field_41197, "fantasy");
    private final DeferredRegister<class_3414> sounds =
            DeferredRegister.create(class_7924.field_41225, "fantasy");
    private final DeferredRegister<class_1291> effects =
            DeferredRegister.create(class_7924.field_41208, "fantasy");
    private final DeferredRegister<class_2396<?>> particles =
            DeferredRegister.create(class_7924.field_41210, "fantasy");
    private final DeferredRegister<class_3917<?>> menus =
            DeferredRegister.create(class_7924.field_41207, "fantasy");
    private final DeferredRegister<class_1761> tabs =
            DeferredRegister.create(class_7924.field_44688, "fantasy");
    private final DeferredRegister<class_2591<?>> blockEntityTypes =
            DeferredRegister.create(class_7924.field_41255, "fantasy");
    /** Generic registries, keyed by the registry being written; populated by {@link #registerSimple}. */
    private final Map<class_5321<?>, DeferredRegister<?>> simple = new LinkedHashMap<>();
    /**
     * Configs queued by registerConfig; attach reads this list once, so a config added after
     * attach is never handed to the mod loading context.
     */
    private final List<PendingConfig> configs = new ArrayList<>();
    /** Renamed items, remapped for worlds saved before the rename. */
    private final Map<class_2960, RegistryEntry<class_1792, ? extends class_1792>> itemAliases = new HashMap<>();

    /**
     * Both accepted-version predicates require the other side to report exactly "38", the same
     * string this side sends, so peers with a different string refuse this channel.
     */
    private final SimpleChannel channel = NetworkRegistry.newSimpleChannel(Fantasy.id("main"),
            () -> "38", "38"::equals, "38"::equals);
    /**
     * Message discriminator handed out in registration order; e.g. the third registerPayload call
     * gets index 2, so client and server must register payloads in the same order for indices to
     * match.
     */
    private int nextPayloadIndex = 0;

    /**
     * Wires every deferred register and listener to the mod event bus.
     */
    public void attach(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();

        // Each typed register is hooked to the mod bus here; entries still have to be queued on it
        // before its registry event fires.
        List.of(blocks, entityTypes, items, sounds, effects, particles, menus, tabs, blockEntityTypes)
                .forEach(r -> r.register(modBus));
        // Only registers that registerSimple created before this point are hooked; a registry key
        // first seen after attach gets a register that never reaches the bus.
        simple.values().forEach(r -> r.register(modBus));

        // Config specs are registered with the mod loading context rather than the mod bus.
        for (var config : configs) {
            ModLoadingContext.get().registerConfig(config.type, config.spec, config.fileName);
        }

        ForgeHandshake.register();

        // Composter chance for blossom berries, plus the lure brewing mixes.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            // enqueueWork runs this body on the main thread rather than on the parallel setup
            // worker.
            class_3962.field_17566.put(ModItems.BLOSSOM_BERRIES.get(), 0.3F);
            LureBrewing.registerMixes();
        }));

        // Item renames: old ids are aliased on the item registry and remapped for saved worlds.
        modBus.addListener((RegisterEvent event) -> {
            // RegisterEvent fires once per registry, so this check limits aliasing to the item
            // registry; aliases added after that event are not applied here.
            if (event.getRegistryKey().equals(class_7924.field_41197)) {
                // The cast exposes addAlias on ForgeRegistry; each old id points at the target
                // entry's id, so lookups of the old id resolve to the renamed item.
                itemAliases.forEach((from, to) -> ((ForgeRegistry<class_1792>)
                        ForgeRegistries.ITEMS).addAlias(from, to.id()));
            }
        });
        // Registered on the game bus, not the mod bus, because Forge posts missing-mapping events
        // there when a saved world names ids that are no longer registered.
        MinecraftForge.EVENT_BUS.addListener((MissingMappingsEvent event) -> {
            // Only item mappings in the "fantasy" namespace are visited; those without an alias
            // are left alone, so Forge's default handling applies to them.
            for (var mapping : event.getMappings(class_7924.field_41197, "fantasy")) {
                var replacement = itemAliases.get(mapping.getKey());
                if (replacement != null) {
                    mapping.remap(replacement.get());
                }
            }
        });

    }

    @Override
    public <T extends class_2248> RegistryEntry<class_2248, T> registerBlock(String name,
            Function<class_4970.class_2251, T> factory,
            UnaryOperator<class_4970.class_2251> properties) {
        // Properties start from method_9637(), pass through the caller's operator, then reach the
        // factory, all inside the supplier so nothing is built before registration.
        return new Entry<>(blocks.register(name,
                () -> factory.apply(properties.apply(class_4970.class_2251.method_9637()))));
    }

    @Override
    public boolean mayPlaceBlock(class_1297 placer, class_1937 level, class_2338 pos) {
        // onBlockPlace returns true when a listener cancels the placement, so the result is
        // negated: true means placing may go ahead.
        return !ForgeEventFactory.onBlockPlace(placer,
                BlockSnapshot.create(level.method_27983(), level, pos),
                class_2350.field_11036);
    }

    /**
     * {@code ForgeEventFactory.checkSpawnPosition}, looked up at runtime; {@code null} when this
     * Forge version does not provide it, in which case the default check is used.
     */
    private static final MethodHandle CHECK_SPAWN_POSITION = findCheckSpawnPosition();

    /**
     * Uses the public lookup, so only a public static method with exactly this signature (boolean
     * result; class_1308, class_5425, class_3730 parameters) is found.
     */
    private static MethodHandle findCheckSpawnPosition() {
        try {
            return MethodHandles.publicLookup().findStatic(ForgeEventFactory.class,
                    "checkSpawnPosition", MethodType.methodType(boolean.class,
                            class_1308.class, class_5425.class, class_3730.class));
        } catch (NoSuchMethodException | IllegalAccessException missing) {
            // Absence is not an error: a null handle makes naturalSpawnPositionOk fall back to the
            // interface default.
            return null;
        }
    }

    @Override
    public boolean naturalSpawnPositionOk(class_1308 mob, class_5425 level, boolean generating) {
        if (CHECK_SPAWN_POSITION == null) {
            return Platform.super.naturalSpawnPositionOk(mob, level, generating);
        }
        try {
            // invokeExact needs the call-site types to match the handle exactly, which is why the
            // reason is cast to class_3730 and the result to boolean; without the casts the call
            // throws WrongMethodTypeException.
            return (boolean) CHECK_SPAWN_POSITION.invokeExact(mob, level,
                    (class_3730) NaturalSpawns.reason(generating));
        } catch (RuntimeException | Error thrown) {
            // Unchecked exceptions and errors pass through unchanged; only checked ones, which
            // invokeExact can throw because it declares Throwable, are wrapped.
            throw thrown;
        } catch (Throwable checked) {
            throw new IllegalStateException(checked);
        }
    }

    @Override
    public boolean finalizeNaturalSpawn(class_1308 mob, class_5425 level, class_1266 difficulty,
            boolean generating, class_1315 data) {
        // The event carries the mob's current position from its three coordinate getters and the
        // spawn reason chosen by generating; the last two constructor arguments are null.
        var event = new MobSpawnEvent.FinalizeSpawn(mob, level,
                mob.method_23317(), mob.method_23318(), mob.method_23321(), difficulty, NaturalSpawns.reason(generating),
                data, null, null);
        // post returns true when a listener cancelled the event; then the mob is not finalized at
        // all and false is returned.
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        // Uses the event's values rather than the arguments, so listeners that replaced
        // difficulty, spawn type, data or tag take effect.
        mob.method_5943(level, event.getDifficulty(), event.getSpawnType(),
                event.getSpawnData(), event.getSpawnTag());
        // A listener may have cancelled the spawn during finalization.
        return !mob.isSpawnCancelled();
    }

    @Override
    public boolean spawnCancelled(class_1308 mob) {
        return mob.isSpawnCancelled();
    }

    @Override
    public <T extends class_1297> RegistryEntry<class_1299<?>, class_1299<T>> registerEntityType(String name,
            Supplier<class_1299.class_1300<T>> builder) {
        // The builder is finished inside the supplier, with the namespaced id of name as its
        // string, so the entity type is built only when the registry event runs.
        return new Entry<>(entityTypes.register(name,
                () -> builder.get().method_5905(Fantasy.id(name).toString())));
    }

    @Override
    public <T extends class_1792> RegistryEntry<class_1792, T> registerItem(String name,
            Function<class_1792.class_1793, T> factory, UnaryOperator<class_1792.class_1793> properties) {
        // Each item gets a fresh properties object, customised by the caller before the factory
        // sees it.
        return new Entry<>(items.register(name,
                () -> factory.apply(properties.apply(new class_1792.class_1793()))));
    }

    @Override
    public void aliasItem(String oldName, RegistryEntry<class_1792, ? extends class_1792> target) {
        // A later call with the same old name replaces the earlier target; the map is read by both
        // listeners that attach sets up.
        itemAliases.put(Fantasy.id(oldName), target);
    }

    @Override
    public RegistryEntry<class_1792, class_1792> registerSpawnEgg(String name, Supplier<? extends class_1299<? extends class_1308>> type,
            int primaryColor, int secondaryColor) {
        // The entity type is read lazily, so entity types can be defined in any order.
        return new Entry<>(items.register(name,
                () -> new ForgeSpawnEggItem(type, primaryColor, secondaryColor, new class_1792.class_1793())));
    }

    @Override
    public <T extends class_3414> RegistryEntry<class_3414, T> registerSoundEvent(String name, Supplier<T> factory) {
        return new Entry<>(sounds.register(name, factory));
    }

    @Override
    public <T extends class_1291> RegistryEntry<class_1291, T> registerMobEffect(String name, Supplier<T> factory) {
        return new Entry<>(effects.register(name, factory));
    }

    @Override
    public RegistryEntry<class_2396<?>, class_2400> registerParticle(String name) {
        // Every particle registered here is the same plain type built with false; only the name
        // varies.
        return new Entry<>(particles.register(name, () -> new class_2400(false)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <R, T extends R> RegistryEntry<R, T> registerSimple(class_2378<R> registry, class_5321<? extends class_2378<R>> key,
            String name, Supplier<T> factory) {
        // One deferred register per registry key; `registry` itself is not needed here.
        var register = (DeferredRegister<R>) simple.computeIfAbsent(
                (class_5321<?>) key, k -> DeferredRegister.create((class_5321) k, "fantasy"));
        // The cast above is unchecked but holds: a key is only ever paired with a register created
        // for that same key, so the element types match.
        return new Entry<>(register.register(name, factory));
    }

    @Override
    public <T extends class_2586> RegistryEntry<class_2591<?>, class_2591<T>> registerBlockEntityType(
            String name, Platform.BlockEntityFactory<T> factory, Supplier<? extends class_2248> block) {
        // block.get() runs inside the supplier, so the block must be registered by the time block
        // entity types are; the builder is finished with null.
        return new Entry<>(blockEntityTypes.register(name, () -> class_2591.Builder
                .m_155273_(factory::create, block.get()).m_58966_(null)));
    }

    @Override
    public <T extends class_1703> RegistryEntry<class_3917<?>, class_3917<T>> registerMenu(
            String name, Platform.MenuFactory<T> factory) {
        // IForgeMenuType.create gives a menu type whose factory also receives the extra-data
        // buffer that openMenu writes.
        return new Entry<>(menus.register(name, () -> IForgeMenuType.create(factory::create)));
    }

    @Override
    public RegistryEntry<class_1761, class_1761> registerCreativeTab(String name,
            Supplier<class_1799> icon, Supplier<List<class_1799>> contents) {
        // The title comes from the translation key "itemGroup.fantasy." plus name; contents is
        // read inside the display callback rather than at registration, and each returned stack is
        // added in list order.
        return new Entry<>(tabs.register(name, () -> class_1761.builder()
                .method_47321(class_2561.method_43471("itemGroup.fantasy." + name))
                .method_47320(icon)
                .method_47317((parameters, output) -> contents.get().forEach(output::method_45420))
                .method_47324()));
    }

    /**
     * Thin adapter over RegistryObject; get and holder only succeed once the object has been
     * registered.
     */
    private record Entry<R, T extends R>(RegistryObject<T> object)
            implements RegistryEntry<R, T> {
        @Override public T get() { return object.get(); }
        @Override public class_2960 id() { return object.getId(); }
        /**
         * orElseThrow throws NoSuchElementException when no holder is present yet.
         */
        @SuppressWarnings("unchecked") @Override public class_6880<R> holder() { return (class_6880<R>) object.getHolder().orElseThrow(); }
    }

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
        // Honours Forge's own version-check setting.
        return FMLConfig.getBoolConfigValue(
                FMLConfig.ConfigValue.VERSION_CHECK);
    }

    @Override
    public String modVersion() {
        // Looks up the container by the id "fantasymounts" and returns "?" when no such mod is
        // loaded.
        return ModList.get().getModContainerById("fantasymounts")
                .map(m -> m.getModInfo().getVersion().toString()).orElse("?");
    }

    @Override
    public Optional<String> modName(String modId) {
        // Empty when no mod with modId is loaded.
        return ModList.get().getModContainerById(modId)
                .map(m -> m.getModInfo().getDisplayName());
    }

    @Override
    public Path defaultConfigDir() {
        // Path.resolve returns the configured path itself if it is absolute; otherwise it is taken
        // relative to the game dir.
        return FMLPaths.GAMEDIR.get()
                .resolve(FMLConfig.defaultConfigPath());
    }

    @Override
    public SettingsSource registerConfig(
            ConfigSchema schema, ConfigSide side, String fileName) {

        var builder = new ForgeConfigSpec.Builder();
        // The schema is written through SpecSink into the builder; the returned map links schema
        // settings to their ConfigValue handles and is reused by the source below.
        var map = ConfigSchemaWriter.write(schema, new SpecSink(builder));
        // build() must come after write, because the spec is fixed from whatever the builder holds
        // at that moment.
        var spec = builder.build();
        var gate = new ReloadGate();

        // Only SERVER maps to a server config; every other side becomes CLIENT. The spec is
        // wrapped so migrations run first, and the entry waits in configs until attach.
        configs.add(new PendingConfig(side == ConfigSide.SERVER ? ModConfig.Type.SERVER : ModConfig.Type.CLIENT,
                new MigratingConfigSpec(spec, schema.migrations(), fileName, gate), fileName));

        // Reads go through ConfigValue.get and writes through put then save; spec::isLoaded tells
        // the source whether values can be read yet, and gate::write is passed as its last hook.
        return ConfigSchemaWriter.source(map,
                spec::isLoaded, value -> value.get(), ForgePlatform::put, value -> value.save(), gate::write);
    }

    // Raw cast: the value type of the setting is not known here.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void put(ForgeConfigSpec.ConfigValue<?> value, Object newValue) {
        ((ForgeConfigSpec.ConfigValue) value).set(newValue);
    }

    /** {@link ConfigSpecSink} over Forge's config spec builder. */
    private record SpecSink(ForgeConfigSpec.Builder builder)
            implements ConfigSpecSink<ForgeConfigSpec.ConfigValue<?>> {
        /**
         * The comment is set before push so the builder attaches it to the new section; a null
         * comment adds none.
         */
        @Override public void push(String name, String comment) {
            if (comment != null) builder.comment(comment);
            builder.push(name);
        }
        @Override public void pop() { builder.pop(); }
        @Override public void describe(String comment, String translationKey) {
            builder.comment(comment).translation(translationKey);
        }
        @Override public ForgeConfigSpec.ConfigValue<?> bool(String key, boolean def) {
            return builder.define(key, def);
        }
        @Override public ForgeConfigSpec.ConfigValue<?> integer(String key, int def, int min, int max) {
            // A stored value outside min..max fails validation, as in the decimal variant below.
            return builder.defineInRange(key, def, min, max);
        }
        @Override public ForgeConfigSpec.ConfigValue<?> decimal(String key, double def, double min, double max) {
            return builder.defineInRange(key, def, min, max);
        }
        @Override public <E extends Enum<E>> ForgeConfigSpec.ConfigValue<?> choice(String key, E def) {
            return builder.defineEnum(key, def);
        }
        @Override public ForgeConfigSpec.ConfigValue<?> text(String key, String def, int max) {
            // Accepts only a String of at most max chars; e.g. with max 8, "forest" (6) passes,
            // while a 9-char string or a number fails and is corrected to the default.
            return builder.define(key, def, o -> o instanceof String s && s.length() <= max);
        }
        @Override public ForgeConfigSpec.ConfigValue<?> strings(String key, List<String> def) {
            // Accepts any list whose elements are all Strings, including an empty list, since
            // allMatch over no elements is true.
            return builder.define(key, def, o -> o instanceof List<?> l
                    && l.stream().allMatch(String.class::isInstance));
        }
    }

    private record PendingConfig(ModConfig.Type type, MigratingConfigSpec spec, String fileName) {}


    // ---- Networking ----

    @Override
    public <T> void registerPayload(PayloadType<T> type) {
        // Only TO_SERVER maps to PLAY_TO_SERVER; any other direction is sent to clients.
        var dir = type.direction() == PayloadType.Direction.TO_SERVER
                ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT;
        // consumerMainThread runs the handler on the main thread; getSender is the sending player
        // for server-bound payloads and null for client-bound ones.
        channel.messageBuilder(type.type(), nextPayloadIndex++, dir)
                .encoder(type.encoder())
                .decoder(type.decoder())
                .consumerMainThread((payload, context) -> type.handler()
                        .handle(payload, context.get().getSender()))
                .add();
    }

    @Override
    public <T> void sendToServer(PayloadType<T> type, T payload) {
        // type is not used; the channel picks the message by the payload's class, so that class
        // must already have been registered through registerPayload.
        channel.sendToServer(payload);
    }

    @Override
    public <T> void sendToPlayer(class_3222 player, PayloadType<T> type, T payload) {
        // The PLAYER distributor sends to this one player only.
        channel.send(PacketDistributor.PLAYER.with(() -> player), payload);
    }

    @Override
    public void openMenu(class_3222 player, class_3908 provider, Consumer<class_2540> extraData) {
        // extraData writes into the buffer sent with the open request, which the client-side
        // factory from registerMenu then reads.
        NetworkHooks.openScreen(player, provider, extraData);
    }

    @Override
    public float stepHeight(class_1309 entity) {
        return entity.getStepHeight();
    }
}
