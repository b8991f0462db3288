// Stand-in for Minecraft's options (intermediary class_315): only what the mod uses.
package net.minecraft;

/** The vanilla key bindings (every binding, the mod's included, in field_1839) and the few settings the mod reads. */
public class class_315 {
    private static final class_304.class_11900 MOVEMENT = category("movement"), GAMEPLAY = category("gameplay"),
            INVENTORY = category("inventory"), MULTIPLAYER = category("multiplayer");

    public final class_304 field_1894 = new class_304("key.forward", 87, MOVEMENT);
    public final class_304 field_1913 = new class_304("key.left", 65, MOVEMENT);
    public final class_304 field_1881 = new class_304("key.back", 83, MOVEMENT);
    public final class_304 field_1849 = new class_304("key.right", 68, MOVEMENT);
    public final class_304 field_1903 = new class_304("key.jump", 32, MOVEMENT);
    public final class_304 field_1832 = new class_304("key.sneak", 340, MOVEMENT);
    public final class_304 field_1867 = new class_304("key.sprint", 341, MOVEMENT);
    public final class_304 field_1822 = new class_304("key.inventory", 69, INVENTORY);
    public final class_304 field_1890 = new class_304("key.chat", 84, MULTIPLAYER);
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, GAMEPLAY);
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, GAMEPLAY);
    public final class_304 field_1824 = new class_304("key.togglePerspective", 294, category("misc"));
    public final class_304 field_63470 = new class_304("key.debug.options", class_3675.field_16237.value(), class_304.class_11900.field_63465);
    public final class_304 field_63471 = new class_304("key.debug.modifier", class_3675.field_16237.value(), class_304.class_11900.field_63465);
    /** The hotbar keys 1 to 9, each selecting its hotbar slot. */
    public final class_304[] field_1852 = java.util.stream.IntStream.rangeClosed(1, 9).mapToObj(n -> new class_304("key.hotbar." + n, 48 + n, INVENTORY)).toArray(class_304[]::new);
    /** Every binding, the mod's (made before the options) included. */
    public class_304[] field_1839 = class_304.all();
    public boolean field_1842;
    private class_5498 perspective = class_5498.field_26664;
    private final Value<Double> screenEffects = new Value<>(1.0), fovEffects = new Value<>(1.0);
    private final Value<class_4061> attackIndicator = new Value<>(class_4061.field_18153);

    public class_5498 method_31044() { return perspective; }
    public void method_31043(class_5498 perspective) { this.perspective = perspective; }
    private java.nio.file.Path file;
    /** The resource packs switched on ("file/NAME" for the game folder's resourcepacks/NAME). */
    public final java.util.List<String> resourcePacks = new java.util.ArrayList<>();

    /** Reads the key bindings, resource packs and view sliders from options.txt ("key_ID:KEYNAME" lines), as the game does at start. */
    public void load(java.nio.file.Path file) throws java.io.IOException {
        this.file = file;
        if (!java.nio.file.Files.exists(file)) return;
        // Only resource packs, the two effect scales and key lines are read here, while Minecraft
        // reads every other setting from the same file too.
        for (String line : java.nio.file.Files.readAllLines(file)) {
            String[] kv = line.split(":", 2);
            if (kv[0].equals("resourcePacks") && kv.length == 2) com.google.gson.JsonParser.parseString(kv[1]).getAsJsonArray().forEach(pack -> resourcePacks.add(pack.getAsString()));
            if (kv[0].equals("screenEffectScale") && kv.length == 2) screenEffects.value = Double.parseDouble(kv[1]);
            if (kv[0].equals("fovEffectScale") && kv.length == 2) fovEffects.value = Double.parseDouble(kv[1]);
            if (kv.length < 2 || !kv[0].startsWith("key_")) continue;
            for (class_304 key : field_1839) if (key.method_1431().equals(kv[0].substring(4))) key.method_1422(key(kv[1]));
        }
        class_304.method_1426();
    }

    private static class_3675.class_306 key(String name) { return class_3675.method_15981(name); }

    /** Saves the key bindings, resource packs and view sliders to options.txt. */
    public void method_1640() {
        // Nothing is written until load has named the file, while Minecraft's options know their
        // file from the start.
        if (file == null) return;
        StringBuilder out = new StringBuilder("resourcePacks:" + new com.google.gson.Gson().toJson(resourcePacks) + "\nscreenEffectScale:" + screenEffects.value + "\nfovEffectScale:" + fovEffects.value + "\n");
        // Only these lines are written, so any other setting already in options.txt is lost on
        // save, while Minecraft writes all its settings back.
        for (class_304 key : field_1839) out.append("key_").append(key.method_1431()).append(':').append(key.getKey().method_1441()).append('\n');
        try { java.nio.file.Files.writeString(file, out); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public Value<Double> method_42453() { return screenEffects; }
    public Value<Double> method_42454() { return fovEffects; }
    public Value<class_4061> method_42565() { return attackIndicator; }

    private static class_304.class_11900 category(String name) { return new class_304.class_11900(class_2960.method_60656(name)); }

    /** One setting's value. */
    public static final class Value<T> {
        private T value;

        Value(T value) { this.value = value; }

        public T method_41753() { return value; }
    }
}
