// Stand-in for what differs between the loaders the stand-in game runs the mod on: how the mod is started, and how
// the game's moments reach the mod (Fabric API callbacks, or NeoForge/Forge events).
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_310;
import net.minecraft.class_3302;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8610;
import net.minecraft.server.MinecraftServer;

interface Host {
    /** Reads the loader's metadata from the mod jar and starts the mod (main side, then client side). */
    void boot(Path gameDir) throws Exception;
    /** The Jade and WTHIT plugins the mod offers. */
    List<Object> tooltipPlugins();
    /** The screen the mod list's config button opens, or null. */
    class_437 configScreen(class_437 parent);
    List<class_3302> reloadListeners(boolean client);
    /** The entity renderer factories the mod registered, by entity type. */
    default java.util.Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> entityRenderers() { return java.util.Map.of(); }
    /** Draws the mod's HUD elements. */
    void renderHud(net.minecraft.class_332 graphics);

    void serverStarting(MinecraftServer server);
    void serverStarted(MinecraftServer server);
    void serverStopped(MinecraftServer server);
    void serverTickEnd(MinecraftServer server);
    void clientTickEnd(class_310 client);
    void registerCommands(CommandDispatcher<class_2168> dispatcher);
    void registerClientCommands(CommandDispatcher<FabricClientCommandSource> dispatcher);
    void entityLoad(class_1297 entity, class_3218 level);
    void entityUnload(class_1297 entity, class_3218 level);
    void clientEntityLoad(class_1297 entity, class_638 level);
    void clientEntityUnload(class_1297 entity, class_638 level);
    /** Whether the mod takes the attack key press for itself. */
    boolean attackCancelled(class_310 client, class_746 player);

    /** The configuration phase of a joining client; the reason it is refused, or null. */
    class_2561 configure(MinecraftServer server, class_8610 handler);
    void join(MinecraftServer server, class_3222 player, class_3244 handler, class_310 client, class_634 clientHandler, Wire wire);
    void leave(MinecraftServer server, class_3244 handler, class_310 client, class_634 clientHandler);
    /** After /reload the game sends the reloaded data to the players (the loader's data-pack sync). */
    void dataReloaded(MinecraftServer server, List<class_3222> players);

    // A client in another game (a player who joins from elsewhere): each half of the connection runs in its own game, and
    // payloads cross between them as bytes, written and read by each game's own codecs.
    /** The server's configuration phase, the client's part handed to {@code client} (a payload and where its answers go). */
    class_2561 configure(MinecraftServer server, class_8610 handler, java.util.function.BiConsumer<net.minecraft.class_8710, java.util.function.Consumer<net.minecraft.class_8710>> client);
    /** The client's part of the configuration phase: a payload from the server, where its answers go, and its own refusal of the server. */
    void configureClient(net.minecraft.class_8710 payload, java.util.function.Consumer<net.minecraft.class_8710> answer, java.util.function.Consumer<class_2561> disconnect);
    /** Whether the client receives this configuration payload. */
    boolean receivesConfiguration(net.minecraft.class_8710.class_9154<?> type);
    /** A payload's bytes, written by this game's codec for it (in configuration or play, to the client or to the server). */
    byte[] encode(net.minecraft.class_8710 payload, boolean play, boolean toClient);
    /** A payload read from its bytes by this game's codec for its id. */
    net.minecraft.class_8710 decode(String id, byte[] bytes, boolean play, boolean toClient);
    /** The server's play payloads for a player in another game go to what {@code remote} hands back for it (null: the console's player). */
    void sendRemote(java.util.function.Function<class_3222, java.util.function.Consumer<net.minecraft.class_8710>> remote);
    /** The client's play payloads go to {@code server}. */
    void sendToServer(java.util.function.Consumer<net.minecraft.class_8710> server);
    /** A play payload from a player in another game reaches its handler on the server. */
    void receiveServer(class_3222 player, net.minecraft.class_8710 payload);
    /** A play payload from the server reaches its handler on the client. */
    void receiveClient(class_310 client, net.minecraft.class_8710 payload);
    void joinServer(MinecraftServer server, class_3222 player, class_3244 handler);
    void joinClient(class_310 client, class_634 clientHandler);
    void leaveServer(MinecraftServer server, class_3244 handler);
    void leaveClient(class_310 client, class_634 clientHandler);

    /** The server's sends to a player: to a player in another game as {@code remote} hands back for it, to the console's as before. */
    static java.util.function.BiConsumer<class_3222, net.minecraft.class_8710> routed(java.util.function.BiConsumer<class_3222, net.minecraft.class_8710> console,
            java.util.function.Function<class_3222, java.util.function.Consumer<net.minecraft.class_8710>> remote) {
        return (to, payload) -> { var other = remote.apply(to); if (other == null) console.accept(to, payload); else other.accept(payload); };
    }
}
