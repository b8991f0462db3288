// Stand-in for the game of a player who joins from elsewhere (another computer, as on a LAN or a server): in its own
// class loaders, with its own copy of the game and of the mod (or none), its client connects to the console's server;
// payloads, texts and console lines reach it only as JDK values. What its client shows prints under its name.
package standin.game;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1703;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2833;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_638;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8710;

public final class Guest {
    private final String name;
    private final Path modJar, gameDir;
    private final Host host;
    /** The server's game: takes a verb and its arguments. */
    private final BiFunction<String, Object, Object> server;
    private final PrintStream out, outside;
    private final Queue<Runnable> arrived = new ArrayDeque<>();
    private final Screens screens = new Screens();
    private final Keyboard keyboard = new Keyboard();
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private class_310 client;
    private class_746 localPlayer;
    private class_634 connection;
    private class_437 shownScreen;
    private Rider rider;
    /** The server's entities as this client has them, by id. */
    private final Map<Integer, class_1297> tracked = new HashMap<>();
    /** The chat's lines, newest first. */
    private final List<class_2561> chat = new ArrayList<>();

    private Guest(String loader, Path modJar, Path gameDir, String name, BiFunction<String, Object, Object> server) {
        this.name = name; this.modJar = modJar; this.gameDir = gameDir; this.server = server;
        this.outside = System.out;
        this.out = new PrintStream(new Named(name, outside), true, StandardCharsets.UTF_8);
        this.host = switch (loader) {
            case "fabric" -> new Fabric(modJar);
            case "neoforge" -> new NeoForge(modJar);
            default -> new Forge(modJar);
        };
    }

    /** Starts the player's game (the mod, if it has one); hands back what takes the server's verbs. */
    public static BiFunction<String, Object, Object> start(String loader, Path modJar, Path gameDir, String name, BiFunction<String, Object, Object> server) throws Exception {
        Guest guest = new Guest(loader, modJar, gameDir, name, server);
        guest.within(() -> { guest.boot(); return null; });
        return (verb, args) -> guest.within(() -> guest.receive(verb, (Object[]) args));
    }

    /** Runs in this game: its class loader, and its lines under its player's name. */
    private <T> T within(Callable<T> work) {
        PrintStream before = System.out;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        System.setOut(out);
        Thread.currentThread().setContextClassLoader(Guest.class.getClassLoader());
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(before);
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /** Sends to the server's game, which prints as itself. */
    private Object toServer(String verb, Object... args) {
        PrintStream before = System.out;
        System.setOut(outside);
        try {
            return server.apply(verb, args);
        } finally {
            System.setOut(before);
        }
    }

    private void boot() throws Exception {
        Files.createDirectories(gameDir);
        Class.forName(class_2246.class.getName()); // the game's own blocks are registered at its start
        if (modJar != null) {
            Resources.open(modJar);
            Resources.loadLanguage();
            host.boot(gameDir);
        }
        System.out.println("[start] " + name + "'s game: " + (modJar == null ? "no mods" : modJar.getFileName()));
    }

    private Object receive(String verb, Object[] args) throws Exception {
        switch (verb) {
            case "receives" -> { return host.receivesConfiguration(new class_8710.class_9154<>(class_2960.method_12829((String) args[0]))); }
            case "configure" -> {
                List<Object[]> answers = new ArrayList<>();
                host.configureClient(host.decode((String) args[0], (byte[]) args[1], false, true),
                        answer -> answers.add(new Object[] {answer.method_56479().id().toString(), host.encode(answer, false, false)}),
                        reason -> answers.add(new Object[] {null, Texts.write(reason)}));
                return answers.toArray(Object[][]::new);
            }
            case "disconnected" -> System.out.println("[disconnected] " + Texts.read((String) args[0]).getString());
            case "join" -> connect((Integer) args[0]);
            case "payload" -> {
                class_8710 payload = host.decode((String) args[0], (byte[]) args[1], true, true);
                arrived.add(() -> host.receiveClient(client, payload));
            }
            case "menu" -> { // the server opened a menu for the player: its client makes its own from the opening data, and shows its screen
                arrived.add(() -> {
                    class_1703 menu = class_7923.field_41187.method_63535(class_2960.method_12829((String) args[0])).clientMenu((Integer) args[1], localPlayer.method_31548(), (byte[]) args[3]);
                    localPlayer.field_7512 = menu;
                    client.method_1507(Session.menuScreen(menu, Texts.read((String) args[2]), localPlayer));
                });
            }
            case "chat" -> {
                class_2561 text = Texts.read((String) args[0]);
                chat.add(0, text);
                client.field_1705.chat(text);
            }
            case "overlay" -> client.field_1705.method_1758(Texts.read((String) args[0]), false);
            case "bossbar" -> System.out.println(bossBar(Texts.read((String) args[0]), (Float) args[1]));
            case "listed" -> {
                UUID id = UUID.fromString((String) args[0]);
                if ((Boolean) args[2]) connection.add(new class_640(new GameProfile(id, (String) args[1]))); else connection.remove(id);
            }
            case "op" -> localPlayer.permissionLevel = (Integer) args[0];
            case "deliver" -> deliver();
            case "tick" -> tick();
            case "show" -> show();
            case "keys" -> { return new int[] {(int) localPlayer.field_6250, (int) localPlayer.field_6212, client.field_1690.field_1832.method_1434() ? 1 : 0}; }
            case "track" -> track((Object[][]) args[0]);
            case "use-on" -> { class_1297 copy = tracked.get((Integer) args[0]); if (copy != null) Rider.click(localPlayer, copy, new class_243((Double) args[1], (Double) args[2], (Double) args[3])); }
            case "vehicle" -> arrived.add(() -> { // where the server put the vehicle it drives
                if (localPlayer.method_5854() != null) localPlayer.method_5854().method_5808((Double) args[0], (Double) args[1], (Double) args[2], (Float) args[3], (Float) args[4]);
            });
            case "attack" -> { return host.attackCancelled(client, localPlayer); }
            case "line" -> line((String) args[0]);
            case "leave" -> host.leaveClient(client, connection);
            default -> throw new IllegalArgumentException(verb);
        }
        return null;
    }

    private void connect(int permissionLevel) throws Exception {
        client = new class_310();
        client.field_1690.load(gameDir.resolve("options.txt"));
        connection = new class_634();
        class_638 level = new class_638(class_1937.field_25181);
        // It shows the server's blocks, as the game's chunk and block packets keep them.
        level.ground = pos -> GameCommands.state((String) toServer("block", pos.method_10263(), pos.method_10264(), pos.method_10260()));
        localPlayer = new class_746(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        localPlayer.permissionLevel = permissionLevel;
        Session.fit(client, host, level, localPlayer, connection);
        connection.commandSender = command -> toServer("command", command);
        rider = new Rider(client, localPlayer, new Rider.Server() { // its controls' packets, heard by the server at once
            @Override public void view(float yaw, float pitch) { toServer("view", yaw, pitch); }
            @Override public void jump(int power) { toServer("jump", power); }
            @Override public void inventory() { toServer("inventory"); }
        });
        host.sendToServer(payload -> toServer("payload", payload.method_56479().id().toString(), host.encode(payload, true, false)));
        host.joinClient(client, connection);
        Resources.reload(host.reloadListeners(true), "assets");
        host.registerClientCommands(clientCommands);
        System.out.println("[client] " + name + " joined the world");
    }

    /** The client's copies of the server's entities take on what the server told: spawn, place, synched data, attributes, health, riders, removal. */
    private void track(Object[][] entities) {
        class_638 level = client.field_1687;
        Map<Integer, Object[]> told = new HashMap<>();
        for (Object[] e : entities) {
            int id = (Integer) e[0];
            told.put(id, e);
            class_1297 copy = tracked.get(id);
            if (copy == null) {
                UUID uuid = UUID.fromString((String) e[1]);
                String type = (String) e[2];
                copy = uuid.equals(localPlayer.method_5667()) ? localPlayer : type.startsWith("player:") ? new class_745(level, new GameProfile(uuid, type.substring(7)))
                        : class_7923.field_41177.method_10250(class_2960.method_12829(type)) ? (class_1297) class_7923.field_41177.method_63535(class_2960.method_12829(type)).method_5883(level, class_3730.field_16459) : null;
                if (copy == null) continue; // an entity of a mod this game lacks
                copy.method_5838(id);
                copy.method_5826(uuid);
                tracked.put(id, copy);
                level.method_53875(copy);
                host.clientEntityLoad(copy, level);
            }
            if (!Mirror.drivenHere(copy, localPlayer)) copy.method_5808((Double) e[3], (Double) e[4], (Double) e[5], (Float) e[6], (Float) e[7]);
            Object[] values = (Object[]) e[10];
            for (int i = 0; i < values.length; i++) {
                var changed = values[i] == null ? null : copy.method_5841().take(i, values[i]);
                if (changed != null) copy.method_5674(changed);
            }
            if (copy instanceof class_1309 living && e[12] != null) {
                Map<class_6880<class_1320>, class_1324> attributes = new HashMap<>();
                for (Object[] a : (Object[][]) e[12]) {
                    class_6880<class_1320> attribute = class_5134.BY_ID.get(class_2960.method_12829((String) a[0]));
                    class_1324 instance = new class_1324(attribute, (Double) a[1]);
                    for (Object[] m : (Object[][]) a[2]) instance.method_26835(new class_1322(class_2960.method_12829((String) m[0]), (Double) m[1], class_1322.class_1323.valueOf((String) m[2])));
                    attributes.put(attribute, instance);
                }
                Mirror.attributes(living, attributes);
            }
            if (copy instanceof class_1309 living && (Float) e[9] >= 0) living.method_6033((Float) e[9]);
            if (copy instanceof class_1309 living && e[11] != null) Mirror.effects(living, java.util.Arrays.stream((Object[][]) e[11]) // those of a mod this game lacks are not told
                    .flatMap(f -> class_7923.field_41174.method_10223(class_2960.method_12829((String) f[0])).map(effect -> new class_1293(effect, (Integer) f[1], (Integer) f[2], (Boolean) f[3], true, (Boolean) f[4])).stream()).toList());
        }
        for (var it = tracked.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            class_1297 copy = entry.getValue();
            Object[] e = told.get(entry.getKey());
            if (e == null) {
                it.remove();
                host.clientEntityUnload(copy, level);
                level.method_2945(copy.method_5628(), class_1297.class_5529.field_27002);
                continue;
            }
            class_1297 vehicle = tracked.get((Integer) e[8]);
            if (copy.method_5854() != vehicle) {
                if (vehicle == null) copy.method_5848(); else copy.method_5873(vehicle, true, false);
            }
        }
    }

    private void deliver() { for (Runnable r; (r = arrived.poll()) != null; ) r.run(); }

    private void tick() {
        deliver();
        rider.tick();
        for (class_1297 e : new ArrayList<>(client.field_1687.allEntities())) if (!e.method_5765() && !e.method_31481()) Mirror.tick(e);
        Session.tickClient(client, keyboard, host);
        class_2833 move = Mirror.vehicleMove(localPlayer); // the vehicle it drives moved here: the server hears where
        if (move != null) toServer("vehicle", move.comp_3350().field_1352, move.comp_3350().field_1351, move.comp_3350().field_1350, move.comp_3351(), move.comp_3352(), move.comp_3353());
        rider.sendView();
    }

    /** The client's part of a console line: its own commands, keys, screens. */
    private void line(String line) {
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            if (clientCommands.getRoot().getChild(w[0].substring(1)) == null) { System.out.println("[chat] Unknown command: " + w[0].substring(1)); return; }
            try {
                clientCommands.execute(line.substring(1), () -> client);
            } catch (CommandSyntaxException e) {
                System.out.println("[chat] " + e.getMessage());
            }
            return;
        }
        switch (w[0]) {
            // The held item is used on this client only; the game's client would also send a use
            // packet so that the server uses it too.
            case "use" -> localPlayer.method_6047().method_7913(client.field_1687, localPlayer, class_1268.field_5808);
            case "key" -> Session.pressKey(client, keyboard, w[1], w.length > 2 ? w[2] : "click");
            case "screen" -> screens.print(client.field_1755);
            case "click" -> {
                String text = line.substring(line.indexOf(' ') + 1).strip();
                if (client.field_1755 != null) screens.click(client.field_1755, text);
                else clickChat(text);
            }
            case "config" -> client.method_1507(host.configScreen(client.field_1755));
            case "turn" -> rider.turn(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
            case "look" -> {
                class_1297 mount = Session.nearest(client.field_1687, localPlayer, "com.galvomex.fantasy.entity.FantasyBeast");
                Tooltips.look(host.tooltipPlugins(), mount != null ? mount : localPlayer.method_5854());
            }
            default -> System.out.println("[console] " + w[0] + " is not played as another player (/command, tick, give, use, use-on, attack, look, key, turn, screen, click, config)");
        }
    }

    /** With no screen open, a click lands on the newest chat line's part that reads so and runs a command. */
    private void clickChat(String text) {
        for (class_2561 line : chat) {
            class_2561 part = clickable(line, text.toLowerCase(java.util.Locale.ROOT));
            if (part == null) continue;
            System.out.println("[click] " + part.getString());
            String command = ((class_2558.class_10609) part.method_10866().method_10970()).comp_3509().substring(1);
            if (clientCommands.getRoot().getChild(command.split(" ", 2)[0]) != null) line("/" + command); else toServer("command", command);
            return;
        }
        System.out.println("[click] nothing reads \"" + text + "\"");
    }

    private static class_2561 clickable(class_2561 text, String wanted) {
        if (text.method_10866().method_10970() instanceof class_2558.class_10609 && text.getString().toLowerCase(java.util.Locale.ROOT).contains(wanted)) return text;
        for (class_2561 sibling : text.method_10855()) {
            class_2561 found = clickable(sibling, wanted);
            if (found != null) return found;
        }
        return null;
    }

    private void show() {
        if (client == null) return;
        if (client.field_1755 != shownScreen) {
            shownScreen = client.field_1755;
            System.out.println(shownScreen == null ? "[screen] closed" : "[screen] " + Screens.title(shownScreen));
        }
        screens.hud(client, host);
    }

    /** A boss bar as a client shows it: its name and progress, or that it was removed (no progress). */
    static String bossBar(class_2561 name, Float progress) { return "[bossbar] " + name.getString() + (progress == null ? " removed" : " " + Math.round(progress * 100) + "%"); }

    /** Lines printed under a player's name ("[Bob] [chat] ..."). */
    static final class Named extends OutputStream {
        private final String name;
        private final PrintStream to;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Named(String name, PrintStream to) { this.name = name; this.to = to; }

        @Override public void write(int b) {
            if (b != '\n') { line.write(b); return; }
            to.println("[" + name + "] " + line.toString(StandardCharsets.UTF_8));
            line.reset();
        }
    }
}
