package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.WhistleDisplay;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.math.Bearing;
import com.galvomex.fantasy.core.revival.RevivalClock;
import com.galvomex.fantasy.core.revival.SpiritPlace;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.HeadingRibbon;
import com.galvomex.fantasy.core.ui.HudAnchor;
import com.galvomex.fantasy.core.ui.PiecePlace;
import com.galvomex.fantasy.core.ui.PixelScale;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountSpirit;
import com.galvomex.fantasy.item.CompanionMemoryItem;
import com.galvomex.fantasy.item.MountWhistleItem;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.revival.RevivalNotice;
import com.galvomex.fantasy.revival.RevivalSightings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * <p>The on-screen card for one fallen companion, built from {@link RevivalSightings#notices()}.</p>
 *
 * <p><b>One companion, chosen.</b> If the player holds the memory or whistle of a companion with a
 * notice, that one is shown; otherwise the nearest located one in the player's dimension, else the
 * last notice.</p>
 *
 * <p><b>What it says.</b> A pending spirit is only announced. A downed body or a spirit in this
 * dimension gets a way to it; once the player is close it shows the keys to hold, or the progress
 * while the player's own hold runs. A companion in another dimension is named with that dimension.
 * When a downed companion near the player stands back up, a short "back" card is shown.</p>
 *
 * @see RevivalSightings
 * @see QuestTrackerHud
 */
public final class SpiritMarkerHud {
    /** The card's width. */
    private static final int WIDTH = 172;
    /** Inner margin. */
    private static final int PAD = 4;
    /** Lines of text. */
    private static final int LINE_H = 10;
    /** Height of the title row. */
    private static final int HEADER_H = 16;
    /** Blocks within which the player has arrived. */
    private static final double ARRIVED = 8.0D;
    /** Ticks the "back" card stays up. */
    private static final int BACK_TICKS = 60;

    /** The spirit's arc, on the ribbon. */
    static final int SPIRIT = 0xFF8FE6FF;
    /** The arc of a downed body. */
    static final int AMBER = 0xFFFFB55C;
    /** The arc running short on time. */
    static final int URGENT = 0xFFFF5555;

    /** The hand-drawn spirit — said by shape, not only by colour. */
    private static final QuestRibbon.Mark WISP = mark(new String[]{"..#..", ".##..", ".###.", "#####", ".###."}, SPIRIT);

    /** The mark for a downed body. */
    private static final QuestRibbon.Mark FLAME = mark(new String[]{".#...", ".##..", "####.", "#####", ".###."}, AMBER);

    private static QuestRibbon.Mark mark(String[] rows, int colour) {
        return new QuestRibbon.Mark() {
            @Override public String[] rows() {
                return rows;
            }

            @Override public int colour(ThemePainter p) {
                return colour;
            }
        };
    }

    /** The usual place of the card. */
    static final PiecePlace START = new PiecePlace(true, HudAnchor.TOP_LEFT, PAD, 64);

    /** What the last tick showed — {@code null} when nothing does. */
    private static View view;

    /** The mount just helped back up, shown for a moment. */
    private static UUID backMount;
    /** Its name. */
    private static class_2561 backName = class_2561.method_43473();
    /** The tick the "back" card lapses. */
    private static int backUntil;

    /** The notices last tick. */
    private static List<RevivalNotice> lastNotices = List.of();

    /** How long a downed companion who has dropped out of the notices is watched for standing up. */
    private static final int STAND_WAIT = 40;

    /** A downed companion no longer in the notices, watched until the tick given. */
    private record Left(class_2561 name, int until) {}

    /** Downed companions who have dropped out of the notices. */
    private static final Map<UUID, Left> leftDowned = new HashMap<>();

    private SpiritMarkerHud() {
    }

    /** Whether the card is enabled in the client config. */
    public static boolean shown() {
        return FantasyConfigs.client().get(FantasySettings.Client.HUD_SPIRIT).booleanValue();
    }

    /** Shows or hides the card. */
    public static void setShown(boolean shown) {
        FantasyConfigs.client().set(FantasySettings.Client.HUD_SPIRIT, shown);
    }

    /** Where the card stands. */
    public static PiecePlace place() {
        FantasySettings.HudPlace settings = FantasySettings.Client.HUD_SPIRIT_PLACE;
        // An unmoved card always stands at START, whatever anchor and offsets are stored.
        if (!FantasyConfigs.client().get(settings.moved()).booleanValue()) return START;
        return new PiecePlace(true,
                FantasyConfigs.client().get(settings.anchor()),
                FantasyConfigs.client().get(settings.x()),
                FantasyConfigs.client().get(settings.y()));
    }

    /** Places the card; reaching the usual spot marks it as not moved. */
    public static void place(PiecePlace place) {
        FantasySettings.HudPlace settings = FantasySettings.Client.HUD_SPIRIT_PLACE;
        // Any place equal to START counts as unmoved. The anchor and offsets are written either
        // way.
        boolean usual = place.equals(START);
        FantasyConfigs.client().set(settings.moved(), !usual);
        FantasyConfigs.client().set(settings.anchor(), place.anchor());
        FantasyConfigs.client().set(settings.x(), place.x());
        FantasyConfigs.client().set(settings.y(), place.y());
    }

    /** The card's size on screen, or the sample's when nothing is shown. */
    public static int[] placedSize() {
        View shown = view;
        // The size follows the shared quest tracker scale, so both cards scale together.
        float scale = QuestTrackerHud.scale();
        return new int[]{
                PixelScale.length(WIDTH, scale),
                PixelScale.length(shown == null ? sampleHeight() : height(shown), scale)};
    }

    /** Whether a companion's marker is up. */
    public static boolean active() {
        return view != null;
    }

    /** The shown kind's name in lower case, if anything is shown. */
    public static Optional<String> showing() {
        return view == null ? Optional.empty() : Optional.of(view.kind().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Refreshes the reading from the world and the player. Without a player or level nothing is
     * shown; where the marker is not allowed or there are no notices, only the "back" card can show.
     */
    public static void tick(class_310 minecraft) {
        ++ticks;
        class_746 player = minecraft.field_1724;
        // Clearing lastNotices keeps a later world from being compared with the old one's notices
        // and starting false watches.
        if (player == null || minecraft.field_1687 == null) {
            view = null;
            lastNotices = List.of();
            return;
        }
        List<RevivalNotice> notices = RevivalSightings.notices();
        // This must run before lastNotices is replaced, because it compares last tick's list with
        // this one to find downed companions that have just dropped out.
        noteHelpedUp(minecraft, player, notices);
        lastNotices = notices;
        // Even when the marker is not allowed or nothing is pending, the "back" card can still
        // finish showing.
        if (!RevivalSightings.markerAllowed() || notices.isEmpty()) {
            view = backView();
            return;
        }
        RevivalNotice chosen = choose(player, notices);
        // more counts the notices not shown. For example, 3 notices give 2, which the title row
        // offers when no countdown takes that spot.
        view = build(minecraft, player, chosen, notices.size() - 1);
    }

    /**
     * Watches downed companions who drop out of the notices for up to {@link #STAND_WAIT} ticks;
     * one whose body is found standing within 16 blocks of the player starts the "back" card.
     */
    private static void noteHelpedUp(class_310 minecraft, class_746 player, List<RevivalNotice> notices) {
        for (RevivalNotice old : lastNotices) {
            if (old.state() != RevivalNotice.State.DOWNED) continue;
            // The match is by mount id only, so a companion still listed in any state counts as
            // still ours and is not watched.
            boolean stillOurs = notices.stream().anyMatch(n -> n.mount().equals(old.mount()));
            // Each one is watched for STAND_WAIT ticks from now; if the same mount drops out
            // again, the entry is replaced with a fresh deadline.
            if (!stillOurs) leftDowned.put(old.mount(), new Left(name(old), ticks + STAND_WAIT));
        }
        // Given up once the wait runs out or the companion is back in the notices.
        Iterator<Map.Entry<UUID, Left>> left = leftDowned.entrySet().iterator();
        while (left.hasNext()) {
            Map.Entry<UUID, Left> entry = left.next();
            // An entry is dropped once the current tick is past its deadline. With STAND_WAIT 40,
            // an entry made at tick 100 is last checked at tick 140.
            if (ticks > entry.getValue().until() || notices.stream().anyMatch(n -> n.mount().equals(entry.getKey()))) {
                left.remove();
                continue;
            }
            Optional<FantasyBeast> body = body(minecraft, entry.getKey());
            // A body that is not loaded, or is still downed, keeps its entry, so it is looked for
            // again each tick until the wait runs out.
            if (body.isEmpty() || body.get().downed()) continue;
            left.remove();
            // A standing body farther than 16 blocks away is dropped without the "back" card, so
            // no news is shown for companions revived out of the player's sight.
            if (body.get().method_5739(player) < 16.0F) {
                backMount = entry.getKey();
                backName = entry.getValue().name();
                backUntil = ticks + BACK_TICKS;
            }
        }
    }

    /** The "back" card, while its time holds. */
    private static View backView() {
        if (backMount != null && ticks <= backUntil) {
            return new View(Kind.BACK, null, backName, Optional.empty(), 0, 1.0F, false, false);
        }
        // Once the card lapses, backMount is cleared, so the card cannot come back until a new
        // companion is seen standing.
        backMount = null;
        return null;
    }

    /** The pick: the held companion's notice, else the nearest located one here, else the last notice. */
    private static RevivalNotice choose(class_746 player, List<RevivalNotice> notices) {
        // Holding the memory or whistle of one of these companions is the stronger claim.
        class_1799 held = player.method_6047();
        Optional<UUID> heldMount = CompanionMemoryItem.read(held).map(CompanionMemoryItem.Remembered::mount)
                .or(() -> MountWhistleItem.registeredMount(held));
        // A held memory or whistle whose mount has no notice is ignored, and the choice falls
        // through to the nearest one.
        if (heldMount.isPresent()) {
            for (RevivalNotice notice : notices) {
                if (notice.mount().equals(heldMount.get())) return notice;
            }
        }
        String here = Levels.dimensionId(player.method_73183());
        // The last notice is the fallback when none is located in this dimension. The strict
        // comparison below keeps the earlier notice on a tie.
        RevivalNotice best = notices.get(notices.size() - 1);
        double bestDistance = Double.MAX_VALUE;
        for (RevivalNotice notice : notices) {
            if (!notice.located() || !notice.dimension().equals(here)) continue;
            double d = player.method_5649(notice.x(), notice.y(), notice.z());
            if (d < bestDistance) {
                bestDistance = d;
                best = notice;
            }
        }
        return best;
    }

    private static View build(class_310 minecraft, class_746 player, RevivalNotice notice, int more) {
        class_2561 name = name(notice);
        // Pending is tested before the dimension, so a pending spirit in another dimension is
        // still shown as PENDING and not ELSEWHERE.
        if (notice.state() == RevivalNotice.State.PENDING) {
            return new View(Kind.PENDING, notice, name, Optional.empty(), more, 0.0F, false, false);
        }
        if (!notice.dimension().equals(Levels.dimensionId(player.method_73183()))) {
            return new View(Kind.ELSEWHERE, notice, name, Optional.empty(), more, 0.0F, false, false);
        }
        boolean downed = notice.state() == RevivalNotice.State.DOWNED;
        // The notice's coordinates are the fallback. When the body or spirit is loaded on the
        // client, its live position replaces them.
        class_243 where = new class_243(notice.x(), notice.y(), notice.z());
        float progress = 0.0F;
        boolean holding = false;
        if (downed) {
            Optional<FantasyBeast> body = body(minecraft, notice.mount());
            if (body.isPresent()) {
                where = body.get().method_73189();
                // Only the player's own hold counts, and only once progress is above zero. Someone
                // else reviving still shows the plain way or keys.
                holding = body.get().reviverId() == player.method_5628() && body.get().reviveProgress() > 0.0F;
                progress = body.get().reviveProgress();
            }
        } else {
            Optional<MountSpirit> spirit = spirit(minecraft, notice.mount());
            if (spirit.isPresent()) {
                where = spirit.get().method_73189();
                holding = spirit.get().remembererId() == player.method_5628() && spirit.get().rememberProgress() > 0.0F;
                progress = spirit.get().rememberProgress();
            }
        }
        boolean arrived = player.method_73189().method_1022(where) < ARRIVED;
        boolean memory = false;
        boolean whistle = false;
        // Items are only looked for beside a spirit. The memory must match the notice's number as
        // well as the mount, and the whistle counts only when the server setting allows it.
        if (!downed && arrived) {
            memory = carries(player, stack -> CompanionMemoryItem.read(stack)
                    .filter(r -> r.mount().equals(notice.mount()) && r.number() == notice.memory())
                    .isPresent());
            whistle = FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_WHISTLE).booleanValue()
                    && carries(player, stack -> MountWhistleItem.registeredMount(stack)
                    .filter(notice.mount()::equals)
                    .isPresent());
        }
        // A running hold outranks arrival, so the progress bar replaces the key hint as soon as
        // the player's own hold starts.
        Kind kind = downed
                ? (holding ? Kind.HELPING : arrived ? Kind.DOWNED_HERE : Kind.DOWNED)
                : (holding ? Kind.REMEMBERING : arrived ? Kind.SPIRIT_HERE : Kind.SPIRIT);
        return new View(kind, notice, name, Optional.of(where), more, progress, memory, whistle);
    }

    private static boolean carries(class_746 player, Predicate<class_1799> test) {
        // Every slot of the player's inventory is checked, not just the hands.
        for (int slot = 0; slot < player.method_31548().method_5439(); ++slot) {
            if (test.test(player.method_31548().method_5438(slot))) return true;
        }
        return false;
    }

    /** The fallen body for the mount, if its chunk is loaded here. */
    private static Optional<FantasyBeast> body(class_310 minecraft, UUID mount) {
        for (class_1297 entity : minecraft.field_1687.method_18112()) {
            // Ghost beasts are skipped so that only the fallen body itself is matched. Every
            // entity in the client level is scanned each time this is called.
            if (entity instanceof FantasyBeast beast && !beast.isGhost() && beast.method_5667().equals(mount)) {
                return Optional.of(beast);
            }
        }
        return Optional.empty();
    }

    /** The guiding spirit waiting for the mount, if her chunk is loaded here. */
    private static Optional<MountSpirit> spirit(class_310 minecraft, UUID mount) {
        for (class_1297 entity : minecraft.field_1687.method_18112()) {
            if (entity instanceof MountSpirit spirit
                    && spirit.mountId().filter(mount::equals).isPresent()) return Optional.of(spirit);
        }
        return Optional.empty();
    }

    private static class_2561 name(RevivalNotice notice) {
        // A companion with no name is called by its kind's name.
        return notice.name().isEmpty()
                ? CompanionMemoryItem.kindName(notice.type())
                : class_2561.method_43470(notice.name());
    }

    /** Paints the card where it stands. */
    public static void render(GuiCanvas canvas) {
        class_310 minecraft = class_310.method_1551();
        View shown = view;
        // Nothing while the HUD is hidden, the card is off, or the HUD editor is open.
        if (shown == null || minecraft.field_1724 == null || ClientState.hudHidden(minecraft) || !shown()
                || ClientState.screen(minecraft) instanceof HudEditorScreen) {
            return;
        }
        float scale = QuestTrackerHud.scale();
        int w = PixelScale.length(WIDTH, scale);
        int h = PixelScale.length(height(shown), scale);
        PiecePlace at = place();
        ThemePainter p = new ThemePainter(canvas, minecraft.field_1772);
        canvas.scaled(at.left(w, canvas.width()), at.top(h, canvas.height()), scale, () -> paint(p, shown, 0, 0));
    }

    /** For the editor's preview: paints the spirit card, or a sample when nothing is shown. */
    static void drawOrSample(ThemePainter p, int x, int y) {
        View shown = view;
        p.canvas().scaled(x, y, QuestTrackerHud.scale(), () -> {
            if (shown != null) {
                paint(p, shown, 0, 0);
                return;
            }
            p.skin("hud_tile", 0, 0, WIDTH, sampleHeight());
            p.text("hud_title", class_2561.method_43471("fantasy.spirit_marker.sample_title"), PAD + 2, PAD + 2);
            p.text("hud_dim", class_2561.method_43471("fantasy.spirit_marker.sample"), PAD + 2, PAD + HEADER_H);
        });
    }

    /** How tall the sample painting stands. */
    private static int sampleHeight() {
        // 4 + 16 + 10 + 4 = 34 pixels before scaling.
        return PAD + HEADER_H + LINE_H + PAD;
    }

    private static int height(View shown) {
        int body = switch (shown.kind()) {
            case DOWNED, SPIRIT -> LINE_H * 2 + 1;
            case HELPING, REMEMBERING -> LINE_H + 6;
            case PENDING, ELSEWHERE, DOWNED_HERE, BACK, SPIRIT_HERE -> LINE_H * 2;
        };
        // For example, DOWNED or SPIRIT: 4 + 16 + 2 + 21 + 4 - 1 = 46. HELPING: 41. The other
        // kinds: 45.
        return PAD + HEADER_H + 2 + body + PAD - 1;
    }

    private static void paint(ThemePainter p, View shown, int x, int y) {
        int h = height(shown);
        p.skin("hud_tile", x, y, WIDTH, h);
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        RevivalNotice notice = shown.notice();

        if (notice != null) icon(notice).ifPresent(stack -> p.item(stack, x + PAD, y + PAD));

        boolean down = shown.kind() == Kind.DOWNED || shown.kind() == Kind.DOWNED_HERE
                || shown.kind() == Kind.HELPING
                || (shown.kind() == Kind.ELSEWHERE && notice != null && notice.state() == RevivalNotice.State.DOWNED);
        class_2561 title = class_2561.method_43469(shown.kind() == Kind.BACK ? "fantasy.spirit_marker.up"
                : down ? "fantasy.spirit_marker.down" : "fantasy.spirit_marker.title", shown.name());
        class_2561 right = class_2561.method_43473();
        int rightColour = p.theme().text("hud_dim").color();
        if (down && notice != null && minecraft.field_1687 != null) {
            // This is the time left in world ticks. Under 600 it blinks, switching between URGENT
            // and AMBER every 8 ticks.
            long left = notice.until() - minecraft.field_1687.method_75260();
            right = class_2561.method_43470(RevivalClock.clock(left));
            rightColour = left < 600L && ((ticks / 8) & 1) == 0 ? URGENT : AMBER;
        } else if (shown.more() > 0) {
            right = class_2561.method_43469("fantasy.spirit_marker.more", shown.more());
        }
        int rightW = right.getString().isEmpty() ? 0 : p.font().method_27525(right);
        // The title's room leaves space for the 19-pixel icon column, the right-hand text and a
        // 6-pixel gap. With right text 30 wide: 172 - 8 - 19 - 30 - 6 = 109.
        int titleRoom = WIDTH - 2 * PAD - 19 - rightW - 6;
        p.text("hud_title", p.fit("hud_title", title, titleRoom), x + PAD + 19, y + PAD + 4);
        if (rightW > 0) p.canvas().text(p.font(), right, x + WIDTH - PAD - rightW, y + PAD + 4, rightColour, true);

        int cy = y + PAD + HEADER_H + 2;
        int good = p.theme().text("hud_good").color();
        int dim = p.theme().text("hud_dim").color();
        switch (shown.kind()) {
            case DOWNED, SPIRIT -> way(p, shown, x, cy, player, down);
            case BACK -> {
                text(p, class_2561.method_43471("fantasy.spirit_marker.back"), x + PAD, cy, good);
                text(p, class_2561.method_43469("fantasy.spirit_marker.back_detail",
                        RevivalSightings.reviveHealthPercent()), x + PAD, cy + LINE_H, dim);
            }
            case DOWNED_HERE -> {
                text(p, class_2561.method_43471("fantasy.spirit_marker.here_help"), x + PAD, cy, good);
                keys(p, x + PAD, cy + LINE_H + 1,
                        minecraft.field_1690.field_1832.method_16007(),
                        class_2561.method_43471("fantasy.spirit_marker.hold"),
                        minecraft.field_1690.field_1904.method_16007(), null);
            }
            case HELPING, REMEMBERING -> {
                text(p, class_2561.method_43469(shown.kind() == Kind.HELPING ? "fantasy.spirit_marker.helping"
                        : "fantasy.spirit_marker.remembering", shown.name()), x + PAD, cy, good);
                int bw = WIDTH - 2 * PAD;
                p.skin("progress_track", x + PAD, cy + LINE_H + 2, bw, 3);
                // Progress is clamped to 0..1 before scaling to the 164-pixel track, so 0.5 fills
                // 82 pixels and an out-of-range value cannot overdraw.
                int filled = Math.round(bw * Math.max(0.0F, Math.min(1.0F, shown.progress())));
                if (filled > 0) p.skin("progress_fill", x + PAD, cy + LINE_H + 2, filled, 3);
            }
            case SPIRIT_HERE -> {
                if (shown.memory() || shown.whistle()) {
                    text(p, class_2561.method_43471(shown.memory() ? "fantasy.spirit_marker.here_memory"
                            : "fantasy.spirit_marker.here_whistle"), x + PAD, cy, good);
                    keys(p, x + PAD, cy + LINE_H + 1, null, null,
                            minecraft.field_1690.field_1904.method_16007(),
                            class_2561.method_43471("fantasy.spirit_marker.on_spirit"));
                } else {
                    text(p, class_2561.method_43471("fantasy.spirit_marker.here_remember"), x + PAD, cy, good);
                    keys(p, x + PAD, cy + LINE_H + 1,
                            minecraft.field_1690.field_1832.method_16007(),
                            class_2561.method_43471("fantasy.spirit_marker.hold"),
                            minecraft.field_1690.field_1904.method_16007(), null);
                }
            }
            case ELSEWHERE -> {
                text(p, class_2561.method_43469("fantasy.spirit_marker.elsewhere",
                        WhistleDisplay.dimensionName(notice.dimension())), x + PAD, cy,
                        down ? AMBER : SPIRIT);
                text(p, class_2561.method_43471(down ? "fantasy.spirit_marker.where_fell" : placeKey(notice)),
                        x + PAD, cy + LINE_H, dim);
            }
            case PENDING -> {
                text(p, class_2561.method_43471("fantasy.spirit_marker.coming"), x + PAD, cy, SPIRIT);
                text(p, class_2561.method_43471(placeKey(notice)), x + PAD, cy + LINE_H, dim);
            }
        }
    }

    /** The line that says where the spirit is being found, by the place it stands in. */
    private static String placeKey(RevivalNotice notice) {
        // An unknown place falls back to spawn.
        SpiritPlace[] places = SpiritPlace.values();
        // An index that is out of range, or a missing notice, falls back to SPAWN so the switch
        // below always has a key.
        SpiritPlace place = notice == null || notice.place() < 0 || notice.place() >= places.length
                ? SpiritPlace.SPAWN : places[notice.place()];
        return switch (place) {
            case SPAWN -> "fantasy.spirit_marker.near_spawn";
            case FALLEN -> "fantasy.spirit_marker.where_fell";
            case OWNER -> "fantasy.spirit_marker.near_you";
        };
    }

    /** Where the companion is: the place line, the distance, and the heading ribbon. */
    private static void way(ThemePainter p, View shown, int x, int y, class_746 player, boolean down) {
        if (player == null || shown.where().isEmpty()) return;
        class_243 where = shown.where().get();
        Bearing bearing = Bearing.of(where.field_1352 - player.method_23317(),
                where.field_1351 - player.method_23318(), where.field_1350 - player.method_23321(),
                player.method_36454());
        double facing = Bearing.facing(player.method_36454());
        double site = Bearing.degrees(
                where.field_1352 - player.method_23317(), where.field_1350 - player.method_23321());
        // Facing the site turns the place line to the good colour; otherwise it is amber for a
        // body and spirit blue for a spirit.
        boolean faced = HeadingRibbon.facingSite(facing, site);
        class_2561 distance = QuestText.distance(bearing);
        int distanceW = p.font().method_27525(distance);
        class_2561 line = class_2561.method_43471(down ? "fantasy.spirit_marker.where_fell" : placeKey(shown.notice()));
        int colour = faced ? p.theme().text("hud_good").color() : (down ? AMBER : SPIRIT);
        text(p, p.fit("hud", line, WIDTH - 2 * PAD - distanceW - 6), x + PAD, y, colour);
        p.textRight("hud_dim", distance, x + WIDTH - PAD, y);

        // The pulse runs from 0 to 1 on a sine of the session ticks.
        float pulse = 0.5F + 0.5F * (float) Math.sin(ticks * 0.3F);
        QuestRibbon.drawWith(p, x + PAD, y + LINE_H + 1, WIDTH - 2 * PAD, facing,
                OptionalDouble.of(site), pulse, down ? FLAME : WISP);
    }

    /** Draws a line cut to the card's inner width. */
    private static void text(ThemePainter p, class_2561 text, int x, int y, int colour) {
        p.canvas().text(p.font(), p.fit("hud", text, WIDTH - 2 * PAD), x, y, colour, true);
    }

    /**
     * Draws a row of key caps and words: {@code first} key, {@code between} words, {@code second}
     * key, {@code after} words, each optional. When the row is too wide the key names are cut to
     * an equal share of the room left by the words.
     */
    private static void keys(ThemePainter p, int x, int y, class_2561 first, class_2561 between,
            class_2561 second, class_2561 after) {
        int hud = p.theme().text("hud").color();
        int room = WIDTH - 2 * PAD;
        int words = (between == null ? 0 : p.font().method_27525(between) + 3)
                + (after == null ? 0 : p.font().method_27525(after));
        int caps = (first == null ? 0 : 1) + (second == null ? 0 : 1);
        int capsW = (first == null ? 0 : p.font().method_27525(first) + 7)
                + (second == null ? 0 : p.font().method_27525(second) + 7);
        if (caps > 0 && words + capsW > room) {
            // Each key name gets an equal share of the room left after the words, minus its
            // 7-pixel cap margin. With room 164, words 60 and two keys: 104 / 2 - 7 = 45. The
            // floor of 12 means a row with long words can still run past the card.
            int each = Math.max(12, (room - words) / caps - 7);
            first = first == null ? null : p.fit("hud_title", first, each);
            second = second == null ? null : p.fit("hud_title", second, each);
        }
        if (first != null) x += cap(p, first, x, y) + 3;
        if (between != null) {
            p.canvas().text(p.font(), between, x, y, hud, true);
            x += p.font().method_27525(between) + 3;
        }
        if (second != null) x += cap(p, second, x, y) + 3;
        if (after != null) p.canvas().text(p.font(), after, x, y, hud, true);
    }

    /** Draws the key box and its words; the box's width. */
    private static int cap(ThemePainter p, class_2561 key, int x, int y) {
        // The box is 2 pixels wider than the text on each side. The four fills below draw a
        // 1-pixel edge over a 35% black background.
        int w = p.font().method_27525(key) + 4;
        int edge = p.theme().text("hud_dim").color();
        p.canvas().fill(x, y - 2, x + w, y + LINE_H - 1, Argb.fade(0xFF000000, 0.35));
        p.canvas().fill(x, y - 2, x + w, y - 1, edge);
        p.canvas().fill(x, y + LINE_H - 2, x + w, y + LINE_H - 1, edge);
        p.canvas().fill(x, y - 2, x + 1, y + LINE_H - 1, edge);
        p.canvas().fill(x + w - 1, y - 2, x + w, y + LINE_H - 1, edge);
        p.canvas().text(p.font(), key, x + 2, y, p.theme().text("hud_title").color(), true);
        return w;
    }

    /** The kind's egg, by type id — cached, so the paint is never a registry walk. */
    private static String iconType;
    private static Optional<class_1799> iconStack = Optional.empty();

    /** Session ticks, for the pulse and timers. */
    private static int ticks;

    /** The icon for the notice's type, found once per type. */
    private static Optional<class_1799> icon(RevivalNotice notice) {
        // Only the last type is cached, so cards switching between two types look each one up
        // again. An empty result is cached too, so a failing id is not parsed every frame.
        if (!notice.type().equals(iconType)) {
            iconType = notice.type();
            Optional<class_1799> found;
            try {
                found = MountCatalog.byId(Id.parse(notice.type()))
                        .flatMap(type -> Optional.ofNullable(ModEntities.spawnEggs().get(type)))
                        .map(egg -> new class_1799(egg.get()));
            } catch (IllegalArgumentException unreadable) {
                // An unreadable type id has no icon.
                found = Optional.empty();
            }
            iconStack = found;
        }
        return iconStack;
    }

    /** Drops the shown state and caches. */
    public static void clear() {
        // ticks and backUntil are kept. backMount is cleared, which alone stops the "back" card
        // from showing.
        view = null;
        backMount = null;
        lastNotices = List.of();
        leftDowned.clear();
        iconType = null;
        iconStack = Optional.empty();
    }

    /** What one marker shows this tick. */
    private enum Kind {
        /** Downed, and not where the player stands — where to find her. */
        DOWNED,
        /** Downed, and within reach — the keys to hold. */
        DOWNED_HERE,
        /** The player's own hold is bringing her around. */
        HELPING,
        /** Just helped back up. */
        BACK,
        /** In her spirit and not yet here — where to walk. */
        SPIRIT,
        /** Standing beside her spirit — the press that hands her back. */
        SPIRIT_HERE,
        /** The hold over her spirit is finding her. */
        REMEMBERING,
        /** Her spirit is still coming. */
        PENDING,
        /** She is in another dimension: no way true from here. */
        ELSEWHERE
    }

    /** One tick's reading. */
    private record View(Kind kind, RevivalNotice notice, class_2561 name, Optional<class_243> where,
            int more, float progress, boolean memory, boolean whistle) {
    }
}
