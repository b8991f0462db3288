package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.client.SoundVolumes;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.taming.GiftOffer;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * A toast-style card in the bottom right asking the player to accept or decline a gifted mount.
 * The answer buttons are clickable while chat is open; further offers queue behind the card.
 */
public final class GiftCard {

    static final int WIDTH = 188;

    static final int HEIGHT = 68;
    private static final int PORTRAIT = 44;
    private static final int PAD = 5;
    /**
     * 5 + 44 + 5 = 54: text starts right of the portrait with a 5 pixel gap.
     */
    private static final int TEXT_X = PAD + PORTRAIT + 5;
    /**
     * The buttons start at 49 and end at 63. With PAD that gives 68 = HEIGHT.
     */
    private static final int BUTTON_Y = PAD + PORTRAIT;
    private static final int BUTTON_H = 14;
    private static final int MARGIN_X = 4;

    private static final int BARS_RIGHT = 219;
    private static final int ABOVE_BARS = 62;
    private static final int ABOVE_CHAT_LINE = 18;
    /** Slide-in time. */
    private static final long SLIDE_NANOS = 220_000_000L;

    private static final int CHECK_EVERY = 5;
    private static final int ANSWER_WAIT = 8 * CHECK_EVERY;

    private static final int MAX_OFFERS = 8;

    private record Shown(int entityId, UUID mount, GiftOffer offer) {}

    private record Appeared(long endsAt, long nanos) {}

    private static final List<Shown> OFFERS = new ArrayList<>();
    private static final java.util.Map<UUID, Appeared> APPEARED = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Integer> ANSWERED = new java.util.HashMap<>();
    /** The offer we answered — a re-issued gift with the same mount must get a fresh card. */
    private static final java.util.Map<UUID, Long> ANSWERED_OFFER = new java.util.HashMap<>();

    /** Cached item stacks for the gear icons; made once, not per frame. */
    private static final java.util.Map<net.minecraft.class_1792, net.minecraft.class_1799> STACKS =
            new java.util.HashMap<>();

    private static @org.jspecify.annotations.Nullable Object watchedIn;
    private static int ticks;

    /** How many cards have slid into view (one per offer, not per frame). */
    private static int shown;

    /** Where the answer buttons were last drawn, in scaled GUI pixels — only while a card was up. */
    private static int @org.jspecify.annotations.Nullable [] acceptBox;
    private static int @org.jspecify.annotations.Nullable [] declineBox;
    /** The mount that owned the drawn buttons. */
    private static @org.jspecify.annotations.Nullable UUID drawnFor;

    private GiftCard() {}

    /** How many cards have slid into view. */
    public static int shown() {
        return shown;
    }

    /** Whether the first queued card is asking about this mount and is still unanswered. */
    public static boolean showing(UUID mount) {
        return !OFFERS.isEmpty()
                && OFFERS.get(0).mount().equals(mount)
                && !ANSWERED.containsKey(mount);
    }

    /** Where the answer buttons were drawn, in scaled GUI pixels. */
    public static int @org.jspecify.annotations.Nullable [] buttonBox(boolean accept) {
        return accept ? acceptBox : declineBox;
    }

    /**
     * ticks and shown are kept, so the answer timing and the slide-in count continue across
     * clears.
     */
    public static void clear() {
        OFFERS.clear();
        APPEARED.clear();
        ANSWERED.clear();
        ANSWERED_OFFER.clear();
        watchedIn = null;
        declineBox = null;
        acceptBox = null;
        drawnFor = null;
    }

    public static void watch(net.minecraft.class_310 minecraft) {
        if (minecraft.field_1687 == null || minecraft.field_1724 == null) {
            clear();
            return;
        }
        // The world object is compared by identity. Any new world instance drops every queued,
        // answered and appeared entry from the old one.
        if (watchedIn != minecraft.field_1687) {
            clear();
            watchedIn = minecraft.field_1687;
        }
        ticks++;
        // An answered mount stays hidden for ANSWER_WAIT (40) calls to watch after the click.
        // After that its card can come back if the server still reports the offer.
        ANSWERED.values().removeIf(at -> ticks - at > ANSWER_WAIT);
        // The remembered deadline of an answer lives only as long as the answer itself, so both
        // maps hold the same mounts.
        ANSWERED_OFFER.keySet().retainAll(ANSWERED.keySet());
        // Expiry runs on every call; the entity scan and rebuild run only on every fifth call.
        if (ticks % CHECK_EVERY != 0) {
            return;
        }

        long now = minecraft.field_1687.method_75260();
        UUID self = minecraft.field_1724.method_5667();
        // The list is rebuilt from scratch, so an offer whose mount unloaded, died or lost the
        // gift simply drops out.
        OFFERS.clear();
        for (net.minecraft.class_1297 entity : minecraft.field_1687.method_18112()) {
            // The cap is applied in entity iteration order, before sorting. With more than eight
            // standing offers, the eight kept are not chosen by deadline.
            if (OFFERS.size() >= MAX_OFFERS) {
                break;
            }
            if (!(entity instanceof FantasyBeast mount) || !mount.method_5805()) {
                continue;
            }
            mount.giftOffer()
                    .filter(gift -> gift.to().equals(self) && !gift.endedBy(now))
                    .ifPresent(gift -> OFFERS.add(new Shown(mount.method_5628(), mount.method_5667(), gift)));
        }
        // Soonest deadline first; current() shows the first usable entry, so the most urgent offer
        // is asked first.
        OFFERS.sort(Comparator.comparingLong(entry -> entry.offer().endsAt()));

        // A new offer from a mount we already answered gets a fresh card.
        for (Shown offer : OFFERS) {
            Long answered = ANSWERED_OFFER.get(offer.mount());
            // The deadline identifies one issue of a gift. A different deadline from the same
            // mount means a new offer, so the earlier answer no longer hides it.
            if (answered != null && answered != offer.offer().endsAt()) {
                ANSWERED.remove(offer.mount());
                ANSWERED_OFFER.remove(offer.mount());
            }
        }

        // Every offer keeps its slide-in stamp until it ends.
        APPEARED.values().removeIf(appeared -> appeared.endsAt() <= now);
        // This is only a bound on memory. Clearing replays the slide-in, sound and narration for
        // every queued offer on the next pass and counts each again in shown.
        if (APPEARED.size() > MAX_OFFERS * 4) {
            APPEARED.clear();
        }
        for (Shown offer : OFFERS) {
            Appeared before = APPEARED.get(offer.mount());
            // A changed deadline counts as a new offer, so a re-issued gift slides in again.
            if (before == null || before.endsAt() != offer.offer().endsAt()) {
                APPEARED.put(offer.mount(), new Appeared(offer.offer().endsAt(), System.nanoTime()));
                appeared(minecraft, offer);
            }
        }
    }

    /** A fresh question slides in: sound, and the card's title narrated. */
    private static void appeared(net.minecraft.class_310 minecraft, Shown offer) {
        shown++;
        // The counter rises even when the entity can't be resolved; only the sound and narration
        // need the entity.
        if (minecraft.field_1687 != null
                && minecraft.field_1687.method_8469(offer.entityId()) instanceof FantasyBeast mount) {
            SoundVolumes.ui(net.minecraft.class_3417.field_14561, 1.0F);
            ClientState.narrateQueued(minecraft, title(minecraft, mount));
        }
    }

    /** The first live, unanswered offer; offers are sorted by deadline. */
    private static @org.jspecify.annotations.Nullable Shown current(net.minecraft.class_310 minecraft) {
        if (minecraft.field_1687 == null) {
            return null;
        }
        long now = minecraft.field_1687.method_75260();
        for (Shown offer : OFFERS) {
            if (ANSWERED.containsKey(offer.mount()) || offer.offer().endedBy(now)) {
                continue;
            }
            // OFFERS can be up to four calls old, so the entity must still be alive and still
            // carry an equal offer.
            if (minecraft.field_1687.method_8469(offer.entityId()) instanceof FantasyBeast mount
                    && mount.method_5805()
                    && mount.giftOffer().filter(standing -> standing.equals(offer.offer()))
                            .isPresent()) {
                return offer;
            }
        }
        return null;
    }

    private static int waiting(Shown current) {
        int count = 0;
        for (Shown offer : OFFERS) {
            if (offer != current && !ANSWERED.containsKey(offer.mount())) {
                count++;
            }
        }
        return count;
    }

    /** Answer the card that is up, if the click landed on one of its buttons. */
    public static boolean click(net.minecraft.class_310 minecraft, int button, int action) {
        if (drawnFor == null
                || button != 0 // left
                || action != 1 // press
                || !(ClientState.screen(minecraft)
                        instanceof net.minecraft.class_408)) { // buttons are only live in chat
            return false;
        }
        // The cursor is converted to the same scaled units in which the boxes were stored.
        double[] mouse = mouse(minecraft);
        boolean accept = acceptBox != null
                && ThemePainter.inside(mouse[0], mouse[1], acceptBox[0], acceptBox[1],
                        acceptBox[2], acceptBox[3]);
        // Accept is tested first and wins if both boxes ever contain the cursor.
        boolean decline = !accept
                && declineBox != null
                && ThemePainter.inside(mouse[0], mouse[1], declineBox[0], declineBox[1],
                        declineBox[2], declineBox[3]);
        return (accept || decline) && answer(drawnFor, accept);
    }

    /** Send the decision for one shown card and retire it locally. */
    private static boolean answer(UUID mount, boolean accept) {
        // If the mount is no longer queued, no answer is sent and the click is not consumed.
        Shown offer = OFFERS.stream().filter(candidate -> candidate.mount().equals(mount))
                .findFirst().orElse(null);
        if (offer == null) {
            return false;
        }
        SoundVolumes.ui(net.minecraft.class_3417.field_15015, 1.0F);
        Services.PLATFORM.sendToServer(MountNetwork.GIFT_ANSWER,
                new MountNetwork.GiftAnswerPayload(mount, accept));
        // The tick hides the card for ANSWER_WAIT, and the deadline lets a re-issued gift bring it
        // back.
        ANSWERED.put(mount, ticks);
        ANSWERED_OFFER.put(mount, offer.offer().endsAt());
        // Clearing the boxes means a second click before the next frame cannot send the answer
        // twice.
        declineBox = null;
        acceptBox = null;
        drawnFor = null;
        return true;
    }

    /** The cursor converted to scaled GUI pixels. */
    private static double[] mouse(net.minecraft.class_310 minecraft) {
        net.minecraft.class_1041 window = minecraft.method_22683();
        // A zero divisor gives scale 0 instead of a division by zero. For example, 480 over 1920
        // gives 0.25, so a cursor x of 1000 maps to 250.
        double scaleX = window.method_4480() == 0 ? 0.0 : (double) window.method_4486() / window.method_4480();
        double scaleY = window.method_4507() == 0 ? 0.0 : (double) window.method_4502() / window.method_4507();
        return new double[] {minecraft.field_1729.method_1603() * scaleX, minecraft.field_1729.method_1604() * scaleY};
    }

    /**
     * Exactly one of render and renderOverChat draws per frame, depending on whether the chat
     * screen is open.
     */
    public static void render(GuiCanvas canvas) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (!(ClientState.screen(minecraft) instanceof net.minecraft.class_408)) {
            canvas.aboveHud(() -> draw(canvas, minecraft, false));
        }
    }

    /** Chat open: draw the card with live answer buttons. */
    public static void renderOverChat(GuiCanvas canvas) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (ClientState.screen(minecraft) instanceof net.minecraft.class_408) {
            canvas.aboveHud(() -> draw(canvas, minecraft, true));
        }
    }

    private static void draw(
            GuiCanvas canvas, net.minecraft.class_310 minecraft, boolean chatOpen) {
        // The boxes are valid only for a card drawn this frame. Every early return below leaves
        // nothing clickable.
        acceptBox = null;
        declineBox = null;
        drawnFor = null;
        if (minecraft.field_1724 == null
                || minecraft.field_1687 == null
                || ClientState.hudHidden(minecraft)) {
            return;
        }
        Shown offer = current(minecraft);
        if (offer == null
                || !(minecraft.field_1687.method_8469(offer.entityId()) instanceof FantasyBeast mount)) {
            return;
        }
        Appeared appeared = APPEARED.get(offer.mount());
        // An offer without a stamp is drawn fully in place.
        double slide = appeared == null
                ? 1.0
                : Math.min(1.0, (System.nanoTime() - appeared.nanos()) / (double) SLIDE_NANOS);
        // This is an ease-out cubic. At slide 0.5 it gives eased 0.875, so most of the travel
        // happens early.
        double eased = 1.0 - Math.pow(1.0 - slide, 3.0);
        int[] at = place(canvas.width(), canvas.height());
        // At eased 0 the offset is WIDTH + MARGIN_X = 192, which puts the left edge exactly at the
        // screen's right edge.
        int x = at[0] + (int) Math.round((1.0 - eased) * (WIDTH + MARGIN_X));
        int y = at[1];

        ThemePainter p = new ThemePainter(canvas, minecraft.field_1772);
        double[] mouse = chatOpen ? mouse(minecraft) : null;
        p.skin("toast", x, y, WIDTH, HEIGHT);

        portrait(p, mount, x + PAD, y + PAD);

        // The title shares its line with the count of waiting offers.
        int textW = WIDTH - TEXT_X - PAD;
        int more = waiting(offer);
        net.minecraft.class_2561 moreText = more > 0
                ? net.minecraft.class_2561.method_43469("fantasy.gift.card.more", more)
                : null;
        // The title gives up the width of the waiting count plus a 4 pixel gap.
        int titleW = moreText == null ? textW : textW - p.width("toast", moreText) - 4;
        p.text("toast_title", p.fit("toast_title", title(minecraft, mount), titleW), x + TEXT_X, y + PAD + 1);
        if (moreText != null) {
            p.textRight("toast", moreText, x + WIDTH - PAD, y + PAD + 1);
        }
        p.text("toast", p.fit("toast", details(mount), textW), x + TEXT_X, y + PAD + 12);

        gear(p, mount, x + TEXT_X, y + PAD + 21);

        // Time left to answer, as a bar.
        long now = minecraft.field_1687.method_75260();
        int seconds = offer.offer().secondsLeft(now);
        net.minecraft.class_2561 secondsText =
                net.minecraft.class_2561.method_43469("fantasy.gift.waiting", seconds);
        int secondsW = p.width("toast", secondsText);
        int barX = x + TEXT_X;
        int barY = y + BUTTON_Y - 8;
        int barW = textW - secondsW - 4;
        // The bar is full when 1200 or more units of world time remain, and clamped to 0..1. With
        // 600 left it is half full.
        double left = Math.max(0.0, Math.min(1.0, (offer.offer().endsAt() - now) / 1200.0));
        p.skin("xp_track", barX, barY, barW, 5);
        // Nothing is drawn on the fill when it rounds to zero width.
        int filled = (int) Math.round(barW * left);
        if (filled > 0) {
            p.skin("xp_fill", barX, barY, filled, 5);
        }
        p.textRight("toast", secondsText, x + WIDTH - PAD, barY - 1);

        int rowX = x + PAD;
        int rowY = y + BUTTON_Y;
        int rowW = WIDTH - PAD * 2;
        if (!chatOpen) {
            // Outside chat the buttons can't be clicked; show a hint to open chat instead.
            p.skin("button.disabled", rowX, rowY, rowW, BUTTON_H);
            net.minecraft.class_2561 hint = hint(minecraft);
            net.minecraft.class_2561 fitted = p.fit("button_disabled", hint, rowW - 6);
            p.textCentred("button_disabled", fitted, rowX + rowW / 2, rowY + 3);
        } else {
            int gap = 4;
            // With rowW = 188 − 10 = 178, each button is 87 wide. Decline starts 91 pixels in,
            // which leaves the 4 pixel gap.
            int buttonW = (rowW - gap) / 2;
            int[] accept = {rowX, rowY, buttonW, BUTTON_H};
            int[] decline = {rowX + rowW - buttonW, rowY, buttonW, BUTTON_H};
            button(
                    p,
                    accept,
                    net.minecraft.class_2561.method_43471("fantasy.gift.accept"),
                    true,
                    mouse);
            button(
                    p,
                    decline,
                    net.minecraft.class_2561.method_43471("fantasy.gift.decline"),
                    false,
                    mouse);
            // Only publish the buttons once the card has landed.
            if (slide >= 1.0) {
                acceptBox = accept;
                declineBox = decline;
                drawnFor = offer.mount();
            }
        }
    }

    /** Top-left corner of the card for the given screen size. */
    static int[] place(int screenW, int screenH) {
        int x = screenW - WIDTH - MARGIN_X;
        // The lower spot is used only when the card's left edge lies right of screenW/2 + 223. At
        // width 640, x = 448 < 543, so it sits 62 above the bottom; at width 1000, x = 808 > 723,
        // so it sits 18 above.
        int above = x > screenW / 2 + BARS_RIGHT + MARGIN_X ? ABOVE_CHAT_LINE : ABOVE_BARS;
        // On very short screens the top is kept at least 2 pixels from the edge.
        return new int[] {x, Math.max(2, screenH - HEIGHT - above)};
    }

    private static net.minecraft.class_2561 title(
            net.minecraft.class_310 minecraft, FantasyBeast mount) {
        // A mount without an owner shows "?" in the title.
        String owner = mount.ownerUuid().map(id -> ownerName(minecraft, id)).orElse("?");
        return net.minecraft.class_2561.method_43469(
                "fantasy.gift.toast_title", owner, mount.method_5476());
    }

    /** Second line: shiny star, kind and level. */
    private static net.minecraft.class_2561 details(FantasyBeast mount) {
        net.minecraft.class_5250 line = net.minecraft.class_2561.method_43473();
        if (mount.isShiny()) {
            line.method_10852(net.minecraft.class_2561.method_43470("\u2605 ")
                    .method_27692(net.minecraft.class_124.field_1054));
        }
        net.minecraft.class_2561 level = net.minecraft.class_2561.method_43469(
                "fantasy.profile.level", mount.training().level());
        ProfileText.kind(mount).ifPresentOrElse(
                kind -> line.method_10852(net.minecraft.class_2561.method_43469(
                        "fantasy.gift.card.details", kind, level)),
                () -> line.method_10852(level));
        return line;
    }

    /** Worn gear as small item icons: saddle, body armour, saddlebags. */
    private static void gear(ThemePainter p, FantasyBeast mount, int x, int y) {
        // There are three slots, one for each kind of gear, so count never exceeds 3.
        var shown = new net.minecraft.class_1792[3];
        int count = 0;
        if (mount.hasSaddle()) {
            shown[count++] = net.minecraft.class_1802.field_8175;
        }
        if (mount.hasBodyArmor()) {
            shown[count++] = armorItem(mount.armorMaterial());
        }
        if (mount.saddlebagContainers() != 0) {
            shown[count++] = net.minecraft.class_1802.field_8106;
        }
        int shownCount = count;
        if (shownCount == 0) {
            return;
        }
        // At 0.75 scale the 18-pixel item spacing becomes 13.5 screen pixels.
        p.canvas().scaled(x, y, 0.75F, () -> {
            for (int i = 0; i < shownCount; i++) {
                p.item(STACKS.computeIfAbsent(shown[i], net.minecraft.class_1799::new),
                        i * 18, 0);
            }
        });
    }

    private static net.minecraft.class_1792 armorItem(
            com.galvomex.fantasy.core.cargo.ArmorMaterial material) {
        return switch (material) {
            case LEATHER -> net.minecraft.class_1802.field_18138;
            case IRON -> net.minecraft.class_1802.field_8578;
            case GOLD -> net.minecraft.class_1802.field_8560;
            case DIAMOND -> net.minecraft.class_1802.field_8807;
        };
    }

    /** Hint shown over the HUD: which key opens chat to answer. */
    private static net.minecraft.class_2561 hint(net.minecraft.class_310 minecraft) {
        net.minecraft.class_304 key = minecraft.field_1690.field_1890;
        return key.method_1415()
                ? net.minecraft.class_2561.method_43471("fantasy.gift.card.hint_chat")
                : net.minecraft.class_2561.method_43469(
                        "fantasy.gift.card.hint", MountHud.shortKeyName(key));
    }

    private static void button(
            ThemePainter p,
            int[] box,
            net.minecraft.class_2561 label,
            boolean primary,
            double[] mouse) {
        boolean hover = mouse != null
                && ThemePainter.inside(mouse[0], mouse[1], box[0], box[1], box[2], box[3]);
        String state = hover ? "button.hover" : primary ? "button.primary" : "button";
        p.skin(state, box[0], box[1], box[2], box[3]);
        net.minecraft.class_2561 shown = p.fit("button", label, box[2] - 6);
        p.textCentred("button", shown, box[0] + box[2] / 2, box[1] + (box[3] - 8) / 2);
    }

    /** A slowly turning portrait of the mount. */
    private static void portrait(ThemePainter p, FantasyBeast mount, int x0, int y0) {
        int x1 = x0 + PORTRAIT, y1 = y0 + PORTRAIT;
        // The floor keeps the divisions below finite for a zero or tiny scale.
        float scale = Math.max(0.05f, mount.method_55693());
        float extent = Math.max(mount.method_17681() / scale * 1.7f, mount.method_17682() / scale * 1.35f);
        // With extent floored at 0.5, the size is at most 88. An extent of 2 gives 40 / 2 × 1.1 =
        // 22.
        float size = (PORTRAIT - 4) / Math.max(0.5f, extent) * 1.1f;
        // One full swing takes 8 seconds; the yaw sways between −55 and −15 degrees.
        double phase = (System.nanoTime() % 8_000_000_000L) / 8_000_000_000.0 * Math.PI * 2.0;
        float yaw = -35.0f + (float) Math.sin(phase) * 20.0f;
        p.portrait(
                x0,
                y0,
                PORTRAIT,
                PORTRAIT,
                false,
                () -> p.canvas()
                        .entityTurned(
                                mount, x0 + 2, y0 + 2, x1 - 2, y1 - 2, size, yaw, 12.0f));
    }

    /** The owner's player name, or the start of their UUID when they are not in the player list. */
    private static String ownerName(net.minecraft.class_310 minecraft, UUID id) {
        net.minecraft.class_640 info = minecraft.method_1562() != null
                ? minecraft.method_1562().method_2871(id) : null;
        // UUID.toString is always 36 characters, so this keeps its first 8 hex digits.
        return info != null ? Players.name(info.method_2966()) : id.toString().substring(0, 8);
    }
}
