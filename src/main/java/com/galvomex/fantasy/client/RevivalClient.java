package com.galvomex.fantasy.client;

import com.galvomex.fantasy.client.gui.GuiCanvas;
import com.galvomex.fantasy.client.gui.LetGoScreen;
import com.galvomex.fantasy.client.gui.MountEffects;
import com.galvomex.fantasy.client.gui.SpiritMarkerHud;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.math.Bearing;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountSpirit;
import com.galvomex.fantasy.item.CompanionMemoryItem;
import com.galvomex.fantasy.revival.RevivalNotice;
import com.galvomex.fantasy.revival.RevivalSightings;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_746;

/**
 * Client side of the {@code revival} package: the sightings
 * ({@link RevivalSightings}), spirit lights and markers ({@link SpiritLights},
 * {@link SpiritMarkerHud}), the revival progress ring over the crosshair, and
 * the memory item's tooltip and use ({@link LetGoScreen}).
 */
public final class RevivalClient {
    private static final int RING_DOTS = 24;
    private static final int RING_RADIUS = 9;

    private RevivalClient() {}

    /** Wires the memory item's two client hand-backs to this package. */
    public static void install() {
        // These are static hooks. Until install runs, the item gets no client lines or use from
        // this class.
        CompanionMemoryItem.clientLines = RevivalClient::memoryLines;
        CompanionMemoryItem.clientUse = RevivalClient::letGo;
    }

    /**
     * Opens the let-go screen for the player's own memory. A memory that no
     * longer matches its companion says so on the action bar; a downed
     * companion does nothing.
     */
    private static void letGo(class_1799 stack) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        Optional<CompanionMemoryItem.Remembered> read = CompanionMemoryItem.read(stack);
        // Nothing happens with a screen already open, so the let-go screen never replaces another.
        if (player == null || read.isEmpty() || ClientState.screenOpen(client)) return;

        CompanionMemoryItem.Remembered memory = read.get();
        if (!memory.owner().equals(player.method_5667())) return; // someone else's memory
        Optional<RevivalNotice> notice = RevivalSightings.find(memory.mount());
        // Having no notice at all also reads as faded here. The tooltip calls a memory faded only
        // when a notice names a different memory number.
        if (notice.isEmpty() || notice.get().memory() != memory.number()) {
            Players.actionBar(player, class_2561.method_43471("fantasy.memory.tooltip.faded"));
            return;
        }
        // This is checked after the faded test, so a downed companion with a stale memory still
        // reports faded.
        if (notice.get().state() == RevivalNotice.State.DOWNED) return;

        // An unnamed companion is shown by its kind name.
        class_2561 name = memory.name().isEmpty()
                ? CompanionMemoryItem.kindName(memory.type())
                : class_2561.method_43470(memory.name());
        ClientState.openScreen(client, new LetGoScreen(memory, name));
    }

    /** Pumps the light and the marker once per client tick. */
    public static void tick(class_310 client) {
        SpiritLights.tick(client);
        SpiritMarkerHud.tick(client);
    }

    // region HUD

    /**
     * Draws the spirit marker and, under the crosshair, a ring filling
     * clockwise from the top while the player revives a mount or remembers a
     * spirit.
     */
    public static void renderHud(GuiCanvas canvas) {
        SpiritMarkerHud.render(canvas);
        ring(canvas);
    }

    /** Time of sickness left on a mount, zero when it is not sick. */
    public static long sicknessLeft(FantasyBeast mount) {
        long until = mount.sickUntil();
        // A sickUntil of zero or less means not sick. Once the level time passes it, the max
        // clamps to zero, e.g. until 1000 at time 1200 gives 0 rather than -200.
        return until <= 0L ? 0L : Math.max(0L, until - mount.method_73183().method_75260());
    }

    /** Everything this package remembers belongs to a connection: drop it all. */
    public static void clear() {
        RevivalSightings.clear();
        SpiritLights.clear();
        SpiritMarkerHud.clear();
        MountEffects.clear();
    }

    private static void ring(GuiCanvas canvas) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null || ClientState.hudHidden(client) || ClientState.screenOpen(client)) return;

        // Only an entity under the crosshair can show a ring.
        if (!(client.field_1765 instanceof class_3966 hit)) return;
        class_1297 looked = hit.method_17782();
        float progress;
        class_2561 label;
        if (looked instanceof FantasyBeast mount && mount.downed()
                && mount.reviverId() == player.method_5628()) {
            progress = mount.reviveProgress();
            label = class_2561.method_43469("fantasy.spirit_marker.helping", mount.method_5477());
        } else if (looked instanceof MountSpirit spirit && spirit.remembererId() == player.method_5628()) {
            progress = spirit.rememberProgress();
            label = class_2561.method_43469("fantasy.spirit_marker.remembering", spirit.mountLabel());
        } else {
            return;
        }
        // Zero progress draws nothing, so the ring appears only once progress has begun.
        if (progress <= 0f) return;

        int cx = canvas.width() / 2;
        int cy = canvas.height() / 2;
        int good = 0xFF7FE0A0;
        int track = 0x59FFFFFF;
        for (int i = 0; i < RING_DOTS; i++) {
            // Dots start at -π/2, the top, because screen y grows downward, and step 15°
            // clockwise. Dot 6, for example, sits at angle 0, on the right.
            double angle = -Math.PI / 2.0 + (i / (double) RING_DOTS) * Math.PI * 2.0;
            int dx = (int) Math.round(Math.cos(angle) * RING_RADIUS);
            int dy = (int) Math.round(Math.sin(angle) * RING_RADIUS);
            // The shadow is offset one pixel down and right and drawn first, so the dot covers its
            // other corner.
            canvas.fill(cx + dx + 1, cy + dy + 1, cx + dx + 2, cy + dy + 2, 0x80000000);
            // Dot i lights when i/24 is below progress, so progress 0.5 lights dots 0 to 11.
            canvas.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, i / (float) RING_DOTS < progress ? good : track);
        }
        // The label sits centred beneath the ring.
        int w = client.field_1772.method_27525(label);
        // The label starts 6 pixels below the ring's lowest dots.
        canvas.text(client.field_1772, label, cx - w / 2, cy + RING_RADIUS + 6, good, true);
    }

    // endregion
    // region Memory tooltip

    /**
     * Tooltip lines for a memory item: the companion's name and kind, whether
     * the memory has faded, where the companion waits, and how the item can be
     * used.
     */
    private static void memoryLines(class_1799 stack, Consumer<class_2561> out) {
        Optional<CompanionMemoryItem.Remembered> read = CompanionMemoryItem.read(stack);
        class_310 client = class_310.method_1551();
        if (read.isEmpty() || client.field_1724 == null) return;

        CompanionMemoryItem.Remembered memory = read.get();
        class_2561 kind = CompanionMemoryItem.kindName(memory.type());
        out.accept((memory.name().isEmpty()
                        ? kind
                        : class_2561.method_43469("fantasy.whistle.tooltip.named", memory.name(), kind))
                .method_27661().method_27692(class_124.field_1065));

        Optional<RevivalNotice> notice = RevivalSightings.find(memory.mount());
        // A missing notice does not fade the memory here. Only a notice naming a different memory
        // number does.
        if (notice.isPresent() && notice.get().memory() != memory.number()) {
            // The companion's notice belongs to another memory: this one has faded.
            out.accept(class_2561.method_43471("fantasy.memory.tooltip.faded")
                    .method_27692(class_124.field_1061));
            return;
        }

        notice.ifPresent(n -> {
            if (n.state() == RevivalNotice.State.PENDING) {
                out.accept(class_2561.method_43471("fantasy.memory.tooltip.coming")
                        .method_27692(class_124.field_1080));
            } else if (n.state() == RevivalNotice.State.SPIRIT) {
                // Distance and compass direction are shown only in the same dimension. Otherwise
                // the dimension's name is shown.
                if (n.dimension().equals(Levels.dimensionId(client.field_1724.method_73183()))) {
                    Bearing bearing = Bearing.of(n.x() - client.field_1724.method_23317(),
                            n.y() - client.field_1724.method_23318(), n.z() - client.field_1724.method_23321(),
                            client.field_1724.method_36454());
                    out.accept(class_2561.method_43469("fantasy.memory.tooltip.waits",
                                    class_2561.method_43470(Long.toString(Math.round(bearing.distance())))
                                            .method_27692(class_124.field_1068),
                                    class_2561.method_43471("fantasy.compass." + bearing.compass().key())
                                            .method_27692(class_124.field_1068))
                            .method_27692(class_124.field_1080));
                } else {
                    out.accept(class_2561.method_43469("fantasy.memory.tooltip.waits_in",
                                    WhistleDisplay.dimensionName(n.dimension()).method_27692(class_124.field_1068))
                            .method_27692(class_124.field_1080));
                }
            }
        });

        // Unless the companion is downed, the memory can be let go.
        if (notice.isPresent() && notice.get().state() != RevivalNotice.State.DOWNED) {
            // Like the other lines after the faded check, this is reached only for a memory whose
            // notice, if any, matches it.
            out.accept(class_2561.method_43471("fantasy.memory.tooltip.let_go")
                    .method_27692(class_124.field_1063));
        }
        // Every memory that is not faded ends with this line, including one with no notice.
        out.accept(class_2561.method_43471("fantasy.memory.tooltip.soulbound")
                .method_27692(class_124.field_1063));
    }

    // endregion
}
