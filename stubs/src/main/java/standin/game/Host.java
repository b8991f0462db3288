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

    // A client in another game (a player who joins from elsewhere): each half of the connection runs in its own game.
    /** The server's configuration phase, the client's part handed to {@code client} (a payload and where its answers go). */
    default class_2561 configure(MinecraftServer server, class_8610 handler, java.util.function.BiConsumer<net.minecraft.class_8710, java.util.function.Consumer<net.minecraft.class_8710>> client) { throw unsupported(); }
    /** The client's part of the configuration phase: a payload from the server, and where its answers go. */
    default void configureClient(net.minecraft.class_8710 payload, java.util.function.Consumer<net.minecraft.class_8710> answer) { throw unsupported(); }
    /** Whether the client receives this configuration payload. */
    default boolean receivesConfiguration(net.minecraft.class_8710.class_9154<?> type) { throw unsupported(); }
    default void joinServer(MinecraftServer server, class_3222 player, class_3244 handler) { throw unsupported(); }
    default void joinClient(class_310 client, class_634 clientHandler) { throw unsupported(); }
    default void leaveServer(MinecraftServer server, class_3244 handler) { throw unsupported(); }
    default void leaveClient(class_310 client, class_634 clientHandler) { throw unsupported(); }
    private UnsupportedOperationException unsupported() { return new UnsupportedOperationException("a player from another game joins only on Fabric in the stand-in"); }
}
