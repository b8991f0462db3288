// Stand-in for Minecraft's commands (intermediary class_2170): only what the mod uses.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

/** The server's command dispatcher and the helpers that build its nodes. */
public class class_2170 {
    /** The operator (game master) permission level. */
    public static final int field_31839 = 2;

    /** Which servers a command registration is for (field_25419: all of them). */
    public enum class_5364 { field_25419 }

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
    public static Predicate<class_2168> method_71774(int level) { return source -> source.permissionLevel >= level; }

    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }

    /** Runs a command line (a leading slash is dropped); failures go to the source as errors. */
    public void method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }
}
