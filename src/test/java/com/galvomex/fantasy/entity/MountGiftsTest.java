/*
 * Exercises mount gifting through MountGifts.receive, with which the owner offers or withdraws a
 * mount, and MountGifts.answer, with which a player accepts or declines. Every player's chat and
 * overlay messages are recorded in told as "name key" strings, so each check reads the latest
 * message or searches the whole list. Each test instance builds its own server and level and
 * advances time with level.tickTime to pass the offer cooldown. MountGifts.clear runs after every
 * test to reset the state MountGifts holds between calls.
 */
package com.galvomex.fantasy.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Handing a mount to another player: who may offer and when, and what the recipient's answer needs. */
class MountGiftsTest {

    /**
     * A server with no real game directory; the level is added to it in the instance initializer
     * so players placed there count as online.
     */
    private final MinecraftServer server = new MinecraftServer(Path.of("unused"), false, null);
    private final class_3218 level = new class_3218(server, class_1937.field_25181);
    /** "Name key" of each message a player got, in order. */
    private final List<String> told = new ArrayList<>();

    {
        // Runs for every test instance, before any player is created.
        server.addLevel(level);
    }

    @AfterEach
    void clear() {
        // MountGifts is used through static calls, so its state is reset after each test to keep
        // one test's offers and cooldowns out of the next.
        MountGifts.clear();
    }

    private class_3222 online(String name) {
        // Each player gets a random UUID, so an offer to UUID.randomUUID() never matches an online
        // player.
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), name));
        // Records each message as the player's name and the message's translation key, for example
        // "Alex fantasy.gift.offered".
        player.messages = message -> told.add(name + " " + message.content().key());
        // Overlay messages go to the same recorder, so action-bar replies also land in told.
        player.overlay = player.messages;
        // The player is both listed on the server and added to the level, which the online and
        // distance checks need.
        server.method_3760().add(player);
        level.method_8649(player);
        return player;
    }

    private FantasyBeast mountOf(class_3222 owner) {
        // Builds a throwaway entity type whose beast uses the first catalog mount, then creates
        // one beast in the level.
        FantasyBeast mount = class_1299.class_1300.<FantasyBeast>method_5903(
                (t, l) -> new FantasyBeast(t, l, MountCatalog.all().get(0)), class_1311.field_6294).method_5905("gift_test")
                .method_5883(level, null);
        // Sets the owner directly, so only that player passes the owner check in receive.
        mount.ownForTests(owner.method_5667());
        level.method_8649(mount);
        return mount;
    }

    private String last() {
        // Throws if nobody has been told anything, which is why the first check uses told.isEmpty
        // instead.
        return told.get(told.size() - 1);
    }

    private void ticks(int n) {
        // Each tickTime advances the level clock one tick; COOLDOWN_TICKS of them end the offer
        // cooldown.
        for (int i = 0; i < n; i++) level.tickTime();
    }

    @Test
    void onlyAnOfferThatPassesEveryCheckStartsTheCooldown() {
        class_3222 alex = online("Alex"), sam = online("Sam");
        FantasyBeast mount = mountOf(alex);
        // Sam is not the owner, and the refusal sends no message at all.
        MountGifts.receive(sam, mount, true, alex.method_5667());
        assertTrue(told.isEmpty(), "only the owner may offer");
        // Offering the mount to oneself is refused with the trust.self key.
        MountGifts.receive(alex, mount, true, alex.method_5667());
        assertEquals("Alex fantasy.trust.self", last());
        MountGifts.receive(alex, mount, true, UUID.randomUUID());
        assertEquals("Alex fantasy.gift.not_online", last());
        // At x = 33 Sam is refused as too far, while x = 32 below is accepted, so the reach limit
        // lies between the two.
        sam.method_5814(33, 0, 0);
        MountGifts.receive(alex, mount, true, sam.method_5667());
        assertEquals("Alex fantasy.gift.too_far", last());
        // None of the refused offers left an offer on the mount.
        assertTrue(mount.giftOffer().isEmpty());

        sam.method_5814(32, 0, 0);
        MountGifts.receive(alex, mount, true, sam.method_5667());
        // Both sides are told, so the list is searched rather than only the last message read.
        assertTrue(told.contains("Alex fantasy.gift.offered") && told.contains("Sam fantasy.gift.offer"), told::toString);
        assertEquals(sam.method_5667(), mount.giftOffer().orElseThrow().to());
        // Offering again straight away hits the cooldown.
        MountGifts.receive(alex, mount, true, sam.method_5667());
        assertEquals("Alex fantasy.gift.too_soon", last());
        ticks((int) MountGifts.COOLDOWN_TICKS);
        MountGifts.receive(alex, mount, true, sam.method_5667());
        // Once the cooldown has passed, the offer still open to Sam blocks a new one.
        assertEquals("Alex fantasy.gift.already_offered", last());

        // Withdrawing tells the recipient, and clears the offer.
        MountGifts.receive(alex, mount, false, null);
        assertTrue(told.contains("Sam fantasy.gift.withdrawn"), told::toString);
        // The owner's confirmation comes after the recipient's notice.
        assertEquals("Alex fantasy.gift.withdrew", last());
        assertTrue(mount.giftOffer().isEmpty());
    }

    @Test
    void acceptingNeedsTheRecipientCloseButDecliningWorksFromAfar() {
        class_3222 alex = online("Alex"), sam = online("Sam"), kim = online("Kim");
        FantasyBeast mount = mountOf(alex);
        // The offer goes to Sam; Kim has none.
        MountGifts.receive(alex, mount, true, sam.method_5667());

        // Kim has no offer for this mount, so answering returns false with gift.gone.
        assertFalse(MountGifts.answer(kim, mount.method_5667(), true));
        assertEquals("Kim fantasy.gift.gone", last());
        // Sam moved 40 blocks up is out of accepting range, yet the decline below still works from
        // there.
        sam.method_5814(0, 40, 0);
        assertFalse(MountGifts.answer(sam, mount.method_5667(), true));
        assertEquals("Sam fantasy.gift.come_closer", last());
        assertTrue(mount.giftOffer().isPresent(), "a failed accept leaves the offer open");
        // Declining returns true, tells the owner and removes the offer, so the accept that
        // follows finds it gone.
        assertTrue(MountGifts.answer(sam, mount.method_5667(), false));
        assertTrue(told.contains("Alex fantasy.gift.declined"), told::toString);
        assertFalse(MountGifts.answer(sam, mount.method_5667(), true));
        assertEquals("Sam fantasy.gift.gone", last());

        // A fresh offer, two seconds on, accepted from close by, hands the mount over.
        ticks((int) MountGifts.COOLDOWN_TICKS);
        // Back at the origin Sam is close enough to accept.
        sam.method_5814(0, 0, 0);
        MountGifts.receive(alex, mount, true, sam.method_5667());
        assertTrue(MountGifts.answer(sam, mount.method_5667(), true));
        // Accepting hands ownership over, so ownerUuid now names Sam.
        assertEquals(Optional.of(sam.method_5667()), mount.ownerUuid());
        assertTrue(told.contains("Sam fantasy.gift.received") && told.contains("Alex fantasy.gift.given"), told::toString);
        assertTrue(mount.giftOffer().isEmpty());
    }
}
