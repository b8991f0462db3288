package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.progression.BondItem;

import java.util.Objects;

/** What a quest puts in the player's hand */
public sealed interface QuestReward {

	/** The largest amount one reward may grant */
	int MAX_AMOUNT = 1_000_000;

	/** What gets paid out */
	enum Type { MOUNT_XP, ITEM, EXPERIENCE }

	/** Reads one reward by its type, or fails with a message that names what is missing */
	static QuestReward read(JsonObjectReader r) {
		Type type = r.enumValue("type", Type.class, null);
		if (type == null) throw r.error("type", "is required (mount_xp, item or experience)");
		return switch (type) {
			case MOUNT_XP -> readMountXp(r);
			// 36 * 64 is 2304: thirty-six stacks of 64.
			case ITEM -> new Item(r.id("item", "minecraft"), r.integer("count", 1, 1, 36 * 64));
			case EXPERIENCE -> new Experience(r.integer("amount", 0, 1, MAX_AMOUNT));
		};
	}

	/** Bond items by default; only a direct grant names a mount, and items must come in whole steps of 250 */
	private static MountXp readMountXp(JsonObjectReader r) {
		int amount = r.integer("amount", 0, 1, MAX_AMOUNT);
		Delivery delivery = r.enumValue("delivery", Delivery.class, Delivery.ITEMS);
		// Only a direct grant reads a mount. Item delivery rejects one and always targets ANY.
		if (delivery == Delivery.DIRECT)
			return new MountXp(amount, QuestWhere.MountRef.parse(r, "mount", QuestWhere.MountRef.GIVER), delivery);
		if (r.has("mount"))
			throw r.error("mount", "only a \"direct\" reward goes to a kind of mount: bond items go to whichever mount the player gives them to");
		// 750 passes; 600 is rejected.
		if (amount % 250 != 0)
			throw r.error("amount", "bond items come in steps of 250 (" + sizes() + "): use a multiple of 250, or \"delivery\": \"direct\"");
		return MountXp.items(amount);
	}

	/** The bond items, named by size, for the error message */
	private static String sizes() {
		StringBuilder text = new StringBuilder();
		// Builds text such as "<path> <xp>, <path> <xp>" from each BondItem.
		for (BondItem size : BondItem.values())
			text.append(text.isEmpty() ? "" : ", ").append(size.id().path()).append(' ').append(size.xp());
		return text.toString();
	}

	/** How bond XP reaches the mount: as bond items, or directly */
	enum Delivery { ITEMS, DIRECT }

	/** Bond XP, delivered as items or directly; `mount` names which mount a DIRECT grant goes to */
	record MountXp(int amount, QuestWhere.MountRef mount, Delivery delivery) implements QuestReward {
		public MountXp { Objects.requireNonNull(mount, "mount"); Objects.requireNonNull(delivery, "delivery"); }
		/** A reward paid as bond items, for any mount */
		public static MountXp items(int amount) { return new MountXp(amount, QuestWhere.MountRef.ANY, Delivery.ITEMS); }
	}
	/** A stack of an item */
	record Item(Id item, int count) implements QuestReward { public Item { Objects.requireNonNull(item, "item"); } }
	/** Player experience points */
	record Experience(int amount) implements QuestReward {}
}
