package com.galvomex.fantasy.compat;

import java.net.URI;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_5250;

/**
 * Shared interactive chat helper: hyperlinks, clickable command chips,
 * and suggest chips.
 */
public final class Chat {

	private Chat() {}

	/** A clickable link to {@code url}, with hover text. */
	public static class_5250 link(class_2561 label, URI url, class_2561 hover) {
		return label.method_27661().method_27694(s -> s
				.method_10977(class_124.field_1075)
				.method_30938(true)
				.method_10958(new class_2558.class_10608(url))
				.method_10949(new class_2568.class_10613(hover)));
	}

	/** A bracketed chip that runs {@code command} when clicked. */
	public static class_5250 command(class_2561 label, class_124 colour, String command, class_2561 hover) {
		// The brackets belong to the styled component, so they take the label's colour, click and
		// hover along with it.
		return class_2561.method_43470("[").method_10852(label).method_27693("]")
				.method_27694(s -> s
						.method_10977(colour)
						.method_30938(true)
						.method_10958(new class_2558.class_10609(command))
						.method_10949(new class_2568.class_10613(hover)));
	}

	/** A bracketed chip that puts {@code command} into the chat box (click to edit/run). */
	public static class_5250 suggest(class_2561 label, class_124 colour, String command, class_2561 hover) {
		// Same chip as command(), but the click fills the chat box for editing instead of running
		// the command.
		return class_2561.method_43470("[").method_10852(label).method_27693("]")
				.method_27694(s -> s
						.method_10977(colour)
						.method_30938(true)
						.method_10958(new class_2558.class_10610(command))
						.method_10949(new class_2568.class_10613(hover)));
	}

}
