// Stand-in for the server's side of players who join from another game (as on a LAN or a server): their server
// players and connections (the configuration phase, then play, payloads crossing as bytes to the player they are
// sent to), the console's `join`, `as` and `leave` verbs, and the game's /op command.
package standin.game;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2692;
import net.minecraft.class_2833;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_7923;
import net.minecraft.class_8610;

final class Guests {
    private final Host host;
    private final class_1132 server;
    private final class_3218 level;
    private final CommandDispatcher<class_2168> commands;
    private final Wire wire;
    private final Path modJar, gameDir;
    private final Runnable tick;
    private final Map<String, Joined> joined = new LinkedHashMap<>();

    /** A joined player: its server player and connection, and its game (which takes a verb and its arguments). */
    private static final class Joined {
        final class_3222 player;
        final class_3244 connection;
        BiFunction<String, Object, Object> game;
        String place;
        float health;
        Joined(class_3222 player) {
            this.player = player;
            // What the server puts right of the vehicle its client drives reaches that client.
            this.connection = new class_3244(player, packet -> { if (packet instanceof class_2692 move) call("vehicle", move.comp_3350().field_1352, move.comp_3350().field_1351, move.comp_3350().field_1350, move.comp_3351(), move.comp_3352()); });
        }
        Object call(String verb, Object... args) { return game.apply(verb, args); }
    }

    Guests(Host host, class_1132 server, class_3218 level, CommandDispatcher<class_2168> commands, Wire wire, Path modJar, Path gameDir, Runnable tick) {
        this.host = host; this.server = server; this.level = level; this.commands = commands; this.wire = wire; this.modJar = modJar; this.gameDir = gameDir; this.tick = tick;
        // The game's /op: the player becomes an operator, and its client hears of its new level.
        commands.register(class_2170.method_9247("op").requires(class_2170.method_71774(3)).then(class_2170.method_9244("targets", StringArgumentType.word()).executes(c -> {
            Joined guest = joined.get(StringArgumentType.getString(c, "targets"));
            if (guest == null) throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(class_2561.method_43470("No player was found")).create();
            guest.player.permissionLevel = 4;
            guest.call("op", 4);
            c.getSource().method_9226(() -> class_2561.method_43470("Made " + guest.player.method_7334().name() + " a server operator"), true);
            return 1;
        })));
        listed(class_310.method_1551().field_1724.method_7334(), true);
        host.sendRemote(to -> {
            for (Joined guest : joined.values()) if (guest.player == to) return payload -> guest.call("payload", payload.method_56479().id().toString(), host.encode(payload, true, true));
            return null; // the console's player
        });
    }

    /** {@code join NAME [JAR|none]}, {@code as NAME LINE}, {@code leave NAME}. */
    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        if (w.length < 2) { System.out.println("[console] " + w[0] + " needs a player's name"); return; }
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 ? w[2] : null);
            case "leave" -> leave(w[1]);
            default -> as(w[1], w.length > 2 ? w[2] : "");
        }
    }

    private void join(String name, String jar) throws Exception {
        if (joined.containsKey(name)) { System.out.println("[join] " + name + " is already in the game"); return; }
        Path theirJar = jar == null ? modJar : jar.equals("none") ? null : Path.of(jar).toAbsolutePath();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        Path dir = gameDir.resolve("players").resolve(name);
        Files.createDirectories(dir);
        Joined guest = new Joined(new class_3222(server, level, profile));
        guest.game = standin.launch.Remote.start(host.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT), theirJar, dir, name, (verb, args) -> fromClient(guest, verb, (Object[]) args));
        class_8610 configuration = new class_8610(server, profile);
        configuration.clientReceives = type -> (Boolean) guest.call("receives", type.id().toString());
        class_2561 refused = host.configure(server, configuration, (payload, answer) -> {
            for (Object[] a : (Object[][]) guest.call("configure", payload.method_56479().id().toString(), host.encode(payload, false, true))) {
                if (a[0] == null) configuration.method_52396(Texts.read((String) a[1])); // the client refused the server
                else answer.accept(host.decode((String) a[0], (byte[]) a[1], false, false));
            }
        });
        if (refused != null) {
            System.out.println("[server] " + name + " lost connection: " + refused.getString());
            guest.call("disconnected", Texts.write(refused));
            return;
        }
        class_3222 player = guest.player;
        player.method_5814(0.5, 64, 0.5); // a new player starts at the world's spawn
        player.messages = message -> guest.call("chat", Texts.write(message));
        player.overlay = message -> guest.call("overlay", Texts.write(message));
        player.bossBar = (bar, progress) -> guest.call("bossbar", Texts.write(bar), progress);
        player.menuOpened = (menu, title, data) -> guest.call("menu", class_7923.field_41187.method_10221(menu.method_17358()).toString(), menu.field_7763, Texts.write(title), data);
        joined.put(name, guest);
        level.method_8649(player);
        server.method_3760().add(player);
        guest.call("join", player.permissionLevel);
        listed(profile, true);
        guest.call("listed", class_310.method_1551().field_1724.method_7334().id().toString(), class_310.method_1551().field_1724.method_7334().name(), true);
        joined.forEach((other, g) -> { if (g != guest) guest.call("listed", g.player.method_5667().toString(), other, true); });
        host.joinServer(server, player, guest.connection);
        System.out.println("[server] " + name + " joined the game");
    }

    private void leave(String name) {
        Joined guest = joined.remove(name);
        if (guest == null) { System.out.println("[leave] no player " + name); return; }
        guest.call("leave");
        listed(guest.player.method_7334(), false);
        host.leaveServer(server, guest.connection);
        server.method_3760().remove(guest.player);
        guest.player.method_5650(class_1297.class_5529.field_26999);
        guest.player.disconnect();
        System.out.println("[server] " + name + " left the game");
    }

    void leaveAll() { new ArrayList<>(joined.keySet()).forEach(this::leave); }

    /** A console line played by that player: the server's part here, its client's part in its game. */
    private void as(String name, String line) throws Exception {
        Joined guest = joined.get(name);
        if (guest == null) { System.out.println("[as] no player " + name); return; }
        if (line.startsWith("tick")) { String[] w = line.split("\\s+"); for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick.run(); return; }
        class_3222 player = guest.player;
        PrintStream out = System.out;
        System.setOut(new PrintStream(new standin.game.Guest.Named(name, out), true, StandardCharsets.UTF_8)); // what the server shows this player
        try {
            String[] w = line.split("\\s+");
            if (line.startsWith("/") && commands.getRoot().getChild(w[0].substring(1)) != null) command(guest, line.substring(1));
            else switch (w[0]) {
                case "give" -> Session.give(player, w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1, null);
                case "use-on" -> {
                    class_1297 target = Session.nearest(level, player, null);
                    if (target == null) { System.out.println("[use-on] nothing within reach"); return; }
                    System.out.println("[use-on] " + target.method_5477().getString() + " at " + Session.where(target));
                    class_243 at = Rider.clickPoint(player, target); // the point clicked on goes first, as the game sends it
                    guest.call("use-on", target.method_5628(), at.field_1352, at.field_1351, at.field_1350);
                    Rider.click(player, target, at);
                }
                case "attack" -> {
                    if ((Boolean) guest.call("attack")) { System.out.println("[attack] taken by the mod"); return; }
                    class_1297 target = Session.nearest(level, player, null);
                    if (target == null) { System.out.println("[attack] nothing within reach"); return; }
                    System.out.println("[attack] " + target.method_5477().getString());
                    player.method_7324(target);
                }
                case "use" -> { guest.call("line", line); player.method_6047().method_7913(level, player, class_1268.field_5808); }
                default -> guest.call("line", line);
            }
        } finally {
            System.setOut(out);
        }
    }

    /** The player list of every client (the console's and the joined players') takes in or drops a player. */
    private void listed(GameProfile profile, boolean in) {
        if (in) class_310.method_1551().connection.add(new class_640(profile)); else class_310.method_1551().connection.remove(profile.id());
        joined.values().forEach(g -> g.call("listed", profile.id().toString(), profile.name(), in));
    }

    /** A chat command the player's client sent; its refusal shows in that player's chat. */
    private void command(Joined guest, String command) {
        try {
            commands.execute(command, new class_2168(server, level, guest.player, guest.player.permissionLevel, message -> guest.player.method_7353(message, false)));
        } catch (CommandSyntaxException e) {
            guest.player.method_7353(class_2561.method_43470(e.getMessage()), false);
        }
    }

    /** What a joined player's game sent: payloads, chat commands for the server, its controls (view, riding jump, inventory
     *  key), where the vehicle it drives went; and the blocks its client asks for. */
    private Object fromClient(Joined guest, String verb, Object[] args) {
        switch (verb) {
            case "payload" -> wire.toServer(host.decode((String) args[0], (byte[]) args[1], true, false), p -> host.receiveServer(guest.player, p));
            case "command" -> command(guest, (String) args[0]);
            case "view" -> Rider.face(guest.player, (Float) args[0], (Float) args[1]);
            case "jump" -> Rider.jumped(guest.player, (Integer) args[0]);
            case "inventory" -> Rider.inventory(guest.player);
            case "block" -> { return GameCommands.describe(level.method_8320(new class_2338((Integer) args[0], (Integer) args[1], (Integer) args[2]))); }
            case "vehicle" -> guest.connection.method_12078(new class_2833(new class_243((Double) args[0], (Double) args[1], (Double) args[2]), (Float) args[3], (Float) args[4], (Boolean) args[5]));
            default -> throw new IllegalArgumentException(verb);
        }
        return null;
    }

    /** What a joined player's client tracks: the server's entities and players, as the game's entity packets tell them. */
    private void track(Joined guest) {
        List<Object[]> entities = new ArrayList<>();
        for (class_1297 e : level.allEntities()) {
            if (e.method_31481()) continue;
            String type = e instanceof class_3222 p ? "player:" + p.method_7334().name() : String.valueOf(class_7923.field_41177.method_10221(e.method_5864()));
            // The player hears of its own effects and its vehicle's: id, duration, amplifier, ambient, icon.
            Object[][] effects = e instanceof class_1309 living && (e == guest.player || e == guest.player.method_5854()) ? living.method_6026().stream()
                    .map(f -> new Object[] {f.method_5579().method_40230().get().method_29177().toString(), f.method_5584(), f.method_5578(), f.method_5591(), f.method_5592()}).toArray(Object[][]::new) : null;
            // Its attributes: id, base value, modifiers (id, amount, operation).
            Object[][] attributes = e instanceof class_1309 living ? living.attributeInstances().values().stream().map(a -> new Object[] {a.method_6198().method_40230().get().method_29177().toString(), a.method_6201(),
                    a.modifiers().stream().map(m -> new Object[] {m.comp_2447().toString(), m.comp_2449(), m.comp_2450().name()}).toArray(Object[][]::new)}).toArray(Object[][]::new) : null;
            entities.add(new Object[] {e.method_5628(), e.method_5667().toString(), type, e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_36455(),
                    e.method_5854() == null ? -1 : e.method_5854().method_5628(), e instanceof class_1309 living ? living.method_6032() : -1F, e.method_5841().values(), effects, attributes});
        }
        guest.call("track", (Object) entities.toArray(Object[][]::new));
    }

    /** Their clients' ticks follow the console's. */
    void tick() {
        for (Joined guest : joined.values()) {
            track(guest);
            guest.call("tick");
            int[] keys = (int[]) guest.call("keys"); // forward, sideways, sneak: the player's moves as its client sends them
            class_3222 player = guest.player;
            player.method_5660(keys[2] == 1);
            if (player.method_5715() && player.method_5765()) player.method_5848();
            if (player.method_5854() == null && (keys[0] != 0 || keys[1] != 0)) {
                double yaw = Math.toRadians(player.method_36454()), x = keys[1] * 0.2, z = keys[0] * 0.2;
                player.method_5814(player.method_23317() + x * Math.cos(yaw) - z * Math.sin(yaw), player.method_23318(), player.method_23321() + z * Math.cos(yaw) + x * Math.sin(yaw));
            }
            player.method_24830(player.method_5854() == null);
        }
    }

    /** What arrived for their clients is handled. */
    void exchange() { joined.values().forEach(g -> { track(g); g.call("deliver"); }); }

    /** What changed for each player: its game's screen and HUD, and where its server player is. */
    void show() {
        joined.forEach((name, guest) -> {
            guest.call("show");
            class_3222 player = guest.player;
            String place = Session.where(player) + (player.method_5854() == null ? "" : " riding " + player.method_5854().method_5477().getString());
            if (!Objects.equals(place, guest.place)) {
                guest.place = place;
                System.out.println("[" + name + "] [player] at " + place);
            }
            if (player.method_6032() != guest.health) {
                guest.health = player.method_6032();
                System.out.println("[" + name + "] [health] " + guest.health); // the health bar its client shows
            }
        });
    }
}
