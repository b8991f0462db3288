package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.quest.EarnLetter;
import com.galvomex.fantasy.core.quest.QuestBook;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestGate;
import com.galvomex.fantasy.core.quest.QuestKeys;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * The earned-mount rule: while a mount quest holds a gate (riding, breeding or bond items) for a player,
 * that use is refused with a message naming the quest, and a tame made anyway is reported against it.
 */
public final class EarnedMounts {

    private EarnedMounts() {
    }

    /** Whether quests, earned mounts and the given gate are all enabled on this server. */
    public static boolean holds(QuestGate gate) {
        // All three switches must be on. Turning off EARN_MOUNTS_ENABLED frees every gate at once.
        return QuestService.enabled() && FantasyConfigs.server().get(FantasySettings.Server.EARN_MOUNTS_ENABLED)
                && FantasyConfigs.server().get(setting(gate));
    }

    private static Setting<Boolean> setting(QuestGate gate) {
        // This switch has no default, so a new QuestGate constant will not compile until it gets a
        // setting here.
        return switch (gate) {
            case RIDING -> FantasySettings.Server.EARN_MOUNTS_RIDING;
            case BREEDING -> FantasySettings.Server.EARN_MOUNTS_BREEDING;
            case BOND_ITEMS -> FantasySettings.Server.EARN_MOUNTS_BOND_ITEMS;
        };
    }

    /** The mount quest still holding {@code gate} on {@code type} for the player, or empty if none does or
     *  the player is not a server player. */
    public static Optional<QuestDefinition> heldBy(class_1657 player, MountType type, QuestGate gate) {
        // A player that is not a server player, or a gate that is off, is never held, and the
        // store is not read.
        if (!(player instanceof class_3222 serverPlayer) || !holds(gate)) return Optional.empty();
        QuestBook book = QuestService.book();
        // A player with no stored journal is checked against an empty one, so every entry quest
        // still holds its gates.
        QuestLog log = QuestService.store(serverPlayer).find(player.method_5667()).orElseGet(QuestLog::new);
        // An open gate means nothing holds it, even if the mount still has an entry quest.
        if (book.gateOpen(type.id(), log, gate)) return Optional.empty();
        return book.entryQuest(type.id(), log);
    }

    /** Whether the gate stands, on either side. {@link #heldBy} reads the player's server-side journal, so
     *  on the client only the local player is checked, against the synced journal. */
    public static boolean held(class_1657 player, MountType type, QuestGate gate) {
        if (player.method_73183().method_8608()) {
            return player.method_7340() && heldOnClient(type, gate);
        }
        return heldBy(player, type, gate).isPresent();
    }

    private static boolean heldOnClient(MountType type, QuestGate gate) {
        // This mirrors holds and heldBy, but reads the client's quest flag and the synced journal
        // in place of the server's.
        if (!ClientQuests.enabled() || !FantasyConfigs.server().get(FantasySettings.Server.EARN_MOUNTS_ENABLED)
                || !FantasyConfigs.server().get(setting(gate))) return false;
        QuestBook book = MountData.get(true).quests();
        QuestLog log = ClientQuests.log();
        // Both conditions must hold: the gate is closed and an entry quest exists.
        return !book.gateOpen(type.id(), log, gate) && book.entryQuest(type.id(), log).isPresent();
    }

    /** Says in the action bar why a use was refused, naming the quest that holds it. */
    public static void tell(class_1657 player, class_1297 mount, QuestGate gate, QuestDefinition quest) {
        // Each gate has its own message key. A new gate needs a key here as well.
        String key = switch (gate) {
            case RIDING -> "fantasy.quest.earn.riding";
            case BREEDING -> "fantasy.quest.earn.breeding";
            case BOND_ITEMS -> "fantasy.quest.earn.bond_items";
        };
        class_2561 title = class_2561.method_43471(QuestKeys.title(quest.id())).method_27692(class_124.field_1068);
        Players.actionBar(player, class_2561.method_43469(key, title, mount.method_5864().method_5897())
                .method_27692(class_124.field_1065));
    }

    /** Tells the player which quest a tame went around and every gate it held, and sends that quest's
     *  letter for those gates when this is the first of the kind and the quest has one. */
    public static void onTamed(class_3222 player, MountType type, boolean firstOfKind) {
        // An EnumSet iterates in declaration order, so the per-gate chat lines follow QuestGate's
        // order.
        Set<QuestGate> held = EnumSet.noneOf(QuestGate.class);
        // The quest of the last held gate is the one reported.
        Optional<QuestDefinition> quest = Optional.empty();
        for (QuestGate gate : QuestGate.values()) {
            // heldBy checks holds(gate) for each gate, so a gate switched off in the config is
            // never counted or reported.
            Optional<QuestDefinition> seal = heldBy(player, type, gate);
            if (seal.isPresent()) {
                held.add(gate);
                quest = seal;
            }
        }
        // If the tame went around no gate, the player gets no message and no letter.
        if (quest.isEmpty()) return;
        QuestDefinition entry = quest.get();
        player.method_64398(class_2561.method_43469("fantasy.quest.earn.chat",
                        ModEntities.type(type).method_5897(),
                        class_2561.method_43471(QuestKeys.title(entry.id())).method_27692(class_124.field_1068),
                        class_2561.method_43472("key.fantasy.quest_journal"))
                .method_27692(class_124.field_1065));
        // One line per held gate.
        for (QuestGate gate : held) {
            player.method_64398(class_2561.method_43471("fantasy.quest.earn.chat."
                    + gate.name().toLowerCase(Locale.ROOT)).method_27692(class_124.field_1080));
        }
        // The letter kind depends on the whole set of held gates, not on any single one.
        String kind = EarnLetter.name(held);
        // A letter is sent only for the first tame of the kind, and only if the quest has a
        // conversation for that kind.
        if (firstOfKind && entry.conversation(kind).isPresent()) {
            QuestService.Admin.letter(player, entry, kind);
        }
    }

    /** Refuses a use if a quest holds the gate, telling the player why. Returns whether it refused. */
    public static boolean refuse(class_1657 player, class_1297 mount, MountType type, QuestGate gate) {
        Optional<QuestDefinition> quest = heldBy(player, type, gate);
        // The message is sent only when a quest holds the gate. The return value tells the caller
        // to cancel the use.
        quest.ifPresent(q -> tell(player, mount, gate, q));
        return quest.isPresent();
    }
}
