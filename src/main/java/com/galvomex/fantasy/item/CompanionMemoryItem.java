/*
 * Stores a remembered mount as a compound under DATA_KEY on the stack and reads it back, and
 * read() is the test every other method uses for whether the stack is blank. The display name
 * prefers the remembered name and falls back to a translated kind. The tooltip and client use go
 * through static hooks that do nothing until client code replaces them. Used on a MountSpirit, the
 * stack is handed to Revival.bringBack with false as its last argument.
 */
package com.galvomex.fantasy.item;

import com.galvomex.fantasy.compat.ItemData;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.entity.MountSpirit;
import com.galvomex.fantasy.revival.Revival;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2514;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_4844;

// a remembered mount: its id, its owner, its kind, its name and its number.
public class CompanionMemoryItem extends TooltipItem {
	public static final String DATA_KEY = "CompanionMemory";

	// client-only presentation hooks, set from client code.
	public static volatile BiConsumer<class_1799, Consumer<class_2561>> clientLines = (stack, lines) -> {
	};

	/**
	 * Called only from method_7836 and only where level.method_8608() holds, so use on the server
	 * never touches it.
	 */
	public static volatile Consumer<class_1799> clientUse = stack -> {
	};

	public CompanionMemoryItem(class_1792.class_1793 properties) {
		super(properties);
	}

	public record Remembered(
			UUID mount,
			UUID owner,
			String type,
			String name,
			int number
	) {
	}

	/**
	 * Writes into the given stack and returns that same stack. A null type is stored as the empty
	 * string, and a null or empty name is left out, so both come back from read() as "".
	 */
	public static class_1799 write(class_1799 stack, Remembered remembered) {
		class_2487 data = new class_2487();
		data.method_10539("Mount", class_4844.method_26275(remembered.mount()));
		data.method_10539("Owner", class_4844.method_26275(remembered.owner()));
		data.method_10582("Type", remembered.type() == null ? "" : remembered.type());
		if (remembered.name() != null && !remembered.name().isEmpty()) {
			data.method_10582("Name", remembered.name());
		}

		data.method_10569("Number", remembered.number());
		ItemData.putCompound(stack, DATA_KEY, data);
		return stack;
	}

	/**
	 * Gives empty for an empty stack, a missing compound, or a compound lacking either UUID. A
	 * missing Type or Name becomes "", and a Number that is absent or not numeric becomes 0. For
	 * example, a compound holding only Mount and Owner reads as Remembered(mount, owner, "", "",
	 * 0).
	 */
	public static Optional<Remembered> read(class_1799 stack) {
		if (stack.method_7960()) {
			return Optional.empty();
		}

		return ItemData.getCompound(stack, DATA_KEY).flatMap(data -> {
			Optional<UUID> mount = ItemData.uuid(data, "Mount");
			Optional<UUID> owner = ItemData.uuid(data, "Owner");
			if (mount.isEmpty() || owner.isEmpty()) {
				return Optional.empty();
			}

			UUID mountId = mount.get();
			UUID ownerId = owner.get();
			String type = ItemData.string(data, "Type").orElse("");
			String name = ItemData.string(data, "Name").orElse("");
			return Optional.of(new Remembered(mountId, ownerId, type, name, data.method_10580("Number") instanceof class_2514 number ? Nbt.intValue(number) : 0));
		});
	}

	public static Optional<UUID> owner(class_1799 stack) {
		return read(stack).map(Remembered::owner);
	}

	@Override
	public class_2561 method_7864(class_1799 stack) {
		Optional<Remembered> remembered = read(stack);
		if (remembered.isEmpty()) {
			return super.method_7864(stack);
		}

		Remembered r = remembered.get();
		return !r.name().isEmpty()
				? class_2561.method_43469("item.fantasy.companion_memory.of", r.name())
				: class_2561.method_43469("item.fantasy.companion_memory.of_kind", kindName(r.type()));
	}

	/**
	 * Builds the entity translation key by turning the namespace colon into a dot, so "abc:def"
	 * gives entity.abc.def. A null or empty id falls back to one fixed key.
	 */
	public static class_2561 kindName(String typeId) {
		return typeId == null || typeId.isEmpty()
				? class_2561.method_43471("fantasy.whistle.tooltip.a_mount")
				: class_2561.method_43471("entity." + typeId.replace(':', '.'));
	}

	@Override
	protected void describe(class_1799 stack, Consumer<class_2561> lines) {
		if (read(stack).isEmpty()) {
			lines.accept(class_2561.method_43471("fantasy.memory.tooltip.blank").method_27692(class_124.field_1063));
			return;
		}

		clientLines.accept(stack, lines);
	}

	/**
	 * A blank memory returns field_5811 on both sides. A filled one runs the client hook only
	 * where method_8608() holds and returns field_5812 on both sides.
	 */
	public class_1269 method_7836(class_1937 level, class_1657 player, class_1268 hand) {
		class_1799 stack = player.method_5998(hand);
		if (read(stack).isEmpty()) {
			return class_1269.field_5811;
		}

		if (level.method_8608()) {
			clientUse.accept(stack);
		}

		return class_1269.field_5812;
	}

	public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target, class_1268 hand) {
		// Only MountSpirit targets are handled. The revival itself runs only for a class_3222
		// player, and the returned result depends on the side.
		if (!(target instanceof MountSpirit spirit)) {
			return class_1269.field_5811;
		}

		if (player instanceof class_3222 serverPlayer) {
			Revival.bringBack(spirit, serverPlayer, player.method_5998(hand), false);
		}

		return player.method_73183().method_8608() ? class_1269.field_5812 : class_1269.field_21466;
	}
}
