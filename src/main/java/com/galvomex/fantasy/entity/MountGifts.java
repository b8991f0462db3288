/*
 * Runs the handover of a tame mount from its owner to another player. receive checks the owner and
 * mount, then either records a GiftOffer on the mount and sends the recipient clickable buttons,
 * or withdraws the open offer. The buttons run the registered command, which reaches answer;
 * answer re-checks everything before calling giveAway. tick ends offers that expire or whose
 * players go offline. LAST_OFFER is static state shared by every mount: it is keyed by owner,
 * bounded by remember and emptied by clear.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Chat;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.taming.GiftOffer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5242;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Handing a tame mount over to another player.
 *
 * <p>The owner has to be within reach of the mount, the recipient within 32 blocks of it,
 * and nothing moves until the recipient clicks Accept.
 */
public final class MountGifts {

    /**
     * The same string is registered as the command and built into the button commands in
     * answerLine, so changing it here keeps both in step.
     */
    public static final String COMMAND = "mountgift";

    /** Blocks. */
    public static final double REACH = 32.0D;

    /** Two seconds between offers from the same owner. */
    public static final long COOLDOWN_TICKS = 40L;

    /**
     * Cap on LAST_OFFER entries; remember prunes stale entries once the map reaches this size, and
     * empties the map if pruning frees nothing.
     */
    private static final int MAX_REMEMBERED = 512;
    /** How often an open offer re-checks the two players are still there. */
    private static final int PRESENCE_TICKS = 20;

    /** owner → when they last made an offer. Per-owner, not per-mount. */
    private static final Map<UUID, Long> LAST_OFFER = new HashMap<>();

    /**
     * All state is static, so the class is never instantiated.
     */
    private MountGifts() {}

    // --- sender side -------------------------------------------------------------------

    /** Offer {@code mount} to {@code target}, or withdraw its open offer. */
    public static void receive(class_3222 sender, FantasyBeast mount, boolean offer, UUID target) {
        // The gate applies to withdrawing as well as offering, so a non-owner or an owner out of
        // reach cannot withdraw either.
        if (!gate(sender, mount)) return;
        // Only new offers are blocked for a downed mount; an open offer can still be withdrawn.
        if (offer && mount.downed()) {
            Players.actionBar(sender,
                    class_2561.method_43469("fantasy.whistle.recall.downed", mount.method_5476()));
            return;
        }
        if (offer) offer(sender, mount, target);
        else withdraw(sender, mount);
    }

    /**
     * Mount alive, tame and owned by the sender; sender alive, not spectating and in the same
     * level; distance within ownerReach. Squared distances are compared to avoid a square root.
     * Because the test is written as not greater, a sender exactly at reach passes.
     */
    private static boolean gate(class_3222 sender, FantasyBeast mount) {
        return mount.method_5805()
                && mount.isTame()
                && mount.isOwner(sender)
                && !sender.method_7325()
                && sender.method_5805()
                && sender.method_51469() == mount.method_73183()
                && !(sender.method_5858(mount) > FantasyBeast.ownerReach() * FantasyBeast.ownerReach());
    }

    private static void offer(class_3222 owner, FantasyBeast mount, UUID target) {
        MinecraftServer server = owner.method_51469().method_8503();
        // Time comes from the mount's level; GiftOffer.endedBy and tick compare against this same
        // clock.
        long now = mount.method_73183().method_75260();

        Long last = LAST_OFFER.get(owner.method_5667());
        // With last = 100 and a cooldown of 40, now = 130 gives 30, which is too soon, while now =
        // 140 is allowed. A negative difference (stored time ahead of now) skips the cooldown
        // instead of blocking it.
        if (last != null && now - last >= 0L && now - last < COOLDOWN_TICKS) {
            Players.actionBar(owner, class_2561.method_43471("fantasy.gift.too_soon"));
            return;
        }

        // A null target or a missing server is reported the same way as an offline player.
        Optional<class_3222> maybe = target == null || server == null
                ? Optional.empty() : Players.connected(server, target);
        if (maybe.isEmpty() || !Players.isRealPlayer(maybe.get())) {
            Players.actionBar(owner, class_2561.method_43471("fantasy.gift.not_online"));
            return;
        }
        class_3222 recipient = maybe.get();
        // Self-gifting is caught only after the target resolves to an online player.
        if (recipient.method_5667().equals(owner.method_5667())) {
            Players.actionBar(owner, class_2561.method_43471("fantasy.trust.self"));
            return;
        }
        class_2561 name = class_2561.method_43470(Players.name(recipient));

        // Both within reach. Re-checked again at accept time, because players walk apart
        // between offering and accepting.
        if (!near(recipient, mount)) {
            Players.actionBar(owner, class_2561.method_43469("fantasy.gift.too_far", name, (int) REACH));
            return;
        }

        // A live offer to the same recipient is refused as a repeat. An expired offer, or one to
        // someone else, falls through and is replaced.
        Optional<GiftOffer> already = mount.giftOffer();
        if (already.isPresent() && already.get().to().equals(recipient.method_5667())
                && !already.get().endedBy(now)) {
            Players.actionBar(owner, class_2561.method_43469("fantasy.gift.already_offered", name));
            return;
        }
        // A new offer replaces the old one; the previous recipient is told it was withdrawn.
        already.ifPresent(old -> tell(server, old.to(), class_2561.method_43469(
                "fantasy.gift.withdrawn", class_2561.method_43470(Players.name(owner)), mount.method_5476())
                .method_27692(class_124.field_1080)));

        // The cooldown is recorded only after the offer is stored, so attempts that fail earlier
        // do not start it.
        mount.setGiftOffer(GiftOffer.madeAt(recipient.method_5667(), now));
        remember(owner.method_5667(), now);

        Players.actionBar(owner, class_2561.method_43469("fantasy.gift.offered", mount.method_5476(), name));

        // The offer itself, then the accept and decline buttons.
        recipient.method_64398(offerLine(owner, mount));
        // The buttons go out as a second chat message, after the offer text.
        recipient.method_64398(answerLine(mount));
    }

    /**
     * Withdrawing has no cooldown and does not check where the recipient is.
     */
    private static void withdraw(class_3222 owner, FantasyBeast mount) {
        Optional<GiftOffer> offer = mount.giftOffer();
        // When no offer is open, nothing is sent to the owner either.
        if (offer.isEmpty()) return; // nothing to withdraw
        mount.setGiftOffer(null);
        MinecraftServer server = owner.method_51469().method_8503();
        if (server != null) {
            tell(server, offer.get().to(), class_2561.method_43469(
                            "fantasy.gift.withdrawn", class_2561.method_43470(Players.name(owner)), mount.method_5476())
                    .method_27692(class_124.field_1080));
        }
        Players.actionBar(owner, class_2561.method_43469("fantasy.gift.withdrew", mount.method_5476()));
    }

    /**
     * Builds the offer text from the owner's name, the mount's name with a leading star if shiny,
     * and the name of the mount's entity type.
     */
    private static class_2561 offerLine(class_3222 owner, FantasyBeast mount) {
        // Shiny mounts get a star ahead of their name.
        class_5250 shown = class_2561.method_43473();
        if (mount.isShiny()) {
            shown.method_10852(class_2561.method_43470("\u2605 ").method_27692(class_124.field_1054));
        }
        shown.method_10852(mount.method_5476().method_27661().method_27692(class_124.field_1075));
        return class_2561.method_43469("fantasy.gift.offer",
                class_2561.method_43470(Players.name(owner)).method_27692(class_124.field_1065),
                shown,
                mount.method_5864().method_5897());
    }

    private static class_2561 answerLine(FantasyBeast mount) {
        // The buttons carry the mount's UUID, so the answer is looked up by mount, not by owner.
        String id = mount.method_5667().toString();
        class_2561 accept = Chat.command(
                class_2561.method_43471("fantasy.gift.accept"), class_124.field_1060,
                "/" + COMMAND + " accept " + id,
                class_2561.method_43469("fantasy.gift.accept_hover", mount.method_5476()));
        return class_2561.method_43473()
                .method_10852(accept)
                .method_27693(" ")
                .method_10852(Chat.command(class_2561.method_43471("fantasy.gift.decline"), class_124.field_1061,
                        "/" + COMMAND + " decline " + id,
                        class_2561.method_43471("fantasy.gift.decline_hover")))
                .method_27693(" ")
                .method_10852(class_2561.method_43469("fantasy.gift.within", 60)
                        .method_27692(class_124.field_1080));
    }

    // --- recipient side ----------------------------------------------------------------

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Both subcommands take one UUID argument named mount and reach answer, differing only in
        // the accept flag. The requires filter limits the command to player sources.
        dispatcher.register(class_2170.method_9247(COMMAND)
                .requires(s -> s.method_9228() instanceof class_3222)
                .then(class_2170.method_9247("accept")
                        .then(class_2170.method_9244("mount", class_5242.method_27643())
                                .executes(ctx -> answer(ctx, true))))
                .then(class_2170.method_9247("decline")
                        .then(class_2170.method_9244("mount", class_5242.method_27643())
                                .executes(ctx -> answer(ctx, false)))));
    }

    private static int answer(CommandContext<class_2168> ctx, boolean accept) {
        // Checked again because the handler needs the player itself. Brigadier receives 1 on
        // success and 0 on failure.
        if (!(ctx.getSource().method_9228() instanceof class_3222 to)) return 0;
        return answer(to, class_5242.method_27645(ctx, "mount"), accept) ? 1 : 0;
    }

    /**
     * Accept or decline an offer addressed to {@code to}.
     */
    public static boolean answer(class_3222 to, UUID mountId, boolean accept) {
        // Public, so it can be called without the command. Returns true when an offer is declined
        // or the mount changes hands, and false otherwise.
        class_3218 level = to.method_51469();
        MinecraftServer server = level == null ? null : level.method_8503();
        if (server == null) return false;
        // find searches every level. A recipient in another dimension can therefore decline, but
        // accepting fails the near check, which needs the same level.
        FantasyBeast mount = find(server, level, mountId);
        Optional<GiftOffer> offer = mount == null ? Optional.empty() : mount.giftOffer();
        Optional<class_3222> owner = mount == null ? Optional.empty()
                : mount.ownerUuid().flatMap(id -> Players.connected(server, id));

        // A missing offer, a different addressee, expiry by the mount's level time, a mount no
        // longer tame or an offline owner all give the same message. When an offer is present the
        // mount is non-null, so the mount calls here are reached only with a mount.
        if (offer.isEmpty() || !offer.get().to().equals(to.method_5667())
                || offer.get().endedBy(mount.method_73183().method_75260()) || !mount.isTame() || owner.isEmpty()) {
            // The offer is gone, expired, or not addressed to this player.
            to.method_64398(class_2561.method_43471("fantasy.gift.gone")
                    .method_27692(class_124.field_1080));
            return false;
        }
        class_2561 ownerName = class_2561.method_43470(Players.name(owner.get()));

        // Declining clears the offer and needs no distance check.
        if (!accept) {
            mount.setGiftOffer(null);
            to.method_64398(class_2561.method_43469("fantasy.gift.you_declined", mount.method_5476())
                    .method_27692(class_124.field_1080));
            Players.actionBar(owner.get(), class_2561.method_43469(
                    "fantasy.gift.declined", class_2561.method_43470(Players.name(to)), mount.method_5476()));
            return true;
        }

        // Being dead or spectating also gets the come-closer message. The offer stays open, so the
        // recipient can move and click again until it expires.
        if (to.method_7325() || !to.method_5805() || !near(to, mount)) {
            // The recipient has to be alive, not spectating, and within reach of the mount.
            to.method_64398(class_2561.method_43469(
                            "fantasy.gift.come_closer", mount.method_5476(), (int) REACH)
                    .method_27692(class_124.field_1080));
            return false;
        }
        // This check comes after the distance check and also leaves the offer open.
        if (mount.downed()) {
            // A downed mount can't be handed over.
            to.method_64398(class_2561.method_43469("fantasy.whistle.recall.downed",
                            mount.method_5476())
                    .method_27692(class_124.field_1080));
            return false;
        }

        mount.giveAway(to);

        Players.actionBar(to, class_2561.method_43469(
                "fantasy.gift.received", mount.method_5476(), ownerName));
        Players.actionBar(owner.get(), class_2561.method_43469(
                "fantasy.gift.given", mount.method_5476(), class_2561.method_43470(Players.name(to))));
        return true;
    }

    /** Looks in {@code first}, then in every other level. */
    private static FantasyBeast find(MinecraftServer server, class_3218 first, UUID mountId) {
        // The player's own level is searched first, then every other level, skipping it. Only a
        // living FantasyBeast is returned; otherwise null.
        if (first.method_66347(mountId) instanceof FantasyBeast m && m.method_5805()) return m;
        for (class_3218 other : server.method_3738()) {
            if (other != first && other.method_66347(mountId) instanceof FantasyBeast m && m.method_5805()) return m;
        }
        return null;
    }

    // --- housekeeping ------------------------------------------------------------------

    /** Ends an open offer once it has expired or either player is gone. */
    static void tick(FantasyBeast mount, class_3218 level) {
        // Package-private, called per mount. Expiry is checked on every call, but presence only on
        // some calls.
        Optional<GiftOffer> offer = mount.giftOffer();
        if (offer.isEmpty()) return;
        MinecraftServer server = level.method_8503();
        if (server == null) return;
        GiftOffer g = offer.get();

        Optional<class_3222> owner = mount.ownerUuid().flatMap(id -> Players.connected(server, id));

        // No answer in time.
        if (g.endedBy(level.method_75260())) {
            // On expiry both players are told, each only if online; the recipient's name falls
            // back to a UUID prefix.
            mount.setGiftOffer(null);
            owner.ifPresent(p -> Players.actionBar(p, class_2561.method_43469(
                    "fantasy.gift.expired", name(server, g.to()), mount.method_5476())));
            tell(server, g.to(), class_2561.method_43469("fantasy.gift.ran_out", mount.method_5476())
                    .method_27692(class_124.field_1080));
            return;
        }

        // Presence is checked once a second, staggered by entity id.
        if ((mount.field_6012 + mount.method_5628()) % PRESENCE_TICKS != 0) return;

        // The recipient is looked up only on presence ticks. The sum of field_6012 and method_5628
        // must be a multiple of 20, so a sum of 40 checks and 41 does not. Different mounts thus
        // check on different ticks.
        Optional<class_3222> recipient = Players.connected(server, g.to());
        // Owner presence comes from the lookup made before the expiry check.
        if (owner.isEmpty() || recipient.isEmpty()) {
            // One of the two players is offline; the offer ends.
            mount.setGiftOffer(null);
            owner.ifPresent(p -> Players.actionBar(p, class_2561.method_43469(
                    "fantasy.gift.left", name(server, g.to()), mount.method_5476())));
            recipient.ifPresent(p -> p.method_64398(class_2561.method_43469(
                            "fantasy.gift.ran_out", mount.method_5476())
                    .method_27692(class_124.field_1080)));
        }
    }

    /**
     * REACH squared is 1024, so a player 32 blocks away still counts as near, while 32.1 does not.
     */
    private static boolean near(class_3222 player, FantasyBeast mount) {
        return player.method_51469() == mount.method_73183()
                && !player.method_7325()
                && player.method_5858(mount) <= REACH * REACH;
    }

    /**
     * Sends nothing if the player is offline.
     */
    private static void tell(MinecraftServer server, UUID id, class_2561 message) {
        Players.connected(server, id).ifPresent(p -> p.method_64398(message));
    }

    private static class_2561 name(MinecraftServer server, UUID id) {
        // UUID text is 8-4-4-4-12 hex digits, so an offline player is shown by the first group of
        // eight.
        return class_2561.method_43470(Players.connected(server, id)
                .map(Players::name).orElse(id.toString().substring(0, 8)));
    }

    private static void remember(UUID owner, long now) {
        // When the map holds 512 owners, entries at least 40 ticks old or stamped in the future
        // are removed. If none qualify, the whole map is cleared, which also drops every owner's
        // current cooldown.
        if (LAST_OFFER.size() >= MAX_REMEMBERED) {
            LAST_OFFER.values().removeIf(t -> now - t >= COOLDOWN_TICKS || now < t);
            if (LAST_OFFER.size() >= MAX_REMEMBERED) LAST_OFFER.clear();
        }
        // Put overwrites, so each owner keeps only their latest offer time.
        LAST_OFFER.put(owner, now);
    }

    public static void clear() {
        // Drops every owner's cooldown at once.
        LAST_OFFER.clear();
    }
}
