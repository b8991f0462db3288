// Stand-in for Minecraft's client (intermediary class_310): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public final class_329 field_1705 = new class_329();
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public class_638 field_1687;
    public class_239 field_1765;
    public final class_312 field_1729 = new class_312();
    public final class_327 field_1772 = new class_327();
    public class_636 field_1761;
    public class_1132 server;
    public class_634 connection;
    public class_1297 cameraEntity;
    public boolean paused;
    public class_3300 resources;
    public class_898 renderDispatcher;
    public final class_757 field_1773 = new class_757(this);
    private final InputType inputType = new InputType();
    private final class_1144 sounds = new class_1144();
    private final class_1041 window = new class_1041();
    private final class_374 toasts = new class_374();
    private final Narrator narrator = new Narrator();
    private final Thread thread = Thread.currentThread();

    public class_310() { instance = this; }

    public static class_310 method_1551() { return instance; }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        else if (screen != null) field_1729.moveTo(window.method_4480() / 2.0, window.method_4507() / 2.0); // the cursor, freed, is at the middle
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public class_1132 method_1576() { return server; }
    public boolean method_1496() { return server != null; }
    public class_634 method_1562() { return connection; }
    public Object method_18506() { return null; }
    public Narrator method_44713() { return narrator; }
    public class_1144 method_1483() { return sounds; }
    public class_1297 method_1560() { return cameraEntity != null ? cameraEntity : field_1724; }
    public boolean method_1493() { return paused; }
    public class_1041 method_22683() { return window; }
    public class_374 method_1566() { return toasts; }
    public boolean method_1530() { return false; }
    public class_3300 method_1478() { return resources; }
    public class_898 method_1561() { return renderDispatcher; }
    public InputType method_48186() { return inputType; }
    /** Runs the task on the client thread (the stand-in has one thread: now). */
    public void execute(Runnable task) { task.run(); }
    public boolean method_18854() { return Thread.currentThread() == thread; }
    /** The game's own keys at a client tick: the perspective key steps the camera type; the chat key opens the chat screen when none is open. */
    public void method_1508() {
        while (field_1690.field_1824.method_1436()) field_1690.method_31043(field_1690.method_31044().next());
        while (field_1690.field_1890.method_1436()) if (field_1755 == null) method_1507(new class_408(""));
    }
    /** Whether the entity is drawn with an outline (the mod's QuestGlowMixin hooks here). */
    public boolean method_27022(class_1297 entity) { return entity.method_5851(); }

    /** How the player last gave input: by keyboard navigation or not. */
    public static final class InputType {
        public boolean keyboard;

        public boolean method_48183() { return keyboard; }
    }

    /** The narrator: keeps what it was told to say. */
    public static final class Narrator {
        private final List<class_2561> said = new ArrayList<>();

        public void method_37015(class_2561 text) { said.add(text); }
        public void method_47976(class_2561 text) { said.add(text); }
    }
}
