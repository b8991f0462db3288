package com.galvomex.fantasy.client.gui.theme;

import com.galvomex.fantasy.core.ui.PixelScale;
import com.galvomex.fantasy.core.ui.TipPlacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_5481;

/// A tooltip built from an optional title and lines, each optionally led by
/// an [Icon] and painted in a theme text role. [TipPlacement] decides where
/// the box goes.
public final class Tip {

	/// A tooltip line: an optional icon, the text, and the theme text `role`
	/// that paints it.
	public record Line(Icon icon, class_2561 text, String role) {
	}

	/**
	 * PAD is screen pixels and is never scaled. ROW and MAX_LINE_W are content units, scaled by
	 * the compact factor.
	 */
	private static final int PAD = 4, ROW = 10, MAX_LINE_W = 200;

	private Icon titleIcon;
	private class_2561 title;

	private final List<Line> lines = new ArrayList<>();

	private boolean anchored;
	private int anchorX, anchorY, anchorW, anchorH;

	private boolean compact;

	/// Bounds and mode of the tooltip last painted; `null` when nothing
	/// painted.
	private Drawn drawn;

	/// The mouse position [#draw] last ran for; `MIN_VALUE` matches nothing.
	private int drawnMouseX = Integer.MIN_VALUE, drawnMouseY = Integer.MIN_VALUE;

	/// What [#draw] last put on screen.
	public record Drawn(int x, int y, int width, int height, boolean compact, class_2561 title) {
	}

	/**
	 * drawn and the last mouse position are kept, so drawn() and drawnFor still report the
	 * previous paint until draw runs again.
	 */
	public void clear() {
		titleIcon = null;
		title = null;
		lines.clear();
		anchored = false;
		compact = false;
	}

	public boolean isEmpty() {
		return title == null && lines.isEmpty();
	}

	/// Sets the title, optionally led by an icon.
	public Tip title(Icon icon, class_2561 text) {
		this.titleIcon = icon;
		this.title = text;
		return this;
	}

	public Tip title(class_2561 text) {
		return title(null, text);
	}

	/// A line in the default `tooltip` role.
	public Tip line(class_2561 text) {
		return line(null, text, "tooltip");
	}

	/// A line painted in the given theme role.
	public Tip line(class_2561 text, String role) {
		return line(null, text, role);
	}

	/// A line led by an icon, drawn at half scale.
	public Tip line(Icon icon, class_2561 text, String role) {
		lines.add(new Line(icon, text, role));
		return this;
	}

	/// One line per text, all in the same role.
	public Tip lines(List<? extends class_2561> texts, String role) {
		texts.forEach(text -> line(text, role));
		return this;
	}

	/// Whether the widget is visible, focused, and the last input came from
	/// the keyboard.
	public static boolean keyboardFocused(class_339 widget) {
		return widget.field_22764
			&& widget.method_25370()
			&& class_310.method_1551().method_48186().method_48183();
	}

	/// Anchors the tooltip to a rectangle (the focused widget's) instead of
	/// the mouse.
	public Tip anchor(int x, int y, int w, int h) {
		this.anchored = true;
		this.anchorX = x;
		this.anchorY = y;
		this.anchorW = w;
		this.anchorH = h;
		return this;
	}

	public Tip anchor(class_339 widget) {
		return anchor(widget.method_46426(), widget.method_46427(), widget.method_25368(), widget.method_25364());
	}

	/// Draws the tooltip at the compact scale [TipPlacement#compactScale]
	/// picks for the window's GUI scale.
	public Tip compact() {
		this.compact = true;
		return this;
	}

	/// A line wrapped into rows, with its icon and role.
	private record Shown(Icon icon, List<class_5481> rows, String role) {
	}

	public void draw(ThemePainter painter, int mouseX, int mouseY, int screenW, int screenH) {
		// Recorded before the empty check, so drawnFor matches even when nothing was painted.
		this.drawnMouseX = mouseX;
		this.drawnMouseY = mouseY;
		if (isEmpty()) {
			drawn = null;
			return;
		}
		float factor = compact ? TipPlacement.compactScale(class_310.method_1551().method_22683().method_4495()) : 1f;
		// Wrap width in content units: screen width less padding and an 8-pixel margin, divided by
		// the factor, then clamped to 40..200. For example, screenW 300 at factor 0.5 gives 576,
		// capped to 200. screenW 30 gives 18, raised to 40.
		int maxW = Math.max(40, Math.min(MAX_LINE_W, (int) ((screenW - PAD - 8) / factor)));
		// 19 is the title icon's slot. drawContents advances the title text by the same 19.
		int titleIconW = titleIcon != null ? 19 : 0;

		class_2561 shownTitle = title == null ? null : painter.fit("tooltip_title", title, maxW - titleIconW);
		// A title row is 18 units tall with an icon, 11 without.
		int titleH = title == null ? 0 : (titleIcon != null ? 18 : 11);
		int w = title == null ? 0 : titleIconW + painter.width("tooltip_title", shownTitle);
		List<Shown> shown = new ArrayList<>(lines.size());
		int rowCount = 0;
		for (Line line : lines) {
			// Matches the 10-unit advance in drawContents after a half-scale icon.
			int indent = line.icon() != null ? 10 : 0;
			var rows = painter.font().method_1728(painter.styled(line.role(), line.text()), maxW - indent);
			// An empty line still takes one row, so it shows as a blank line instead of vanishing.
			if (rows.isEmpty()) {
				rows = List.of(class_5481.field_26385);
			}
			for (var row : rows) {
				w = Math.max(w, indent + painter.font().method_30880(row));
			}
			shown.add(new Shown(line.icon(), rows, line.role()));
			rowCount += rows.size();
		}
		// For example, a title without an icon plus three rows gives 11 + 3 * 10 = 41.
		int h = titleH + rowCount * ROW;

		// The box is the scaled content rect plus unscaled padding.
		int boxW = PixelScale.length(w, factor) + 2 * PAD;
		// One content unit is dropped before scaling. At factor 1, h = 41 gives boxH 40 + 8 = 48.
		int boxH = PixelScale.length(h - 1, factor) + 2 * PAD;
		TipPlacement.Point at = anchored
			? TipPlacement.byControl(anchorX, anchorY, anchorW, anchorH, boxW, boxH, screenW, screenH)
			: TipPlacement.byMouse(mouseX, mouseY, boxW, boxH, screenW, screenH);
		int left = at.x(), top = at.y();
		// Recorded in screen pixels, padding included.
		this.drawn = new Drawn(left, top, boxW, boxH, compact, title);

		painter.canvas().above(() -> {
			painter.skin("tooltip", left, top, boxW, boxH);
			// The content is drawn as one scaled unit inside the padding.
			painter.canvas().scaled(left + PAD, top + PAD, factor, () -> drawContents(painter, shownTitle, titleH, shown));
		});
	}

	public Optional<Drawn> drawn() {
		return Optional.ofNullable(drawn);
	}

	/// Whether [#draw] last ran for this mouse position.
	public boolean drawnFor(int x, int y) {
		return drawnMouseX == x && drawnMouseY == y;
	}

	/**
	 * Coordinates here are content units from the scaled origin inside the padding.
	 */
	private void drawContents(ThemePainter painter, class_2561 shownTitle, int titleH, List<Shown> shown) {
		int ty = 0;
		if (title != null) {
			int tx = 0;
			if (titleIcon != null) {
				titleIcon.draw(painter, tx, ty);
				tx += 19;
				// Beside an icon the title text sits 4 units lower.
				painter.text("tooltip_title", shownTitle, tx, ty + 4);
			} else {
				painter.text("tooltip_title", shownTitle, tx, ty);
			}
			ty += titleH;
		}
		for (Shown line : shown) {
			int tx = 0;
			if (line.icon() != null) {
				int iconY = ty;
				int iconX = tx;
				// The icon is drawn at half scale at the row start, and the text begins 10 units
				// in.
				painter.canvas().scaled(iconX, iconY, 0.5f, () -> line.icon().draw(painter, 0, 0));
				tx += 10;
			}
			for (var row : line.rows()) {
				painter.line(line.role(), row, tx, ty);
				ty += ROW;
			}
		}
	}
}
