// Stand-in for the game a loader starts: one integrated server with one flat overworld and one player whose client is
// connected to it, played from standard input (the player's chat, hands and keys), printing what the player would see.
package standin.game;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8610;

public final class Session {
    private static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");

    private final Host host;
    private final Path modJar, gameDir;
    private final Wire wire = new Wire();
    private final Screens screens = new Screens();
    private final Keyboard keyboard = new Keyboard();
    private CommandDispatcher<class_2168> commands;
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private class_1132 server;
    private class_3218 level;
    private class_3222 player;
    private class_3244 connection;
    private class_310 client;
    private class_638 clientLevel;
    private class_746 localPlayer;
    private class_634 clientConnection;
    private World world;
    private Mirror mirror;
    private Rider rider;
    private Guests guests;

    private Session(Host host, Path modJar, Path gameDir) { this.host = host; this.modJar = modJar; this.gameDir = gameDir; }

    public static void run(String loader, Path modJar, Path gameDir) throws Exception {
        Host host = switch (loader) {
            case "fabric" -> new Fabric(modJar);
            case "neoforge" -> new NeoForge(modJar);
            case "forge" -> new Forge(modJar);
            default -> throw new IllegalArgumentException("Unknown loader " + loader);
        };
        new Session(host, modJar, gameDir).play(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void play(BufferedReader in) throws Exception {
        Resources.open(modJar);
        Resources.loadLanguage();
        host.boot(gameDir);
        System.out.println("[start] the mod initialised");
        startServer();
        if (Dedicated.ON) { Dedicated.console(in, server, commands, () -> { server.tick(); host.serverTickEnd(server); }); host.serverStopped(server); return; }
        server.tick(); host.serverTickEnd(server); // the server runs before the client's login is done
        connect();
        show();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception | LinkageError e) {
                System.out.println("[error] " + e);
                e.printStackTrace(System.out);
            }
            show();
        }
        stop();
    }

    // ---------------------------------------------------------------- server and client

    private void startServer() throws Exception {
        server = Dedicated.ON ? new Dedicated.Server(gameDir.resolve("world")) : new class_1132(gameDir.resolve("world"), PROFILE);
        commands = server.method_3734().method_9235(); // the server's one dispatcher, which the mod's own runs go through too
        level = new class_3218(server, class_1937.field_25181);
        server.addLevel(level);
        world = new World(level, gameDir.resolve("world"));
        level.biomes = Biomes::at;
        host.serverStarting(server);
        reloadData();
        GameCommands.register(commands);
        host.registerCommands(commands);
        Mobs.register(); ServerCommands.register(commands, () -> { reloadData(); host.dataReloaded(server, server.method_3760().method_14571()); });
        Teleport.register(commands, e -> mirror.copyOf(e));
        world.load();
        host.serverStarted(server);
        System.out.println("[server] started: a flat overworld, " + level.allEntities().size() + " entities loaded");
    }

    /** The data packs (the jar's and the world's) loaded as the server's data: at the start and by /reload. */
    private void reloadData() {
        try { Resources.reload(host.reloadListeners(false), "data", Resources.packsIn(gameDir.resolve("world/datapacks"))); }
        catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    private void connect() throws Exception {
        client = new class_310();
        client.field_1690.load(gameDir.resolve("options.txt"));
        clientConnection = new class_634();
        clientLevel = new class_638(class_1937.field_25181);
        clientLevel.showBlocksOf(level);
        localPlayer = new class_746(clientLevel, PROFILE);
        fit(client, host, clientLevel, localPlayer, clientConnection);
        clientConnection.commandSender = this::chatCommand; // a command a screen sends goes through the chat command path
        client.server = server;
        player = new class_3222(server, level, PROFILE);
        player.permissionLevel = 4;
        localPlayer.permissionLevel = player.permissionLevel; // the server tells the client its operator level
        player.messages = message -> client.field_1705.chat(message);
        player.overlay = message -> client.field_1705.method_1758(message, false);
        player.bossBar = (name, progress) -> System.out.println(Guest.bossBar(name, progress));
        player.menuOpened = (menu, title, data) -> client.method_1507(menuScreen(menu, title, localPlayer));
        client.field_1761.buttonSink = (id, button) -> wire.toServer(button, b -> { if (player.field_7512.field_7763 == id) player.field_7512.method_7604(player, b); }); // a menu button pressed reaches the server's open menu
        class_8610 configuration = new class_8610(server, PROFILE);
        class_2561 refused = host.configure(server, configuration);
        if (refused != null) {
            System.out.println("[disconnected] " + refused.getString());
            System.exit(1);
        }
        connection = new class_3244(player, packet -> wire.toClient(packet, this::handle));
        world.loadPlayer(player);
        level.method_8649(player);
        server.method_3760().add(player);
        mirror = new Mirror(host, level, clientLevel, player, localPlayer);
        rider = new Rider(client, localPlayer, Rider.over(wire, player));
        Sounds.connect(level, player, client, clientLevel, localPlayer, mirror);
        host.join(server, player, connection, client, clientConnection, wire);
        Resources.reload(host.reloadListeners(true), "assets", client.field_1690.resourcePacks.stream()
                .filter(pack -> pack.startsWith("file/")).map(pack -> gameDir.resolve("resourcepacks").resolve(pack.substring(5))).toList());
        host.registerClientCommands(clientCommands);
        guests = new Guests(host, server, level, commands, wire, modJar, gameDir, this::tick);
        exchange();
        System.out.println("[client] Player joined the world at " + where(player));
    }

    /** A client's own parts, as the game gives each client: its level, player and connection, game mode, assets and entity renderers. */
    static void fit(class_310 client, Host host, class_638 level, class_746 player, class_634 connection) {
        client.field_1687 = level;
        client.field_1724 = player;
        client.connection = connection;
        client.field_1761 = new class_636();
        client.resources = Resources.of("assets");
        client.renderDispatcher = new net.minecraft.class_898();
        host.entityRenderers().forEach((type, factory) -> client.renderDispatcher.renderers.put(type, factory.create(new net.minecraft.class_5617.class_5618())));
    }

    private void stop() throws java.io.IOException {
        host.leave(server, connection, client, clientConnection);
        server.method_3760().remove(player);
        player.disconnect();
        guests.leaveAll(); // the stopping server disconnects the other players too
        world.save(player); // quitting saves the world after the player has left
        host.serverStopped(server);
    }

    /** One server tick, then one client tick, with what each sent crossing in between. */
    private void tick() {
        wire.deliverToServer();
        server.tick();
        host.serverTickEnd(server);
        rider.receiveView(player);
        mirror.settle();
        wire.deliverToClient();
        rider.tick();
        sneak();
        if (player.method_5715() && player.method_5765()) player.method_5848();
        walk();
        localPlayer.method_24830(player.method_24828()); // the client's player stands where the server's does
        Hands.hotbar(client.field_1690, localPlayer, player);
        mirror.tickClient();
        aim();
        tickClient(client, keyboard, host);
        mirror.sendVehicleMove(connection, wire);
        rider.sendView();
        guests.tick();
    }

    /** The rest of a client's tick: its level's clock, the game's own keys, held keys repeating into the open screen, the screen, the loader's tick end. */
    static void tickClient(class_310 client, Keyboard keyboard, Host host) {
        client.field_1687.tickTime(); // the client level's clock runs with the client's ticks
        client.method_1508();
        keyboard.repeat(client.field_1755);
        if (client.field_1755 != null) client.field_1755.method_25393(); // the open screen ticks with the client
        host.clientTickEnd(client);
    }

    /** The sneak key: the client's player sneaks, and tells the server's (sneaking gets a rider off at its tick). */
    private void sneak() {
        localPlayer.method_5660(client.field_1690.field_1832.method_1434());
        player.method_5660(client.field_1690.field_1832.method_1434());
    }

    /** On foot the player walks by the movement keys along where it faces (as its client's move packets would tell). */
    private void walk() {
        if (player.method_5854() != null || localPlayer.field_6250 == 0 && localPlayer.field_6212 == 0) return;
        double sin = Math.sin(Math.toRadians(player.method_36454())), cos = Math.cos(Math.toRadians(player.method_36454()));
        double x = localPlayer.field_6212 * 0.2, z = localPlayer.field_6250 * 0.2;
        player.method_5784(net.minecraft.class_1313.field_6308, new net.minecraft.class_243(x * cos - z * sin, 0, z * cos + x * sin));
    }

    /** What the server sent that is not a payload: where it puts the driven vehicle. */
    private void handle(net.minecraft.class_2596<?> packet) {
        if (packet instanceof net.minecraft.class_2692 move && localPlayer.method_5854() != null)
            localPlayer.method_5854().method_5808(move.comp_3350().field_1352, move.comp_3350().field_1351, move.comp_3350().field_1350, move.comp_3351(), move.comp_3352());
    }

    /** The screen registered for an opened menu's type (the console's client and the server share the one menu in the stand-in). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static class_437 menuScreen(net.minecraft.class_1703 menu, class_2561 title, class_746 localPlayer) {
        net.minecraft.class_3929.class_3930 factory = net.minecraft.class_3929.factoryFor(menu.method_17358());
        return factory == null ? null : factory.create(menu, localPlayer.method_31548(), title);
    }

    // ---------------------------------------------------------------- the console

    private void command(String line) throws Exception {
        if (line.startsWith("/")) { chatCommand(line.substring(1)); exchange(); return; }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "tick" -> { int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; for (int i = 0; i < n; i++) tick(); }
            case "wait" -> Thread.sleep(1000L * Integer.parseInt(w[1])); // real time passes, nothing ticks
            case "give" -> give(player, w[1], w.length > 2 && w[w.length - 1].matches("\\d+") ? Integer.parseInt(w[w.length - 1]) : 1, w.length > 2 && !w[2].matches("\\d+") ? w[2] : null);
            case "use" -> {
                localPlayer.method_6047().method_7913(clientLevel, localPlayer, class_1268.field_5808);
                player.method_6047().method_7913(level, player, class_1268.field_5808);
            }
            case "use-on" -> {
                class_1297 target = nearest(level, player, null);
                if (target == null) { System.out.println("[use-on] nothing within reach"); return; }
                System.out.println("[use-on] " + target.method_5477().getString() + " at " + where(target));
                class_1297 copy = mirror.copyOf(target);
                net.minecraft.class_243 at = Rider.clickPoint(player, target); // the point clicked on goes first, as the game sends it
                if (copy != null) Rider.click(localPlayer, copy, at);
                Rider.click(player, target, at);
            }
            case "attack" -> {
                if (host.attackCancelled(client, localPlayer)) { System.out.println("[attack] taken by the mod"); return; }
                class_1297 target = nearest(level, player, null);
                if (target == null) { System.out.println("[attack] nothing within reach"); return; }
                System.out.println("[attack] " + target.method_5477().getString());
                player.method_7324(target);
            }
            case "look" -> {
                class_1297 mount = nearest(clientLevel, localPlayer, "com.galvomex.fantasy.entity.FantasyBeast");
                Tooltips.look(host.tooltipPlugins(), mount != null ? mount : localPlayer.method_5854());
            }
            case "config" -> client.method_1507(host.configScreen(client.field_1755));
            case "key" -> { pressKey(client, keyboard, w[1], w.length > 2 ? w[2] : "click"); sneak(); }
            case "screen" -> { screens.print(client.field_1755); Hands.slots(client.field_1755); }
            case "slot" -> Hands.click(client.field_1755, player, Integer.parseInt(w[1]), w.length > 2 && w[2].equals("shift"));
            case "inventory" -> Hands.inventory(player);
            case "tooltip" -> Hands.tooltip(localPlayer.method_6047());
            case "use-on-block" -> Blocks.useOn(level, player, Blocks.pos(w, 1), w.length > 4 ? w[4] : "up");
            case "break" -> Blocks.breakBlock(level, player, Blocks.pos(w, 1));
            case "click" -> screens.click(client.field_1755, line.substring(line.indexOf(' ') + 1).strip());
            case "camera" -> View.camera(client);
            case "type" -> keyboard.type(client.field_1755, line.substring(line.indexOf(' ') + 1));
            case "turn" -> { rider.turn(Float.parseFloat(w[1]), Float.parseFloat(w[2])); wire.deliverToServer(); } // the server hears it at once
            case "scroll" -> rider.scroll(Double.parseDouble(w[1]));
            case "brew" -> Crafting.brew(server, player, w[1]);
            case "craft" -> Crafting.craft(level, player, List.of(w).subList(1, w.length));
            case "biome" -> System.out.println("[biome] " + Biomes.describe(player.method_24515()));
            case "block" -> Blocks.print(level, Blocks.pos(w, 1));
            case "join", "as", "leave" -> guests.command(line);
            case "save" -> { world.save(player); System.out.println("[save] saved the world to " + gameDir.resolve("world")); }
            default -> System.out.println("[console] unknown: " + w[0] + " (/command, tick N, wait SECONDS, give ITEM [COUNT], use, use-on, attack, look, config, key NAME [down|up], turn YAW PITCH, scroll N, screen, click TEXT, click X Y, type TEXT, camera, slot N [shift], inventory, tooltip, block X Y Z, use-on-block X Y Z [FACE], break X Y Z, brew ITEM, craft ITEM..., biome, join NAME [JAR|none], as NAME LINE, leave NAME, save)");
        }
        exchange();
    }

    /** Between the player's actions the connection catches up: what either side sent arrives, entities are tracked. */
    private void exchange() {
        mirror.settle();
        wire.deliverToServer();
        wire.deliverToClient();
        guests.exchange();
        mirror.settle();
    }

    /** Chat commands go to the server's commands first, then to the client's own. */
    private void chatCommand(String command) {
        String name = command.split(" ", 2)[0];
        try {
            if (commands.getRoot().getChild(name) != null) {
                commands.execute(command, new class_2168(server, level, player, 4, message -> player.method_7353(message, false)));
            } else if (clientCommands.getRoot().getChild(name) != null) {
                clientCommands.execute(command, () -> client);
            } else {
                System.out.println("[chat] Unknown command: " + name);
            }
        } catch (CommandSyntaxException e) {
            System.out.println("[chat] " + e.getMessage());
        }
    }

    static void give(class_3222 player, String itemId, int count, String potion) {
        class_1799 stack = Hands.stack(itemId, count, potion);
        if (stack == null) { System.out.println("[give] no item " + itemId + (potion == null ? "" : " " + potion)); return; }
        class_1799 held = player.method_6047();
        player.method_6122(class_1268.field_5808, stack);
        if (!held.method_7960()) player.method_31548().method_7394(held);
        System.out.println("[give] " + count + " x " + stack.method_7964().getString() + " (in hand)");
        // The player reads the item's hover text as the game draws it over the inventory slot.
        Hands.tooltip(stack);
    }

    /** The player looks at the nearest entity within reach, other than what it rides (the console has no mouse). */
    private void aim() {
        class_1297 target = clientLevel.allEntities().stream()
                .filter(e -> e != localPlayer && e != localPlayer.method_5854() && !e.method_31481() && e.method_5858(localPlayer) < REACH * REACH)
                .min(Comparator.comparingDouble(e -> e.method_5858(localPlayer))).orElse(null);
        client.field_1765 = target == null ? null : new net.minecraft.class_3966(target, target.method_73189());
    }

    static void pressKey(class_310 client, Keyboard keyboard, String name, String how) {
        // Keys go to an open screen first; a key named by its name (enter, r), not by a binding, goes to the bindings on it.
        if (client.field_1755 != null || Keyboard.binding(name) == null) {
            keyboard.press(client.field_1755, name, how);
            return;
        }
        class_304 key = Keyboard.binding(name);
        switch (how) {
            case "down" -> key.press();
            case "up" -> key.release();
            default -> { key.press(); key.release(); }
        }
        client.method_1508(); // the game's own keys act on the press (the chat key opens the chat screen), not at the next tick
    }

    /** How far the console's hands reach: the mod's spawn command lays mounts out a few blocks ahead. */
    private static final double REACH = 10;

    /** The nearest other entity within reach but what the player rides, optionally of a class named by its name. */
    static class_1297 nearest(class_1937 in, class_1657 from, String className) {
        return in.allEntities().stream()
                .filter(e -> e != from && e != from.method_5854() && !(e instanceof class_1657) && !e.method_31481() && e.method_5858(from) < REACH * REACH)
                .filter(e -> className == null || isA(e.getClass(), className))
                .min(Comparator.comparingDouble((class_1297 e) -> e.method_5858(from)).thenComparing(e -> -e.method_5628())).orElse(null);
    }

    private static boolean isA(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) if (c.getName().equals(name)) return true;
        return false;
    }

    static String where(class_1297 e) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", e.method_23317(), e.method_23318(), e.method_23321());
    }

    // ---------------------------------------------------------------- what the player sees

    private class_437 shownScreen;
    private String shownPlace, shownExperience;

    /** Prints what changed since the last look: the screen, the HUD's texts, the player's place and experience. */
    private void show() {
        if (client.field_1755 != shownScreen) {
            shownScreen = client.field_1755;
            System.out.println(shownScreen == null ? "[screen] closed" : "[screen] " + Screens.title(shownScreen));
        }
        screens.hud(client, host);
        String place = where(player) + (player.method_5854() == null ? "" : " riding " + player.method_5854().method_5477().getString());
        if (!Objects.equals(place, shownPlace)) {
            shownPlace = place;
            System.out.println("[player] at " + place);
        }
        if (!player.experience().equals(shownExperience)) {
            if (shownExperience != null) System.out.println("[experience] " + player.experience()); // the experience bar
            shownExperience = player.experience();
        }
        guests.show();
    }
}
