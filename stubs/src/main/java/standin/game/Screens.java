// Stand-in for what the game draws for the player: the open screen's texts and buttons, the HUD's texts, sprites and fills, action-bar
// messages, titles, chat and toasts, printed as lines; and the mouse that clicks a screen's button, text or point.
package standin.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_368;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class Screens {
    private final List<class_368> toastsShown = new ArrayList<>();
    private List<String> hudShown = List.of(), hudDrawn = List.of();

    static String title(class_437 screen) {
        String title = screen.title() == null ? "" : screen.title().getString();
        return (title.isEmpty() ? "" : title + " ") + "(" + screen.getClass().getSimpleName() + ")";
    }

    void print(class_437 screen) {
        if (screen == null) { System.out.println("[screen] none open"); return; }
        System.out.println("[screen] " + title(screen));
        class_332 graphics = new class_332(screen.field_22789, screen.field_22790);
        screen.method_25394(graphics, -1, -1, 0);
        graphics.texts().stream().filter(t -> !t.isBlank()).forEach(t -> System.out.println("  " + t));
        for (class_339 widget : screen.children()) {
            if (widget.field_22764) System.out.println("  [" + label(widget) + "]" + (widget.field_22763 ? "" : " (inactive)"));
        }
    }

    /** Clicks that point ("X Y"), else the button with that label or where that text is drawn (the mod draws its buttons' labels
     *  itself): the first, in the screen's order (its buttons, then its texts), that reads it exactly, else the first that holds it. */
    void click(class_437 screen, String text) {
        if (screen == null) { System.out.println("[click] no screen open"); return; }
        class_332 graphics = new class_332(screen.field_22789, screen.field_22790);
        screen.method_25394(graphics, -1, -1, 0); // the frame the player sees before clicking
        if (text.matches("-?[\\d.]+ -?[\\d.]+")) { // a point of the screen, as `screen` gives the slots' places
            System.out.println("[click] at " + text);
            press(screen, Double.parseDouble(text.split(" ")[0]), Double.parseDouble(text.split(" ")[1]));
            return;
        }
        List<class_332.Drawn> reads = new ArrayList<>(); // what reads what, and the point to press it at
        for (class_339 widget : screen.children()) {
            if (widget.field_22764) reads.add(new class_332.Drawn(label(widget), widget.method_46426() + 1, widget.method_46427() + 1));
        }
        for (class_332.Drawn drawn : graphics.drawn()) reads.add(new class_332.Drawn(drawn.text().strip(), drawn.x() + 2, drawn.y() + 2));
        String wanted = text.toLowerCase(Locale.ROOT);
        class_332.Drawn at = reads.stream().filter(r -> r.text().toLowerCase(Locale.ROOT).equals(wanted)).findFirst()
                .or(() -> reads.stream().filter(r -> r.text().toLowerCase(Locale.ROOT).contains(wanted)).findFirst()).orElse(null);
        if (at == null) { System.out.println("[click] nothing reads \"" + text + "\""); return; }
        System.out.println("[click] " + at.text());
        press(screen, at.x(), at.y());
    }

    /** The mouse presses and releases its left button at that point of the screen: the mouse handler passes them to what is there. */
    private static void press(class_437 screen, double x, double y) {
        point(screen, x, y);
        var mouse = class_310.method_1551().field_1729;
        mouse.method_1601(0L, new net.minecraft.class_11910(0, 0), 1);
        mouse.method_1601(0L, new net.minecraft.class_11910(0, 0), 0);
    }

    /** The mouse moves to that point of the screen (the window's pixels are the screen's scaled up). */
    private static void point(class_437 screen, double x, double y) {
        var window = class_310.method_1551().method_22683();
        class_310.method_1551().field_1729.moveTo(x * window.method_4480() / screen.field_22789, y * window.method_4507() / screen.field_22790);
    }

    private static String label(class_339 widget) {
        String message = widget.method_25369() == null ? "" : widget.method_25369().getString();
        if (message.isBlank() && widget instanceof class_4185 button) {
            // An icon button is named by what a screen reader says for it: "gui.narrate.button" with its name.
            var said = button.narration().content();
            message = said.args().length > 0 && said.args()[0] instanceof net.minecraft.class_2561 name ? name.getString() : button.narration().getString();
        }
        if (widget instanceof net.minecraft.class_342 field && !field.method_1882().isEmpty()) message += ": " + field.method_1882(); // what was typed
        return message.isBlank() ? widget.getClass().getSimpleName() : message;
    }

    /** Prints the HUD's new messages and toasts, and its texts when they changed. */
    void hud(class_310 client, Host host) {
        client.field_1705.drain().forEach(System.out::println);
        for (class_368 toast : client.method_1566().toasts()) {
            if (toastsShown.contains(toast)) continue;
            toastsShown.add(toast);
            class_332 graphics = new class_332(toast.method_29049(), toast.method_29050());
            toast.method_1986(graphics, client.field_1772, 0);
            System.out.println("[toast] " + String.join(" | ", graphics.texts()));
        }
        if (client.field_1724 == null) return;
        class_332 graphics = new class_332(client.method_22683().method_4486(), client.method_22683().method_4502());
        host.renderHud(graphics);
        List<String> texts = graphics.texts().stream().filter(t -> !t.isBlank()).toList();
        if (!Objects.equals(texts, hudShown)) {
            hudShown = texts;
            System.out.println("[hud] " + (texts.isEmpty() ? "(no texts)" : String.join(" | ", texts)));
        }
        if (!Objects.equals(graphics.shapes(), hudDrawn)) {
            hudDrawn = graphics.shapes();
            System.out.println("[hud] drawn: " + (hudDrawn.isEmpty() ? "nothing" : String.join(", ", hudDrawn)));
        }
    }
}
