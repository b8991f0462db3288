// Stand-in for Minecraft's entity argument (intermediary class_2186): only what the mod uses.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Reads a player name or one of the selectors @s, @p, @a; players are looked up when the command runs. */
public class class_2186 implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(() -> "No player was found");
    private static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(() -> "Only one player is allowed, but the provided selector allows more than one");

    private final boolean single;

    private class_2186(boolean single) { this.single = single; }

    public static class_2186 method_9305() { return new class_2186(true); }
    public static class_2186 method_9308() { return new class_2186(false); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only a leading @ and an unquoted word are read here: selector arguments in brackets,
        // which the game parses, are not read in this stub.
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor()) + reader.readUnquotedString();
        if (single && name.equals("@a")) { reader.setCursor(start); throw TOO_MANY.createWithContext(reader); }
        return name;
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        String selector = context.getArgument(name, String.class);
        List<class_3222> found = new ArrayList<>();
        switch (selector) {
            // In this stub @p gives the source's own player; the game picks the player nearest the
            // source's position.
            case "@s", "@p" -> { if (source.method_9228() instanceof class_3222 self) found.add(self); }
            case "@a" -> found.addAll(source.method_9211().method_3760().method_14571());
            default -> { class_3222 player = source.method_9211().method_3760().method_14566(selector); if (player != null) found.add(player); }
        }
        if (found.isEmpty()) throw NO_PLAYER.create();
        return found;
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return method_9312(context, name).iterator().next();
    }
}
