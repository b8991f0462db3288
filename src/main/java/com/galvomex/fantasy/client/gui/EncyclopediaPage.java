/*
 * Lays out a scrollable column of blocks at one fixed width, and provides the factory methods that
 * build each kind of block. add() sums the block heights plus a 3-pixel gap between neighbours
 * into the content height. draw, tooltip and click all walk the list from the same scrolled top,
 * so what is drawn and what is hit-tested line up. Most builders wrap their text once when the
 * block is built, which keeps each block's height fixed. The caller supplies a Ctx for each pass
 * with the painter, font, mouse position and time, and blocks receive coordinates that are already
 * scrolled.
 */
package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.core.ui.UiIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_5481;

/**
 * A scrollable page: a vertical stack of blocks, drawn at an offset, hit-tested
 * in the same coordinate space, and clipped to the viewport.
 */
final class EncyclopediaPage {
    /** Vertical gap between blocks. */
    private static final int GAP = 3;

    /** Everything a block needs to draw, hit-test and report tooltips. */
    record Ctx(ThemePainter painter, class_327 font, int mouseX, int mouseY, float time) {
        /**
         * Tests the current mouse position against a rectangle in screen space; blocks are given
         * scrolled coordinates, so no offset is applied here.
         */
        boolean over(int x, int y, int w, int h) {
            return ThemePainter.inside(mouseX, mouseY, x, y, w, h);
        }

        GuiCanvas canvas() {
            return painter.canvas();
        }
    }

    /** {@link #height} must be stable for a given width. */
    interface Block {
        /**
         * Must match the area draw covers: add(), draw() and at() all step by this value, so an
         * error shifts every later block.
         */
        int height();

        void draw(Ctx ctx, int x, int y, int width);

        /**
         * Blocks without a tooltip report an empty list.
         */
        default List<class_2561> tooltip(Ctx ctx, int x, int y, int width) {
            return List.of();
        }

        /** @return {@code true} if the click was consumed. */
        default boolean click(Ctx ctx, int x, int y, int width) {
            return false;
        }
    }

    private final List<Block> blocks = new ArrayList<>();
    /**
     * Layout width, at least 40 pixels; the scroll bar goes just to its right.
     */
    private final int width;
    private final class_327 font;
    /**
     * Sum of the block heights plus one GAP between each pair, kept up to date by add().
     */
    private int height;
    /**
     * Pixels scrolled from the top, held within 0..max(0, height - viewHeight) by scrollTo.
     */
    private double scroll;

    EncyclopediaPage(class_327 font, int width) {
        this.font = font;
        this.width = Math.max(40, width);
    }

    int width() {
        return width;
    }

    class_327 font() {
        return font;
    }

    EncyclopediaPage add(Block block) {
        // The gap goes before every block except the first: three 10-pixel blocks give 10 + 3 + 10
        // + 3 + 10 = 36.
        if (!blocks.isEmpty()) {
            height += GAP;
        }
        blocks.add(block);
        height += block.height();
        return this;
    }

    int contentHeight() {
        return height;
    }

    double scroll() {
        return scroll;
    }

    void scrollTo(double value, int viewHeight) {
        // Clamps to the scrollable range: content 200 in a 150-pixel view allows 0..50, and
        // content shorter than the view pins scroll at 0.
        scroll = Math.max(0, Math.min(Math.max(0, height - viewHeight), value));
    }

    void scrollBy(double amount, int viewHeight) {
        scrollTo(scroll + amount, viewHeight);
    }

    void draw(Ctx ctx, int x, int y, int viewHeight) {
        scrollTo(scroll, viewHeight); // a resize can shrink the range under the offset
        // The clip reaches 6 pixels past the content width, leaving room on the right for the row
        // highlight, which runs one pixel beyond the content.
        ctx.canvas().clip(x, y, x + width + 6, y + viewHeight);
        try {
            // The same integer truncation of scroll is used in at(), so drawn and hit-tested
            // positions agree.
            int by = y - (int) scroll;
            for (Block block : blocks) {
                // Draws only the blocks that overlap the view. With y = 50 and a 100-pixel view, a
                // 13-pixel block at by = 40 still draws (53 >= 50), and the clip cuts off its top.
                if (by + block.height() >= y && by < y + viewHeight) {
                    block.draw(ctx, x, by, width);
                }
                by += block.height() + GAP;
            }
        } finally {
            // In finally so the clip is always popped, even if a block throws.
            ctx.canvas().endClip();
        }
        // The bar is drawn outside the clip and only when the content is taller than the view.
        if (height > viewHeight) {
            EncyclopediaScreen.scrollBar(ctx.painter(), x + width + 2, y, viewHeight, scroll, height);
        }
    }

    /** The block under the pointer, as (block, top y). */
    private Placed at(Ctx ctx, int x, int y, int viewHeight) {
        // A pointer outside the viewport hits nothing, even where a block that has scrolled out of
        // view would lie.
        if (!ctx.over(x, y, width, viewHeight)) {
            return null;
        }
        int by = y - (int) scroll;
        for (Block block : blocks) {
            // Only the vertical position is checked here, because the viewport test already bounds
            // x; a pointer in a 3-pixel gap matches no block.
            if (ctx.mouseY() >= by && ctx.mouseY() < by + block.height()) {
                return new Placed(block, by);
            }
            by += block.height() + GAP;
        }
        return null;
    }

    private record Placed(Block block, int y) {}

    List<class_2561> tooltip(Ctx ctx, int x, int y, int viewHeight) {
        Placed placed = at(ctx, x, y, viewHeight);
        // The block is handed its own top y, so its hit tests use the same coordinates as its
        // draw.
        return placed == null ? List.of() : placed.block().tooltip(ctx, x, placed.y(), width);
    }

    boolean click(Ctx ctx, int x, int y, int viewHeight) {
        Placed placed = at(ctx, x, y, viewHeight);
        return placed != null && placed.block().click(ctx, x, placed.y(), width);
    }

    // ------------------------------------------------------------------
    // Block builders — the vocabulary the pages are written in.
    // ------------------------------------------------------------------

    static Block heading(class_2561 text) {
        return new Block() {
            @Override
            public int height() {
                // An 11-pixel text row plus the 2-pixel divider drawn at y + 11.
                return 13;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                ctx.painter().text("heading", text, x, y + 1);
                ctx.painter().skin("divider", x, y + 11, width, 2);
            }
        };
    }

    static Block text(class_327 font, class_2561 text, int width, String role) {
        // Wrapped once at the builder's width; the width passed to draw is not used for wrapping.
        List<class_5481> lines = font.method_1728(text, width);
        return new Block() {
            @Override
            public int height() {
                return lines.size() * 10;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                for (int i = 0; i < lines.size(); i++) {
                    ctx.painter().line(role, lines.get(i), x, y + i * 10);
                }
            }
        };
    }

    static Block fact(class_327 font, class_2561 label, class_2561 value, int width, List<class_2561> tooltip) {
        // Label column: the label's width plus 6, at least two fifths of the row and at most half
        // the row minus 4. For width 200 and a 50-pixel label: max(56, 80) = 80, then min(96, 80)
        // = 80.
        int labelW = Math.min(width / 2 - 4, Math.max(font.method_27525(label) + 6, width * 2 / 5));
        // The value wraps in the remaining space, never narrower than 20 pixels.
        List<class_5481> lines = font.method_1728(value, Math.max(20, width - labelW));
        return new Block() {
            @Override
            public int height() {
                // At least one line tall, so the label still has a row when the value wraps to
                // nothing.
                return Math.max(1, lines.size()) * 10;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                // The hover wash appears only when there is a tooltip to go with it.
                if (ctx.over(x, y - 1, width, height()) && !tooltip.isEmpty()) {
                    ctx.painter().skin("row.hover", x - 1, y - 1, width + 2, height());
                }
                ctx.painter().text("dim", ctx.painter().fit("dim", label, labelW - 4), x, y);
                for (int i = 0; i < lines.size(); i++) {
                    ctx.painter().line("body", lines.get(i), x + labelW, y + i * 10);
                }
            }

            @Override
            public List<class_2561> tooltip(Ctx ctx, int x, int y, int width) {
                return tooltip;
            }
        };
    }

    /** One cell in a {@link #items} grid. */
    record Item(List<class_1799> stacks, List<class_2561> tooltip) {
        /**
         * Moves to the next stack every 20 units of time: with three stacks, time 45 gives
         * (int)(45 / 20) % 3 = 2. An empty list shows the empty stack.
         */
        class_1799 shown(float time) {
            return stacks.isEmpty()
                    ? class_1799.field_8037
                    : stacks.get((int) (time / 20) % stacks.size());
        }
    }

    /** A grid of item cells; each cell cycles through its stacks over time. */
    static Block items(List<Item> items, int width) {
        // Cells are 18 wide on a 20-pixel pitch, and the +2 allows for the last cell having no
        // trailing gap: width 98 fits 100 / 20 = 5 cells (4 x 20 + 18 = 98).
        int perRow = Math.max(1, (width + 2) / 20);
        // Ceiling division: 7 items at 5 per row need 2 rows.
        int rows = (items.size() + perRow - 1) / perRow;
        return new Block() {
            @Override
            public int height() {
                // An empty grid still reserves one row.
                return Math.max(1, rows) * 20;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                for (int i = 0; i < items.size(); i++) {
                    int sx = x + (i % perRow) * 20;
                    int sy = y + (i / perRow) * 20;
                    ctx.painter().skin("slot", sx, sy, 18, 18);
                    class_1799 stack = items.get(i).shown(ctx.time());
                    if (!stack.method_7960()) {
                        ctx.canvas().item(stack, sx + 1, sy + 1);
                    }
                    if (ctx.over(sx, sy, 18, 18)) {
                        // The white hover wash is drawn in front of the item so that it covers the
                        // item.
                        ctx.canvas().inFrontOfItem(() ->
                                ctx.canvas().fill(sx + 1, sy + 1, sx + 17, sy + 17, 0x80ffffff));
                    }
                }
            }

            @Override
            public List<class_2561> tooltip(Ctx ctx, int x, int y, int width) {
                for (int i = 0; i < items.size(); i++) {
                    // Uses the same cell positions as draw, so the tooltip matches the highlighted
                    // slot.
                    if (ctx.over(x + (i % perRow) * 20, y + (i / perRow) * 20, 18, 18)) {
                        return items.get(i).tooltip();
                    }
                }
                return List.of();
            }
        };
    }

    /**
     * A labelled bar against {@code scale}: the stretch up to {@code min} is
     * drawn as a dim wash, the stretch from {@code min} to {@code max} in full
     * colour.
     */
    static Block bar(class_2561 label, class_2561 value, double min, double max, double scale, int color,
            List<class_2561> tooltip) {
        return new Block() {
            @Override
            public int height() {
                return 16;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                if (ctx.over(x, y - 1, width, height()) && !tooltip.isEmpty()) {
                    ctx.painter().skin("row.hover", x - 1, y - 1, width + 2, height());
                }
                ctx.painter().text("body", label, x, y);
                ctx.painter().textRight("dim", value, x + width, y);
                int by = y + 10;
                ctx.painter().skin("meter_track", x, by, width, 4);
                // A zero or negative scale becomes a tiny positive value to avoid dividing by
                // zero; the 0..1 clamp then bounds both ends.
                double span = Math.max(1e-6, scale);
                int inner = width - 2;
                // With width 102 (inner 100), scale 10, min 3 and max 8: lo = x + 31 and hi = x +
                // 81.
                int lo = x + 1 + (int) Math.round(inner * Math.max(0, Math.min(1, min / span)));
                int hi = x + 1 + (int) Math.round(inner * Math.max(0, Math.min(1, max / span)));
                // Keeps the RGB of the colour and sets alpha to 0x66 for the wash; the full
                // segment below forces alpha to 0xff.
                int dim = (color & 0x00ffffff) | 0x66000000;
                ctx.canvas().fill(x + 1, by + 1, lo, by + 3, dim);
                // The right edge is at least lo + 1, so a max at or below min still shows a
                // one-pixel mark.
                ctx.canvas().fill(lo, by + 1, Math.max(lo + 1, hi), by + 3, 0xff000000 | color);
            }

            @Override
            public List<class_2561> tooltip(Ctx ctx, int x, int y, int width) {
                return tooltip;
            }
        };
    }

    /** A numbered step list. */
    static Block steps(class_327 font, List<class_2561> steps, int width) {
        List<List<class_5481>> wrapped = new ArrayList<>();
        int total = 0;
        for (class_2561 step : steps) {
            // Each step wraps 14 pixels in from the left, past the number badge.
            List<class_5481> lines = font.method_1728(step, Math.max(20, width - 14));
            wrapped.add(lines);
            // Each step takes 10 pixels per line (at least one line) plus a 2-pixel gap, and the
            // last gap is removed below: two one-line steps total 10 + 2 + 10 = 22.
            total += Math.max(1, lines.size()) * 10 + 2;
        }
        int height = Math.max(0, total - 2);
        return new Block() {
            @Override
            public int height() {
                return height;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                int sy = y;
                for (int i = 0; i < wrapped.size(); i++) {
                    String number = String.valueOf(i + 1);
                    ctx.painter().skin("badge", x, sy, 10, 9);
                    ctx.painter().text("badge", class_2561.method_43470(number),
                            x + 5 - ctx.font().method_1727(number) / 2, sy + 1);
                    List<class_5481> lines = wrapped.get(i);
                    for (int l = 0; l < lines.size(); l++) {
                        ctx.painter().line("body", lines.get(l), x + 14, sy + l * 10);
                    }
                    // Advances by the same amount the height loop counted.
                    sy += Math.max(1, lines.size()) * 10 + 2;
                }
            }
        };
    }

    /** The ability block: icon, name, tag, the rules-text paragraph. */
    static Block ability(class_327 font, Icon icon, String key, class_2561 name, String nameRole, class_2561 tag,
            String tagRole, class_2561 description, int width, List<class_2561> tooltip) {
        // An empty description wraps to no lines, so the block stays at its 20-pixel minimum
        // instead of gaining a blank line.
        List<class_5481> lines = description.getString().isEmpty()
                ? List.of()
                : font.method_1728(description, Math.max(20, width - 24));
        return new Block() {
            @Override
            public int height() {
                // An 11-pixel name row, 10 per description line and 1 pixel of padding, never
                // shorter than the 20-pixel socket; one line gives 22.
                return Math.max(20, 11 + lines.size() * 10 + 1);
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                ThemePainter p = ctx.painter();
                p.skin(ctx.over(x, y, width, height()) ? "card.hover" : "card", x, y, width, height());
                p.skin("socket", x + 1, y + 1, 18, 18);
                icon.draw(p, x + 2, y + 2);
                if (!key.isEmpty()) {
                    // A key wider than 7 pixels is cut to its first character so it fits the
                    // 9-pixel key badge.
                    String shown = ctx.font().method_1727(key) > 7 ? key.substring(0, 1) : key;
                    class_2561 k = class_2561.method_43470(shown);
                    // Drawn in front of item rendering so the key badge overlays the icon's
                    // lower-right corner.
                    ctx.canvas().inFrontOfItem(() -> {
                        p.skin("key", x + 11, y + 11, 9, 9);
                        p.text("key", k, x + 11 + (10 - ctx.font().method_27525(k)) / 2, y + 12);
                    });
                }
                int tagW = p.width(tagRole, tag);
                // The tag is measured first and the name is trimmed to the space left, so the name
                // stops before the right-aligned tag.
                p.text(nameRole, p.fit(nameRole, name, width - 26 - tagW - 4), x + 23, y + 2);
                p.text(tagRole, tag, x + width - 3 - tagW, y + 2);
                for (int i = 0; i < lines.size(); i++) {
                    p.line("dim", lines.get(i), x + 23, y + 11 + i * 10);
                }
            }

            @Override
            public List<class_2561> tooltip(Ctx ctx, int x, int y, int width) {
                return tooltip;
            }
        };
    }

    /**
     * A chip that leads with either an icon or a colour swatch. A chip with an
     * {@code action} is clickable.
     */
    record Chip(class_2561 text, Icon icon, int color, List<class_2561> tooltip,
            Runnable action, Supplier<Boolean> selected) {
        Chip(class_2561 text, Icon icon, List<class_2561> tooltip) {
            // An icon chip with no action, never shown as selected.
            this(text, icon, 0, tooltip, null, () -> false);
        }

        Chip(class_2561 text, int color, List<class_2561> tooltip,
                Runnable action, Supplier<Boolean> selected) {
            // A colour-swatch chip; passing a null action makes it unclickable.
            this(text, null, color, tooltip, action, selected);
        }
    }

    static int chipWidth(class_327 font, Chip chip) {
        // Padding is 15 for an icon chip (12-pixel lead-in plus 3) and 9 for a swatch chip (6 plus
        // 3).
        return font.method_27525(chip.text()) + (chip.icon() != null ? 15 : 9);
    }

    /** A wrapping row of chips. */
    static Block chips(class_327 font, List<Chip> chips, int width) {
        // Position them once, so drawing and hit-testing share the same layout.
        List<int[]> places = new ArrayList<>(); // x, y, w
        int cx = 0;
        int cy = 0;
        for (Chip chip : chips) {
            int w = chipWidth(font, chip);
            // Starts a new 15-pixel row when the chip would pass the width, unless it is already
            // first in its row; a chip wider than the whole row stays alone and is narrowed to the
            // width.
            if (cx > 0 && cx + w > width) {
                cx = 0;
                cy += 15;
            }
            places.add(new int[] {cx, cy, Math.min(w, width)});
            cx += w + 3;
        }
        // The last row's top plus the 13-pixel chip height; no chips gives 0.
        int height = chips.isEmpty() ? 0 : cy + 13;
        return new Block() {
            @Override
            public int height() {
                return height;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                for (int i = 0; i < chips.size(); i++) {
                    Chip chip = chips.get(i);
                    int[] p = places.get(i);
                    drawChip(ctx, x + p[0], y + p[1], p[2], chip);
                }
            }

            @Override
            public List<class_2561> tooltip(Ctx ctx, int x, int y, int width) {
                for (int i = 0; i < chips.size(); i++) {
                    int[] p = places.get(i);
                    if (ctx.over(x + p[0], y + p[1], p[2], 13)) {
                        return chips.get(i).tooltip();
                    }
                }
                return List.of();
            }

            @Override
            public boolean click(Ctx ctx, int x, int y, int width) {
                for (int i = 0; i < chips.size(); i++) {
                    int[] p = places.get(i);
                    // A chip without an action does not consume the click, so the loop moves on
                    // and may end by returning false.
                    if (ctx.over(x + p[0], y + p[1], p[2], 13) && chips.get(i).action() != null) {
                        chips.get(i).action().run();
                        return true;
                    }
                }
                return false;
            }
        };
    }

    static void drawChip(Ctx ctx, int x, int y, int w, Chip chip) {
        ThemePainter p = ctx.painter();
        // Only clickable chips show hover; a selected chip uses the accent skin either way.
        boolean hover = ctx.over(x, y, w, 13) && chip.action() != null;
        boolean selected = chip.selected().get();
        p.skin(selected || hover ? "chip.accent" : "chip", x, y, w, 13);
        int tx = x + 6;
        if (chip.icon() != null) {
            // The icon is drawn at half scale from the chip's corner.
            ctx.canvas().scaled(x + 2, y + 2, 0.5f, () -> chip.icon().draw(p, 0, 0));
            tx = x + 12;
        } else {
            // A 2x9 colour stripe on the left, forced opaque.
            ctx.canvas().fill(x + 2, y + 2, x + 4, y + 11, 0xff000000 | chip.color());
        }
        p.text(selected ? "chip_accent" : "chip", chip.text(), tx, y + 3);
    }

    /** A locked notice: icon with a lock badge, title, text and an optional status. */
    static Block notice(class_327 font, Icon icon, class_2561 title, class_2561 text, class_2561 status,
            String statusRole, int width) {
        List<class_5481> lines = font.method_1728(text, Math.max(20, width - 28));
        List<class_5481> statusLines = status.getString().isEmpty()
                ? List.of()
                : font.method_1728(status, Math.max(20, width - 28));
        // 15 for the title row, 10 per text line, a 3-pixel gap plus 10 per status line when there
        // is a status, and 2 pixels of padding, with 24 as the minimum for the socket. Two text
        // lines and one status line give 15 + 20 + 13 + 2 = 50.
        int height = Math.max(24,
                15 + lines.size() * 10 + (statusLines.isEmpty() ? 0 : 3 + statusLines.size() * 10) + 2);
        return new Block() {
            @Override
            public int height() {
                return height;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                ThemePainter p = ctx.painter();
                p.skin("card", x, y, width, height);
                p.skin("socket", x + 2, y + 2, 18, 18);
                icon.draw(p, x + 3, y + 3);
                // Lock badge over the icon's lower-right corner, drawn in front of item rendering.
                ctx.canvas().inFrontOfItem(() -> p.icon(UiIcon.LOCK_SMALL, x + 13, y + 11));
                p.text("accent", p.fit("accent", title, width - 30), x + 25, y + 3);
                int ty = y + 15;
                for (class_5481 line : lines) {
                    p.line("body", line, x + 25, ty);
                    ty += 10;
                }
                // The 3-pixel gap matches the height only when status lines follow; with none,
                // nothing is drawn after it.
                ty += 3;
                for (class_5481 line : statusLines) {
                    p.line(statusRole, line, x + 25, ty);
                    ty += 10;
                }
            }
        };
    }

    /** A themed button. */
    static Block button(class_2561 label, Runnable action) {
        return new Block() {
            @Override
            public int height() {
                return 16;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {
                boolean hover = ctx.over(x, y, width, 16);
                ctx.painter().skin(hover ? "button.hover" : "button.primary", x, y, width, 16);
                ctx.painter().textCentred("button", label, x + width / 2, y + 4);
            }

            @Override
            public boolean click(Ctx ctx, int x, int y, int width) {
                // Any click that reaches this block runs the action, because at() has already
                // matched the pointer to the block's rows.
                action.run();
                return true;
            }
        };
    }

    /**
     * Reserves space and draws nothing; add() still puts gaps around it, so spacer(4) after
     * another block adds 4 + 3.
     */
    static Block spacer(int height) {
        return new Block() {
            @Override
            public int height() {
                return height;
            }

            @Override
            public void draw(Ctx ctx, int x, int y, int width) {}
        };
    }
}
