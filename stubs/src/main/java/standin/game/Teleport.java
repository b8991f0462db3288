// Stand-in for the game's /tp command: moves players or entities to a place (X Y Z, each may be ~relative) or to an
// entity. Targets: a player's name, @s, @p, @a, @e or @n (the nearest), the last two with an optional [type=ID].
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2168;
import net.minecraft.class_2561;

final class Teleport {
    private Teleport() {}

    /** Registers /tp (and /teleport); the client's copy of each moved entity (copyOf) is moved with it. */
    static void register(CommandDispatcher<class_2168> dispatcher, UnaryOperator<class_1297> copyOf) {
        Consumer<class_1297> moved = e -> {
            class_1297 copy = copyOf.apply(e);
            if (copy != null) copy.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_36455());
        };
        for (String name : List.of("tp", "teleport")) {
            dispatcher.register(LiteralArgumentBuilder.<class_2168>literal(name).then(RequiredArgumentBuilder.<class_2168, String>argument("args", REST)
                    .executes(context -> run(context.getSource(), context.getArgument("args", String.class).strip().split("\\s+"), moved))));
        }
    }

    /** The rest of the line, read as one argument. */
    private static final ArgumentType<String> REST = (StringReader reader) -> {
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    };

    private static int run(class_2168 source, String[] args, Consumer<class_1297> moved) throws CommandSyntaxException {
        boolean place = args.length == 3 || args.length == 4;
        List<class_1297> targets = args.length == 3 ? List.of(source.method_9207()) : select(source, args[0]);
        if (!place && args.length != 1 && args.length != 2) throw new CommandSyntaxException(() -> "Incorrect argument for command", String.join(" ", args), 0);
        class_1297 to = place ? null : select(source, args[args.length - 1]).get(0);
        for (class_1297 e : targets) {
            if (e.method_5765()) e.method_5848();
            if (place) {
                int at = args.length - 3;
                e.method_5814(coordinate(args[at], e.method_23317()), coordinate(args[at + 1], e.method_23318()), coordinate(args[at + 2], e.method_23321()));
            } else {
                e.method_5814(to.method_23317(), to.method_23318(), to.method_23321());
            }
            e.method_18800(0, 0, 0);
            e.method_38785();
            moved.accept(e);
        }
        String who = targets.size() == 1 ? targets.get(0).method_5477().getString() : targets.size() + " entities";
        source.method_9226(() -> class_2561.method_43470("Teleported " + who + " to " + (place
                ? String.format(Locale.ROOT, "%.1f, %.1f, %.1f", targets.get(0).method_23317(), targets.get(0).method_23318(), targets.get(0).method_23321())
                : to.method_5477().getString())), true);
        return targets.size();
    }

    private static double coordinate(String text, double from) {
        if (text.startsWith("~")) return from + (text.length() == 1 ? 0 : Double.parseDouble(text.substring(1)));
        return Double.parseDouble(text);
    }

    /** The entities a target names; none found is an error, as in the game. */
    private static List<class_1297> select(class_2168 source, String target) throws CommandSyntaxException {
        List<class_1297> all = new ArrayList<>(source.method_9225().allEntities());
        String kind = target.length() >= 2 && target.startsWith("@") ? target.substring(0, 2) : "";
        String type = target.matches("@[en]\\[type=[^]]+]") ? target.substring(8, target.length() - 1) : null;
        List<class_1297> found = new ArrayList<>(switch (kind) {
            case "@s" -> source.method_9228() == null ? List.<class_1297>of() : List.of(source.method_9228());
            case "@p", "@a" -> all.stream().filter(e -> e instanceof net.minecraft.class_1657).toList();
            case "@e", "@n" -> all.stream().filter(e -> type == null || String.valueOf(class_1299.method_5890(e.method_5864())).equals(type.contains(":") ? type : "minecraft:" + type)).toList();
            default -> all.stream().filter(e -> e.method_5477().getString().equals(target) || e.method_5845().equals(target)).toList();
        });
        class_1297 self = source.method_9228();
        if (self != null) found.sort(Comparator.comparingDouble(e -> e.method_5858(self)));
        if (found.isEmpty()) throw new CommandSyntaxException(() -> "No entity was found", target, 0);
        return kind.equals("@p") || kind.equals("@n") ? found.subList(0, 1) : found;
    }
}
