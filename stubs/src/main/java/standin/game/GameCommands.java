// Stand-in for the game's own block commands: /setblock X Y Z BLOCK and /fill X1 Y1 Z1 X2 Y2 Z2 BLOCK (coordinates whole,
// or ~ relative to who runs them; a block id with its state properties, as in fantasy:blossom_berry_bush[age=3]).
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.stream.Collectors;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

final class GameCommands {
    private GameCommands() { }

    /** A coordinate as typed: a whole number, or ~ and an offset from who runs the command. */
    private record Coordinate(boolean relative, int value) {
        int resolve(int from) { return relative ? from + value : value; }
    }

    /**
     * Only whole numbers and ~ offsets are read here, while the game's own coordinate argument
     * also takes decimals and ^ local coordinates.
     */
    private static final ArgumentType<Coordinate> COORDINATE = reader -> {
        boolean relative = reader.canRead() && reader.peek() == '~';
        if (relative) reader.skip();
        return new Coordinate(relative, relative && (!reader.canRead() || reader.peek() == ' ') ? 0 : reader.readInt());
    };

    private static final ArgumentType<class_2680> BLOCK = GameCommands::parseState;

    static void register(CommandDispatcher<class_2168> commands) {
        commands.register(class_2170.method_9247("setblock").requires(class_2170.method_71774(class_2170.field_31839))
                .then(position("", class_2170.method_9244("block", BLOCK).executes(c -> {
                    class_2338 pos = pos(c, "");
                    // This only sets the state with flag 2; the game's /setblock also takes a
                    // replace, destroy or keep mode and updates the neighbours after placing.
                    if (!c.getSource().method_9225().method_8652(pos, c.getArgument("block", class_2680.class), 2))
                        throw new CommandSyntaxException(() -> "Could not set the block");
                    c.getSource().method_9226(() -> class_2561.method_43470("Changed the block at " + pos.method_23854()), true);
                    return 1;
                }))));
        commands.register(class_2170.method_9247("fill").requires(class_2170.method_71774(class_2170.field_31839))
                .then(position("1", position("2", class_2170.method_9244("block", BLOCK).executes(c -> {
                    class_2338 from = pos(c, "1"), to = pos(c, "2");
                    class_2680 state = c.getArgument("block", class_2680.class);
                    int filled = 0;
                    // This puts no cap on the volume, while the game's /fill refuses a region
                    // larger than its block limit.
                    for (class_2338 pos : class_2338.method_10097(from, to))
                        if (c.getSource().method_9225().method_8652(pos, state, 2)) filled++;
                    int count = filled;
                    c.getSource().method_9226(() -> class_2561.method_43470("Successfully filled " + count + " block(s)"), true);
                    return count;
                })))));
    }

    /** The arguments xN yN zN, then what follows them. */
    private static ArgumentBuilder<class_2168, ?> position(String n, ArgumentBuilder<class_2168, ?> then) {
        return class_2170.method_9244("x" + n, COORDINATE).then(class_2170.method_9244("y" + n, COORDINATE).then(class_2170.method_9244("z" + n, COORDINATE).then(then)));
    }

    private static class_2338 pos(CommandContext<class_2168> c, String n) {
        var entity = c.getSource().method_9228();
        // When no entity runs the command, ~ counts from 0 0 0 in this stub; the game counts from
        // the command source's own position instead.
        class_2338 at = entity == null ? new class_2338(0, 0, 0) : class_2338.method_49637(entity.method_23317(), entity.method_23318(), entity.method_23321());
        return new class_2338(c.getArgument("x" + n, Coordinate.class).resolve(at.method_10263()),
                c.getArgument("y" + n, Coordinate.class).resolve(at.method_10264()), c.getArgument("z" + n, Coordinate.class).resolve(at.method_10260()));
    }

    /** A block id (minecraft: when it has no namespace) and optionally [name=value,...] for its state's properties. */
    private static class_2680 parseState(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        String typed = reader.getString().substring(start, reader.getCursor());
        class_2248 block = block(typed);
        if (block == null) throw error(reader, start, "Unknown block type '" + typed + "'");
        class_2680 state = block.method_9564();
        if (!reader.canRead() || reader.peek() != '[') return state;
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            int at = reader.getCursor();
            String name = reader.readUnquotedString();
            class_2769<?> property = block.method_9595().method_11663(name);
            if (property == null) throw error(reader, at, "Block " + typed + " does not accept '" + name + "' property");
            if (!reader.canRead() || reader.peek() != '=') throw error(reader, reader.getCursor(), "Expected value for property '" + name + "' on block " + typed);
            reader.skip();
            at = reader.getCursor();
            String value = reader.readUnquotedString();
            // A property named twice here simply takes its later value, whereas the game's block
            // argument rejects the repeat.
            state = with(state, property, value);
            if (state == null) throw error(reader, at, "Block " + typed + " does not accept '" + value + "' for " + name + " property");
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw error(reader, reader.getCursor(), "Expected closing ] for block state properties");
        reader.skip();
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value).map(v -> state.method_11657(property, v)).orElse(null);
    }

    /** The block by its id; the stand-in game holds only the vanilla blocks the mod names in code, any other is a plain one. */
    static class_2248 block(String typed) {
        class_2960 id = class_2960.method_12829(typed.contains(":") ? typed : "minecraft:" + typed);
        if (id == null) return null;
        // The game's block registry is frozen once started, so an unknown id is an error there
        // rather than a new plain block.
        if (!class_7923.field_41175.method_10250(id) && id.method_12836().equals("minecraft"))
            class_7923.field_41175.addEntry(class_5321.method_29179(class_7924.field_41254, id), new class_2248(class_4970.class_2251.method_9637()));
        return class_7923.field_41175.method_63535(id);
    }

    /** A state as {@link #describe} writes it, read back. */
    static class_2680 state(String described) {
        try { return parseState(new StringReader(described)); } catch (CommandSyntaxException e) { throw new IllegalArgumentException(e); }
    }

    /** A state as the game writes it: the block's id and its properties, fantasy:blossom_berry_bush[age=3]. */
    static String describe(class_2680 state) {
        String id = String.valueOf(class_7923.field_41175.method_10221(state.method_26204()));
        if (state.method_11656().isEmpty()) return id;
        return id + state.method_11656().entrySet().stream().map(e -> e.getKey().method_11899() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]"));
    }

    private static CommandSyntaxException error(StringReader reader, int at, String message) {
        return new CommandSyntaxException(() -> message, reader.getString(), at);
    }
}
