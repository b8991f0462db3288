/*
 * Defines the mod's network messages as records that each pair a static write with a static read
 * over the same buffer, and binds each one to a named PayloadType channel with a direction and a
 * receiving handler. Every read consumes fields in exactly the order its write produced them, and
 * the reads of counted lists reject counts beyond the caps their writes apply, throwing
 * IllegalArgumentException. Handlers for client-to-server channels act only when a sending player
 * is present. They then pass the decoded message on, either after binding it to the mount the
 * sender rides or after looking up the entity id in the sender's world. bootstrap registers the
 * twenty channel fields, and syncDefinitions reuses one encoded copy of the mount registry until
 * MountData reports a new revision.
 */
package com.galvomex.fantasy.network;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.config.SettingsSync;
import com.galvomex.fantasy.config.WorldSettings;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.quest.QuestLead;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestSite;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.encyclopedia.ClientJournal;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.platform.PayloadType;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.quest.ClientQuests;
import com.galvomex.fantasy.quest.QuestEvent;
import com.galvomex.fantasy.quest.QuestService;
import com.galvomex.fantasy.revival.RevivalSightings;
import com.galvomex.fantasy.whistle.MountSighting;
import com.galvomex.fantasy.whistle.WhistleSightings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

/**
 * Every network message the mod sends, declared once and registered through the platform
 * service. Each payload is a binary record that carries its own codec: {@link
 * DefinitionsPayload} carries the whole mount registry (server to client), {@link
 * ControlPayload} carries the riding inputs and {@link ActionPayload} the discrete mount
 * actions (client to server), {@link TrustPayload} edits the mount's trust list (client to
 * server) and {@link SkillPayload} learns, resets or respecs its skills (client to server).
 */
public final class MountNetwork {

    /**
     * Compatibility pin for the mount packet codecs below. When a {@link PayloadType} codec
     * changes layout, bump this string.
     */
    public static final String PROTOCOL_VERSION = "38";

    /** The largest encoded mount registry a packet may carry. */
    static final int MAX_DEFINITIONS_BYTES = 1024 * 1024 - 8;

    /**
     * Holds only static members, so no instance is ever made.
     */
    private MountNetwork() {}

    /**
     * Register the channels and receivers.
     */
    public static void bootstrap() {
        // Registers every channel field declared below, twenty in all; they are static finals, so
        // class initialisation has built them before this method can run.
        Services.PLATFORM.registerPayload(DEFINITIONS);
        Services.PLATFORM.registerPayload(CONTROL);
        Services.PLATFORM.registerPayload(ACTION);
        Services.PLATFORM.registerPayload(TRUST);
        Services.PLATFORM.registerPayload(GIFT);
        Services.PLATFORM.registerPayload(GIFT_ANSWER);
        Services.PLATFORM.registerPayload(WHISTLE_SIGHTING);
        Services.PLATFORM.registerPayload(SKILL);
        Services.PLATFORM.registerPayload(OPEN_MOUNT_MENU);
        Services.PLATFORM.registerPayload(JOURNAL);
        Services.PLATFORM.registerPayload(JOURNAL_SEEN);
        Services.PLATFORM.registerPayload(QUEST_LOG);
        Services.PLATFORM.registerPayload(QUEST_ACTION);
        Services.PLATFORM.registerPayload(QUEST_SPEECH);
        Services.PLATFORM.registerPayload(QUEST_CATALOG);
        Services.PLATFORM.registerPayload(SETTINGS);
        Services.PLATFORM.registerPayload(WORLD_SETTINGS);
        Services.PLATFORM.registerPayload(WORLD_SETTINGS_RESULT);
        Services.PLATFORM.registerPayload(REVIVAL);
        Services.PLATFORM.registerPayload(LET_GO);
    }

    /**
     * The mount a control or action packet refers to, but only if the sender is still riding
     * it and the id matches. Packets are an open door, so this binding is what stops a
     * client steering or using an ability on a mount it isn't in.
     */
    private static Optional<FantasyBeast> mountOf(class_3222 sender, int entityId) {
        // A null sender yields no mount, so the CONTROL and ACTION handlers, which only act inside
        // ifPresent, then do nothing.
        if (sender == null) {
            return Optional.empty();
        }
        // The entity method_5854 returns may be null or of any type; the instanceof test below
        // filters both out.
        class_1297 vehicle = sender.method_5854();
        // Both tests must pass: for a sender riding a FantasyBeast whose method_5628 id is 42, a
        // packet naming 42 returns that mount, while one naming 17, or any packet sent while
        // riding something else or nothing, returns empty.
        return vehicle instanceof FantasyBeast mount && mount.method_5628() == entityId
                ? Optional.of(mount) : Optional.empty();
    }

    // region Payloads

    /** The encoded mount registry, server to client. */
    public record DefinitionsPayload(byte[] data) {

        static void write(DefinitionsPayload payload, class_2540 buf) {
            // Writes the bytes without a size check of its own; syncDefinitions is what keeps a
            // registry over MAX_DEFINITIONS_BYTES from being sent.
            buf.method_10813(payload.data);
        }

        static DefinitionsPayload read(class_2540 buf) {
            // Passes MAX_DEFINITIONS_BYTES, 1,048,568 bytes, as the limit for the array read here,
            // the same figure syncDefinitions checks before sending.
            return new DefinitionsPayload(buf.method_10803(MAX_DEFINITIONS_BYTES));
        }
    }

    /**
     * The riding input, client to server, from the rider's client to the mount.
     *
     * @param entityId the mount, so a packet for a mount the sender isn't riding is dropped
     * @param flags    the action flags below
     * @param forward  the forward input
     * @param strafe   the sideways input
     */
    public record ControlPayload(int entityId, byte flags, byte forward, byte strafe) {

        /**
         * The flags byte is a bit set: JUMP is bit 0, DESCEND bit 1 and ABILITY_1 bit 2, so
         * jumping while using the first ability sends 1 | 4 = 5.
         */
        public static final int JUMP = 1;
        /** The descend key. */
        public static final int DESCEND = 1 << 1;
        /** The mount's first ability. */
        public static final int ABILITY_1 = 1 << 2;

        static void write(ControlPayload payload, class_2540 buf) {
            // The order of these four writes is the wire layout; read must take the id and then
            // the three bytes in this same order.
            buf.method_10804(payload.entityId);
            buf.method_52997(payload.flags);
            buf.method_52997(payload.forward);
            buf.method_52997(payload.strafe);
        }

        static ControlPayload read(class_2540 buf) {
            // Java evaluates constructor arguments left to right, so the three readByte calls fill
            // flags, forward and strafe in the order write produced them.
            return new ControlPayload(buf.method_10816(), buf.readByte(),
                    buf.readByte(), buf.readByte());
        }
    }

    /** A discrete press, client to server. */
    public record ActionPayload(int entityId, Action action) {

        static void write(ActionPayload payload, class_2540 buf) {
            buf.method_10804(payload.entityId);
            // The action goes out through method_10817 and comes back through method_10818 with
            // Action.class, so both ends must share the same Action enum.
            buf.method_10817(payload.action);
        }

        static ActionPayload read(class_2540 buf) {
            return new ActionPayload(buf.method_10816(), buf.method_10818(Action.class));
        }
    }

    /**
     * A trust edit, client to server: add or remove a player by name or by uuid. The server
     * decides whether the edit is allowed.
     */
    public record TrustPayload(int entityId, boolean add, String name, java.util.UUID player) {

        static void write(TrustPayload payload, class_2540 buf) {
            buf.method_10804(payload.entityId);
            buf.method_52964(payload.add);
            // A null name is replaced before writing, so the buffer is never handed null; both
            // ends pass 16 as the string limit, and changing one without the other breaks the
            // pairing.
            buf.method_10788(payload.name == null ? "" : payload.name, 16);
            // A null player is replaced by a fixed UUID so the field is always present on the wire
            // and read can take it without a presence check.
            buf.method_10797(payload.player == null ? new java.util.UUID(0L, 0L) : payload.player);
        }

        static TrustPayload read(class_2540 buf) {
            // Reads id, flag, name and uuid in write's order; a name or player that was null on
            // the sending side arrives as the replacement write put in its place.
            return new TrustPayload(buf.method_10816(), buf.readBoolean(),
                    buf.method_10800(16), buf.method_10790());
        }
    }

    /**
     * A gift offer for a mount, client to server: offer it to, or withdraw the offer from, one
     * player by uuid.
     */
    public record GiftPayload(int entityId, boolean offer, java.util.UUID player) {

        static void write(GiftPayload payload, class_2540 buf) {
            buf.method_10804(payload.entityId);
            buf.method_52964(payload.offer);
            // As in TrustPayload, a null player is replaced so the uuid field is always written
            // and read takes it unconditionally.
            buf.method_10797(payload.player == null ? new java.util.UUID(0L, 0L) : payload.player);
        }

        static GiftPayload read(class_2540 buf) {
            return new GiftPayload(buf.method_10816(), buf.readBoolean(), buf.method_10790());
        }
    }

    /**
     * The answer to a mount offered as a gift, client to server: {@code true} accepts it,
     * {@code false} turns it down.
     */
    public record GiftAnswerPayload(java.util.UUID mount, boolean accept) {

        static void write(GiftAnswerPayload payload, class_2540 buf) {
            // The mount is named by uuid rather than entity id, so the GIFT_ANSWER handler passes
            // it straight to MountGifts.answer without any world lookup.
            buf.method_10797(payload.mount);
            buf.method_52964(payload.accept);
        }

        static GiftAnswerPayload read(class_2540 buf) {
            return new GiftAnswerPayload(buf.method_10790(), buf.readBoolean());
        }
    }

    /** Where a whistled mount was seen, server to client. */
    public record SightingPayload(java.util.UUID mount, MountSighting sighting) {

        static void write(SightingPayload payload, class_2540 buf) {
            buf.method_10797(payload.mount);
            // The sighting writes its own fields directly after the uuid; MountSighting.read must
            // consume exactly the bytes this writes for the packet to decode.
            payload.sighting.write(buf);
        }

        static SightingPayload read(class_2540 buf) {
            return new SightingPayload(buf.method_10790(), MountSighting.read(buf));
        }
    }

    /** Let one of the fallen mounts go, client to server. */
    public record LetGoPayload(java.util.UUID mount, int number) {

        static void write(LetGoPayload payload, class_2540 buf) {
            buf.method_10797(payload.mount);
            // The number follows the uuid and is read back in the same order, then handed
            // unchanged to Revival.letGo.
            buf.method_10804(payload.number);
        }

        static LetGoPayload read(class_2540 buf) {
            return new LetGoPayload(buf.method_10790(), buf.method_10816());
        }
    }

    /**
     * The fallen mounts, server to client. {@code reviveHealth} is the health a revival
     * restores, and {@code marker} is whether the client may draw a marker for them. At most
     * 16 notices travel.
     */
    public record RevivalPayload(boolean marker, int reviveHealth,
                                 java.util.List<com.galvomex.fantasy.revival.RevivalNotice> notices) {

        static void write(RevivalPayload payload, class_2540 buf) {
            buf.method_52964(payload.marker);
            buf.method_10804(payload.reviveHealth);
            // Only the first 16 notices are sent: a list of 20 writes a count of 16 and notices 0
            // to 15, so read's 0 to 16 check always accepts what this method produces.
            int count = Math.min(payload.notices.size(), 16);
            buf.method_10804(count);
            for (int index = 0; index < count; index++) {
                // Each notice writes its own fields, which RevivalNotice.read in read consumes one
                // notice at a time.
                payload.notices.get(index).write(buf);
            }
        }

        static RevivalPayload read(class_2540 buf) {
            boolean marker = buf.readBoolean();
            int reviveHealth = buf.method_10816();
            int count = buf.method_10816();
            // The count is checked before the ArrayList is sized, so a count outside 0 to 16 fails
            // with IllegalArgumentException instead of allocating for it.
            if (count < 0 || count > 16) {
                throw new IllegalArgumentException("too many fallen mounts: " + count);
            }
            java.util.List<com.galvomex.fantasy.revival.RevivalNotice> notices = new java.util.ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                notices.add(com.galvomex.fantasy.revival.RevivalNotice.read(buf));
            }
            return new RevivalPayload(marker, reviveHealth, notices);
        }
    }

    /**
     * A skill edit, client to server: learn one, reset the track, or respec the whole tree.
     *
     * @param ranks the skill allocation sent with the edit, or {@code null} to send an empty one
     */
    public record SkillPayload(int entityId, SkillOp op, SkillAllocation ranks) {

        /** The longest encoded allocation the packet accepts. */
        static final int MAX_RANKS_LENGTH = 4288;

        static void write(SkillPayload payload, class_2540 buf) {
            buf.method_10804(payload.entityId);
            buf.method_10817(payload.op);
            // A null allocation is sent as an empty string; MAX_RANKS_LENGTH, 4288, bounds the
            // string both here and in read, so an encoding that fits on one side fits on the
            // other.
            buf.method_10788(payload.ranks == null ? "" : payload.ranks.encode(), MAX_RANKS_LENGTH);
        }

        static SkillPayload read(class_2540 buf) {
            // The ranks string is handed straight to SkillAllocation.decode, so what that method
            // accepts or rejects decides how a malformed string ends.
            return new SkillPayload(buf.method_10816(), buf.method_10818(SkillOp.class),
                    SkillAllocation.decode(buf.method_10800(MAX_RANKS_LENGTH)));
        }
    }

    /** What a skill edit asks for. */
    public enum SkillOp { LEARN, RESET, RESPEC }

    /** A request to open a mount's menu, client to server. */
    public record OpenMenuPayload(int entityId) {
        static void write(OpenMenuPayload payload, class_2540 buf) {
            // Only the id is sent; the OPEN_MOUNT_MENU handler resolves it in the sender's world.
            buf.method_10804(payload.entityId);
        }

        static OpenMenuPayload read(class_2540 buf) {
            return new OpenMenuPayload(buf.method_10816());
        }
    }

    /**
     * The rider's journal, server to client: the entries for the creatures the rider has met,
     * with their field notes.
     *
     * @param discovered the creature just discovered, if any
     */
    public record JournalPayload(List<RiderJournal.Entry> entries, boolean revealAll, boolean shinies,
                                 Optional<Id> discovered) {

        /** Bounds the number of entries in one packet. */
        static final int MAX_ENTRIES = 512;
        /**
         * Bounds every id string in this payload and is reused by JournalSeenPayload, so changing
         * it changes both packets.
         */
        static final int MAX_ID_LENGTH = 128;

        /**
         * The four bits pack an entry's booleans into one byte: an entry that is tamed and
         * mastered carries 1 | 8 = 9.
         */
        private static final int TAMED = 1;
        private static final int SEEN = 1 << 1;
        private static final int SHINY = 1 << 2;
        private static final int MASTERED = 1 << 3;

        /** The most field notes the whole packet carries, across every entry together. */
        static final int MAX_TOTAL_HABITS = 8_192;

        static void write(JournalPayload payload, class_2540 buf) {
            // Entries past the first 512 are left out, and the count written is the number
            // actually sent, so read stays aligned with the entries that follow.
            int shown = Math.min(payload.entries.size(), MAX_ENTRIES);
            buf.method_10804(shown);
            // habitsLeft is one budget shared by all entries and spent in list order.
            int habitsLeft = MAX_TOTAL_HABITS;
            for (int index = 0; index < shown; index++) {
                RiderJournal.Entry entry = payload.entries.get(index);
                buf.method_10788(entry.mount().toString(), MAX_ID_LENGTH);
                buf.method_10791(entry.day());
                buf.method_52997((entry.tamed() ? TAMED : 0) | (entry.seen() ? SEEN : 0)
                        | (entry.shinySighted() ? SHINY : 0) | (entry.mastered() ? MASTERED : 0));
                // The shiny and mastered days follow the flags byte only when their bit is set,
                // shiny first, which is the order read tests the same bits in.
                if (entry.shinySighted()) {
                    buf.method_10791(entry.shiny().getAsLong());
                }
                if (entry.mastered()) {
                    buf.method_10791(entry.masteredOn().getAsLong());
                }

                // Each entry sends what it has or what the budget still allows: with 200 entries
                // of 50 notes, entries 1 to 163 send 50 each for 8,150, entry 164 sends the
                // remaining 42 and later entries send none.
                int habits = Math.min(entry.habits().size(), habitsLeft);
                habitsLeft -= habits;
                buf.method_10804(habits);
                for (int h = 0; h < habits; h++) {
                    // Each note is bounded to 32 characters, the same limit read passes.
                    buf.method_10788(entry.habits().get(h), 32);
                }
            }
            // These three trailing fields come after all entries and are read after them in the
            // same order.
            buf.method_52964(payload.revealAll);
            buf.method_52964(payload.shinies);
            // An empty string stands for no discovered creature
            buf.method_10788(payload.discovered.map(Id::toString).orElse(""), MAX_ID_LENGTH);
        }

        static JournalPayload read(class_2540 buf) {
            int size = buf.method_10816();
            // Rejects a negative or oversized count before the list is sized; 512 is the most
            // write ever sends.
            if (size < 0 || size > MAX_ENTRIES) {
                throw new IllegalArgumentException("journal of " + size + " entries");
            }
            List<RiderJournal.Entry> entries = new ArrayList<>(size);
            int habitsLeft = MAX_TOTAL_HABITS;
            for (int index = 0; index < size; index++) {
                Id mount = Id.parse(buf.method_10800(MAX_ID_LENGTH), "fantasy");
                long day = buf.method_10792();
                int flags = buf.readByte();
                // Same bit order as write: shiny day first, then mastered day, each read only when
                // its bit is set, so an entry without either carries neither long.
                java.util.OptionalLong shiny = (flags & SHINY) != 0
                        ? java.util.OptionalLong.of(buf.method_10792()) : java.util.OptionalLong.empty();
                java.util.OptionalLong masteredOn = (flags & MASTERED) != 0
                        ? java.util.OptionalLong.of(buf.method_10792()) : java.util.OptionalLong.empty();
                // Too many notes for one entry, or for the whole packet, is a malformed packet
                int count = buf.method_10816();
                // Because habitsLeft falls as entries are read, 128 entries of 64 notes use up all
                // 8,192, and any later entry with even one note fails here.
                if (count < 0 || count > 64 || count > habitsLeft) {
                    throw new IllegalArgumentException("journal entry with " + count + " field notes");
                }
                habitsLeft -= count;
                List<String> habits = new ArrayList<>(count);
                for (int h = 0; h < count; h++) {
                    habits.add(buf.method_10800(32));
                }
                // The TAMED and SEEN bits become the entry's booleans here; the shiny and mastered
                // state come from the OptionalLongs read above.
                entries.add(new RiderJournal.Entry(mount, day, (flags & TAMED) != 0, (flags & SEEN) != 0,
                        habits, shiny, masteredOn));
            }
            boolean revealAll = buf.readBoolean();
            boolean shinies = buf.readBoolean();
            String discovered = buf.method_10800(MAX_ID_LENGTH);
            return new JournalPayload(entries, revealAll, shinies,
                    discovered.isEmpty() ? Optional.empty() : Optional.of(Id.parse(discovered, "fantasy")));
        }
    }

    /** The client saying it viewed a journal entry, client to server. */
    public record JournalSeenPayload(Id mount) {

        static void write(JournalSeenPayload payload, class_2540 buf) {
            // Shares JournalPayload.MAX_ID_LENGTH, so an id the client got in a journal packet
            // fits within this limit.
            buf.method_10788(payload.mount.toString(), JournalPayload.MAX_ID_LENGTH);
        }

        static JournalSeenPayload read(class_2540 buf) {
            return new JournalSeenPayload(Id.parse(buf.method_10800(JournalPayload.MAX_ID_LENGTH), "fantasy"));
        }
    }

    /**
     * The quest log, server to client.
     *
     * @param enabled           whether quests are on in this world
     * @param lockEncyclopedia  whether the encyclopedia is locked
     * @param log               what is under way, finished, and waiting as letters
     * @param events            this player's quest events
     * @param lead              a lead toward the tracked quest's objective, if any
     * @param revealed          the mounts shown to this player
     */
    public record QuestLogPayload(boolean enabled, boolean lockEncyclopedia, QuestLog log,
                                   List<QuestEvent> events, Optional<QuestLead> lead,
                                   List<java.util.UUID> revealed) {

        /**
         * MAX_EVENTS caps both the quests under way and the events, and MAX_COUNTS caps both the
         * objective counts and the lead's objective.
         */
        public static final int MAX_EVENTS = 64;
        static final int MAX_ID_LENGTH = 128;
        static final int MAX_NAME_LENGTH = 32;
        static final int MAX_COUNTS = 16;

        static void write(QuestLogPayload payload, class_2540 buf) {
            // The writes below are the full layout read follows: header flags and tracked id,
            // active quests, completed quests, letters, events, the optional lead, then the
            // revealed uuids.
            QuestLog log = payload.log;
            buf.method_52964(payload.enabled);
            buf.method_52964(payload.lockEncyclopedia);
            buf.method_52964(log.introduced());
            // An absent tracked id is written as an empty string, which readOptionalId turns back
            // into Optional.empty.
            writeOptionalId(buf, log.tracked());

            // Copied into a list so entries can be taken by index; List.copyOf throws on null
            // elements.
            List<QuestProgress> active = List.copyOf(log.active());
            // Up to 64 quests under way are sent, and the count written equals the loop bound, so
            // read sees exactly the entries that follow.
            buf.method_10804(Math.min(active.size(), MAX_EVENTS));
            for (int index = 0; index < Math.min(active.size(), MAX_EVENTS); index++) {
                QuestProgress progress = active.get(index);
                buf.method_10788(progress.quest().toString(), MAX_ID_LENGTH);
                buf.method_10804(progress.stage());
                int[] counts = progress.counts();
                // Only the first 16 objective counts are sent, with the number actually sent
                // written ahead of them.
                buf.method_10804(Math.min(counts.length, MAX_COUNTS));
                for (int c = 0; c < Math.min(counts.length, MAX_COUNTS); c++) buf.method_10804(counts[c]);
                buf.method_10791(progress.startedDay());
                writeOptionalId(buf, progress.origin());
                buf.method_52974(progress.stageStartedAt());
                buf.method_52964(progress.setAside());
                // A presence flag, then the site itself
                buf.method_52964(progress.site().isPresent());
                progress.site().ifPresent(site -> writeSite(buf, site));
            }

            // Completed quests come from the map's entry set in its iteration order; read stores
            // them in a LinkedHashMap, so the client keeps that wire order.
            List<java.util.Map.Entry<Id, Long>> done = List.copyOf(log.completed().entrySet());
            // At most 1024 finished quests and 64 letters are sent, the same caps read enforces
            // through bounded.
            buf.method_10804(Math.min(done.size(), 1024));
            for (int index = 0; index < Math.min(done.size(), 1024); index++) {
                buf.method_10788(done.get(index).getKey().toString(), MAX_ID_LENGTH);
                buf.method_10791(done.get(index).getValue());
            }

            buf.method_10804(Math.min(log.letters().size(), 64));
            for (int index = 0; index < Math.min(log.letters().size(), 64); index++) {
                QuestLog.Letter letter = log.letters().get(index);
                buf.method_10788(letter.quest().toString(), MAX_ID_LENGTH);
                buf.method_10788(letter.conversation(), MAX_NAME_LENGTH);
            }

            buf.method_10804(Math.min(payload.events.size(), MAX_EVENTS));
            for (int index = 0; index < Math.min(payload.events.size(), MAX_EVENTS); index++) {
                QuestEvent event = payload.events.get(index);
                buf.method_10817(event.kind());
                buf.method_10788(event.quest().toString(), MAX_ID_LENGTH);
                buf.method_10804(event.stage());
                // The objective is shifted up by one here and back down in read, so an objective
                // of -1 travels as 0 and comes back as -1.
                buf.method_10804(event.objective() + 1);
                buf.method_10791(event.amount());
            }

            buf.method_52964(payload.lead.isPresent());
            payload.lead.ifPresent(lead -> {
                buf.method_10788(lead.quest().toString(), MAX_ID_LENGTH);
                buf.method_10804(lead.stage());
                // Unlike the event objective, the lead objective is sent unshifted, and read
                // bounds it to 0 through MAX_COUNTS.
                buf.method_10804(lead.objective());
                buf.method_10788(lead.biome().toString(), MAX_ID_LENGTH);
                // The lead's place uses the same writeSite layout as an active quest's site, so
                // readSite decodes both.
                writeSite(buf, lead.place());
            });

            // At most 52 revealed uuids are sent, the same cap read enforces.
            buf.method_10804(Math.min(payload.revealed.size(), 52));
            for (int index = 0; index < Math.min(payload.revealed.size(), 52); index++) {
                buf.method_10797(payload.revealed.get(index));
            }
        }

        private static void writeSite(class_2540 buf, QuestSite site) {
            // Dimension id first, then x, y and z, the order readSite reads them in.
            buf.method_10788(site.dimension().toString(), MAX_ID_LENGTH);
            buf.method_10804(site.x());
            buf.method_10804(site.y());
            buf.method_10804(site.z());
        }

        private static QuestSite readSite(class_2540 buf) {
            // The dimension id is parsed with "minecraft" as Id.parse's second argument, where
            // quest ids pass "fantasy"; left-to-right argument evaluation reads x, y and z in
            // order.
            return new QuestSite(Id.parse(buf.method_10800(MAX_ID_LENGTH), "minecraft"),
                    buf.method_10816(), buf.method_10816(), buf.method_10816());
        }

        static QuestLogPayload read(class_2540 buf) {
            boolean enabled = buf.readBoolean();
            boolean lockEncyclopedia = buf.readBoolean();
            boolean introduced = buf.readBoolean();
            Optional<Id> tracked = readOptionalId(buf);

            // Each count goes through bounded before it sizes a list or array, so a count out of
            // range fails the whole decode with IllegalArgumentException.
            int activeCount = bounded(buf.method_10816(), MAX_EVENTS, "quests under way");
            List<QuestProgress> active = new ArrayList<>(activeCount);
            for (int index = 0; index < activeCount; index++) {
                Id quest = Id.parse(buf.method_10800(MAX_ID_LENGTH), "fantasy");
                // The stage must fall within 0 to 32, or the whole packet fails.
                int stage = bounded(buf.method_10816(), 32, "stage");
                // The array is sized from a count bounded to 16, then filled in wire order.
                int[] counts = new int[bounded(buf.method_10816(), MAX_COUNTS, "objectives")];
                for (int c = 0; c < counts.length; c++) counts[c] = buf.method_10816();
                long day = buf.method_10792();
                Optional<Id> origin = readOptionalId(buf);
                long stageAt = buf.readLong();
                boolean aside = buf.readBoolean();
                Optional<QuestSite> site = Optional.empty();
                if (buf.readBoolean()) {
                    site = Optional.of(readSite(buf));
                }
                // The constructor takes six decoded fields and restore sets the rest; restore's
                // last argument is not carried by this packet, so the client rebuilds it as an
                // empty list.
                QuestProgress progress = new QuestProgress(quest, stage, counts, day, origin, stageAt);
                progress.restore(aside, site, List.of());
                active.add(progress);
            }

            int doneCount = bounded(buf.method_10816(), 1024, "finished quests");
            // A LinkedHashMap keeps finished quests in the order write sent them; a repeated id
            // keeps its first position and takes the later day.
            Map<Id, Long> done = new LinkedHashMap<>();
            for (int index = 0; index < doneCount; index++) {
                done.put(Id.parse(buf.method_10800(MAX_ID_LENGTH), "fantasy"), buf.method_10792());
            }

            int letterCount = bounded(buf.method_10816(), 64, "letters");
            List<QuestLog.Letter> letters = new ArrayList<>(letterCount);
            for (int index = 0; index < letterCount; index++) {
                letters.add(new QuestLog.Letter(Id.parse(buf.method_10800(MAX_ID_LENGTH), "fantasy"),
                        buf.method_10800(MAX_NAME_LENGTH)));
            }

            int eventCount = bounded(buf.method_10816(), MAX_EVENTS, "events");
            List<QuestEvent> events = new ArrayList<>(eventCount);
            for (int index = 0; index < eventCount; index++) {
                // Arguments are evaluated left to right, so kind, quest id, stage, shifted
                // objective and amount are read in write's order; subtracting one undoes write's
                // +1.
                events.add(new QuestEvent(buf.method_10818(QuestEvent.Kind.class),
                        Id.parse(buf.method_10800(MAX_ID_LENGTH), "fantasy"),
                        buf.method_10816(), buf.method_10816() - 1, buf.method_10792()));
            }

            Optional<QuestLead> lead = Optional.empty();
            if (buf.readBoolean()) {
                // The lead is read in write's order: quest, stage bounded to 32, objective bounded
                // to MAX_COUNTS, biome parsed with "minecraft", then the site.
                lead = Optional.of(new QuestLead(Id.parse(buf.method_10800(MAX_ID_LENGTH), "fantasy"),
                        bounded(buf.method_10816(), 32, "stage"),
                        bounded(buf.method_10816(), MAX_COUNTS, "objective"),
                        Id.parse(buf.method_10800(MAX_ID_LENGTH), "minecraft"), readSite(buf)));
            }

            int revealedCount = bounded(buf.method_10816(), 52, "creatures shown");
            List<java.util.UUID> revealed = new ArrayList<>(revealedCount);
            for (int index = 0; index < revealedCount; index++) {
                revealed.add(buf.method_10790());
            }

            // QuestLog.restore rebuilds the log from the decoded parts, with introduced and
            // tracked taken from the header read at the top.
            return new QuestLogPayload(enabled, lockEncyclopedia,
                    QuestLog.restore(introduced, active, done, tracked, letters), events, lead, revealed);
        }

        private static void writeOptionalId(class_2540 buf, Optional<Id> id) {
            // readOptionalId maps an empty string back to Optional.empty, so a present id has to
            // be non-empty to survive the round trip.
            buf.method_10788(id.map(Id::toString).orElse(""), MAX_ID_LENGTH);
        }

        private static Optional<Id> readOptionalId(class_2540 buf) {
            String id = buf.method_10800(MAX_ID_LENGTH);
            return id.isEmpty() ? Optional.empty() : Optional.of(Id.parse(id, "fantasy"));
        }

        /**
         * Shared range check for read: bounded(65, 64, "events") throws with the message "quest
         * log with 65 events", while 0 through max pass through unchanged.
         */
        private static int bounded(int size, int max, String what) {
            if (size < 0 || size > max) {
                throw new IllegalArgumentException("quest log with " + size + " " + what);
            }
            return size;
        }
    }

    /** What a quest-menu press asks for. */
    public enum QuestAction { TRACK, UNTRACK, SET_ASIDE, RESUME, READ, DELIVER }

    /** A quest-menu press, client to server. */
    public record QuestActionPayload(QuestAction action, Id quest, String detail) {

        /** The longest detail string the packet carries. */
        static final int MAX_DETAIL_LENGTH = 32;

        static void write(QuestActionPayload payload, class_2540 buf) {
            buf.method_10817(payload.action);
            // The quest id uses QuestLogPayload.MAX_ID_LENGTH and the detail MAX_DETAIL_LENGTH,
            // the same limits read passes.
            buf.method_10788(payload.quest.toString(), QuestLogPayload.MAX_ID_LENGTH);
            buf.method_10788(payload.detail, MAX_DETAIL_LENGTH);
        }

        static QuestActionPayload read(class_2540 buf) {
            return new QuestActionPayload(buf.method_10818(QuestAction.class),
                    Id.parse(buf.method_10800(QuestLogPayload.MAX_ID_LENGTH), "fantasy"),
                    buf.method_10800(MAX_DETAIL_LENGTH));
        }
    }

    /** A quest conversation to play, server to client. */
    public record QuestSpeechPayload(Id quest, String conversation) {

        static void write(QuestSpeechPayload payload, class_2540 buf) {
            buf.method_10788(payload.quest.toString(), QuestLogPayload.MAX_ID_LENGTH);
            // The conversation borrows QuestActionPayload.MAX_DETAIL_LENGTH, so changing that
            // constant also changes this packet's limit.
            buf.method_10788(payload.conversation, QuestActionPayload.MAX_DETAIL_LENGTH);
        }

        static QuestSpeechPayload read(class_2540 buf) {
            return new QuestSpeechPayload(Id.parse(buf.method_10800(QuestLogPayload.MAX_ID_LENGTH), "fantasy"),
                    buf.method_10800(QuestActionPayload.MAX_DETAIL_LENGTH));
        }
    }

    /** A prompt for the client to request the quest catalog, server to client. */
    public record QuestCatalogPayload(boolean open) {

        static void write(QuestCatalogPayload payload, class_2540 buf) {
            // Only the flag travels; the QUEST_CATALOG handler calls ClientQuests.requestCatalog
            // without reading it.
            buf.method_52964(payload.open);
        }

        static QuestCatalogPayload read(class_2540 buf) {
            return new QuestCatalogPayload(buf.readBoolean());
        }
    }

    /** The server's settings, server to client. The client never writes them. */
    public record SettingsPayload(byte[] data) {

        /** The largest settings data the packet accepts. */
        static final int MAX_SETTINGS_BYTES = 256 * 1024;

        static void write(SettingsPayload payload, class_2540 buf) {
            buf.method_10813(payload.data);
        }

        static SettingsPayload read(class_2540 buf) {
            // MAX_SETTINGS_BYTES is 256 * 1024 = 262,144 bytes, and WorldSettingsPayload reads
            // with the same limit.
            return new SettingsPayload(buf.method_10803(MAX_SETTINGS_BYTES));
        }
    }

    /**
     * A change to the world's settings, client to server.
     *
     * @param request echoed back in the result so the screen can tell its answer from a stray one
     */
    public record WorldSettingsPayload(int request, byte[] data) {

        static void write(WorldSettingsPayload payload, class_2540 buf) {
            // The request number goes first so the server can echo it in
            // WorldSettingsResultPayload.
            buf.method_10804(payload.request);
            buf.method_10813(payload.data);
        }

        static WorldSettingsPayload read(class_2540 buf) {
            return new WorldSettingsPayload(buf.method_10816(), buf.method_10803(
                    SettingsPayload.MAX_SETTINGS_BYTES));
        }
    }

    /**
     * The server's verdict on a {@link WorldSettingsPayload}, server to client: the ids of the
     * settings applied and refused.
     *
     * @param request the request this answers
     */
    public record WorldSettingsResultPayload(int request, boolean host,
            List<String> applied, List<String> refused) {

        /**
         * MAX_IDS caps each of the two lists separately, so one result carries up to 16,384 ids of
         * at most MAX_ID_LENGTH characters each.
         */
        static final int MAX_IDS = 8192;
        static final int MAX_ID_LENGTH = 256;

        static void write(WorldSettingsResultPayload payload, class_2540 buf) {
            buf.method_10804(payload.request);
            buf.method_52964(payload.host);
            // Applied ids are written before refused ids; read gets them back in that order
            // because Java evaluates its two readIds calls left to right.
            writeIds(buf, payload.applied);
            writeIds(buf, payload.refused);
        }

        static WorldSettingsResultPayload read(class_2540 buf) {
            return new WorldSettingsResultPayload(buf.method_10816(), buf.readBoolean(),
                    readIds(buf), readIds(buf));
        }

        private static void writeIds(class_2540 buf, List<String> ids) {
            // A list longer than 8192 is cut to its first 8192 ids, which is also the most readIds
            // accepts.
            int count = Math.min(ids.size(), MAX_IDS);
            buf.method_10804(count);
            for (int index = 0; index < count; index++) {
                buf.method_10788(ids.get(index), MAX_ID_LENGTH);
            }
        }

        private static List<String> readIds(class_2540 buf) {
            int count = buf.method_10816();
            // The count is checked before the list is sized.
            if (count < 0 || count > MAX_IDS) {
                throw new IllegalArgumentException(count + " setting ids");
            }
            List<String> ids = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                ids.add(buf.method_10800(MAX_ID_LENGTH));
            }
            // List.copyOf returns an unmodifiable list, so the receiver can't change the lists in
            // a decoded result.
            return List.copyOf(ids);
        }
    }

    /** The discrete mount actions. */
    public enum Action { ABILITY_1, ABILITY_2, GUNNER, SWITCH_SEAT, SWITCH_SEAT_PREVIOUS, ABILITY_3, ATTACK }

    // endregion

    // region Channels

    public static final PayloadType<DefinitionsPayload> DEFINITIONS = new PayloadType<>(
            "definitions", DefinitionsPayload.class, PayloadType.Direction.TO_CLIENT,
            DefinitionsPayload::write, DefinitionsPayload::read,
            (message, context) -> {
                try {
                    // Decoding and applying both sit inside the try, so an
                    // IllegalArgumentException from either one is logged; other exception types
                    // are not caught here.
                    MountData.applyClient(MountData.decode(message.data()));
                } catch (IllegalArgumentException exception) {
                    // Keep the previous registry rather than fail the join
                    Fantasy.LOGGER.error("Ignoring mount data from the server", exception);
                }
            });

    /**
     * Controls reach the mount only through mountOf, so the sender must be riding the mount the
     * packet names.
     */
    public static final PayloadType<ControlPayload> CONTROL = new PayloadType<>(
            "control", ControlPayload.class, PayloadType.Direction.TO_SERVER,
            ControlPayload::write, ControlPayload::read,
            (message, sender) -> mountOf(sender, message.entityId())
                    .ifPresent(mount -> mount.receiveControls(sender, message)));

    /**
     * Actions are bound to the ridden mount the same way as controls.
     */
    public static final PayloadType<ActionPayload> ACTION = new PayloadType<>(
            "action", ActionPayload.class, PayloadType.Direction.TO_SERVER,
            ActionPayload::write, ActionPayload::read,
            (message, sender) -> mountOf(sender, message.entityId())
                    .ifPresent(mount -> mount.receiveAction(sender, message.action())));

    public static final PayloadType<TrustPayload> TRUST = new PayloadType<>(
            "trust", TrustPayload.class, PayloadType.Direction.TO_SERVER,
            TrustPayload::write, TrustPayload::read,
            (message, sender) -> {
                // Unlike control and action, the id is looked up with method_8469 on the sender's
                // method_51469 and no riding is required; an id that resolves to nothing or to
                // another entity type is ignored, and receiveTrust gets the sender to judge the
                // edit.
                if (sender != null && sender.method_51469().method_8469(message.entityId()) instanceof FantasyBeast mount) {
                    mount.receiveTrust(sender, message.add(), message.name(), message.player());
                }
            });

    public static final PayloadType<GiftPayload> GIFT = new PayloadType<>(
            "gift", GiftPayload.class, PayloadType.Direction.TO_SERVER,
            GiftPayload::write, GiftPayload::read,
            (message, sender) -> {
                // Same world lookup as TRUST; the offer goes to MountGifts.receive with the
                // resolved mount.
                if (sender != null && sender.method_51469().method_8469(message.entityId()) instanceof FantasyBeast mount) {
                    com.galvomex.fantasy.entity.MountGifts.receive(sender, mount, message.offer(), message.player());
                }
            });

    public static final PayloadType<GiftAnswerPayload> GIFT_ANSWER = new PayloadType<>(
            "gift_answer", GiftAnswerPayload.class, PayloadType.Direction.TO_SERVER,
            GiftAnswerPayload::write, GiftAnswerPayload::read,
            (message, sender) -> {
                if (sender != null) {
                    // No entity lookup here, since the answer names the mount by uuid.
                    com.galvomex.fantasy.entity.MountGifts.answer(sender, message.mount(), message.accept());
                }
            });

    /**
     * The handler ignores its second argument and hands the uuid and sighting to WhistleSightings.
     */
    public static final PayloadType<SightingPayload> WHISTLE_SIGHTING = new PayloadType<>(
            "whistle_sighting", SightingPayload.class, PayloadType.Direction.TO_CLIENT,
            SightingPayload::write, SightingPayload::read,
            (message, sender) -> WhistleSightings.accept(message.mount(), message.sighting()));

    public static final PayloadType<SkillPayload> SKILL = new PayloadType<>(
            "skill", SkillPayload.class, PayloadType.Direction.TO_SERVER,
            SkillPayload::write, SkillPayload::read,
            (message, sender) -> {
                // Same world lookup as TRUST; ranks is whatever SkillPayload.read decoded.
                if (sender != null && sender.method_51469().method_8469(message.entityId()) instanceof FantasyBeast mount) {
                    mount.receiveSkill(sender, message.op(), message.ranks());
                }
            });

    public static final PayloadType<OpenMenuPayload> OPEN_MOUNT_MENU = new PayloadType<>(
            "open_mount_menu", OpenMenuPayload.class, PayloadType.Direction.TO_SERVER,
            OpenMenuPayload::write, OpenMenuPayload::read,
            (message, sender) -> {
                // Same world lookup; the menu opens through the resolved beast for the sender.
                if (sender != null && sender.method_51469().method_8469(message.entityId()) instanceof FantasyBeast beast) {
                    beast.openMenuFrom(sender);
                }
            });

    /**
     * The decoded entries and flags go to ClientJournal without any check on the handler's second
     * argument.
     */
    public static final PayloadType<JournalPayload> JOURNAL = new PayloadType<>(
            "rider_journal", JournalPayload.class, PayloadType.Direction.TO_CLIENT,
            JournalPayload::write, JournalPayload::read,
            (message, sender) -> ClientJournal.accept(message.entries(), message.revealAll(), message.shinies(),
                    message.discovered()));

    public static final PayloadType<JournalSeenPayload> JOURNAL_SEEN = new PayloadType<>(
            "rider_journal_seen", JournalSeenPayload.class, PayloadType.Direction.TO_SERVER,
            JournalSeenPayload::write, JournalSeenPayload::read,
            (message, sender) -> {
                // A view is recorded only when a sender is present.
                if (sender != null) Discovery.onViewed(sender, message.mount());
            });

    /**
     * Hands every decoded field to ClientQuests in the payload's field order, with no check on the
     * second argument.
     */
    public static final PayloadType<QuestLogPayload> QUEST_LOG = new PayloadType<>(
            "quest_log", QuestLogPayload.class, PayloadType.Direction.TO_CLIENT,
            QuestLogPayload::write, QuestLogPayload::read,
            (message, sender) -> ClientQuests.accept(message.enabled(), message.lockEncyclopedia(),
                    message.log(), message.events(), message.lead(), message.revealed()));

    public static final PayloadType<QuestActionPayload> QUEST_ACTION = new PayloadType<>(
            "quest_action", QuestActionPayload.class, PayloadType.Direction.TO_SERVER,
            QuestActionPayload::write, QuestActionPayload::read,
            (message, sender) -> {
                // The action, quest and detail string reach QuestService as decoded, only with a
                // sender present.
                if (sender != null) QuestService.onAction(sender, message.action(), message.quest(), message.detail());
            });

    public static final PayloadType<QuestSpeechPayload> QUEST_SPEECH = new PayloadType<>(
            "quest_speech", QuestSpeechPayload.class, PayloadType.Direction.TO_CLIENT,
            QuestSpeechPayload::write, QuestSpeechPayload::read,
            (message, sender) -> ClientQuests.speak(message.quest(), message.conversation()));

    public static final PayloadType<QuestCatalogPayload> QUEST_CATALOG = new PayloadType<>(
            "quest_catalog", QuestCatalogPayload.class, PayloadType.Direction.TO_CLIENT,
            QuestCatalogPayload::write, QuestCatalogPayload::read,
            (message, sender) -> ClientQuests.requestCatalog());

    public static final PayloadType<SettingsPayload> SETTINGS = new PayloadType<>(
            "server_settings", SettingsPayload.class, PayloadType.Direction.TO_CLIENT,
            SettingsPayload::write, SettingsPayload::read,
            (message, sender) -> {
                // Unlike JOURNAL and QUEST_LOG, this handler acts only when no sending player is
                // given, and the bytes go to SettingsSync still encoded.
                if (sender == null) SettingsSync.accept(message.data());
            });

    public static final PayloadType<WorldSettingsPayload> WORLD_SETTINGS = new PayloadType<>(
            "world_settings", WorldSettingsPayload.class, PayloadType.Direction.TO_SERVER,
            WorldSettingsPayload::write, WorldSettingsPayload::read,
            (message, sender) -> {
                // The whole message, request number included, goes to WorldSettings.receive.
                if (sender != null) WorldSettings.receive(sender, message);
            });

    public static final PayloadType<WorldSettingsResultPayload> WORLD_SETTINGS_RESULT = new PayloadType<>(
            "world_settings_result", WorldSettingsResultPayload.class, PayloadType.Direction.TO_CLIENT,
            WorldSettingsResultPayload::write, WorldSettingsResultPayload::read,
            (message, sender) -> {
                // Acts only when no sending player is given, like SETTINGS, and passes the whole
                // result on so the request number reaches the client screen.
                if (sender == null) com.galvomex.fantasy.client.WorldSettingsClient.accept(message);
            });

    public static final PayloadType<RevivalPayload> REVIVAL = new PayloadType<>(
            "revival", RevivalPayload.class, PayloadType.Direction.TO_CLIENT,
            RevivalPayload::write, RevivalPayload::read,
            (message, sender) -> {
                // Acts only when no sending player is given; the at most 16 notices read decoded
                // pass on with the marker flag and revive health.
                if (sender == null) RevivalSightings.accept(message.marker(), message.reviveHealth(), message.notices());
            });

    public static final PayloadType<LetGoPayload> LET_GO = new PayloadType<>(
            "revival_let_go", LetGoPayload.class, PayloadType.Direction.TO_SERVER,
            LetGoPayload::write, LetGoPayload::read,
            (message, sender) -> {
                if (sender != null) {
                    // The uuid and number go to Revival.letGo as decoded, only with a sender
                    // present.
                    com.galvomex.fantasy.revival.Revival.letGo(sender, message.mount(), message.number());
                }
            });

    // endregion

    /** The encoded registry, rebuilt only when the registry changes. */
    private static byte[] encoded;

    /**
     * The revision the cached bytes were built from; it is -1 before the first build, when the
     * null check in syncDefinitions forces a build anyway.
     */
    private static int encodedRevision = -1;

    /**
     * Send the whole mount registry to one player, unless it is too large for a packet.
     */
    public static void syncDefinitions(class_3222 player) {
        // The cache is rebuilt only when encoded is missing or MountData.revision(false) differs:
        // with revision 4 cached, another call at revision 4 reuses the bytes, while a call at
        // revision 5 encodes again.
        int revision = MountData.revision(false);
        if (encoded == null || encodedRevision != revision) {
            encoded = MountData.encode(MountData.get(false).raw());
            encodedRevision = revision;
            // The size check sits inside the rebuild branch, so the error is logged once per
            // revision rather than on every player's sync.
            if (encoded.length > MAX_DEFINITIONS_BYTES) {
                Fantasy.LOGGER.error("Mount data is {} bytes compressed, more than the {} a packet"
                        + " may carry, so players can't receive it and will see mounts without their"
                        + " definitions. Shrink or remove data pack mount files.",
                        encoded.length, MAX_DEFINITIONS_BYTES);
            }
        }
        // Checked on every call, not just after a rebuild, so an oversized registry is never sent
        // while that revision stands; the player then receives nothing from this method.
        if (encoded.length > MAX_DEFINITIONS_BYTES) return;
        // Every player is sent the same cached array, wrapped in a new DefinitionsPayload each
        // time.
        Services.PLATFORM.sendToPlayer(player, DEFINITIONS, new DefinitionsPayload(encoded));
    }
}
