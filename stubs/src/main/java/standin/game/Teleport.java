// Stand-in for the game's /tp command: moves players or entities to a place (X Y Z, each may be ~relative) or to an
// entity. Targets as the game's other commands read them (ServerCommands.select).
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2561;

/**
 * Each target leaves any vehicle and has its motion cleared before its client copy follows. Unlike
 * the game's /tp, which also takes a yaw and pitch after the coordinates, five or more words are
 * refused here as an incorrect argument.
 */
final class Teleport {
    private Teleport() {}

    /** Registers /tp (and /teleport); the client's copy of each moved entity (copyOf) is moved with it. */
    static void register(CommandDispatcher<class_2168> dispatcher, UnaryOperator<class_1297> copyOf) {
        Consumer<class_1297> moved = e -> {
            class_1297 copy = copyOf.apply(e);
            if (copy != null) copy.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_36455());
        };
        for (String name : List.of("tp", "teleport")) {
            dispatcher.register(LiteralArgumentBuilder.<class_2168>literal(name).then(RequiredArgumentBuilder.<class_2168, String>argument("args", ServerCommands.REST)
                    .executes(context -> run(context.getSource(), context.getArgument("args", String.class).strip().split("\\s+"), moved))));
        }
    }

    private static int run(class_2168 source, String[] args, Consumer<class_1297> moved) throws CommandSyntaxException {
        boolean place = args.length == 3 || args.length == 4;
        List<class_1297> targets = args.length == 3 ? List.of(source.method_9207()) : ServerCommands.select(source, args[0]);
        if (!place && args.length != 1 && args.length != 2) throw new CommandSyntaxException(() -> "Incorrect argument for command", String.join(" ", args), 0);
        class_1297 to = place ? null : ServerCommands.select(source, args[args.length - 1]).get(0);
        for (class_1297 e : targets) {
            if (e.method_5765()) e.method_5848();
            if (place) {
                int at = args.length - 3;
                e.method_5814(ServerCommands.coordinate(args[at], e.method_23317()), ServerCommands.coordinate(args[at + 1], e.method_23318()), ServerCommands.coordinate(args[at + 2], e.method_23321()));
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
}
