// Stand-in for Forge's mod loading (FML) and its event plumbing: reads META-INF/mods.toml, constructs the @Mod classes
// (which take the mod bus from FMLJavaModLoadingContext), loads the configs they register, posts the registration and
// setup events on the mod bus, the game's events on MinecraftForge.EVENT_BUS where the game (and its patches) would,
// and carries the SimpleChannel messages between server and client.
package standin.game;

import com.electronwill.nightconfig.core.Config;
import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3302;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import net.minecraft.class_5636;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8610;
import net.minecraft.class_8710;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.*;
import net.minecraftforge.client.gui.ModMismatchDisconnectedScreen;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;
import standin.patch.Patches;

/**
 * boot fills the mod list with one container, constructs the annotated mod classes, and posts the
 * registration, attribute, spawn placement and setup events on the mod bus, copying their results
 * into the game's tables. On a client it also keeps the renderer, reload listener and overlay
 * events, whose collected values later calls return. Game moments become posts on the game bus,
 * and several boolean methods hand back the post's own result. Networking replaces each
 * SimpleChannel's wire: join delivers messages through a full encode and decode, while the
 * configuration phase swaps Channels payloads so each side checks the other's channel versions.
 */
final class Forge extends Patches implements Host {
    private static final IEventBus GAME = MinecraftForge.EVENT_BUS;
    private final Path modJar;
    private ModContainer container;
    private List<Object> plugins;
    private final RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
    private final RegisterClientReloadListenersEvent clientListeners = new RegisterClientReloadListenersEvent();
    private final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();

    Forge(Path modJar) { this.modJar = modJar; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public void boot(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dedicated.ON ? net.minecraftforge.api.distmarker.Dist.DEDICATED_SERVER : net.minecraftforge.api.distmarker.Dist.CLIENT;
        Patches.current = this;
        Biomes.modifierFolder = "forge/biome_modifier"; // Forge reads the data's biome modifiers
        Config mod = Mods.modInfo("META-INF/mods.toml");
        container = new ModContainer(mod.get("modId"), mod.get("displayName"), mod.get("version"));
        ModList.get().add(container);
        ModLoadingContext.get().setActiveContainer(container);
        for (Class<?> c : Mods.annotated(modJar, Mod.class)) c.getDeclaredConstructor().newInstance();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (class_2378<?> registry : Mods.registries()) modBus.post(new RegisterEvent(registry.method_46765(), registry));
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        modBus.post(attributes);
        class_1309.DEFAULT_ATTRIBUTES.putAll(attributes.getAttributes());
        SpawnPlacementRegisterEvent placements = new SpawnPlacementRegisterEvent();
        modBus.post(placements);
        for (var p : placements.getPlacements()) class_1317.method_20637((net.minecraft.class_1299) p.entityType(), p.placementType(), p.heightmap(), (class_1317.class_4306) p.predicate());
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        modBus.post(common);
        common.runWork();
        if (Dedicated.ON) return; // a dedicated server has no client side
        // The client's setup: renderers, particles, reload listeners, key mappings, overlays, then client setup's work.
        modBus.post(renderers);
        modBus.post(new RegisterParticleProvidersEvent());
        modBus.post(clientListeners);
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(overlays);
        FMLClientSetupEvent client = new FMLClientSetupEvent();
        modBus.post(client);
        client.runWork();
        // Forge posts RegisterColorHandlersEvent.Block as well as the Item event; this stub posts
        // only the Item one.
        modBus.post(new RegisterColorHandlersEvent.Item());
        modBus.post(new RegisterItemDecorationsEvent());
        NetworkHooks.opener = (player, open) -> player.open(open.provider(), open.extraData());
        plugins = Mods.tooltipPlugins(modJar);
    }

    @Override public List<Object> tooltipPlugins() { return plugins; }
    @Override public java.util.Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> entityRenderers() { return renderers.getRenderers(); }

    @Override public class_437 configScreen(class_437 parent) {
        return container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class)
                .map(f -> f.screenFunction().apply(class_310.method_1551(), parent)).orElse(null);
    }

    @Override public List<class_3302> reloadListeners(boolean client) {
        if (client) return clientListeners.getListeners();
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        GAME.post(event);
        return event.getListeners();
    }

    /** The overlays. */
    @Override public void renderHud(class_332 graphics) {
        // Each overlay gets a null ForgeGui and a partial tick of 0, where Forge passes its gui
        // and the frame's partial tick.
        overlays.getAboveAll().values().forEach(o -> o.render(null, graphics, 0, graphics.method_51421(), graphics.method_51443()));
    }

    // The camera's events, posted from inside the frame's camera step (Forge's patches; it has no camera distance event).
    @Override public float[] cameraAngles(net.minecraft.class_4184 camera, float partialTick) {
        ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(partialTick, camera.method_19330(), camera.method_19329(), 0);
        GAME.post(event);
        return new float[] {event.getYaw(), event.getPitch(), event.getRoll()};
    }
    @Override public float fovModifier(class_1657 player, float modifier, float eased) {
        ComputeFovModifierEvent event = new ComputeFovModifierEvent(player, modifier, eased);
        GAME.post(event);
        return event.getNewFovModifier();
    }
    @Override public float fog(class_5636 type, float far) {
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(type, 0, far);
        return GAME.post(event) ? event.getFarPlaneDistance() : far; // Forge takes the new distances only when canceled
    }
    /**
     * Forge's event also carries the mouse position and which buttons are held; here only the
     * vertical delta is passed.
     */
    @Override public boolean mouseScrolled(double dx, double dy) { return GAME.post(new InputEvent.MouseScrollingEvent(dy)); }
    @Override public boolean mouseButton(int button, int action, int modifiers) { return GAME.post(new InputEvent.MouseButton.Pre(button, action, modifiers)); }
    @Override public boolean everyBindingOnAKey() { return true; }

    @Override public void serverStarting(MinecraftServer server) {
        // The world's server configs load as the server starts, from the world's serverconfig folder.
        ModConfig.loadConfigs(ModConfig.Type.SERVER, server.method_27050(class_5218.field_24188).resolve("serverconfig"));
        GAME.post(new ServerAboutToStartEvent(server));
    }
    @Override public void serverStarted(MinecraftServer server) { GAME.post(new ServerStartedEvent(server)); }
    @Override public void serverStopped(MinecraftServer server) {
        GAME.post(new ServerStoppedEvent(server));
        ModConfig.loadConfigs(ModConfig.Type.SERVER, null);
    }
    @Override public void serverTickEnd(MinecraftServer server) { GAME.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server)); }
    @Override public void clientTickEnd(class_310 client) { GAME.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)); }

    @Override public void registerCommands(CommandDispatcher<class_2168> dispatcher) { GAME.post(new RegisterCommandsEvent(dispatcher)); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public void registerClientCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) { GAME.post(new RegisterClientCommandsEvent((CommandDispatcher) dispatcher)); }

    @Override public void entityLoad(class_1297 entity, class_3218 level) { if (GAME.post(new EntityJoinLevelEvent(entity, level))) entity.method_31472(); }
    @Override public void entityUnload(class_1297 entity, class_3218 level) { GAME.post(new EntityLeaveLevelEvent(entity, level)); }
    @Override public void clientEntityLoad(class_1297 entity, class_638 level) { GAME.post(new EntityJoinLevelEvent(entity, level)); }
    @Override public void clientEntityUnload(class_1297 entity, class_638 level) { GAME.post(new EntityLeaveLevelEvent(entity, level)); }

    @Override public boolean attackCancelled(class_310 client, class_746 player) {
        return GAME.post(new InputEvent.InteractionKeyMappingTriggered(true, false, class_1268.field_5808, true));
    }

    /** Forge's channel check at login: each side must accept the other's version of every channel. */
    @Override public class_2561 configure(MinecraftServer server, class_8610 handler) {
        return configure(server, handler, (payload, answer) -> configureClient(payload, answer, handler::method_52396));
    }
    /** The server tells its channels' versions; the client checks them (and may refuse), then answers with its own, which the server checks. */
    @Override public class_2561 configure(MinecraftServer server, class_8610 handler, BiConsumer<class_8710, Consumer<class_8710>> client) {
        client.accept(Channels.ours(), answer -> {
            List<String> refused = refused(((Channels) answer).versions(), false);
            if (!refused.isEmpty()) handler.method_52396(class_2561.method_43470("Mod rejections: " + String.join(", ", refused)));
        });
        return handler.disconnectReason();
    }
    /** A client that refuses the server's channels shows Forge's mod mismatch screen (which a mod may replace). */
    @Override public void configureClient(class_8710 payload, Consumer<class_8710> answer, Consumer<class_2561> disconnect) {
        List<String> refused = refused(((Channels) payload).versions(), true);
        if (refused.isEmpty()) { answer.accept(Channels.ours()); return; }
        ScreenEvent.Opening opening = new ScreenEvent.Opening(null, new ModMismatchDisconnectedScreen(class_2561.method_43470("Mod rejections: " + String.join(", ", refused))));
        GAME.post(opening);
        disconnect.accept(opening.getNewScreen() instanceof DisconnectedScreen screen ? screen.reason() : opening.getNewScreen().title());
    }
    @Override public boolean receivesConfiguration(class_8710.class_9154<?> type) { return NetworkRegistry.channels().containsKey(type.id()); }

    /** This side's channels that refuse the other side's versions (a channel it lacks: {@link #ABSENT}). */
    private static List<String> refused(Map<String, String> theirs, boolean onClient) {
        return NetworkRegistry.channels().values().stream().filter(c -> {
            String version = theirs.getOrDefault(c.getName().toString(), ABSENT);
            return onClient ? !c.acceptsOnClient(version) : !c.acceptsOnServer(version);
        }).map(c -> c.getName().toString()).toList();
    }
    private static final String ABSENT = "absent";

    /** The handshake's payload: one side's channels and their versions. */
    private record Channels(Map<String, String> versions) implements class_8710 {
        static final class_8710.class_9154<Channels> TYPE = new class_8710.class_9154<>(class_2960.method_60655("forge", "handshake"));
        static Channels ours() {
            Map<String, String> versions = new LinkedHashMap<>();
            NetworkRegistry.channels().values().forEach(c -> versions.put(c.getName().toString(), c.getVersion()));
            return new Channels(versions);
        }
        @Override public class_8710.class_9154<Channels> method_56479() { return TYPE; }
    }

    /** A channel's message on the wire: a payload named by its channel, holding the message's index and what its encoder wrote. */
    private record Packet(SimpleChannel channel, SimpleChannel.Message<?> kind, Object message) implements class_8710 {
        @Override public class_8710.class_9154<?> method_56479() { return new class_8710.class_9154<>(channel.getName()); }
    }
    private static Packet packet(SimpleChannel channel, Object message, NetworkDirection direction) {
        return new Packet(channel, channel.getMessages().stream().filter(x -> x.type().isInstance(message) && x.direction() == direction).findFirst()
                .orElseThrow(() -> new IllegalStateException("No message " + message.getClass().getName() + " on channel " + channel.getName())), message);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public byte[] encode(class_8710 payload, boolean play, boolean toClient) {
        if (payload instanceof Channels channels) return Wire.bytes(buffer -> {
            buffer.method_10804(channels.versions().size());
            channels.versions().forEach((name, version) -> buffer.method_10788(name, 32767).method_10788(version, 32767));
        });
        Packet packet = (Packet) payload;
        return Wire.bytes(buffer -> ((BiConsumer) packet.kind().encoder()).accept(packet.message(), buffer.method_52997(packet.kind().index())));
    }
    @Override public class_8710 decode(String id, byte[] bytes, boolean play, boolean toClient) {
        class_2540 buffer = Wire.buffer(bytes);
        if (!play) {
            Map<String, String> versions = new LinkedHashMap<>();
            for (int i = buffer.method_10816(); i > 0; i--) versions.put(buffer.method_10800(32767), buffer.method_10800(32767));
            return new Channels(versions);
        }
        SimpleChannel channel = NetworkRegistry.channels().get(class_2960.method_12829(id));
        int index = buffer.readByte();
        SimpleChannel.Message<?> kind = channel.getMessages().stream().filter(m -> m.index() == index).findFirst().orElseThrow();
        return new Packet(channel, kind, kind.decoder().apply(buffer));
    }

    @Override public void join(MinecraftServer server, class_3222 player, class_3244 handler, class_310 client, class_634 clientHandler, Wire wire) {
        for (SimpleChannel channel : NetworkRegistry.channels().values()) {
            channel.wire = (target, message) -> {
                if (target == null) wire.toServer(message, m -> deliver(channel, m, NetworkDirection.PLAY_TO_SERVER, player));
                else wire.toClient(message, m -> deliver(channel, m, NetworkDirection.PLAY_TO_CLIENT, null));
            };
        }
        joinServer(server, player, handler);
        joinClient(client, clientHandler);
    }
    @Override public void joinServer(MinecraftServer server, class_3222 player, class_3244 handler) {
        GAME.post(new PlayerEvent.PlayerLoggedInEvent(player));
        GAME.post(new OnDatapackSyncEvent(server.method_3760(), player));
    }
    /**
     * Forge's LoggingIn event carries the game mode, the local player and the connection; this
     * stub's event has none of them.
     */
    @Override public void joinClient(class_310 client, class_634 clientHandler) { GAME.post(new ClientPlayerNetworkEvent.LoggingIn()); }
    @Override public void dataReloaded(MinecraftServer server, List<class_3222> players) { GAME.post(new OnDatapackSyncEvent(server.method_3760(), null)); }

    @Override public void leave(MinecraftServer server, class_3244 handler, class_310 client, class_634 clientHandler) {
        leaveClient(client, clientHandler);
        leaveServer(server, handler);
    }
    /**
     * LoggingOut is likewise posted without the game mode, player and connection that Forge gives
     * it.
     */
    @Override public void leaveClient(class_310 client, class_634 clientHandler) { GAME.post(new ClientPlayerNetworkEvent.LoggingOut()); }
    @Override public void leaveServer(MinecraftServer server, class_3244 handler) { GAME.post(new PlayerEvent.PlayerLoggedOutEvent(handler.field_14140)); }

    /** Messages to a player in another game go as {@code remote} hands back for it. */
    @Override public void sendRemote(java.util.function.Function<class_3222, Consumer<class_8710>> remote) {
        for (SimpleChannel channel : NetworkRegistry.channels().values()) {
            var console = channel.wire;
            channel.wire = (target, message) -> {
                Consumer<class_8710> other = target == null ? null : remote.apply((class_3222) target.target().get());
                if (other == null) console.accept(target, message); else other.accept(packet(channel, message, NetworkDirection.PLAY_TO_CLIENT));
            };
        }
    }
    @Override public void sendToServer(Consumer<class_8710> server) {
        for (SimpleChannel channel : NetworkRegistry.channels().values()) channel.wire = (target, message) -> server.accept(packet(channel, message, NetworkDirection.PLAY_TO_SERVER));
    }
    @Override public void receiveServer(class_3222 player, class_8710 payload) { handle((Packet) payload, player); }
    @Override public void receiveClient(class_310 client, class_8710 payload) { handle((Packet) payload, null); }

    /** A message arrives: written and read back by its registered encoder and decoder, then given to its handler. */
    private void deliver(SimpleChannel channel, Object message, NetworkDirection direction, class_3222 sender) {
        boolean toClient = direction == NetworkDirection.PLAY_TO_CLIENT;
        handle((Packet) decode(channel.getName().toString(), encode(packet(channel, message, direction), true, toClient), true, toClient), sender);
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void handle(Packet packet, class_3222 sender) {
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        ((BiConsumer) packet.kind().consumer()).accept(packet.message(), (java.util.function.Supplier<NetworkEvent.Context>) () -> context);
    }

    // ---------------------------------------------------------------- Forge's patches to the game post these

    @Override public boolean mount(class_1297 rider, class_1297 vehicle, boolean mounting) { return GAME.post(new EntityMountEvent(rider, vehicle, mounting)); }
    @Override public void jump(class_1309 entity) { GAME.post(new LivingEvent.LivingJumpEvent(entity)); }
    @Override public float breakSpeed(class_1657 player, class_2680 state, float speed) {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(player, state, speed, speed);
        return GAME.post(event) ? -1 : event.getNewSpeed();
    }
    @Override public boolean damage(class_1309 entity, class_1282 source, float amount) { return GAME.post(new LivingAttackEvent(entity, source, amount)); }
    @Override public boolean death(class_1309 entity, class_1282 source) { return GAME.post(new LivingDeathEvent(entity, source)); }
}
