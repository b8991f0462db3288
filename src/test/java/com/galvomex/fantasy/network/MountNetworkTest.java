/*
 * Round-trips each mount network payload through the encoder and decoder that its PayloadType
 * registers, over a netty-backed packet buffer. The trip helper encodes and then decodes in one
 * buffer and fails if any byte is left unread, so each encoder and decoder must stay
 * field-for-field symmetric. The read helper writes raw fields by hand, so tests can feed a
 * decoder counts its encoder would never produce. The tests cover plain payloads, placeholders for
 * null fields, lists the encoder silently trims to a cap, and bounds the decoder enforces by
 * throwing IllegalArgumentException.
 */
package com.galvomex.fantasy.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.quest.QuestLead;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestSite;
import com.galvomex.fantasy.platform.PayloadType;
import com.galvomex.fantasy.quest.QuestEvent;
import com.galvomex.fantasy.revival.RevivalNotice;
import com.galvomex.fantasy.whistle.MountSighting;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.class_2540;
import org.junit.jupiter.api.Test;

/** Every payload through its registered encoder and decoder, over a real netty buffer. */
class MountNetworkTest {

    private static final UUID A = new UUID(0x1234L, 0x5678L);
    /**
     * B's most significant half is -1, so every high bit is set, while A uses small positive
     * halves.
     */
    private static final UUID B = new UUID(-1L, 42L);

    /** Writes with the registered encoder, reads with the registered decoder, and insists every byte is read. */
    private static <T> T trip(PayloadType<T> type, T payload) {
        // Unpooled.buffer() grows on demand, so no payload needs a size guessed in advance.
        class_2540 buf = new class_2540(Unpooled.buffer());
        type.encoder().accept(payload, buf);
        T back = type.decoder().apply(buf);
        // Leftover bytes mean the decoder consumes fewer fields than the encoder writes, which
        // equality of the decoded value alone would not reveal.
        assertEquals(0, buf.readableBytes(), type.name() + ": bytes written but never read");
        return back;
    }

    /**
     * Skips the leftover-bytes check, because these hand-written inputs are meant to make the
     * decoder throw partway through.
     */
    private static <T> T read(PayloadType<T> type, Consumer<class_2540> writer) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        writer.accept(buf);
        return type.decoder().apply(buf);
    }

    @Test
    void plainPayloadsComeBackFieldForField() {
        // The -4 checks that negative byte values survive the trip unchanged.
        byte[] blob = {1, 2, 3, -4};
        assertArrayEquals(blob, trip(MountNetwork.DEFINITIONS, new MountNetwork.DefinitionsPayload(blob)).data());
        assertArrayEquals(blob, trip(MountNetwork.SETTINGS, new MountNetwork.SettingsPayload(blob)).data());
        // Request 77 sits beside the blob, so both fields of the world settings payload are
        // checked in order.
        MountNetwork.WorldSettingsPayload world = trip(MountNetwork.WORLD_SETTINGS, new MountNetwork.WorldSettingsPayload(77, blob));
        assertEquals(77, world.request());
        assertArrayEquals(blob, world.data());

        // Distinct values in every field, so a swapped read order shows.
        var control = new MountNetwork.ControlPayload(300_000, (byte) (MountNetwork.ControlPayload.JUMP
                | MountNetwork.ControlPayload.ABILITY_1), (byte) -7, (byte) 9);
        // 300_000 exceeds what two bytes can hold, and two flag bits share one byte, so a narrowed
        // value or a lost flag would show.
        assertEquals(control, trip(MountNetwork.CONTROL, control));
        // A negative first field and a named enum constant check signed numbers and enum values
        // together.
        var action = new MountNetwork.ActionPayload(-5, MountNetwork.Action.ATTACK);
        assertEquals(action, trip(MountNetwork.ACTION, action));
        // Trust carries an int, a boolean, a name string and a UUID, all non-null here; the null
        // cases are covered below.
        var trust = new MountNetwork.TrustPayload(12, true, "Alex", A);
        assertEquals(trust, trip(MountNetwork.TRUST, trust));
        var gift = new MountNetwork.GiftPayload(13, false, B);
        assertEquals(gift, trip(MountNetwork.GIFT, gift));
        var answer = new MountNetwork.GiftAnswerPayload(A, true);
        assertEquals(answer, trip(MountNetwork.GIFT_ANSWER, answer));
        var letGo = new MountNetwork.LetGoPayload(B, 3);
        assertEquals(letGo, trip(MountNetwork.LET_GO, letGo));
        var menu = new MountNetwork.OpenMenuPayload(99);
        assertEquals(menu, trip(MountNetwork.OPEN_MOUNT_MENU, menu));
        // An id outside the fantasy namespace with a slash in its path must keep both its
        // namespace and its full path.
        var seen = new MountNetwork.JournalSeenPayload(Id.of("other", "wild/griffin"));
        assertEquals(seen, trip(MountNetwork.JOURNAL_SEEN, seen));
        var questAction = new MountNetwork.QuestActionPayload(MountNetwork.QuestAction.DELIVER, Id.fantasy("q1"), "talk");
        assertEquals(questAction, trip(MountNetwork.QUEST_ACTION, questAction));
        var speech = new MountNetwork.QuestSpeechPayload(Id.fantasy("q2"), "farewell");
        assertEquals(speech, trip(MountNetwork.QUEST_SPEECH, speech));
        var catalog = new MountNetwork.QuestCatalogPayload(true);
        assertEquals(catalog, trip(MountNetwork.QUEST_CATALOG, catalog));
        // Two string lists of different lengths, so swapping the applied and refused lists would
        // fail equality.
        var result = new MountNetwork.WorldSettingsResultPayload(5, true, List.of("a.b", "c"), List.of("d"));
        assertEquals(result, trip(MountNetwork.WORLD_SETTINGS_RESULT, result));
        // Fractional, negative and large numeric values in one sighting check that each number
        // keeps its value through encoding.
        var sighting = new MountNetwork.SightingPayload(A, new MountSighting(MountSighting.State.LAST_SEEN,
                "minecraft:the_nether", 1.5, -64, 3e6, "fantasy:unicorn", "Star", true));
        assertEquals(sighting, trip(MountNetwork.WHISTLE_SIGHTING, sighting));
        // The allocation is built from a LinkedHashMap holding a single skill rank, paired with
        // the RESPEC operation.
        var skill = new MountNetwork.SkillPayload(8, MountNetwork.SkillOp.RESPEC,
                SkillAllocation.of(new LinkedHashMap<>(Map.of("speed", 2))));
        assertEquals(skill, trip(MountNetwork.SKILL, skill));
    }

    @Test
    void nullFieldsTravelAsTheirStatedPlaceholders() {
        // Trust and gift send a null player as UUID(0, 0) and a null name as ""; a null skill
        // allocation arrives as whatever decoding "" gives.
        assertEquals(new MountNetwork.TrustPayload(1, false, "", new UUID(0, 0)),
                trip(MountNetwork.TRUST, new MountNetwork.TrustPayload(1, false, null, null)));
        // Gift uses the same zero UUID placeholder for a null player as trust does.
        assertEquals(new UUID(0, 0), trip(MountNetwork.GIFT, new MountNetwork.GiftPayload(1, true, null)).player());
        assertEquals(SkillAllocation.decode(""),
                trip(MountNetwork.SKILL, new MountNetwork.SkillPayload(1, MountNetwork.SkillOp.LEARN, null)).ranks());
    }

    @Test
    void revivalNoticesRoundTripAndAreCappedAtSixteen() {
        // Twenty notices, four over the cap, each with distinct values; the states cycle through
        // the first three by i % 3.
        List<RevivalNotice> notices = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            notices.add(new RevivalNotice(new UUID(i, i), "Mount " + i, "fantasy:pegasus",
                    RevivalNotice.State.values()[i % 3], "minecraft:overworld", i, -i, 0.25, 1000L + i, i - 3, 7 * i));
        }
        // The encoder keeps only the first sixteen notices without complaint, so the result equals
        // a payload built from subList(0, 16).
        var back = trip(MountNetwork.REVIVAL, new MountNetwork.RevivalPayload(true, 12, notices));
        assertEquals(new MountNetwork.RevivalPayload(true, 12, notices.subList(0, 16)), back);

        // The flag and number fields come first, then a notice count of 17, one past the cap,
        // which the decoder refuses.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.REVIVAL,
                buf -> buf.method_52964(false).method_10804(1).method_10804(17)));
        // A count of -1 is refused as well, rather than being read as an empty list.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.REVIVAL,
                buf -> buf.method_52964(false).method_10804(1).method_10804(-1)));
    }

    @Test
    void journalKeepsOptionalDaysInOrderAndSharesTheNoteBudget() {
        // full has both optional days, masteredOnly only the second and shinyOnly only the first,
        // so each mix of presence must decode in its own order.
        var full = new RiderJournal.Entry(Id.fantasy("unicorn"), 40, true, true, List.of("grazes", "shy"),
                OptionalLong.of(41), OptionalLong.of(90));
        var masteredOnly = new RiderJournal.Entry(Id.of("other", "wyvern"), 3, false, true, List.of(),
                OptionalLong.empty(), OptionalLong.of(5));
        var shinyOnly = new RiderJournal.Entry(Id.fantasy("griffin"), 7, true, false, List.of("nests"),
                OptionalLong.of(8), OptionalLong.empty());
        // The selected id is present here and absent in the empty journal, so both branches of the
        // optional are exercised.
        var payload = new MountNetwork.JournalPayload(List.of(full, masteredOnly, shinyOnly), true, false,
                Optional.of(Id.fantasy("griffin")));
        assertEquals(payload, trip(MountNetwork.JOURNAL, payload));
        var none = new MountNetwork.JournalPayload(List.of(), false, true, Optional.empty());
        assertEquals(none, trip(MountNetwork.JOURNAL, none));

        // A bad entry count or a note count over 64 for one entry rejects the whole journal.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.JOURNAL, buf -> buf.method_10804(513)));
        // A negative entry count is refused just as an oversized one is.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.JOURNAL, buf -> buf.method_10804(-1)));
        // One entry: its id string and two more fields, then a note count of 65, one over the
        // per-entry limit of 64.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.JOURNAL, buf -> {
            buf.method_10804(1).method_10788("fantasy:unicorn", 128).method_10791(1).method_52997(0).method_10804(65);
        }));
    }

    @Test
    void questLogCarriesEveryPartAndShiftsTheObjectiveBack() {
        // The objective counts include a zero between nonzero values, so the array must keep each
        // position rather than packing the values.
        QuestProgress under = new QuestProgress(Id.fantasy("tame_unicorn"), 2, new int[] {3, 0, 7}, 11,
                Optional.of(Id.fantasy("letter")), 24_000L);
        // restore marks the quest and adds a site in the end dimension, filling the parts a fresh
        // QuestProgress leaves empty.
        under.restore(true, Optional.of(new QuestSite(Id.of("minecraft", "the_end"), 10, 64, -20)), List.of());
        QuestProgress bare = new QuestProgress(Id.of("pack", "ride"), 0, new int[0], 2, Optional.empty(), 0L);
        // A LinkedHashMap fixes the order of the finished quests, so the decoded map can be
        // compared entry by entry.
        Map<Id, Long> done = new LinkedHashMap<>();
        done.put(Id.fantasy("intro"), 1L);
        done.put(Id.fantasy("second"), 9L);
        // The log is restored with two quests under way, two finished quests, a tracked quest and
        // one letter, so every part is present.
        QuestLog log = QuestLog.restore(true, List.of(under, bare), done, Optional.of(Id.of("pack", "ride")),
                List.of(new QuestLog.Letter(Id.fantasy("intro"), "hello")));
        // Event kinds are picked by position, and one event carries a negative value, so signed
        // fields are exercised.
        var events = List.of(new QuestEvent(QuestEvent.Kind.values()[1], Id.fantasy("tame_unicorn"), 2, -1, 5L),
                new QuestEvent(QuestEvent.Kind.values()[0], Id.fantasy("tame_unicorn"), 1, 2, 0L));
        var lead = Optional.of(new QuestLead(Id.fantasy("tame_unicorn"), 2, 1, Id.of("minecraft", "plains"),
                new QuestSite(Id.of("minecraft", "overworld"), -5, 70, 5)));
        var payload = new MountNetwork.QuestLogPayload(true, false, log, events, lead, List.of(A, B));

        var back = trip(MountNetwork.QUEST_LOG, payload);
        // Comparing the log first points a failure at the log before the whole payload is
        // compared.
        assertEquals(payload.log(), back.log());
        assertEquals(payload, back);

        // Every list is empty and the two flags are flipped, so a payload with nothing in it must
        // also round-trip.
        var empty = new MountNetwork.QuestLogPayload(false, true,
                QuestLog.restore(false, List.of(), Map.of(), Optional.empty(), List.of()), List.of(), Optional.empty(), List.of());
        assertEquals(empty, trip(MountNetwork.QUEST_LOG, empty));
    }

    @Test
    void questLogReaderRefusesCountsPastItsBounds() {
        // Header: enabled, lock, introduced, no tracked quest; then the count of quests under way.
        Consumer<class_2540> header = buf -> buf.method_52964(true).method_52964(false).method_52964(false).method_10788("", 128);
        // The first count is held to MAX_EVENTS, so one past it throws.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.QUEST_LOG,
                header.andThen(buf -> buf.method_10804(MountNetwork.QuestLogPayload.MAX_EVENTS + 1))));
        // With one quest under way, the count written after its id is refused at 33.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.QUEST_LOG,
                header.andThen(buf -> buf.method_10804(1).method_10788("fantasy:q", 128).method_10804(33))));
        // With no quests under way, the next count is refused at 1025.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.QUEST_LOG,
                header.andThen(buf -> buf.method_10804(0).method_10804(1025))));
    }

    @Test
    void settingsResultCapsEachListAndRefusesMore() {
        // MAX_IDS + 3 copies go in, three more than the applied list may carry.
        List<String> many = Collections.nCopies(MountNetwork.WorldSettingsResultPayload.MAX_IDS + 3, "x");
        // The encoder trims applied to MAX_IDS and leaves the short refused list whole.
        var back = trip(MountNetwork.WORLD_SETTINGS_RESULT,
                new MountNetwork.WorldSettingsResultPayload(1, false, many, List.of("y")));
        assertEquals(MountNetwork.WorldSettingsResultPayload.MAX_IDS, back.applied().size());
        assertEquals(List.of("y"), back.refused());
        // After the request and flag fields, a count one past MAX_IDS is refused by the decoder,
        // which enforces the same cap the encoder trims to.
        assertThrows(IllegalArgumentException.class, () -> read(MountNetwork.WORLD_SETTINGS_RESULT,
                buf -> buf.method_10804(1).method_52964(true).method_10804(MountNetwork.WorldSettingsResultPayload.MAX_IDS + 1)));
    }
}
