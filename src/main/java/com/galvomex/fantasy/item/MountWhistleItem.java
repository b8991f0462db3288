/*
 * Binds a whistle to one tame beast by storing the beast's UUID, the owner's UUID and the mount
 * type id on the stack under three keys. Using it on an owned beast writes that registration.
 * Using it in the air toggles the registered beast between following and staying, or hands off to
 * WhistleRecall when the beast is fallen or out of reach. While held by a server player it sends
 * the mount's sighting through WhistleTracker every 20 ticks. carriedBy lets other code check
 * whether a matching whistle is anywhere on the player, and the WHISTLE_ALLOWED setting gates both
 * registering and whistling.
 */
package com.galvomex.fantasy.item;

import com.galvomex.fantasy.compat.Dyes;
import com.galvomex.fantasy.compat.ItemData;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountSpirit;
import com.galvomex.fantasy.registry.ModSounds;
import com.galvomex.fantasy.revival.Revival;
import com.galvomex.fantasy.whistle.MountLocations;
import com.galvomex.fantasy.whistle.MountSighting;
import com.galvomex.fantasy.whistle.WhistleRecall;
import com.galvomex.fantasy.whistle.WhistleTracker;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3468;
import net.minecraft.class_5556;

public class MountWhistleItem extends TooltipItem {
	/**
	 * Keys for the three values a registration writes on the stack: beast UUID, owner UUID and
	 * mount type id.
	 */
	private static final String TARGET = "Target";
	private static final String OWNER = "Owner";
	private static final String TYPE = "MountType";

	// the client hooks its tooltip lines in here so common code needs no client class.
	public static volatile BiConsumer<class_1799, Consumer<class_2561>> clientLines = (stack, lines) -> {
	};

	public MountWhistleItem(class_1792.class_1793 properties) {
		super(properties);
	}

	public static Optional<UUID> registeredMount(class_1799 stack) {
		return ItemData.getUuid(stack, TARGET);
	}

	public static Optional<UUID> registeredOwner(class_1799 stack) {
		return ItemData.getUuid(stack, OWNER);
	}

	public static Optional<String> registeredType(class_1799 stack) {
		return ItemData.getString(stack, TYPE);
	}

	public record Registration(
			UUID mount,
			Optional<UUID> owner,
			String type
	) {
	}

	/**
	 * Present only when Target is stored. Owner may be absent, and a missing MountType becomes "".
	 */
	public static Optional<Registration> registration(class_1799 stack) {
		class_2487 data = ItemData.read(stack);
		return ItemData.uuid(data, TARGET).map(mount -> new Registration(mount, ItemData.uuid(data, OWNER), ItemData.string(data, TYPE).orElse("")));
	}

	/**
	 * Every condition must hold. For example, a whistle bound to beast A and used on the player's
	 * tame beast B registers only while method_21823 holds. Used on A again, it is refused even
	 * then, because isRegisteredTo already holds.
	 */
	public static boolean registersOn(class_1799 stack, class_1297 target, class_1657 player) {
		return target instanceof FantasyBeast mount
				&& mount.isTame()
				&& mount.isOwner(player)
				&& FantasyConfigs.server().get(FantasySettings.Server.WHISTLE_ALLOWED)
				&& !isRegisteredTo(stack, mount, player)
				&& (registeredMount(stack).isEmpty() || player.method_21823());
	}

	private static boolean isRegisteredTo(class_1799 stack, class_1297 mount, class_1657 player) {
		return isRegisteredTo(stack, mount.method_5667(), player);
	}

	/**
	 * Needs the stack to be a whistle whose Target is this mount and whose Owner is present and
	 * equal to the player, so a registration with no owner never counts.
	 */
	private static boolean isRegisteredTo(class_1799 stack, UUID mount, class_1657 player) {
		return stack.method_7909() instanceof MountWhistleItem
				&& registration(stack).filter(registration -> registration.mount().equals(mount)).flatMap(Registration::owner).filter(player.method_5667()::equals).isPresent();
	}

	// whether a whistle registered to this beast and player is anywhere on the player: any
	// inventory slot, the stack on the cursor, or a slot of an open menu.
	public static boolean carriedBy(class_1657 player, UUID mount) {
		class_1661 inventory = player.method_31548();
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			if (isRegisteredTo(inventory.method_5438(slot), mount, player)) {
				return true;
			}
		}

		// Checks the current menu's cursor stack, then the player's own menu. field_7512 is
		// scanned as well only when it is a different menu, so the same slots are not walked
		// twice.
		return isRegisteredTo(player.field_7512.method_34255(), mount, player)
				|| inMenu(player.field_7498, mount, player)
				|| (player.field_7512 != player.field_7498 && inMenu(player.field_7512, mount, player));
	}

	private static boolean inMenu(class_1703 menu, UUID mount, class_1657 player) {
		for (class_1735 slot : menu.field_7761) {
			if (isRegisteredTo(slot.method_7677(), mount, player)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void describe(class_1799 stack, Consumer<class_2561> lines) {
		clientLines.accept(stack, lines);
	}

	// used on a spirit it brings the beast back; used on an owned tame beast it registers the
	// whistle to it (sneaking to move an existing registration), naming the beast it replaced.
	public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target, class_1268 hand) {
		// Checked before any registration rule, so even a blank or foreign whistle reaches
		// Revival, here with true as the last argument.
		if (target instanceof MountSpirit spirit) {
			if (player instanceof class_3222 serverPlayer) {
				Revival.bringBack(spirit, serverPlayer, player.method_5998(hand), true);
			}

			return player.method_73183().method_8608() ? class_1269.field_5812 : class_1269.field_21466;
		}

		if (!(target instanceof FantasyBeast mount) || !registersOn(stack, mount, player)) {
			return class_1269.field_5811;
		}

		if (player instanceof class_3222 serverPlayer) {
			class_1799 held = player.method_5998(hand);
			// Only a different old target counts as previous. A whistle already on this beast but
			// under another owner is re-registered with no previous beast.
			Optional<UUID> previous = ItemData.getUuid(held, TARGET).filter(uuid -> !uuid.equals(mount.method_5667()));
			// Computed before the writes below, because previousName reads the stack's old Owner
			// and MountType.
			Optional<class_2561> previousName = previous.flatMap(uuid -> previousName(serverPlayer, uuid, held));
			// the previously registered beast, if loaded and still owned, stops following.
			previous.ifPresent(uuid -> findMount(player, uuid).filter(old -> old.isOwner(player)).ifPresent(old -> old.follow().stop()));
			ItemData.putUuid(held, TARGET, mount.method_5667());
			ItemData.putUuid(held, OWNER, player.method_5667());
			ItemData.putString(held, TYPE, mount.mountType().id().toString());
			Players.actionBar(
					player,
					previousName.map(old -> class_2561.method_43469("fantasy.whistle.moved", old, mount.method_5477()))
							.orElseGet(() -> class_2561.method_43469("fantasy.whistle.registered", mount.method_5477()))
			);
			play(player, ModSounds.WHISTLE_TAG.get());
			WhistleTracker.send(serverPlayer, mount.method_5667());
		}

		return player.method_73183().method_8608() ? class_1269.field_5812 : class_1269.field_21466;
	}

	public class_1269 method_7836(class_1937 level, class_1657 player, class_1268 hand) {
		return whistle(level, player, player.method_5998(hand)) ? class_1269.field_5812 : class_1269.field_5811;
	}

	// washing a dyed whistle in a water cauldron clears the dye and lowers the water.
	@Override
	public class_1269 method_7884(class_1838 context) {
		class_1937 level = context.method_8045();
		class_2680 state = level.method_8320(context.method_8037());
		class_1799 stack = context.method_8041();
		// Only a water cauldron with a dyed stack takes this branch. The client returns the same
		// result without changing anything. The server clears the dye, lowers the cauldron and,
		// when there is a user, adds to that user's statistic.
		if (state.method_27852(class_2246.field_27097) && Dyes.isDyed(stack)) {
			if (!level.method_8608()) {
				Dyes.clear(stack);
				class_5556.method_31650(state, level, context.method_8037());
				if (context.method_8036() != null) {
					context.method_8036().method_7281(class_3468.field_15382);
				}
			}
			return class_1269.field_5812;
		}

		return super.method_7884(context);
	}

	@Override
	public void method_7888(class_1799 stack, class_3218 level, class_1297 holder, class_1304 slot) {
		super.method_7888(stack, level, holder, slot);
		syncLocation(stack, holder);
	}

	// once a second while the owner carries it, send the registered mount's sighting and fill in
	// the whistle's mount type from it when the whistle has none.
	private static void syncLocation(class_1799 stack, class_1297 holder) {
		// field_6012 % 20 lets one tick in twenty through, which is once a second at 20 ticks per
		// second. Only class_3222 holders pass.
		if (!(holder instanceof class_3222 player) || player.field_6012 % 20 != 0) {
			return;
		}

		Optional<UUID> mount = registeredMount(stack);
		if (mount.isEmpty() || registeredOwner(stack).filter(player.method_5667()::equals).isEmpty()) {
			return;
		}

		MountSighting sighting = WhistleTracker.send(player, mount.get());
		// Fills MountType only when the stack has none and the sighting has one; an existing type
		// is never overwritten here.
		if (registeredType(stack).isEmpty() && !sighting.type().isEmpty()) {
			ItemData.putString(stack, TYPE, sighting.type());
		}
	}

	// the shared whistle effect: returns whether the call was handled for the player's registered mount.
	private boolean whistle(class_1937 level, class_1657 player, class_1799 stack) {
		Optional<UUID> target = ItemData.getUuid(stack, TARGET);
		Optional<UUID> owner = ItemData.getUuid(stack, OWNER);
		// Needs a Target and an Owner equal to this player. The client returns true right after
		// this, before the server-only WHISTLE_ALLOWED check, so the two sides can answer
		// differently when whistling is disabled.
		if (target.isEmpty() || owner.filter(player.method_5667()::equals).isEmpty()) {
			return false;
		}

		if (level.method_8608()) {
			return true;
		}

		if (!FantasyConfigs.server().get(FantasySettings.Server.WHISTLE_ALLOWED)) {
			return false;
		}

		// The checks run in this order: fallen mount, out-of-reach recall, range, ownership, then
		// the follow toggle. The first one that applies ends the call.
		Optional<FantasyBeast> mount = findMount(player, target.get());
		if (player instanceof class_3222 serverPlayer && WhistleRecall.fallen(serverPlayer, target.get())) {
			return true;
		}

		double maxDistance = FantasyConfigs.server().get(FantasySettings.Server.WHISTLE_DISTANCE);
		// The recall sound plays only when the request is accepted, but the call counts as handled
		// either way.
		if (player instanceof class_3222 serverPlayer && WhistleRecall.enabled() && WhistleRecall.outOfReach(mount, player, maxDistance)) {
			if (WhistleRecall.request(serverPlayer, target.get())) {
				play(player, ModSounds.WHISTLE_COME.get());
			}

			return true;
		}

		// a loaded but faraway mount must still be rejected: never "come here" from across the world.
		if (mount.isEmpty() || mount.get().method_5739(player) > maxDistance) {
			Players.actionBar(player, class_2561.method_43471("fantasy.whistle.out_of_range"));
			return true;
		}

		if (!mount.get().isTame() || !mount.get().isOwner(player)) {
			Players.actionBar(player, class_2561.method_43471("fantasy.mount.not_yours"));
			return true;
		}

		// toggle() returns the new state. true means the beast now follows and setDownStrangers
		// runs; false means stayHere runs.
		boolean following = mount.get().follow().toggle(player);
		if (following) {
			mount.get().setDownStrangers();
		} else {
			mount.get().stayHere();
		}

		Players.actionBar(
				player,
				class_2561.method_43469(following ? "fantasy.whistle.come" : "fantasy.whistle.stay", mount.get().method_5477())
		);
		play(player, following ? ModSounds.WHISTLE_COME.get() : ModSounds.WHISTLE_STAY.get());
		// Only the server reaches this line; the check still skips players that are not
		// class_3222.
		if (player instanceof class_3222 serverPlayer) {
			WhistleTracker.send(serverPlayer, target.get());
		}

		return true;
	}

	// the displaced beast answers by name while it is loaded; once its chunk is asleep it cannot
	// be found, so memory falls back to what was last seen, then to the species it was.
	public static Optional<class_2561> previousName(class_3222 player, UUID uuid, class_1799 stack) {
		// Live or remembered lookups happen only when the stored owner is this player. A loaded
		// beast that is still owned gives its current name, and a loaded beast owned by someone
		// else gives only its kind. For an unloaded beast, a MountLocations entry owned by this
		// player with a non-empty name gives that name. Otherwise the stored type, or failing that
		// the seen type, becomes an entity translation key, and an empty type gives empty.
		boolean yours = registeredOwner(stack).filter(player.method_5667()::equals).isPresent();
		Optional<String> type = registeredType(stack);
		if (yours) {
			Optional<FantasyBeast> loaded = findMount(player, uuid);
			if (loaded.isPresent()) {
				if (loaded.get().isOwner(player)) {
					return Optional.of(loaded.get().method_5477());
				}

				type = Optional.of(loaded.get().mountType().id().toString());
			} else {
				Optional<MountLocations.Entry> seen = MountLocations.get(player.method_51469().method_8503()).find(uuid);
				if (seen.isPresent() && seen.get().owner().equals(player.method_5667()) && !seen.get().sighting().name().isEmpty()) {
					return Optional.of(class_2561.method_43470(seen.get().sighting().name()));
				}

				// Keeps the stored type when there is one; the seen type is used only when the
				// stack has no type.
				type = type.or(() -> seen.map(entry -> entry.sighting().type()));
			}
		}

		return type.filter(id -> !id.isEmpty()).map(id -> class_2561.method_43471("entity." + id.replace(':', '.')));
	}

	/**
	 * Works only on a class_3218 level. On the client, or for an unknown UUID, an entity that is
	 * not a FantasyBeast, or one failing method_5805, it returns empty.
	 */
	private static Optional<FantasyBeast> findMount(class_1657 player, UUID uuid) {
		if (player.method_73183() instanceof class_3218 level) {
			class_1297 entity = level.method_66347(uuid);
			if (entity instanceof FantasyBeast mount && mount.method_5805()) {
				return Optional.of(mount);
			}
		}

		return Optional.empty();
	}

	// played at the player rather than the mount: the player and everyone near them hear the call.
	private static void play(class_1657 player, class_3414 sound) {
		float volume = FantasyConfigs.server().get(FantasySettings.Server.WHISTLE_VOLUME).floatValue();
		// Pitch is 1.0 + (r - 0.5) * 0.4 for a random float r from 0 up to 1, which spreads it
		// from 0.8 to 1.2; r = 0.75 gives 1.1. Volume comes from the WHISTLE_VOLUME setting.
		player.method_73183().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), sound, class_3419.field_15248, volume, 1.0F + (player.method_59922().method_43057() - 0.5F) * 0.4F);
	}
}
