// Stand-in for the game's text components on the wire: a text (its content, arguments, click command and appended
// texts) written as JSON on one side and read back on the other, in the other game's own classes.
package standin.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Only a text's content, arguments, click command and appended texts cross; its colour and other
 * style are dropped, which the game's own text serialization keeps. A click command is written as
 * a flat run_command or suggest_command key, not as the game's click event object.
 */
final class Texts {
    private Texts() {}

    static String write(class_2561 text) { return json(text).toString(); }

    static class_2561 read(String json) { return text(JsonParser.parseString(json).getAsJsonObject()); }

    private static JsonObject json(class_2561 text) {
        JsonObject out = new JsonObject();
        class_2561.Content content = text.content();
        if (content.key() == null) out.addProperty("text", content.literal());
        else if (content.keybind()) out.addProperty("keybind", content.key());
        else {
            out.addProperty("translate", content.key());
            if (content.fallback() != null) out.addProperty("fallback", content.fallback());
            JsonArray args = new JsonArray();
            for (Object arg : content.args()) { if (arg instanceof class_2561 t) args.add(json(t)); else args.add(String.valueOf(arg)); }
            out.add("with", args);
        }
        if (text.method_10866().method_10970() instanceof class_2558.class_10609 run) out.addProperty("run_command", run.comp_3509());
        if (text.method_10866().method_10970() instanceof class_2558.class_10610 suggest) out.addProperty("suggest_command", suggest.comp_3510());
        JsonArray extra = new JsonArray();
        text.method_10855().forEach(sibling -> extra.add(json(sibling)));
        if (!extra.isEmpty()) out.add("extra", extra);
        return out;
    }

    private static class_2561 text(JsonObject in) {
        class_5250 out;
        if (in.has("text")) out = class_2561.method_43470(in.get("text").getAsString());
        else if (in.has("keybind")) out = class_2561.method_43472(in.get("keybind").getAsString());
        else {
            JsonArray with = in.getAsJsonArray("with");
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = with.get(i).isJsonObject() ? text(with.get(i).getAsJsonObject()) : with.get(i).getAsString();
            out = class_2561.method_48322(in.get("translate").getAsString(), in.has("fallback") ? in.get("fallback").getAsString() : null, args);
        }
        if (in.has("run_command")) out.method_27694(s -> s.method_10958(new class_2558.class_10609(in.get("run_command").getAsString())));
        if (in.has("suggest_command")) out.method_27694(s -> s.method_10958(new class_2558.class_10610(in.get("suggest_command").getAsString())));
        if (in.has("extra")) for (JsonElement sibling : in.getAsJsonArray("extra")) out.method_10852(text(sibling.getAsJsonObject()));
        return out;
    }
}
