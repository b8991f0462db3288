// Stand-in for Minecraft's id argument (intermediary class_2232): only what the mod uses.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads a namespace:path id. */
public class class_2232 implements ArgumentType<class_2960> {
    public static class_2232 method_9441() { return new class_2232(); }
    public static class_2960 method_9443(CommandContext<class_2168> context, String name) { return context.getArgument(name, class_2960.class); }

    @Override public class_2960 parse(StringReader reader) throws CommandSyntaxException {
        // This stub takes everything up to the next space, while the game stops at the first
        // character an id cannot hold.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        class_2960 id = class_2960.method_12829(text);
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException(() -> "Invalid id: " + text, reader.getString(), start);
        }
        return id;
    }
}
