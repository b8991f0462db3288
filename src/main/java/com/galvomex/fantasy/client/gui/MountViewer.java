package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.core.variant.Marking;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.Variant;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.encyclopedia.ClientJournal;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Rotatable 3D preview of a mount type: drag to turn, zoom, and cycle through
 *  its coats, the unlocked shiny form and its seasonal looks, as adult or baby. */
final class MountViewer {

    /**
     * Angles are in degrees. Pitch is clamped to MIN_PITCH..MAX_PITCH only while dragging, and
     * zoom to MIN_ZOOM..MAX_ZOOM.
     */
    private static final float START_YAW = -35f;
    private static final float START_PITCH = 12f;
    private static final float MIN_PITCH = -20f;
    private static final float MAX_PITCH = 70f;
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 2.6f;
    private static final float SPIN = 0.75f; // degrees per tick while idle
    private static final float DRAG_YAW = 1.1f;
    private static final float DRAG_PITCH = 0.7f;

    private MountType mountType;
    private FantasyBeast mount;
    private float yaw = START_YAW;
    private float pitch = START_PITCH;
    private float zoom = 1f;
    private boolean spinning = true;
    private boolean babyPreview;
    /** Chosen shipped coat; wrapped into range wherever it is read. */
    private int coat;
    /** Whether the shiny form was picked; only shown while it is unlocked. */
    private boolean shiny;
    /** The picked seasonal look, or null while a shipped coat or shiny shows. */
    private Season season;
    /** Dragging suspends the idle turn. */
    private boolean dragging;
    /**
     * Data and journal revisions the look was last applied at. They stay -1 until applyLook first
     * runs on an entity.
     */
    private int lookRevision = -1;
    private int lookJournal = -1;

    /** Preview entities take descending negative ids. */
    private static int lastPreviewId;

    /**
     * Reference comparison: the same type keeps the entity, chosen look and camera. A new type
     * drops the entity so mount() builds a fresh one.
     */
    void show(MountType type) {
        if (type == mountType) return;
        mountType = type;
        mount = null;
        coat = 0;
        shiny = false;
        season = null;
        babyPreview = false;
        resetView();
    }

    void resetView() {
        yaw = START_YAW;
        pitch = START_PITCH;
        zoom = 1f;
        spinning = true;
    }

    /** The preview entity, built lazily for the current level and rebuilt when
     *  the level changes. Empty without a mount type or a level. */
    private Optional<FantasyBeast> mount() {
        var minecraft = class_310.method_1551();
        if (mountType == null || minecraft.field_1687 == null) {
            return Optional.empty();
        }
        // Data or journal changed since the look was applied: apply it again.
        if (mount != null && (lookRevision != MountData.revision(true)
                || lookJournal != ClientJournal.revision())) {
            applyLook();
        }
        if (mount == null || mount.method_73183() != minecraft.field_1687) {
            mount = ModEntities.create(mountType, minecraft.field_1687);
            // A failed create leaves mount null, so the next call tries again.
            if (mount == null) {
                return Optional.empty();
            }
            // Pre-decrement: the first preview gets -1, the next -2, and so on.
            mount.method_5838(--lastPreviewId);
            mount.definition();
            applyLook();
        }
        return Optional.of(mount);
    }

    /** The mount type's variant set, if it has one. */
    private Optional<VariantSet> variants() {
        if (mountType == null) {
            return Optional.empty();
        }
        return MountData.get(true).mount(mountType.id())
                .flatMap(def -> MountData.get(true).variantSet(def.variants()));
    }

    /** The shipped coats of this mount type. */
    List<Variant> coats() {
        return variants().map(VariantSet::variants).orElse(List.of());
    }

    /** The currently chosen coat's position. */
    int coatIndex() {
        int n = coats().size();
        // Wrapping example: coat -1 with 3 coats gives 2, and coat 4 gives 1.
        return n == 0 ? 0 : Math.floorMod(coat, n);
    }

    /** This mount type's shiny look, if it has one. */
    java.util.Optional<Look> shinyForm() {
        return variants().flatMap(VariantSet::shiny);
    }

    /** True when a shiny form exists and the journal has unlocked it. */
    boolean shinyUnlocked() {
        return mountType != null && shinyForm().isPresent()
                && ClientJournal.shinyUnlocked(mountType.id());
    }

    /** True while the shiny form is showing. */
    boolean shiny() {
        // A season outranks shiny. A shiny flag set while unlocked stays stored but hidden if the
        // journal no longer unlocks it.
        return shiny && season == null && shinyUnlocked();
    }

    /** The seasons this mount type has a look for, in enum order. */
    List<Season> seasons() {
        Optional<VariantSet> set = variants();
        if (set.isEmpty()) {
            return List.of();
        }
        return Arrays.stream(Season.values())
                .filter(season -> set.get().look(season).isPresent()).toList();
    }

    /** The chosen season, if it is one this mount type has a look for. */
    java.util.Optional<Season> season() {
        // A stored season this type lacks is hidden here, not cleared.
        return season != null && seasons().contains(season)
                ? java.util.Optional.of(season) : java.util.Optional.empty();
    }

    /** Total browsable looks: shipped coats + unlocked shiny + seasons. */
    int looks() {
        return coats().size() + (shinyUnlocked() ? 1 : 0) + seasons().size();
    }

    /** Show or drop the shiny form; it only shows while unlocked. */
    void showShiny(boolean shown) {
        shiny = shown && shinyUnlocked();
        season = null;
        applyLook();
    }

    /** Show a seasonal look, or drop it when the season is absent or unknown. */
    void showSeason(java.util.Optional<Season> chosen) {
        // The coat is kept, so dropping the season returns to the same coat.
        season = chosen.filter(seasons()::contains).orElse(null);
        shiny = false;
        applyLook();
    }

    /** The current look's name: the season's, else the shiny name, else the
     *  shipped coat's; empty when there is no coat. */
    class_2561 coatName() {
        if (season().isPresent() && mountType != null) {
            return class_2561.method_43471(FantasyBeast.lookNameKey(mountType, season));
        }
        if (shiny()) {
            return class_2561.method_43471("fantasy.encyclopedia.shiny.name");
        }
        List<Variant> cycle = coats();
        if (cycle.isEmpty() || mountType == null) {
            return class_2561.method_43473();
        }
        String id = cycle.get(Math.floorMod(coat, cycle.size())).id();
        return class_2561.method_48321(
                "fantasy.coat." + mountType.name() + "." + id, words(id));
    }

    /** Humanized coat id: "chorus_prism" -> "Chorus Prism". */
    static String words(String id) {
        StringBuilder out = new StringBuilder();
        // Splits on '_' and '/', skips empty pieces and only capitalises first letters:
        // "fire/ember__red" gives "Fire Ember Red".
        for (String word : id.split("[_/]")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** Step through the looks, wrapping: shipped coats, then the unlocked shiny
     *  form, then each season. */
    void cycleCoat(int direction) {
        int shipped = coats().size();
        int shinySlot = shinyUnlocked() ? 1 : 0;
        List<Season> seasons = seasons();
        int cycle = looks();
        // With zero or one look there is nothing to step to, so the state stays unchanged.
        if (cycle <= 1) {
            return;
        }
        // Position of the current look in that order.
        int current = season().isPresent() ? shipped + shinySlot + seasons.indexOf(season)
                : shiny() ? shipped : coatIndex();
        int index = Math.floorMod(current + direction, cycle);
        shiny = shinySlot == 1 && index == shipped;
        season = index >= shipped + shinySlot ? seasons.get(index - shipped - shinySlot) : null;
        // Landing on shiny or a season keeps the last coat, which applyLook still shows under it.
        if (index < shipped) {
            coat = index;
        }
        applyLook();
    }

    /** Show a specific shipped coat. */
    void showCoat(int requested) {
        int shipped = coats().size();
        // With no coats the request is ignored and shiny or season stay as they were.
        if (shipped > 0) {
            coat = Math.floorMod(requested, shipped);
            shiny = false;
            season = null;
            applyLook();
        }
    }

    boolean baby() {
        return babyPreview;
    }

    void toggleBaby() {
        babyPreview = !babyPreview;
        applyLook();
    }

    /** Push coat, marking, shiny, season and baby state onto the preview entity,
     *  remembering the data and journal revisions it was applied at. */
    private void applyLook() {
        if (mount == null) return;
        lookRevision = MountData.revision(true);
        lookJournal = ClientJournal.revision();
        List<Variant> cycle = coats();
        // Without coats showLook is skipped and the entity keeps its previous coat.
        if (!cycle.isEmpty()) {
            // The default marking only applies when the set ships markings.
            String marking = variants()
                    .filter(set -> !set.markings().isEmpty())
                    .map(VariantSet::defaultMarking)
                    .map(Marking::id).orElse("");
            mount.showLook(
                    cycle.get(Math.floorMod(coat, cycle.size())).id(), marking);
        }
        mount.setShiny(shiny());
        mount.showSeason(season());
        // Pushed on every apply, so toggling baby takes effect at once.
        mount.method_5614(babyPreview ? -24000 : 0);
    }

    /** Advance the preview entity's tick count and the idle turn. */
    void tick() {
        if (mount != null) {
            mount.field_6012++;
        }
        if (spinning && !dragging) {
            // Yaw is never wrapped to 0..360; it keeps growing while idle.
            yaw += SPIN;
        }
    }

    // --- input: drag turns the mount, zoom scales it ---

    void startDrag() {
        dragging = true;
        spinning = false;
    }

    boolean dragging() {
        return dragging;
    }

    void drag(double dx, double dy) {
        yaw -= (float) dx * DRAG_YAW;
        // Only pitch is clamped; yaw turns freely in both directions.
        pitch = Math.max(MIN_PITCH, Math.min(MAX_PITCH, pitch + (float) dy * DRAG_PITCH));
    }

    void stopDrag() {
        dragging = false;
    }

    /** Multiply zoom in 12% steps, clamped. */
    void zoom(double scrollY) {
        // Example: one scroll step up from 1.0 gives 1.12, and one step down gives about 0.893.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * (float) Math.pow(1.12, scrollY)));
    }

    // --- drawing ---

    void draw(GuiCanvas canvas, int x0, int y0, int x1, int y1, float partialTick) {
        Optional<FantasyBeast> shown = mount();
        if (shown.isEmpty()) {
            return;
        }
        // Size the view from the hitbox with the entity's scale divided out.
        FantasyBeast beast = shown.get();
        // The 0.05 floor keeps a zero or tiny scale from dividing the hitbox into a huge size.
        float s = Math.max(0.05f, beast.method_55693());
        // Example: hitbox width 1.4, height 1.6, scale 1 gives max(2.38, 2.16) = 2.38. A 120-pixel
        // box then gets a size of about 50.4 at zoom 1.
        float perEdge = Math.max(beast.method_17681() / s * 1.7f, beast.method_17682() / s * 1.35f);
        // The 0.5 floor caps the size at twice the shorter box edge times zoom.
        float size = Math.min(x1 - x0, y1 - y0) / Math.max(0.5f, perEdge) * zoom;
        // The idle turn is interpolated with the partial tick.
        float turn = spinning && !dragging ? yaw + SPIN * partialTick : yaw;
        canvas.entityTurned(beast, x0, y0, x1, y1, size, turn, pitch);
    }
}
