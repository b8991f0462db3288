// Stand-in for the game's own server commands that the mod runs or a player needs: /summon, /kill, /attribute, /time set,
// /weather, /gamerule, /execute in DIM run …, /item replace entity …, /reload. Plain: each takes the words the mod and the jobs use.
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

final class ServerCommands {
    private ServerCommands() {}

    /** The rest of the line, as one argument. */
    static final ArgumentType<String> REST = reader -> { String rest = reader.getRemaining(); reader.setCursor(reader.getString().length()); return rest; };

    static void register(CommandDispatcher<class_2168> commands, Runnable reload) {
        commands.register(op("summon").then(class_2170.method_9244("what", REST).executes(c -> summon(c.getSource(), words(c, "what")))));
        commands.register(op("kill").then(class_2170.method_9244("targets", REST).executes(c -> kill(c.getSource(), c.getArgument("targets", String.class).strip()))));
        commands.register(op("time").then(class_2170.method_9247("set").then(class_2170.method_9244("time", REST).executes(c -> time(c.getSource(), c.getArgument("time", String.class).strip())))));
        commands.register(op("weather").then(class_2170.method_9244("weather", REST).executes(c -> weather(c.getSource(), words(c, "weather")))));
        commands.register(op("gamerule").then(class_2170.method_9244("rule", REST).executes(c -> gamerule(c.getSource(), words(c, "rule")))));
        commands.register(op("execute").then(class_2170.method_9247("in").then(class_2170.method_9244("then", REST).executes(c -> execute(commands, c.getSource(), c.getArgument("then", String.class).strip())))));
        commands.register(op("attribute").then(class_2170.method_9244("what", REST).executes(c -> attribute(c.getSource(), words(c, "what")))));
        commands.register(op("item").then(class_2170.method_9247("replace").then(class_2170.method_9247("entity").then(class_2170.method_9244("what", REST).executes(c -> item(c.getSource(), words(c, "what")))))));
        commands.register(op("reload").executes(c -> { c.getSource().method_9226(() -> class_2561.method_43470("Reloading!"), true); reload.run(); return 1; }));
    }

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> op(String name) {
        return class_2170.method_9247(name).requires(class_2170.method_71774(class_2170.field_31839));
    }

    private static String[] words(CommandContext<class_2168> c, String name) {
        return c.getArgument(name, String.class).strip().split("\\s+");
    }

    private static CommandSyntaxException error(String message) {
        return new CommandSyntaxException(() -> message, message, 0);
    }

    /** {@code summon ID [X Y Z] [{Tags:["…"]}]}: a new entity of that type there (a mob is finalised as a summoned one). */
    private static int summon(class_2168 source, String[] w) throws CommandSyntaxException {
        class_2960 id = class_2960.method_12829(w[0].contains(":") ? w[0] : "minecraft:" + w[0]);
        class_1299<?> type = class_7923.field_41177.method_63535(id);
        if (type == null) throw error("Unknown entity: " + id);
        // Where the command runs from: its entity, else (the server console) the world's spawn.
        class_1297 at = source.method_9228();
        double fromX = at == null ? class_3218.field_25144.method_10263() + 0.5 : at.method_23317(), fromY = at == null ? class_3218.field_25144.method_10264() : at.method_23318(),
                fromZ = at == null ? class_3218.field_25144.method_10260() + 0.5 : at.method_23321();
        // Fewer than three coordinates are ignored here and the entity stands at the source, where
        // the game rejects them.
        double x = w.length > 3 ? coordinate(w[1], fromX) : fromX, y = w.length > 3 ? coordinate(w[2], fromY) : fromY, z = w.length > 3 ? coordinate(w[3], fromZ) : fromZ;
        class_3218 level = source.method_9225();
        class_1297 entity = type.method_5883(level, class_3730.field_16462);
        if (entity == null) throw error("Unable to summon entity");
        // Whole block coordinates stand at the block's centre, as the game reads them.
        entity.method_5814(w.length > 3 && w[1].matches("-?\\d+") ? x + 0.5 : x, y, w.length > 3 && w[3].matches("-?\\d+") ? z + 0.5 : z);
        // Only the Tags list is read from the NBT; any other NBT is dropped, unlike the game's
        // /summon.
        Matcher tags = Pattern.compile("Tags:\\[([^]]*)]").matcher(String.join(" ", w));
        if (tags.find()) for (String tag : tags.group(1).split(",")) if (!tag.isBlank()) entity.method_5780(tag.strip().replace("\"", ""));
        if (entity instanceof class_1308 mob) mob.method_5943(level, level.method_8404(entity.method_24515()), class_3730.field_16462, null);
        level.method_30771(entity);
        source.method_9226(() -> class_2561.method_43470("Summoned new " + entity.method_5477().getString()), true);
        return 1;
    }

    /** A coordinate as typed: a number, or ~ and an offset from {@code from}. */
    static double coordinate(String word, double from) {
        return word.startsWith("~") ? from + (word.length() > 1 ? Double.parseDouble(word.substring(1)) : 0) : Double.parseDouble(word);
    }

    /** {@code kill TARGETS} (as {@link #select} reads them): living targets take the game's kill damage; others are removed. */
    private static int kill(class_2168 source, String selector) throws CommandSyntaxException {
        List<class_1297> targets = select(source, selector);
        for (class_1297 target : targets) {
            if (target instanceof class_1309 living) living.method_64397(source.method_9225(), source.method_9225().method_48963().method_48830(), Float.MAX_VALUE);
            else target.method_31472();
        }
        source.method_9226(() -> class_2561.method_43470(targets.size() == 1 ? "Killed " + targets.get(0).method_5477().getString() : "Killed " + targets.size() + " entities"), true);
        return targets.size();
    }

    /**
     * The entities a target names: a player's name, @s, @p, @a, @e or @n (the nearest), the last two with [type=ID] or
     * [tag=T]; none found is an error, as in the game.
     */
    static List<class_1297> select(class_2168 source, String target) throws CommandSyntaxException {
        String kind = target.length() >= 2 && target.startsWith("@") ? target.substring(0, 2) : "";
        Matcher type = Pattern.compile("type=([a-z0-9_:.-]+)").matcher(target), tag = Pattern.compile("tag=([A-Za-z0-9_.-]+)").matcher(target);
        class_2960 typeId = type.find() ? class_2960.method_12829(type.group(1).contains(":") ? type.group(1) : "minecraft:" + type.group(1)) : null;
        String tagName = tag.find() ? tag.group(1) : null;
        class_1297 self = source.method_9228();
        List<class_1297> found = new ArrayList<>();
        // Only the source's level is searched, unlike the game, whose @a and @e reach every
        // dimension. Of a selector's arguments only type= and tag= are read, and only for @e and
        // @n. A negated type=! or tag=! matches no name, so it filters nothing.
        for (class_1297 e : source.method_9225().allEntities()) {
            if (e.method_31481()) continue;
            if (switch (kind) {
                case "@s" -> e == self;
                case "@p", "@a" -> e instanceof class_1657;
                case "@e", "@n" -> (typeId == null || typeId.equals(class_1299.method_5890(e.method_5864()))) && (tagName == null || e.method_5752().contains(tagName));
                default -> e.method_5477().getString().equals(target) || e.method_5845().equals(target);
            }) found.add(e);
        }
        // With no entity behind the source (the console), nothing is sorted, so @p and @n give the
        // first entity found. The game measures from the source's position instead.
        if (self != null) found.sort(Comparator.comparingDouble(e -> e.method_5858(self)));
        if (found.isEmpty()) throw error("No entity was found");
        return kind.equals("@p") || kind.equals("@n") ? found.subList(0, 1) : found;
    }

    /** {@code attribute TARGET ATTRIBUTE base set VALUE}: the base value of one living entity's attribute (by its id). */
    private static int attribute(class_2168 source, String[] w) throws CommandSyntaxException {
        if (w.length != 5 || !w[2].equals("base") || !w[3].equals("set")) throw error("Expected: attribute TARGET ATTRIBUTE base set VALUE");
        List<class_1297> targets = select(source, w[0]);
        if (targets.size() > 1) throw error("Only one entity is allowed, but the provided selector allows more than one");
        String name = targets.get(0).method_5477().getString();
        var attribute = class_5134.BY_ID.get(class_2960.method_12829(w[1].contains(":") ? w[1] : "minecraft:" + w[1]));
        class_1324 instance = attribute != null && targets.get(0) instanceof class_1309 living ? living.method_5996(attribute) : null;
        if (instance == null) throw error("Entity " + name + " has no attribute " + w[1]);
        double value = Double.parseDouble(w[4]);
        instance.method_6192(value);
        source.method_9226(() -> class_2561.method_43470("Set base value for attribute " + w[1] + " for entity " + name + " to " + value), true);
        return 1;
    }

    /** {@code item replace entity TARGETS armor.head|armor.chest|armor.legs|armor.feet with ITEM}: what living targets wear there (air: nothing). */
    private static int item(class_2168 source, String[] w) throws CommandSyntaxException {
        // Only these four armor slots on living entities are filled, and a count after ITEM is
        // ignored. The game's /item also fills other slots and block containers.
        class_1304 slot = switch (w.length >= 4 && w[2].equals("with") ? w[1] : "") {
            case "armor.head" -> class_1304.field_6169; case "armor.chest" -> class_1304.field_6174;
            case "armor.legs" -> class_1304.field_6172; case "armor.feet" -> class_1304.field_6166;
            default -> throw error("Expected: item replace entity TARGET armor.head|armor.chest|armor.legs|armor.feet with ITEM");
        };
        boolean air = w[3].equals("air") || w[3].equals("minecraft:air");
        class_1799 stack = air ? class_1799.field_8037 : Hands.stack(w[3], 1, null);
        if (stack == null) throw error("Unknown item '" + w[3] + "'");
        List<class_1297> targets = select(source, w[0]).stream().filter(e -> e instanceof class_1309).toList();
        if (targets.isEmpty()) throw error("No targets accepted item into slot " + w[1]);
        for (class_1297 target : targets) ((class_1309) target).method_5673(slot, stack.method_7972());
        String item = air ? "Air" : stack.method_7964().getString();
        source.method_9226(() -> class_2561.method_43470("Replaced a slot on " + targets.size() + " entities with " + item), true);
        return targets.size();
    }

    /** {@code time set day|noon|night|midnight|TICKS}. */
    private static int time(class_2168 source, String value) {
        long time = switch (value) {
            case "day" -> 1000; case "noon" -> 6000; case "night" -> 13000; case "midnight" -> 18000;
            // Only a t suffix is stripped here, so the game's d and s suffixes end in a
            // NumberFormatException in this stub.
            default -> Long.parseLong(value.endsWith("t") ? value.substring(0, value.length() - 1) : value);
        };
        for (class_3218 level : source.method_9211().method_3738()) level.method_29199(time);
        source.method_9226(() -> class_2561.method_43470("Set the time to " + time), true);
        return 1;
    }

    /** {@code weather clear|rain|thunder [SECONDS]}. */
    private static int weather(class_2168 source, String[] w) throws CommandSyntaxException {
        int ticks = w.length > 1 ? Integer.parseInt(w[1]) * 20 : 6000;
        switch (w[0]) {
            case "clear" -> source.method_9225().method_27910(ticks, 0, false, false);
            case "rain" -> source.method_9225().method_27910(0, ticks, true, false);
            case "thunder" -> source.method_9225().method_27910(0, ticks, true, true);
            default -> throw error("Unknown weather " + w[0]);
        }
        source.method_9226(() -> class_2561.method_43470(w[0].equals("clear") ? "Set the weather to clear" : w[0].equals("rain") ? "Set the weather to rain" : "Set the weather to rain & thunder"), true);
        return 1;
    }

    /** {@code gamerule NAME [true|false]}: tells or sets a rule of the game's rules the stand-in holds. */
    private static int gamerule(class_2168 source, String[] w) throws CommandSyntaxException {
        class_1928.class_4313<Boolean> rule = class_1928.byName(w[0]);
        if (rule == null) throw error("Unknown game rule " + w[0]);
        class_1928 rules = source.method_9225().method_64395();
        if (w.length > 1) {
            // Any word but true sets false here, while the game rejects a value that is neither
            // true nor false.
            boolean value = Boolean.parseBoolean(w[1]);
            for (class_3218 level : source.method_9211().method_3738()) level.method_64395().method_76186(rule, value, source.method_9211());
            source.method_9226(() -> class_2561.method_43470("Gamerule " + w[0] + " is now set to: " + value), true);
        } else {
            source.method_9226(() -> class_2561.method_43470("Gamerule " + w[0] + " is currently set to: " + rules.method_76185(rule)), false);
        }
        return 1;
    }

    /** {@code execute in DIM run COMMAND}: the command runs with the source in that dimension's level. */
    private static int execute(CommandDispatcher<class_2168> commands, class_2168 source, String rest) throws CommandSyntaxException {
        String[] parts = rest.split("\\s+", 3);
        if (parts.length < 3 || !parts[1].equals("run")) throw error("Expected: execute in DIMENSION run COMMAND");
        class_3218 level = source.method_9211().method_3847(class_5321.method_29179(class_7924.field_41223, class_2960.method_12829(parts[0])));
        if (level == null) throw error("Unknown dimension " + parts[0]);
        return commands.execute(parts[2], source.method_9227(level));
    }
}
