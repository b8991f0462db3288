// Stand-in for NeoForge's mod loading (FML) and its event plumbing: reads META-INF/neoforge.mods.toml, constructs the
// @Mod classes with the mod event bus and container, loads the configs they register, posts the registration and
// setup events on the mod bus, and the game's events on NeoForge.EVENT_BUS where the game (and its patches) would.
package standin.game;

import com.electronwill.nightconfig.core.Config;
import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1317;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3302;
import net.minecraft.class_332;
import net.minecraft.class_3929;
import net.minecraft.class_437;
import net.minecraft.class_4184;
import net.minecraft.class_5218;
import net.minecraft.class_5636;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8610;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforgespi.language.IModInfo;
import standin.patch.Patches;

/**
 * Posts FML's loading events on its own mod bus and the game's events on the NeoForge event bus,
 * and keeps what mods register there (payloads, renderers, GUI layers, client reload listeners) in
 * fields that later Host calls read. boot has to run first: until it posts
 * RegisterPayloadHandlersEvent, payloads is empty, so configure finds no missing channels. On a
 * dedicated server, boot returns before the client events, so plugins, renderers, layers and
 * clientListeners stay null.
 */
final class NeoForge extends Patches implements Host {
    private static final IEventBus GAME = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
    private final Path modJar;
    private final IEventBus modBus = BusBuilder.builder().build();
    private ModContainer container;
    private List<Object> plugins;
    private List<PayloadRegistrar.Registration> payloads = List.of(); // none in a game without the mod
    private RegisterGuiLayersEvent layers;
    private List<class_3302> clientListeners;
    private java.util.Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> renderers;

    NeoForge(Path modJar) { this.modJar = modJar; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public void boot(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Patches.current = this;
        Biomes.modifierFolder = "neoforge/biome_modifier"; // NeoForge reads the data's biome modifiers
        net.minecraft.class_3962.chances = Blocks::compostChance; // NeoForge's composter reads its compostables data map
        Config mod = Mods.modInfo("META-INF/neoforge.mods.toml");
        container = new ModContainer(new IModInfo() {
            @Override public String getModId() { return mod.get("modId"); }
            @Override public String getDisplayName() { return mod.get("displayName"); }
            @Override public Object getVersion() { return mod.get("version"); }
        });
        ModList.get().add(container);
        // The all-dist @Mod classes are constructed before the client-only ones.
        List<Class<?>> mods = new ArrayList<>(Mods.annotated(modJar, Mod.class));
        mods.sort(Comparator.comparing(c -> !Arrays.asList(c.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER)));
        for (Class<?> c : mods) {
            Dist dist = Dedicated.ON ? Dist.DEDICATED_SERVER : Dist.CLIENT;
            if (!Arrays.asList(c.getAnnotation(Mod.class).dist()).contains(dist)) continue;
            var constructor = c.getDeclaredConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes())
                    .map(t -> t == IEventBus.class ? modBus : t == ModContainer.class ? container : t == Dist.class ? dist : null).toArray();
            constructor.newInstance(args);
        }
        // Registration: every registry's RegisterEvent, then the entity attributes and spawn placements.
        for (class_2378<?> registry : Mods.registries())
            modBus.post(new net.neoforged.neoforge.registries.RegisterEvent(registry.method_46765(), registry));
        class_1309.DEFAULT_ATTRIBUTES.putAll(modBus.post(new EntityAttributeCreationEvent()).getAttributes());
        for (var p : modBus.post(new RegisterSpawnPlacementsEvent()).getPlacements()) class_1317.method_20637((net.minecraft.class_1299) p.entityType(), p.placementType(), p.heightmap(), (class_1317.class_4306) p.predicate());
        payloads = modBus.post(new RegisterPayloadHandlersEvent()).getRegistrations();
        if (Dedicated.ON) return; // a dedicated server has no client side
        // The client's setup: renderers, particles, key mappings, menu screens, GUI layers, item decorations, reload listeners.
        renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers()).getRenderers();
        modBus.post(new RegisterParticleProvidersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterMenuScreensEvent()).getScreens().forEach((type, screen) -> class_3929.method_17542((net.minecraft.class_3917) type, (class_3929.class_3930) screen));
        layers = modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new RegisterItemDecorationsEvent());
        clientListeners = new ArrayList<>(modBus.post(new AddClientReloadListenersEvent()).getListeners().values());
        plugins = Mods.tooltipPlugins(modJar);
    }

    @Override public List<Object> tooltipPlugins() { return plugins; }
    @Override public java.util.Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> entityRenderers() { return renderers; }

    @Override public class_437 configScreen(class_437 parent) {
        return container.getCustomExtension(IConfigScreenFactory.class).map(f -> f.createScreen(container, parent)).orElse(null);
    }

    @Override public List<class_3302> reloadListeners(boolean client) {
        return client ? clientListeners : new ArrayList<>(GAME.post(new AddServerReloadListenersEvent()).getListeners().values());
    }

    /** The GUI layers. */
    @Override public void renderHud(class_332 graphics) {
        // Only the layers registered above all others are drawn here, each with a null delta
        // tracker. NeoForge draws every registered layer in its place among the game's own layers.
        layers.getAboveAll().values().forEach(layer -> layer.render(graphics, null));
    }

    // The camera's events, posted from inside the frame's camera step (NeoForge's patches to the game renderer).
    @Override public float[] cameraAngles(class_4184 camera, float partialTick) {
        ViewportEvent.ComputeCameraAngles event = GAME.post(new ViewportEvent.ComputeCameraAngles(partialTick, camera.method_19330(), camera.method_19329(), 0));
        return new float[] {event.getYaw(), event.getPitch(), event.getRoll()};
    }
    @Override public float cameraDistance(class_4184 camera, float distance) { return GAME.post(new CalculateDetachedCameraDistanceEvent(camera, distance)).getDistance(); }
    @Override public float fovModifier(class_1657 player, float modifier, float eased) { return GAME.post(new ComputeFovModifierEvent(player, modifier, eased)).getNewFovModifier(); }
    @Override public float fog(class_5636 type, float far) { return GAME.post(new ViewportEvent.RenderFog(type, 0, far)).getFarPlaneDistance(); }
    @Override public boolean mouseScrolled(double dx, double dy) { return GAME.post(new InputEvent.MouseScrollingEvent(dx, dy)).isCanceled(); }
    @Override public boolean mouseButton(int button, int action, int modifiers) { return GAME.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled(); }
    @Override public boolean everyBindingOnAKey() { return true; }

    @Override public void serverStarting(MinecraftServer server) {
        // The world's synced configs load as the server starts, from the world folder.
        ModConfigs.loadConfigs(ModConfig.Type.SYNCED, server.method_27050(class_5218.field_24188).resolve("syncedconfig"));
        GAME.post(new ServerAboutToStartEvent(server));
    }
    @Override public void serverStarted(MinecraftServer server) { GAME.post(new ServerStartedEvent(server)); }
    @Override public void serverStopped(MinecraftServer server) {
        GAME.post(new ServerStoppedEvent(server));
        ModConfigs.loadConfigs(ModConfig.Type.SYNCED, null);
    }
    @Override public void serverTickEnd(MinecraftServer server) { GAME.post(new ServerTickEvent.Post(server)); }
    @Override public void clientTickEnd(class_310 client) { GAME.post(new ClientTickEvent.Post()); }

    @Override public void registerCommands(CommandDispatcher<class_2168> dispatcher) { GAME.post(new RegisterCommandsEvent(dispatcher)); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public void registerClientCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) { GAME.post(new RegisterClientCommandsEvent((CommandDispatcher) dispatcher)); }

    @Override public void entityLoad(class_1297 entity, class_3218 level) {
        if (GAME.post(new EntityJoinLevelEvent(entity, level)).isCanceled()) entity.method_31472();
    }
    @Override public void entityUnload(class_1297 entity, class_3218 level) { GAME.post(new EntityLeaveLevelEvent(entity, level)); }
    /**
     * A cancelled join is ignored here, so the copy stays in the client level. In NeoForge,
     * cancelling EntityJoinLevelEvent on the client keeps the entity out of the client level.
     */
    @Override public void clientEntityLoad(class_1297 entity, class_638 level) { GAME.post(new EntityJoinLevelEvent(entity, level)); }
    @Override public void clientEntityUnload(class_1297 entity, class_638 level) { GAME.post(new EntityLeaveLevelEvent(entity, level)); }

    @Override public boolean attackCancelled(class_310 client, class_746 player) {
        // This stub posts the event only for the attack key with the main hand. NeoForge posts it
        // for the attack, use and pick-block keys, with the key mapping that was pressed.
        return GAME.post(new InputEvent.InteractionKeyMappingTriggered(true, false, class_1268.field_5808, true)).isCanceled();
    }

    /** The configuration phase: the configuration tasks send their payloads, which the client handles (and may refuse). */
    @Override public class_2561 configure(MinecraftServer server, class_8610 handler) {
        return configure(server, handler, (payload, answer) -> configureClient(payload, answer, handler::method_52396));
    }
    /** NeoForge first checks that the client has every channel the server requires, then runs the configuration tasks. */
    @Override public class_2561 configure(MinecraftServer server, class_8610 handler, BiConsumer<class_8710, Consumer<class_8710>> client) {
        java.util.function.Predicate<class_8710.class_9154<?>> clientHas = handler.clientReceives != null ? handler.clientReceives : this::receivesConfiguration;
        List<String> missing = payloads.stream().filter(r -> !r.optional() && !clientHas.test(r.type())).map(r -> r.type().id().toString()).distinct().toList();
        if (!missing.isEmpty()) return class_2561.method_43470("The server's channels are missing on the client: " + String.join(", ", missing));
        modBus.post(new RegisterConfigurationTasksEvent(new ServerConfigurationPacketListener() {
            @Override public boolean hasChannel(class_8710.class_9154<?> type) { return clientHas.test(type); }
            @Override public void send(class_8710 payload) {
                if (handler.disconnectReason() == null) client.accept(payload, answer -> receive(answer, PayloadRegistrar.Phase.CONFIGURATION, null, handler::method_52396));
            }
        }));
        return handler.disconnectReason();
    }
    @Override public void configureClient(class_8710 payload, Consumer<class_8710> answer, Consumer<class_2561> disconnect) {
        receive(payload, PayloadRegistrar.Phase.CONFIGURATION, null, disconnect);
    }
    /** The client tells the server the channels it has. */
    @Override public boolean receivesConfiguration(class_8710.class_9154<?> type) { return payloads.stream().anyMatch(r -> r.type().equals(type)); }

    @Override public void join(MinecraftServer server, class_3222 player, class_3244 handler, class_310 client, class_634 clientHandler, Wire wire) {
        // The target passed to the wire is ignored here, so every payload sent through
        // PacketDistributor reaches this one client. NeoForge sends only to the players that the
        // target selects.
        PacketDistributor.wire = (to, payload) -> wire.toClient(payload, p -> receive(p, PayloadRegistrar.Phase.PLAY, client.field_1724, reason -> {}));
        ClientPacketDistributor.wire = payload -> wire.toServer(payload, p -> receive(p, PayloadRegistrar.Phase.PLAY, player, reason -> {}));
        joinServer(server, player, handler);
        joinClient(client, clientHandler);
    }
    @Override public void joinServer(MinecraftServer server, class_3222 player, class_3244 handler) {
        GAME.post(new PlayerEvent.PlayerLoggedInEvent(player));
        GAME.post(new OnDatapackSyncEvent(List.of(player)));
    }
    @Override public void joinClient(class_310 client, class_634 clientHandler) { GAME.post(new ClientPlayerNetworkEvent.LoggingIn()); }
    @Override public void dataReloaded(MinecraftServer server, List<class_3222> players) { GAME.post(new OnDatapackSyncEvent(players)); }

    @Override public void leave(MinecraftServer server, class_3244 handler, class_310 client, class_634 clientHandler) {
        leaveClient(client, clientHandler);
        leaveServer(server, handler);
    }
    @Override public void leaveClient(class_310 client, class_634 clientHandler) { GAME.post(new ClientPlayerNetworkEvent.LoggingOut()); }
    @Override public void leaveServer(MinecraftServer server, class_3244 handler) { GAME.post(new PlayerEvent.PlayerLoggedOutEvent(handler.field_14140)); }

    @Override public void sendRemote(java.util.function.Function<class_3222, Consumer<class_8710>> remote) { PacketDistributor.wire = Host.routed(PacketDistributor.wire, remote); }
    @Override public void sendToServer(Consumer<class_8710> server) { ClientPacketDistributor.wire = server; }
    @Override public void receiveServer(class_3222 player, class_8710 payload) { handle(payload, PayloadRegistrar.Phase.PLAY, player, reason -> {}); }
    @Override public void receiveClient(class_310 client, class_8710 payload) { handle(payload, PayloadRegistrar.Phase.PLAY, client.field_1724, reason -> {}); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public byte[] encode(class_8710 payload, boolean play, boolean toClient) {
        return Wire.bytes(buffer -> ((class_9139) registration(payload.method_56479(), play).codec()).encode(buffer, payload));
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public class_8710 decode(String id, byte[] bytes, boolean play, boolean toClient) {
        return (class_8710) ((class_9139) registration(new class_8710.class_9154<>(net.minecraft.class_2960.method_12829(id)), play).codec()).decode(Wire.buffer(bytes));
    }

    private PayloadRegistrar.Registration registration(class_8710.class_9154<?> type, PayloadRegistrar.Phase phase) {
        return payloads.stream().filter(r -> r.type().equals(type) && r.phase() == phase).findFirst().orElse(null);
    }
    private PayloadRegistrar.Registration registration(class_8710.class_9154<?> type, boolean play) {
        PayloadRegistrar.Registration r = registration(type, play ? PayloadRegistrar.Phase.PLAY : PayloadRegistrar.Phase.CONFIGURATION);
        if (r == null) throw new IllegalStateException("No handler registered for payload " + type);
        return r;
    }

    /** A payload arrives: written and read back through its registered codec, then given to its handler. */
    private void receive(class_8710 payload, PayloadRegistrar.Phase phase, class_1657 player, Consumer<class_2561> disconnect) {
        boolean play = phase == PayloadRegistrar.Phase.PLAY;
        handle(decode(payload.method_56479().id().toString(), encode(payload, play, true), play, true), phase, player, disconnect);
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handle(class_8710 payload, PayloadRegistrar.Phase phase, class_1657 player, Consumer<class_2561> disconnect) {
        ((IPayloadHandler) registration(payload.method_56479(), phase == PayloadRegistrar.Phase.PLAY).handler()).handle(payload, new IPayloadContext() {
            @Override public class_1657 player() { return player; }
            @Override public void disconnect(class_2561 reason) { disconnect.accept(reason); }
        });
    }

    // ---------------------------------------------------------------- NeoForge's patches to the game post these

    @Override public boolean mount(class_1297 rider, class_1297 vehicle, boolean mounting) { return GAME.post(new EntityMountEvent(rider, vehicle, mounting)).isCanceled(); }
    @Override public void jump(class_1309 entity) { GAME.post(new LivingEvent.LivingJumpEvent(entity)); }
    @Override public float breakSpeed(class_1657 player, class_2680 state, float speed) {
        PlayerEvent.BreakSpeed event = GAME.post(new PlayerEvent.BreakSpeed(player, state, speed, speed));
        return event.isCanceled() ? -1 : event.getNewSpeed();
    }
    @Override public boolean damage(class_1309 entity, class_1282 source, float amount) { return GAME.post(new LivingIncomingDamageEvent(entity, source, amount)).isCanceled(); }
    @Override public boolean death(class_1309 entity, class_1282 source) { return GAME.post(new LivingDeathEvent(entity, source)).isCanceled(); }
}
