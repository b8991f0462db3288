// Stand-in for Fabric Loader's mod loading and Fabric API's event plumbing: reads fabric.mod.json from the mod jar,
// calls its entrypoints (main, client, modmenu, jade) and WTHIT's plugin file, and fires the Fabric API events the
// stand-in game reaches.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3264;
import net.minecraft.class_310;
import net.minecraft.class_3302;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8605;
import net.minecraft.class_8610;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric.boot must run first: it makes this object the current patch set, registers one mod
 * container whose findPath looks inside the mod jar, and builds and runs the entrypoints, keeping
 * the tooltip plugins and the config screen provider for later calls. The other methods turn each
 * game moment into the matching Fabric API event invoker call. Networking works by replacing the
 * static wire fields of ServerPlayNetworking and ClientPlayNetworking, so join sets both wires,
 * each crossing its payloads through Wire with the play registry for its direction, before it
 * fires the join events.
 */
final class Fabric extends standin.patch.Patches implements Host {
    private final Path modJar;
    private final List<Object> plugins = new ArrayList<>();
    private ModMenuApi modMenu;
    private Path gameDir;

    Fabric(Path modJar) { this.modJar = modJar; }

    @Override public void boot(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        standin.patch.Patches.current = this;
        JsonObject meta = json("fabric.mod.json");
        FabricLoader.getInstance().setGameDir(gameDir);
        FileSystem jar = FileSystems.newFileSystem(modJar);
        String id = meta.get("id").getAsString(), name = meta.get("name").getAsString(), version = meta.get("version").getAsString();
        FabricLoader.getInstance().addMod(new ModContainer() {
            @Override public ModMetadata getMetadata() {
                return new ModMetadata() {
                    @Override public String getId() { return id; }
                    @Override public String getName() { return name; }
                    @Override public net.fabricmc.loader.api.Version getVersion() { return () -> version; }
                };
            }
            @Override public Optional<Path> findPath(String file) { Path p = jar.getPath(file); return Files.exists(p) ? Optional.of(p) : Optional.empty(); }
        });
        JsonObject entrypoints = meta.getAsJsonObject("entrypoints");
        for (Object main : entrypoints("main", entrypoints)) ((ModInitializer) main).onInitialize();
        // Fabric Loader runs the server entrypoints on a dedicated server; this stub runs only the
        // main ones there.
        if (Dedicated.ON) return; // a dedicated server has no client side
        for (Object client : entrypoints("client", entrypoints)) ((ClientModInitializer) client).onInitializeClient();
        for (Object menu : entrypoints("modmenu", entrypoints)) modMenu = (ModMenuApi) menu;
        plugins.addAll(entrypoints("jade", entrypoints));
        // WTHIT reads its own file rather than an entrypoint.
        if (getClass().getClassLoader().getResource("waila_plugins.json") != null) {
            for (var plugin : json("waila_plugins.json").entrySet()) {
                String className = plugin.getValue().getAsJsonObject().getAsJsonObject("entrypoints").get("client").getAsString();
                plugins.add(Class.forName(className).getDeclaredConstructor().newInstance());
            }
        }
    }

    private static List<Object> entrypoints(String key, JsonObject entrypoints) throws ReflectiveOperationException {
        List<Object> out = new ArrayList<>();
        // Each entry is read as a bare class name and built with its no-argument constructor;
        // Fabric Loader also accepts an object entry with value and adapter fields, and field or
        // method references, which this stub does not handle.
        if (entrypoints.has(key)) for (JsonElement e : entrypoints.getAsJsonArray(key)) out.add(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance());
        return out;
    }

    private JsonObject json(String name) throws IOException {
        try (Reader in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    @Override public List<Object> tooltipPlugins() { return plugins; }
    @Override public class_437 configScreen(class_437 parent) { return modMenu == null ? null : modMenu.getModConfigScreenFactory().create(parent); }

    @Override public List<class_3302> reloadListeners(boolean client) {
        return new ArrayList<>(ResourceLoader.get(client ? class_3264.field_14188 : class_3264.field_14190).reloaders().values());
    }

    @Override public java.util.Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> entityRenderers() {
        return net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.factories();
    }

    @Override public void renderHud(net.minecraft.class_332 graphics) {
        // Each element gets a null tick counter here, where Fabric API passes the frame's
        // RenderTickCounter.
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.elements().values().forEach(e -> e.render(graphics, null));
    }

    /** Forge Config API Port loads the server configs from the world's serverconfig folder as the server starts. */
    @Override public void serverStarting(MinecraftServer server) {
        net.neoforged.fml.config.ModConfigs.loadConfigs(net.neoforged.fml.config.ModConfig.Type.SERVER, gameDir.resolve("world/serverconfig"));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }
    /** Fabric API applies the biome modifications' spawns and features to the biomes they select once the server's data is loaded. */
    @Override public void serverStarted(MinecraftServer server) {
        for (var spawn : net.fabricmc.fabric.api.biome.v1.BiomeModifications.spawns())
            Biomes.addSpawn(biome -> spawn.selector().test(biome::method_40220), spawn.spawnGroup(), spawn.entityType(), spawn.weight(), spawn.minGroupSize(), spawn.maxGroupSize());
        for (var feature : net.fabricmc.fabric.api.biome.v1.BiomeModifications.features())
            Biomes.addFeature(biome -> feature.selector().test(biome::method_40220), feature.placedFeature().method_29177().toString());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }
    @Override public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        net.neoforged.fml.config.ModConfigs.loadConfigs(net.neoforged.fml.config.ModConfig.Type.SERVER, null);
    }
    @Override public void serverTickEnd(MinecraftServer server) { ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server); }
    @Override public void clientTickEnd(class_310 client) { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client); }

    @Override public void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        // The registry access is null here, where Fabric API passes a CommandRegistryAccess to the
        // callbacks.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, class_2170.class_5364.field_25419);
    }
    @Override public void registerClientCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // The registry access is null here too, where Fabric API passes a CommandRegistryAccess.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
    }

    @Override public void entityLoad(class_1297 entity, class_3218 level) { ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, level); }
    @Override public void entityUnload(class_1297 entity, class_3218 level) { ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, level); }
    @Override public void clientEntityLoad(class_1297 entity, class_638 level) { ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, level); }
    @Override public void clientEntityUnload(class_1297 entity, class_638 level) { ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, level); }

    /**
     * The click count is fixed at 1, where Fabric API passes how many times the attack key was
     * pressed in the tick.
     */
    @Override public boolean attackCancelled(class_310 client, class_746 player) { return ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(client, player, 1); }

    /** The configuration phase: the server's configure listeners and tasks, with payloads crossing both ways. */
    @Override public class_2561 configure(MinecraftServer server, class_8610 handler) {
        return configure(server, handler, (payload, answer) -> configureClient(Wire.cross(PayloadTypeRegistry.configurationS2C(), payload),
                mine -> answer.accept(Wire.cross(PayloadTypeRegistry.configurationC2S(), mine)), reason -> {}));
    }
    @Override public class_2561 configure(MinecraftServer server, class_8610 handler, java.util.function.BiConsumer<class_8710, java.util.function.Consumer<class_8710>> client) {
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(handler, server);
        for (class_8605 task : handler.tasks()) {
            if (handler.disconnectReason() != null) break;
            task.method_52376(packet -> {
                if (packet instanceof ServerConfigurationNetworking.CustomPayloadPacket custom)
                    client.accept(custom.payload(), answer -> ServerConfigurationNetworking.receive(handler, answer));
            });
        }
        return handler.disconnectReason();
    }
    /** A Fabric client only answers; the server's handshake does the refusing. */
    @Override public void configureClient(class_8710 payload, java.util.function.Consumer<class_8710> answer, java.util.function.Consumer<class_2561> disconnect) {
        ClientConfigurationNetworking.receive(payload, answer::accept);
    }
    @Override public boolean receivesConfiguration(class_8710.class_9154<?> type) { return ClientConfigurationNetworking.hasReceiver(type); }
    @Override public byte[] encode(class_8710 payload, boolean play, boolean toClient) { return Wire.encode(payloads(play, toClient), payload); }
    @Override public class_8710 decode(String id, byte[] bytes, boolean play, boolean toClient) { return Wire.decode(payloads(play, toClient), id, bytes); }
    private static PayloadTypeRegistry<?> payloads(boolean play, boolean toClient) {
        return play ? toClient ? PayloadTypeRegistry.playS2C() : PayloadTypeRegistry.playC2S() : toClient ? PayloadTypeRegistry.configurationS2C() : PayloadTypeRegistry.configurationC2S();
    }
    @Override public void sendRemote(java.util.function.Function<class_3222, java.util.function.Consumer<class_8710>> remote) {
        ServerPlayNetworking.wire = Host.routed(ServerPlayNetworking.wire, remote);
    }
    @Override public void sendToServer(java.util.function.Consumer<class_8710> server) { ClientPlayNetworking.wire = server::accept; }
    @Override public void receiveServer(class_3222 player, class_8710 payload) { ServerPlayNetworking.receive(player, payload); }
    @Override public void receiveClient(class_310 client, class_8710 payload) { ClientPlayNetworking.receive(client, payload); }

    @Override public void join(MinecraftServer server, class_3222 player, class_3244 handler, class_310 client, class_634 clientHandler, Wire wire) {
        ServerPlayNetworking.wire = (to, payload) -> wire.toClient(Wire.cross(PayloadTypeRegistry.playS2C(), payload), p -> ClientPlayNetworking.receive(client, p));
        ClientPlayNetworking.wire = payload -> wire.toServer(Wire.cross(PayloadTypeRegistry.playC2S(), payload), p -> ServerPlayNetworking.receive(player, p));
        joinServer(server, player, handler);
        joinClient(client, clientHandler);
    }
    @Override public void joinServer(MinecraftServer server, class_3222 player, class_3244 handler) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, payload -> ServerPlayNetworking.send(player, payload), server);
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.invoker().onSyncDataPackContents(player, true);
    }
    @Override public void dataReloaded(MinecraftServer server, List<class_3222> players) {
        players.forEach(player -> ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.invoker().onSyncDataPackContents(player, false));
    }
    @Override public void joinClient(class_310 client, class_634 clientHandler) {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientHandler, ClientPlayNetworking::send, client);
    }

    /** Fabric API's own hook in opening a menu: an extended menu factory's opening data goes to the client, written by its menu type's codec. */
    @Override public byte[] openingData(class_3222 player, net.minecraft.class_3908 provider, net.minecraft.class_1703 menu) {
        return provider instanceof net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory<?> factory
                && menu.method_17358() instanceof net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType<?, ?> type ? type.write(factory.getScreenOpeningData(player)) : new byte[0];
    }
    /** Fabric API's own hooks in the game: damage a living entity takes may be refused, and its death is told. */
    @Override public boolean damage(net.minecraft.class_1309 entity, net.minecraft.class_1282 source, float amount) {
        return entity.method_73183() instanceof class_3218 && !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(entity, source, amount);
    }
    @Override public boolean death(net.minecraft.class_1309 entity, net.minecraft.class_1282 source) {
        if (entity.method_73183() instanceof class_3218) ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(entity, source);
        return false;
    }

    @Override public void leave(MinecraftServer server, class_3244 handler, class_310 client, class_634 clientHandler) {
        leaveClient(client, clientHandler);
        leaveServer(server, handler);
    }
    @Override public void leaveClient(class_310 client, class_634 clientHandler) { ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientHandler, client); }
    @Override public void leaveServer(MinecraftServer server, class_3244 handler) { ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server); }
}
