package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.NearbyPlayers;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.client.gui.theme.ThemedButton;
import com.galvomex.fantasy.client.gui.theme.Tip;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.taming.GiftOffer;
import com.galvomex.fantasy.core.taming.RecentCompany;
import com.galvomex.fantasy.core.taming.TrustList;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_5481;

/**
 * Side panel beside the mount screen, opened from a tab: the mount's trusted
 * players with a name field to add more, nearby players who can be trusted,
 * and giving the mount away to one of them after a confirmation. When trust
 * is switched off only the gift part is shown.
 */
final class TrustPanel {

    static final int WIDTH = 130;
    /** The least room the panel is prepared to draw in, hint included. */
    static final int MIN_WIDTH = 96;
    static final int GAP = 3;
    static final int TAB_W = 21;
    static final int TAB_H = 22;
    private static final int ROW_H = 12;
    private static final int LIST_TOP = 18;
    /** Widget strip below the list: field + add, plus the hint. */
    private static final int FOOTER = 50;

    /** Glyph drawn on the give button. */
    private static final String[] GIFT = {
            ".##.##.",
            "..###..",
            "#######",
            "#######",
            ".##.##.",
            ".##.##.",
            ".##.##.",
    };
    /** Footer height while a gift is being confirmed. */
    private static final int CONFIRM_FOOTER = 62;
    /** Footer height in gift-only mode: just the hint. */
    private static final int GIVE_FOOTER = 30;
    private static final int LINE_BUTTON_W = 11;
    private static final int OFFER_TICKS = 20;

    private final FantasyBeast mount;
    private final class_327 font;
    private final Host host;

    private boolean open;
    /** The next layout moves focus into the name field. */
    private boolean focusField;
    private int scroll;
    /** The synced trust text the rows were last built from. */
    private String shownList = "";
    private String typed = "";
    private java.util.List<TrustList.Entry> rows = java.util.List.of();
    /** Nearby players the panel last listed. */
    private java.util.List<Offer> offers = java.util.List.of();
    private int offerTicks;
    private java.util.List<class_5481> hintLines = java.util.List.of();
    /** Whether trust was enabled at the last layout. */
    private boolean trustMode;
    /** The standing gift offer the rows were last built for. */
    private Optional<GiftOffer> shownGift = Optional.empty();
    /** The offer awaiting confirmation, or null. */
    private Offer confirming;
    private java.util.List<class_5481> confirmLines = java.util.List.of();

    private int x;
    private int y;
    /** Actual width; below {@link #MIN_WIDTH} the panel cannot open. */
    private int width = WIDTH;
    private int height;
    private boolean fits = true;

    private class_4185 tab;
    private class_342 name;
    private ThemedButton add;
    /** The confirmation's offer and cancel buttons. */
    private ThemedButton offerButton;
    private ThemedButton cancelButton;
    /** The per-line buttons, recreated on refresh when rows change. */
    private final java.util.List<LineButton> lineButtons = new java.util.ArrayList<>();

    /** Theme the name field's colours were last taken from. Null until the
     *  first draw. */
    private Id fieldTheme;

    /** The panel's one seam back into the screen. */
    interface Host {
        void addWidget(class_339 widget);
        void removeWidget(class_339 widget);
        void focus(class_339 widget);
        /** Rebuilds the screen's layout, and with it the panel's widgets. */
        void relayout();
    }

    /** A player the panel can act on. */
    private record Offer(UUID id, String name) {}

    private enum Action { REMOVE, TRUST, GIVE, WITHDRAW }

    private record LineButton(ThemedButton button, int line, UUID player, Action action) {}

    TrustPanel(FantasyBeast mount, class_327 font, Host host) {
        this.mount = mount;
        this.font = font;
        this.host = host;
    }

    /** Only the owner of a tame mount gets the panel. */
    static boolean availableFor(FantasyBeast mount) {
        var client = class_310.method_1551();
        // Needs a local player; outside a world there is no owner to check.
        return mount != null && client.field_1724 != null
                && mount.isTame() && mount.isOwner(client.field_1724);
    }

    boolean isOpen() {
        return open;
    }

    /** Narrows the panel to the room beside the screen; too little room
     *  closes it. */
    void fit(int room) {
        // Example: room 120 gives 120 - 3 - 21 = 96, exactly MIN_WIDTH; room 119 gives 95, and the
        // panel closes.
        width = Math.min(WIDTH, room - GAP - TAB_W);
        fits = width >= MIN_WIDTH;
        if (!fits) open = false;
    }

    /** The horizontal room the tab and, when open, the panel take. */
    int extraWidth() {
        return open ? GAP + width + TAB_W : TAB_W;
    }

    /** Places the tab and, when open, the panel's widgets. */
    void layout(int screenRight, int top, int screenHeight, int windowWidth) {
        this.x = screenRight + GAP;
        this.y = top;
        this.height = screenHeight;
        this.trustMode = FantasyBeast.trustEnabled();
        // Open, the tab overlaps the panel's right edge by one pixel. Closed, it sits against the
        // screen but never past the window's right edge.
        int tabX = open ? (x + width - 1) : Math.min(screenRight - 1, windowWidth - TAB_W);
        this.rows = trustMode ? mount.trustedPlayers() : java.util.List.of();
        this.shownList = mount.trustedText();
        this.shownGift = standingGift();

        // The tab has no visible label, so narration describes it.
        this.tab = class_4185.method_46430(class_2561.method_43473(),
                button -> toggle())
                .method_46434(tabX, top + 6, TAB_W, TAB_H)
                .method_46435(fallback -> class_4185.method_32602(tabNarration()))
                .method_46431();
        // The button itself stays invisible; drawTab paints it.
        tab.method_25350(0f);
        host.addWidget(tab);
        // The old references are dropped here; whichever part applies below builds new ones.
        lineButtons.clear();
        this.name = null;
        this.add = null;
        this.offerButton = null;
        this.cancelButton = null;
        // A closed panel keeps only its tab, and any confirmation is dropped.
        if (!open) {
            confirming = null;
            return;
        }

        this.offers = offers();
        this.offerTicks = 0;
        // A recipient who has left the offers cannot stay under confirmation across a relayout.
        if (confirming != null
                && offers.stream().noneMatch(o -> o.id().equals(confirming.id()))) {
            confirming = null;
        }
        if (confirming != null) {
            layoutConfirmation();
        } else if (trustMode) {
            // The name field and the add button sit 6 pixels into the 50-pixel footer, and the
            // hint starts 18 pixels below them.
            int fieldY = y + height - FOOTER + 6;
            // Player names are at most 16 characters.
            this.name = new class_342(font, x + 12, fieldY + 3, width - 48, 10,
                    class_2561.method_43471("fantasy.trust.name"));
            name.method_1858(false);
            name.method_1880(16);
            // The theme's colours are applied to the new field on the next draw.
            fieldTheme = null;
            name.method_1863(this::suggest);
            name.method_1852(typed);
            host.addWidget(name);

            this.add = ThemedButton.of(class_2561.method_43470("+"), button -> submit(),
                    x + width - 28, fieldY, 20, 14,
                    () -> class_2561.method_43471("fantasy.trust.add"));
            host.addWidget(add.widget());
            this.hintLines = font.method_1728(
                    class_2561.method_43471("fantasy.trust.hint"), width - 16);
        } else {
            this.hintLines = font.method_1728(
                    class_2561.method_43471("fantasy.gift.hint"), width - 16);
        }
        refreshRows();

        // Focus moves into the field only once per opening, and only when a field was made.
        if (focusField && name != null) {
            focusField = false;
            host.focus(name);
        }
    }

    /** The confirmation takes the footer: the note, then offer and cancel. */
    private void layoutConfirmation() {
        int footerTop = y + height - CONFIRM_FOOTER;
        confirmLines = font.method_1728(
                class_2561.method_43471("fantasy.gift.confirm_note"),
                width - 16);
        // Two equal buttons with 8-pixel margins and a 6-pixel gap: at width 130, each is 54 wide.
        int buttonW = (width - 22) / 2;
        int buttonY = footerTop + CONFIRM_FOOTER - 20;
        // The offer is captured here because give() clears confirming before the relayout, and the
        // tooltip supplier may still run after that; reading the field then would find null.
        Offer to = confirming;
        offerButton = ThemedButton.of(class_2561.method_43471("fantasy.gift.offer_button"),
                button -> give(to),
                x + 8, buttonY, buttonW, 14,
                () -> class_2561.method_43469("fantasy.gift.give_to",
                        mount.method_5476(), to.name()))
                .primary(true);
        cancelButton = ThemedButton.of(class_2561.method_43471("fantasy.gift.cancel"),
                button -> cancelConfirmation(),
                x + width - 8 - buttonW, buttonY, buttonW, 14);
        host.addWidget(offerButton.widget());
        host.addWidget(cancelButton.widget());
        // Focus goes to the offer button.
        focusField = false;
        host.focus(offerButton.widget());
    }

    private class_2561 title() {
        return class_2561.method_43471(trustMode ? "fantasy.trust.title" : "fantasy.gift.title");
    }

    /** The tab's narration, with the reason appended when the panel does not
     *  fit. */
    private class_2561 tabNarration() {
        class_2561 what = title().method_27661().method_27693(", ").method_10852(tabLine());
        return fits ? what : what.method_27661().method_27693(", ")
                .method_10852(class_2561.method_43471("fantasy.trust.too_narrow"));
    }

    private class_2561 tabLine() {
        return trustMode
                ? class_2561.method_43469("fantasy.trust.tab", rows.size())
                : class_2561.method_43471("fantasy.gift.tab");
    }

    private void tabTip(Tip tip) {
        tip.title(title());
        tip.line(tabLine(), "tooltip");
        // A standing offer is named by who it waits on, with its time left.
        standingGift().ifPresent(gift -> tip.line(
                class_2561.method_43469("fantasy.gift.waiting_on",
                        name(gift.to()), gift.secondsLeft(gameTime())),
                "tooltip_dim"));
        if (!fits) tip.line(class_2561.method_43471("fantasy.trust.too_narrow"), "tooltip_dim");
    }

    void tick() {
        // Trust switched on or off: rebuild around the new mode.
        if (FantasyBeast.trustEnabled() != trustMode) {
            // Return at once because the relayout rebuilds rows, offers and widgets from scratch.
            host.relayout();
            return;
        }
        String synced = mount.trustedText();
        boolean changed = false;
        if (!synced.equals(shownList)) {
            shownList = synced;
            rows = trustMode ? mount.trustedPlayers() : java.util.List.of();
            changed = true;
        }
        // The offer can end on its own, not only at a click.
        Optional<GiftOffer> gift = standingGift();
        if (!gift.equals(shownGift)) {
            shownGift = gift;
            changed = true;
        }
        // Short-circuit keeps the counter still on ticks that already changed. Otherwise nearby
        // players are reread every 20 ticks, and at once whenever the trust list or the gift
        // changed.
        if (open && (changed || ++offerTicks >= OFFER_TICKS)) {
            offerTicks = 0;
            // Nearby players are rechecked periodically.
            java.util.List<Offer> fresh = offers();
            // offers() returns a list of records, so equals compares contents, and an unchanged
            // neighbourhood causes no widget rebuild.
            if (!fresh.equals(offers)) {
                offers = fresh;
                changed = true;
            }
        }
        if (open && changed) {
            // The player being confirmed is no longer on offer.
            if (confirming != null && offers.stream()
                    .noneMatch(o -> o.id().equals(confirming.id()))) {
                cancelConfirmation();
                return;
            }
            refreshRows();
        }
    }

    private void toggle() {
        if (!fits) return;
        open = !open;
        focusField = open;
        // The field is rebuilt on relayout, so its text is saved first and restored into the new
        // field.
        this.typed = name != null ? name.method_1882() : typed;
        confirming = null;
        host.relayout();
    }

    // --- rows -------------------------------------------------------------
    //
    // The list scrolls as data, not as widgets: only the visible lines get
    // buttons.

    /** The footer the open panel reserves below its rows. */
    private int footer() {
        return confirming != null ? CONFIRM_FOOTER
                : (trustMode ? FOOTER : GIVE_FOOTER);
    }

    private int visibleRows() {
        // At least one row even in a short panel. Example: height 166 in trust mode gives (166 -
        // 18 - 50) / 12 = 8 rows.
        return Math.max(1, (height - LIST_TOP - footer()) / ROW_H);
    }

    /** At least one line in trust mode, so an empty list can say so. */
    private int trustedLines() {
        // Gift-only mode has no trusted lines at all, so offers start at line 0.
        return trustMode ? Math.max(1, rows.size()) : 0;
    }

    /** Rows and offers are one column to the scroll: the offers' heading
     *  takes a line of its own. */
    private int lineCount() {
        // With no nearby players, gift-only mode still keeps one line for the "nobody" message,
        // while trust mode adds none. Otherwise the heading takes a line: 3 trusted and 2 offers
        // give 3 + 1 + 2 = 6 lines.
        int nearby = offers.isEmpty() ? (trustMode ? 0 : 1) : 1 + offers.size();
        return trustedLines() + nearby;
    }

    /** The trusted row behind a line, or null. */
    private TrustList.Entry trustedAt(int line) {
        return trustMode && line >= 0 && line < rows.size() ? rows.get(line) : null;
    }

    private boolean headingAt(int line) {
        // The heading sits right after the trusted lines, and only when there are offers.
        return !offers.isEmpty() && line == trustedLines();
    }

    private Offer offerAt(int line) {
        // The extra 1 skips the heading line. With 3 trusted rows, line 4 is the first offer
        // (index 0) and line 3 is the heading.
        int index = line - trustedLines() - 1;
        return index >= 0 && index < offers.size() ? offers.get(index) : null;
    }

    private void refreshRows() {
        // Buttons are recreated; focus follows to the matching new one.
        LineButton focused = null;
        for (LineButton stale : lineButtons) {
            if (stale.button().widget().method_25370()) focused = stale;
            host.removeWidget(stale.button().widget());
        }
        lineButtons.clear();
        // Clamps scroll to 0..max(0, lineCount - visibleRows), so a shrinking list or an
        // over-scroll never leaves blank lines at the bottom. For example, 12 lines with 8 visible
        // allow scroll 0 to 4.
        scroll = class_3532.method_15340(scroll, 0, Math.max(0, lineCount() - visibleRows()));

        Optional<GiftOffer> gift = standingGift();
        // At 16 trusted rows, no trust buttons are made for nearby players, though give is still
        // offered.
        boolean trustFull = rows.size() >= 16;
        for (int i = 0; i < visibleRows() && scroll + i < lineCount(); i++) {
            int line = scroll + i;
            int buttonX = x + width - 8 - LINE_BUTTON_W;
            int buttonY = y + LIST_TOP + i * ROW_H + 1;
            TrustList.Entry entry = trustedAt(line);
            Offer offer = offerAt(line);
            if (entry == null && offer == null) continue;
            Offer player = entry != null
                    ? new Offer(entry.id(), shown(entry).getString()) : offer;
            // The gift's recipient only gets withdraw; everyone else gets
            // remove or trust, then give.
            java.util.List<LineButton> made = new java.util.ArrayList<>();
            // The recipient's line holds only withdraw, so the player the mount is waiting on
            // cannot also be removed, trusted or given to again.
            if (gift.isPresent() && gift.get().to().equals(player.id())) {
                made.add(lineButton(Action.WITHDRAW, player, line, buttonX, buttonY));
            } else {
                if (entry != null) {
                    made.add(lineButton(Action.REMOVE, player, line, buttonX, buttonY));
                    // Buttons are laid right to left; the next one sits ROW_H + 1 = 13 pixels
                    // further left.
                    buttonX -= ROW_H + 1;
                } else if (trustMode && !trustFull) {
                    made.add(lineButton(Action.TRUST, player, line,
                            buttonX, buttonY));
                    buttonX -= ROW_H + 1;
                }
                LineButton give = lineButton(Action.GIVE, player, line, buttonX, buttonY);
                // While any gift is standing, every give button is shown but inactive; a second
                // offer cannot be started.
                give.button().widget().field_22763 = gift.isEmpty();
                made.add(give);
            }
            for (LineButton button : made) {
                host.addWidget(button.button().widget());
                lineButtons.add(button);
                // Focus is matched by player and action, not by line number, because the same
                // player can land on another line after a scroll or a list change.
                if (focused != null && focused.player().equals(button.player())
                        && focused.action() == button.action()) {
                    host.focus(button.button().widget());
                }
            }
        }
    }

    private LineButton lineButton(Action action, Offer player, int line,
                                  int buttonX, int buttonY) {
        ThemedButton button = switch (action) {
            case REMOVE -> ThemedButton.of(class_2561.method_43470("×"),
                    pressed -> remove(player.id()),
                    buttonX, buttonY, LINE_BUTTON_W, ROW_H - 2,
                    () -> class_2561.method_43469("fantasy.trust.remove", player.name()))
                    .textRole("bad");
            case TRUST -> ThemedButton.of(class_2561.method_43470("+"),
                    pressed -> trust(player.name()),
                    buttonX, buttonY, LINE_BUTTON_W, ROW_H - 2,
                    () -> class_2561.method_43469("fantasy.trust.add_nearby",
                            player.name()))
                    .textRole("good");
            case GIVE -> ThemedButton.of(class_2561.method_43471("fantasy.gift.give"),
                    pressed -> confirm(player),
                    buttonX, buttonY, LINE_BUTTON_W, ROW_H - 2,
                    () -> class_2561.method_43469("fantasy.gift.give_to",
                            mount.method_5476(), player.name()))
                    .glyph(GIFT);
            case WITHDRAW -> ThemedButton.of(class_2561.method_43470("×"),
                    pressed -> withdraw(),
                    buttonX, buttonY, LINE_BUTTON_W, ROW_H - 2,
                    () -> class_2561.method_43469("fantasy.gift.withdraw", player.name()))
                    .textRole("bad");
        };
        return new LineButton(button, line, player.id(), action);
    }

    private int buttonsOn(int line) {
        int count = 0;
        for (LineButton button : lineButtons) {
            if (button.line() == line) count++;
        }
        return count;
    }

    /** Recently nearby players not already trusted, plus the gift's recipient
     *  when online and not otherwise listed. Empty outside a world. */
    private java.util.List<Offer> offers() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return java.util.List.of();
        java.util.Set<UUID> listed = new java.util.HashSet<>();
        rows.forEach(row -> listed.add(row.id()));

        java.util.List<Offer> list = new java.util.ArrayList<>();
        for (RecentCompany.Sighting sighting
                : NearbyPlayers.offers(client.field_1724.method_5667(), java.util.Set.of())) {
            // add() returns false both for trusted players and for repeated sightings, so each
            // player is offered at most once.
            if (listed.add(sighting.id())) {
                list.add(new Offer(sighting.id(), sighting.name()));
            }
        }
        // A pending gift's recipient is listed first, even out of reach.
        standingGift().filter(gift -> !listed.contains(gift.to())).ifPresent(gift -> {
            var connection = client.method_1562();
            var info = connection != null ? connection.method_2871(gift.to()) : null;
            if (info != null) {
                // The recipient is inserted at index 0 only when the connection still has player
                // info for them, so a recipient who is offline is not listed.
                list.add(0, new Offer(gift.to(), Players.name(info.method_2966())));
            }
        });
        return java.util.List.copyOf(list);
    }

    // --- interaction ------------------------------------------------------

    /** The tab, or the open panel, is under the pointer. */
    boolean contains(double mouseX, double mouseY) {
        // Java binds && tighter than ||, so this reads as: the tab is hit, or the panel is open
        // and the point lies in its rectangle.
        return tab != null && tab.method_25405(mouseX, mouseY)
                || open && mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;
    }

    /** A click outside the name field takes focus off it. */
    void clicked(double mouseX, double mouseY) {
        if (typing() && !name.method_25405(mouseX, mouseY)) {
            host.focus(null);
        }
    }

    boolean scrolled(double mouseX, double mouseY, double amount) {
        if (!open || mouseX < x || mouseX >= x + width
                || mouseY < y || mouseY >= y + height) {
            return false;
        }
        // One line per wheel notch whatever the amount; positive amounts scroll up. refreshRows
        // clamps the result.
        scroll -= (int) Math.signum(amount);
        refreshRows();
        return true;
    }

    /** The naming field, or null. */
    class_342 field() {
        return name;
    }

    boolean typing() {
        return name != null && name.method_25370();
    }

    boolean key(int keyCode) {
        if (!typing()) return false;
        // Enter and keypad enter
        if (keyCode == 257 || keyCode == 335) {
            submit();
            return true;
        }
        // Tab completes the suggested name, if it adds anything.
        if (keyCode == 258) {
            // Tab is consumed only when it actually lengthens the text. Returning false leaves the
            // key unhandled, so Tab on a complete name is not swallowed here.
            String value = name.method_1882();
            Optional<String> longer = completion(value).filter(full -> full.length() > value.length());
            longer.ifPresent(full -> name.method_1852(full));
            return longer.isPresent();
        }
        return false;
    }

    private void submit() {
        if (name == null) return;
        // The suggested completion is what gets trusted.
        String text = completion(name.method_1882().trim()).orElse(name.method_1882().trim());
        // The field is cleared only when a request was sent; an invalid name stays for editing.
        if (trust(text)) {
            name.method_1852("");
            typed = "";
        }
    }

    /** Asks the server to trust the named player; false for an invalid name. */
    private boolean trust(String player) {
        if (!TrustList.isValidName(player)) return false;
        Services.PLATFORM.sendToServer(MountNetwork.TRUST,
                new MountNetwork.TrustPayload(mount.method_5628(), true, player, null));
        return true;
    }

    private void remove(UUID player) {
        Services.PLATFORM.sendToServer(MountNetwork.TRUST,
                new MountNetwork.TrustPayload(mount.method_5628(), false, "", player));
    }

    /** Shows the confirmation; nothing is sent yet. */
    private void confirm(Offer player) {
        // Saved for the same reason as in toggle(): the relayout replaces the name field.
        this.typed = name != null ? name.method_1882() : typed;
        confirming = player;
        host.relayout();
    }

    private void cancelConfirmation() {
        confirming = null;
        host.relayout();
    }

    private void give(Offer player) {
        Services.PLATFORM.sendToServer(MountNetwork.GIFT,
                new MountNetwork.GiftPayload(mount.method_5628(), true, player.id()));
        cancelConfirmation();
    }

    private void withdraw() {
        Services.PLATFORM.sendToServer(MountNetwork.GIFT,
                new MountNetwork.GiftPayload(mount.method_5628(), false, null));
    }

    /** Closes a pending confirmation; true if there was one. */
    boolean cancelled() {
        if (confirming == null) return false;
        cancelConfirmation();
        return true;
    }

    /** The mount's gift offer, unless it has ended by the client's clock. */
    private java.util.Optional<GiftOffer> standingGift() {
        // Filtered by client game time, so an expired offer disappears before the server says so.
        return mount.giftOffer().filter(gift -> !gift.endedBy(gameTime()));
    }

    private static long gameTime() {
        class_310 client = class_310.method_1551();
        // Outside a world the time is 0.
        return client.field_1687 != null ? client.field_1687.method_75260() : 0L;
    }

    /** Shows the rest of the completion as the field's suggestion. */
    private void suggest(String text) {
        typed = text;
        // Only the untyped rest of the completion is shown as the suggestion; an empty field shows
        // none.
        name.method_1887(completion(text)
                .filter(full -> !text.isEmpty())
                .map(full -> full.substring(text.length()))
                .orElse(""));
    }

    /** The name a tab would complete to: online, not yourself, not yet
     *  trusted, and starting with what was typed. Alphabetically first. */
    private Optional<String> completion(String prefix) {
        class_310 client = class_310.method_1551();
        var connection = client.method_1562();
        if (connection == null || client.field_1724 == null || prefix.isEmpty()) {
            return Optional.empty();
        }
        UUID self = client.field_1724.method_5667();
        String lower = prefix.toLowerCase(java.util.Locale.ROOT);
        String best = null;
        for (var info : connection.method_2880()) {
            String candidate = Players.name(info.method_2966());
            // Skips yourself, names that do not start with the prefix (ignoring case), and players
            // already in the trust rows.
            if (Players.id(info.method_2966()).equals(self)
                    || !candidate.toLowerCase(java.util.Locale.ROOT).startsWith(lower)
                    || rows.stream().anyMatch(row -> row.id().equals(Players.id(info.method_2966())))) {
                continue;
            }
            // A name typed out in full wins outright, so it can always be
            // entered however many longer names share its start.
            if (candidate.equalsIgnoreCase(prefix)) return Optional.of(candidate);
            // Otherwise the candidate that sorts first ignoring case wins, regardless of the order
            // the connection lists players.
            if (best == null
                    || String.CASE_INSENSITIVE_ORDER.compare(candidate, best) < 0) {
                best = candidate;
            }
        }
        return Optional.ofNullable(best);
    }

    private static class_2561 shown(TrustList.Entry row) {
        if (!row.name().isEmpty()) return class_2561.method_43470(row.name());
        return name(row.id());
    }

    private static class_2561 name(UUID id) {
        var connection = class_310.method_1551().method_1562();
        var info = connection != null ? connection.method_2871(id) : null;
        return class_2561.method_43470(info != null
                ? Players.name(info.method_2966()) : id.toString().substring(0, 8));
    }

    /** Trims a name to the room left by the face, the line's buttons and any
     *  reserved width. */
    private String fitted(String name, int buttons, int reserved) {
        // 20 is the face column and 8 the right margin. Each button takes 13 pixels, with room for
        // one kept even before buttons exist. Example: width 130 with two buttons leaves 130 - 28
        // - 26 = 76.
        int available = width - 20 - 8
                - Math.max(1, buttons) * (LINE_BUTTON_W + 2) - reserved;
        return font.method_27523(name, available);
    }

    /** When a player was last nearby: now, moments ago, or minutes ago. */
    private static Optional<class_2561> seen(UUID player) {
        return NearbyPlayers.find(player).map(sighting -> {
            // Whole minutes, rounded down; under one minute reads as moments ago unless the player
            // is near now.
            long minutes = NearbyPlayers.ageMillis(sighting) / 60000L;
            return NearbyPlayers.nearNow(sighting) ? class_2561.method_43471("fantasy.trust.nearby_now")
                    : minutes < 1 ? class_2561.method_43471("fantasy.trust.nearby_moments")
                    : class_2561.method_43469("fantasy.trust.nearby_ago", minutes);
        });
    }

    // --- drawing ----------------------------------------------------------

    void draw(ThemePainter block, int mouseX, int mouseY, Tip tip) {
        drawTab(block);
        if (tab.method_25405(mouseX, mouseY) || Tip.keyboardFocused(tab)) {
            tabTip(tip);
            tip.anchor(tab);
        }
        if (!open) return;

        block.window(x, y, width, height);
        block.text("title", block.fit("title", title(), width - 14), x + 7, y + 6);

        Optional<GiftOffer> gift = standingGift();
        for (int i = 0; i < visibleRows() && scroll + i < lineCount(); i++) {
            int line = scroll + i;
            int rowY = y + LIST_TOP + i * ROW_H;
            if (headingAt(line)) {
                // The heading, followed by a divider to the panel's edge when
                // there is room.
                class_2561 heading = block.fit("label",
                        class_2561.method_43471("fantasy.trust.nearby"), width - 30);
                int after = x + 8 + block.width("label", heading) + 4;
                block.text("label", heading, x + 8, rowY + 2);
                if (after < x + width - 8) {
                    block.skin("divider", after, rowY + 5, x + width - 8 - after, 2);
                }
                continue;
            }
            TrustList.Entry entry = trustedAt(line);
            Offer offer = offerAt(line);
            if (entry == null && offer == null) {
                // An empty trust list, or nobody nearby to give to.
                block.text("dim", class_2561.method_43471(
                        trustMode && line < trustedLines()
                                ? "fantasy.trust.empty" : "fantasy.gift.nobody"),
                        x + 8, rowY + 2);
                continue;
            }
            UUID id = entry != null ? entry.id() : offer.id();
            if (confirming != null && confirming.id().equals(id)) {
                // The player being confirmed stays highlighted.
                block.skin("row.selected", x + 6, rowY, width - 12, ROW_H);
            } else if (mouseX >= x + 6 && mouseX < x + width - 6
                    && mouseY >= rowY && mouseY < rowY + ROW_H) {
                block.skin("row.hover", x + 6, rowY, width - 12, ROW_H);
            }
            String shownName = entry != null ? shown(entry).getString() : offer.name();
            block.canvas().playerFace(id, x + 8, rowY + 2, 8);
            if (gift.isPresent() && gift.get().to().equals(id)) {
                // The offer's time left, right-aligned before the button.
                class_2561 waiting = class_2561.method_43469("fantasy.gift.waiting",
                        gift.get().secondsLeft(gameTime()));
                int waitingW = block.width("accent", waiting);
                block.text("body", class_2561.method_43470(
                        fitted(shownName, buttonsOn(line), waitingW + 4)), x + 20,
                        rowY + 2);
                block.text("accent", waiting,
                        x + width - 8 - LINE_BUTTON_W - 4 - waitingW, rowY + 2);
            } else {
                block.text("body", class_2561.method_43470(fitted(shownName, buttonsOn(line), 0)), x + 20, rowY + 2);
            }
        }
        for (LineButton lineButton : lineButtons) {
            ThemedButton button = lineButton.button();
            button.draw(block);
            if (!button.tipShown(mouseX, mouseY)) continue;
            class_2561 who = name(lineButton.player());
            TrustList.Entry entry = trustedAt(lineButton.line());
            Offer offer = offerAt(lineButton.line());
            switch (lineButton.action()) {
                case REMOVE -> tip.line(class_2561.method_43469("fantasy.trust.remove",
                        entry != null ? shown(entry) : who));
                case TRUST -> {
                    tip.line(class_2561.method_43469("fantasy.trust.add_nearby",
                            offer != null ? offer.name() : who.getString()));
                    seen(lineButton.player()).ifPresent(when -> tip.line(when, "tooltip_dim"));
                }
                // The tip names the mount being given.
                case GIVE -> {
                    tip.line(class_2561.method_43469("fantasy.gift.give_to",
                            mount.method_5476(), who));
                    gift.ifPresent(waiting -> tip.line(class_2561.method_43469(
                            "fantasy.gift.busy", name(waiting.to())),
                            "tooltip_dim"));
                }
                case WITHDRAW -> tip.line(class_2561.method_43469(
                        "fantasy.gift.withdraw", who));
            }
            tip.anchor(button.widget());
        }

        if (lineCount() > visibleRows()) {
            int listH = visibleRows() * ROW_H;
            // The thumb is at least 6 pixels tall. Example: 8 of 12 lines visible gives listH 96,
            // barH 96 * 8 / 12 = 64, and at scroll 4 the thumb sits (96 - 64) * 4 / 4 = 32 below
            // the list top.
            int barH = Math.max(6, listH * visibleRows() / lineCount());
            int barY = y + LIST_TOP + (listH - barH) * scroll
                    / Math.max(1, lineCount() - visibleRows());
            block.skin("scroll_thumb", x + width - 6, barY, 2, barH);
        }

        if (confirming != null) {
            drawConfirmation(block, mouseX, mouseY, tip);
            return;
        }

        if (name != null) {
            // The field draws no background of its own; the theme's field
            // well is painted around it, lit when focused.
            block.skin(name.method_25370() ? "field.focused" : "field",
                    name.method_46426() - 4, name.method_46427() - 3,
                    name.method_25368() + 8, 14);
            // The theme's text and hint colours are pushed into the field
            // whenever the theme changes.
            if (!block.theme().id().equals(fieldTheme)) {
                fieldTheme = block.theme().id();
                name.method_1868(block.theme().text("field").color());
                name.method_47404(class_2561.method_43471("fantasy.trust.name")
                        .method_27694(style -> style.method_36139(
                                block.theme().text("field_hint").color() & 0xFFFFFF)));
            }
        }
        if (add != null) {
            add.draw(block);
            if (add.hovered(mouseX, mouseY)) tip.line(class_2561.method_43471("fantasy.trust.add")).anchor(add.widget());
        }
        int hintY = trustMode ? y + height - FOOTER + 24 : y + height - GIVE_FOOTER + 4;
        for (class_5481 line : hintLines) {
            // 9 is the font's line height
            if (hintY + 9 > y + height - 4) break;
            block.line("dim", line, x + 8, hintY);
            hintY += 9;
        }
    }

    private void drawConfirmation(ThemePainter block, int mouseX, int mouseY, Tip tip) {
        int footerTop = y + height - CONFIRM_FOOTER;
        block.skin("divider", x + 6, footerTop + 2, width - 12, 2);
        block.canvas().playerFace(confirming.id(), x + 8, footerTop + 9, 8);
        class_2561 question = class_2561.method_43469("fantasy.gift.confirm",
                mount.method_5476(), confirming.name());
        block.text("body", block.fit("body", question, width - 28), x + 20, footerTop + 9);
        int noteY = footerTop + 21;
        for (class_5481 line : confirmLines) {
            // Note lines stop above the buttons, which start at footerTop + 42.
            if (noteY + 9 > footerTop + CONFIRM_FOOTER - 21) break;
            block.line("dim", line, x + 8, noteY);
            noteY += 9;
        }
        if (offerButton != null) {
            offerButton.draw(block);
            if (offerButton.tipShown(mouseX, mouseY)) {
                tip.line(class_2561.method_43469("fantasy.gift.give_to",
                        mount.method_5476(), confirming.name()))
                        .anchor(offerButton.widget());
            }
        }
        if (cancelButton != null) cancelButton.draw(block);
    }

    /** Paints the tab with the player's own face, outlined in the theme's
     *  select colour when focused. */
    private void drawTab(ThemePainter block) {
        int tx = tab.method_46426();
        int ty = tab.method_46427();
        block.skin("side_tab", tx, ty, TAB_W, TAB_H);
        java.util.UUID owner = class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_5667() : new java.util.UUID(0, 0);
        block.canvas().playerFace(owner, tx + 6, ty + 7, 8);
        if (tab.method_25370()) {
            block.canvas().outline(tx + 1, ty + 1, TAB_W - 2, TAB_H - 2, block.color("select"));
        }
    }
}
