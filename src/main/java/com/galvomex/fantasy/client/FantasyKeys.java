package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.platform.ClientServices;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;

/** All client key bindings. */
public final class FantasyKeys {

    /**
     * All bindings below pass CATEGORY to their constructors, and static fields initialise in the
     * order written, so this must stay above them or they would be given null.
     */
    public static final class_304.class_11900 CATEGORY = new class_304.class_11900(Fantasy.id("main"));

    public static final class_304 DESCEND    = key("descend",      342);
    public static final class_304 ABILITY_1  = key("ability_1",    82);
    public static final class_304 ABILITY_2  = key("ability_2",    86);
    public static final class_304 ABILITY_3  = key("ability_3",    90);
    public static final class_304 MOUNT_PROFILE   = key("mount_profile", 75);
    public static final class_304 ENCYCLOPEDIA    = key("encyclopedia",  74);
    public static final class_304 QUEST_JOURNAL   = key("quest_journal", 79);
    /**
     * These start on class_3675.field_16237, the key KeyClashes.holders treats as held by no
     * control.
     */
    public static final class_304 QUEST_TRACKER   = key("quest_tracker",  class_3675.field_16237.method_1444());
    public static final class_304 EDIT_HUD        = key("edit_hud",       class_3675.field_16237.method_1444());
    public static final class_304 WORLD_SETTINGS = key("world_settings", class_3675.field_16237.method_1444());

    public static final class_304 GUNNER = key("gunner", 46);

    public static final class_304 SWITCH_SEAT = key("switch_seat", class_3675.field_16237.method_1444());

    /**
     * A binding that, while unbound, is named as sharing Sprint's key and is
     * read through {@link #SPRINT_HELD} instead.
     */
    private static final class SameAsSprintKey extends class_304 {
        private final String sameAsSprint;

        SameAsSprintKey(final String name) {
            // Starts on the same key as the other bindings that begin with none.
            super("key.fantasy." + name, class_3675.field_16237.method_1444(), CATEGORY);
            this.sameAsSprint = "key.fantasy." + name + ".same_as_sprint";
        }

        @Override
        public class_2561 method_16007() {
            // While unbound, the controls list shows the same_as_sprint text in place of the
            // binding's own name.
            return this.method_1415() ? class_2561.method_43471(this.sameAsSprint) : super.method_16007();
        }

        /**
         * Throws ClassCastException for anything that is not a class_304.
         */
        public int compareTo(final class_304 other) {
            return super.method_1430(other);
        }
    }

    public static final class_304 SEAT_SCROLL = new SameAsSprintKey("seat_scroll");

    /**
     * Carries a copy of Sprint's binding, read in place of {@link #SEAT_SCROLL}
     * or {@link #MOUNT_ATTACK} while those are unbound.
     */
    private static final class_304 SPRINT_HELD = key("seat_scroll.sprint_held", class_3675.field_16237.method_1444());

    /** Is the seat scroll key held? */
    public static boolean seatScrollHeld() {
        return seatScrollKey().method_1434();
    }

    /** {@link #SPRINT_HELD} while {@link #SEAT_SCROLL} is unbound, else {@link #SEAT_SCROLL}. */
    public static class_304 seatScrollKey() {
        return SEAT_SCROLL.method_1415() ? SPRINT_HELD : SEAT_SCROLL;
    }

    public static final class_304 MOUNT_ATTACK = new SameAsSprintKey("mount_attack");

    /**
     * Is the mount-attack key held? Reads {@link #SPRINT_HELD} while
     * {@link #MOUNT_ATTACK} is unbound.
     */
    public static boolean mountAttackHeld() {
        return (MOUNT_ATTACK.method_1415() ? SPRINT_HELD : MOUNT_ATTACK).method_1434();
    }

    /**
     * Copies Sprint's binding onto {@link #SPRINT_HELD} and releases it, unless
     * the two are already bound alike.
     */
    public static void followSprint(final class_304 sprint) {
        // Copying and releasing only on a change keeps a held SPRINT_HELD from being let go on
        // every call while Sprint's binding stays the same.
        if (!ClientServices.CLIENT.sameBinding(SPRINT_HELD, sprint)) {
            ClientServices.CLIENT.copyBinding(sprint, SPRINT_HELD);
            // Cleared after rebinding, so a press on the old key does not stay down.
            SPRINT_HELD.method_23481(false);
        }
    }

    /**
     * find() walks and reports clashes in this order. SPRINT_HELD is left out, so its sharing of
     * Sprint's key is never reported as a clash.
     */
    public static List<class_304> all() {
        return List.of(DESCEND, ABILITY_1, ABILITY_2, ABILITY_3,
                GUNNER, SWITCH_SEAT, SEAT_SCROLL, MOUNT_ATTACK,
                MOUNT_PROFILE, ENCYCLOPEDIA, QUEST_JOURNAL, QUEST_TRACKER, EDIT_HUD, WORLD_SETTINGS);
    }

    private FantasyKeys() {}

    private static class_304 key(final String name, final int keyCode) {
        return new class_304("key.fantasy." + name, keyCode, CATEGORY);
    }
}
