package com.galvomex.fantasy.client;

import net.minecraft.class_1132;
import net.minecraft.class_11906;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_5134;

/**
 * A small facade for the client reads and calls Fantasy makes into the game.
 */
public final class ClientState {

    private ClientState() {}

    /** Whether any menu owns this frame. */
    public static boolean screenOpen(class_310 minecraft) {
        return minecraft.field_1755 != null;
    }

    /** The foreground screen, or null. */
    public static class_437 screen(class_310 minecraft) {
        return minecraft.field_1755;
    }

    /** Whether a single-player menu should also freeze the world around it. */
    public static boolean screensPause(class_310 minecraft) {
        class_1132 server = minecraft.method_1576();
        // With no local server, screens never pause the world. Otherwise this check on the local
        // server decides.
        return server != null && !server.method_3860();
    }

    /** Whether an overlay is currently shown. */
    public static boolean overlayShown(class_310 minecraft) {
        return minecraft.method_18506() != null;
    }

    public static void openScreen(class_310 minecraft, class_437 screen) {
        minecraft.method_1507(screen);
    }

    /** A title with fixed fade-in, stay and fade-out ticks. */
    public static void title(class_310 minecraft, class_2561 title, class_2561 subtitle) {
        // 10 ticks in, 60 held and 20 out: 90 ticks, or 4.5 seconds, in all.
        minecraft.field_1705.method_34001(10, 60, 20);
        minecraft.field_1705.method_34002(subtitle);
        minecraft.field_1705.method_34004(title);
    }

    public static void overlayMessage(class_310 minecraft, class_2561 message) {
        minecraft.field_1705.method_1758(message, false);
    }

    public static void chatMessage(class_310 minecraft, class_2561 message) {
        minecraft.field_1724.method_7353(message, false);
    }

    public static void narrateQueued(class_310 minecraft, class_2561 message) {
        minecraft.method_44713().method_47976(message);
    }

    /** Whether a press (action 1) with Control held (modifier bit 2) is a left click (button 0) on macOS. */
    public static boolean isMacControlLeftClick(class_310 minecraft, int button, int action, int modifiers) {
        // Releases, repeats and presses without Control are rejected first.
        if (action != 1 || (modifiers & 2) == 0) return false;
        // Off macOS this never matches, whatever the button.
        return class_11906.field_62590 && button == 0;
    }

    /** The viewer's own camera distance: scale times the camera-distance attribute, or 4. */
    public static float ownCameraDistance(class_1297 viewer) {
        if (viewer instanceof class_1309 living) {
            // Scale 1 with an attribute of 4 gives 4; a scale of 2 doubles it.
            return living.method_55693() * (float) living.method_45325(class_5134.field_59674);
        }
        // Entities that are not living fall back to a fixed 4.
        return 4;
    }

    public static class_243 cameraPosition(class_4184 camera) {
        return camera.method_71156();
    }

    public static float cameraYRot(class_4184 camera) {
        return camera.method_19330();
    }

    public static float cameraXRot(class_4184 camera) {
        return camera.method_19329();
    }

    public static boolean hudHidden(class_310 minecraft) {
        return minecraft.field_1690.field_1842;
    }
}
