// Stand-in for Minecraft's UUID argument (intermediary class_5242): only what the mod uses.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;

public class class_5242 implements ArgumentType<UUID> {
    public static class_5242 method_27643() { return new class_5242(); }

    public static UUID method_27645(CommandContext<class_2168> context, String name) { return context.getArgument(name, UUID.class); }

    @Override public UUID parse(StringReader reader) throws CommandSyntaxException {
        // Unlike Minecraft, which reads only hex digits and dashes, this stub reads every letter,
        // digit and dash.
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(() -> "Invalid UUID").createWithContext(reader);
        }
    }
}
