package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.math.Bearing;
import com.galvomex.fantasy.core.progression.BondItem;
import com.galvomex.fantasy.core.quest.Conversation;
import com.galvomex.fantasy.core.quest.ObjectiveType;
import com.galvomex.fantasy.core.quest.QuestBook;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestKeys;
import com.galvomex.fantasy.core.quest.QuestLead;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestObjective;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestReward;
import com.galvomex.fantasy.core.quest.QuestSite;
import com.galvomex.fantasy.core.quest.QuestStage;
import com.galvomex.fantasy.core.quest.QuestWhere;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.quest.ClientQuests;
import com.galvomex.fantasy.quest.LevelPlace;
import com.galvomex.fantasy.quest.QuestService;
import com.galvomex.fantasy.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Resolves the data-driven quest model into presentable text.
 *
 * <p>Quest text comes from translation keys derived from the quest's own id.</p>
 */
public final class QuestText {

    private QuestText() {}

    // ---- titles & summaries -------------------------------------------------------------

    public static class_5250 title(Id quest) {
        return class_2561.method_43471(QuestKeys.title(quest));
    }

    public static class_5250 summary(Id quest) {
        return class_2561.method_43471(QuestKeys.summary(quest));
    }

    // ---- stage text ---------------------------------------------------------------------

    public static class_5250 stageTitle(Id quest, QuestStage stage) {
        return class_2561.method_43471(QuestKeys.stageTitle(quest, stage.id()));
    }

    public static class_5250 stageText(Id quest, QuestStage stage) {
        return class_2561.method_43471(QuestKeys.stageText(quest, stage.id()));
    }

    /** A named series is headed by its title; an anonymous one reads as the title of its opening quest. */
    public static class_5250 chainTitle(QuestBook.Chain chain) {
        if (chain.named()) {
            // A named chain's translation falls back to its opening quest's title, resolved to a
            // string now. An empty chain falls back to its raw id.
            return class_2561.method_48321(QuestKeys.chainTitle(chain.id()),
                    chain.quests().isEmpty() ? chain.id().toString() : title(chain.quests().get(0).id()).getString());
        }
        // An anonymous chain with no quests shows its raw id.
        return chain.quests().isEmpty() ? class_2561.method_43470(chain.id().toString()) : title(chain.quests().get(0).id());
    }

    /** The localized entity name of a mount. */
    public static class_5250 mountName(Id mount) {
        return class_2561.method_43471("entity." + mount.namespace() + "." + mount.path());
    }

    // ---- the people in a quest ----------------------------------------------------------
    //
    // A speaker is only a handle; its name and title come from translation keys.

    /** The localized name of a quest speaker. */
    public static class_5250 speakerName(Id speaker) {
        return class_2561.method_43471(QuestKeys.speaker(speaker));
    }

    /** A speaker's localized title, for naming a role in running text. */
    public static class_5250 speakerTitle(Id speaker) {
        return class_2561.method_43471(QuestKeys.speakerTitle(speaker));
    }

    /** The localized name of a biome, falling back to its path spelled out as words. */
    public static class_5250 biomeName(Id biome) {
        // Slashes in a nested biome path become dots in the key, and the path spelled as words is
        // the fallback.
        return class_2561.method_48321("biome." + biome.namespace() + "." + biome.path().replace('/', '.'),
                MountViewer.words(biome.path()));
    }

    public static class_5250 mountNameOr(QuestDefinition quest) {
        return quest.giver().map(QuestText::mountName)
                .orElseGet(() -> class_2561.method_43471("fantasy.quest.any_mount"));
    }

    /** The logged letters whose writer still resolves. */
    public static List<QuestLog.Letter> showableLetters() {
        List<QuestLog.Letter> showable = new ArrayList<>();
        for (QuestLog.Letter letter : ClientQuests.log().letters()) {
            // Letters whose quest or conversation no longer resolves are left out, so the journal
            // never shows a letter without a writer.
            if (writer(letter).isPresent()) {
                showable.add(letter);
            }
        }
        return showable;
    }

    /**
     * The speaker that wrote a letter, or empty when the quest or its conversation no longer resolves.
     */
    public static Optional<Id> writer(QuestLog.Letter letter) {
        return book().get(letter.quest())
                .flatMap(quest -> quest.conversation(letter.conversation()))
                .map(Conversation::speaker);
    }

    /**
     * Who gave a quest: its giver mount when one is set, otherwise the speaker the book gives it a voice
     * through, otherwise any mount.
     */
    public static class_5250 giverName(QuestDefinition quest) {
        return quest.giver().map(QuestText::mountName)
                .or(() -> book().voiceOf(quest).map(QuestText::speakerName))
                .orElseGet(() -> class_2561.method_43471("fantasy.quest.any_mount"));
    }

    public static class_5250 objective(QuestDefinition quest, QuestStage stage, QuestObjective objective, int count) {
        // Reaching or passing the goal counts as done. A hidden objective shows its riddle until
        // then and its real text afterwards.
        boolean done = count >= objective.goal();
        class_5250 text = objective.hidden() && !done
                ? class_2561.method_43471(QuestKeys.riddle(quest.id(), stage.id(), objective.id()))
                : class_2561.method_43471(QuestKeys.objective(quest.id(), stage.id(), objective.id()));
        if (objective.type().counted()) {
            // The shown count is clamped to the goal, so 7 kills against a goal of 5 reads "5/5".
            text = text.method_10852(class_2561.method_43470(" " + Math.min(count, objective.goal()) + "/" + objective.goal()));
        }
        return text;
    }

    public static class_5250 hint(QuestDefinition quest, QuestStage stage, QuestObjective objective) {
        return class_2561.method_43471(QuestKeys.hint(quest.id(), stage.id(), objective.id()));
    }

    /**
     * Whether a hidden objective's hint is due: its hint delay, scaled by the balance setting, has passed
     * since the stage started.
     */
    public static boolean hintShown(QuestObjective objective, QuestProgress progress, long gameTime) {
        // Only hidden objectives with a positive hint delay ever get a hint; visible objectives
        // and a delay of zero or less never show one.
        if (!objective.hidden() || objective.hintAfter() <= 0) {
            return false;
        }
        // hintAfter counts seconds, turned into ticks at 20 per second and scaled by the balance
        // setting: 30 seconds at a 1.5 setting waits 30 × 20 × 1.5 = 900 ticks.
        double delay = objective.hintAfter() * 20.0 * FantasyConfigs.balance().get(FantasySettings.Balance.QUEST_HINT_DELAY);
        return gameTime - progress.stageStartedAt() >= delay;
    }

    /** Seconds until a hidden objective's hint is shown, rounded up so it can never read zero early. */
    public static long hintWait(QuestObjective objective, QuestProgress progress, long gameTime) {
        double delay = objective.hintAfter() * 20.0 * FantasyConfigs.balance().get(FantasySettings.Balance.QUEST_HINT_DELAY);
        // The remaining ticks become seconds rounded up, so 10 ticks left (half a second) reads 1,
        // not 0. Once the hint is due the result stays at 0. Unlike hintShown, this does not check
        // hidden or a zero delay.
        return Math.max(0, (long) Math.ceil((delay - (gameTime - progress.stageStartedAt())) / 20.0));
    }

    /** The current world time; zero without a level. */
    public static long gameTime() {
        class_310 minecraft = class_310.method_1551();
        // Without a loaded level this reads 0, so hint timing works from a start of zero.
        return minecraft.field_1687 == null ? 0 : minecraft.field_1687.method_75260();
    }

    /**
     * The localized sentences describing a quest's where conditions, one per part that has something to say.
     */
    public static List<class_5250> where(QuestWhere where, QuestDefinition quest) {
        List<class_5250> lines = new ArrayList<>();
        for (QuestWhere.Part part : where.parts()) {
            whereLine(part, where, quest).ifPresent(lines::add);
        }
        return lines;
    }

    public static Optional<class_5250> whereLine(QuestWhere.Part part, QuestWhere where, QuestDefinition quest) {
        return switch (part) {
            case BIOME -> {
                List<class_2561> names = biomeNames(where.biomeList(quest));
                // Having no biomes yields no line, rather than a sentence with an empty list.
                yield names.isEmpty() ? Optional.empty()
                        : Optional.of(class_2561.method_43469("fantasy.quest.where.biomes", join(names, 4)));
            }
            // This part requires a dimension to be set; without one orElseThrow fails.
            case DIMENSION -> Optional.of(class_2561.method_43469("fantasy.quest.where.dimension",
                    class_2561.method_48321("fantasy.dimension." + where.dimension().orElseThrow().namespace() + "."
                            + where.dimension().orElseThrow().path(), MountViewer.words(where.dimension().orElseThrow().path()))));
            case TIME -> Optional.of(class_2561.method_43471("fantasy.quest.where.time." + where.time().name().toLowerCase(Locale.ROOT)));
            case WEATHER -> Optional.of(class_2561.method_43471("fantasy.quest.where.weather." + where.weather().name().toLowerCase(Locale.ROOT)));
            case MOON -> Optional.of(class_2561.method_43471("fantasy.quest.where.moon." + where.moon().name().toLowerCase(Locale.ROOT)));
            case HEIGHT -> Optional.of(height(where));
            // A quest with no sky condition reads as under open sky.
            case SKY -> Optional.of(class_2561.method_43471(where.sky().orElse(true) ? "fantasy.quest.where.sky" : "fantasy.quest.where.roof"));
            // This part requires a riding condition. If it names no mount, or only the giver and
            // the quest has none, it reads as riding any mount.
            case RIDING -> Optional.of(where.riding().orElseThrow()
                    .resolve(quest.giver())
                    .map(mount -> class_2561.method_43469("fantasy.quest.where.riding", mountName(mount)))
                    .orElseGet(() -> class_2561.method_43471("fantasy.quest.where.riding_any")));
        };
    }

    private static class_5250 height(QuestWhere where) {
        // A minY above -2048 or a maxY below 4096 counts as a real bound. Values at or past those
        // limits are treated as open.
        boolean low = where.minY() > -2048;
        boolean high = where.maxY() < 4096;
        if (low && high) {
            return class_2561.method_43469("fantasy.quest.where.between", where.minY(), where.maxY());
        }
        return low ? class_2561.method_43469("fantasy.quest.where.above", where.minY())
                   : class_2561.method_43469("fantasy.quest.where.below", where.maxY());
    }

    /**
     * Names for the referenced biomes. A tag expands to its member biomes in the current level, or is named
     * itself when nothing matches. Cached per level and mount data revision.
     */
    public static List<class_2561> biomeNames(List<IdRef> biomes) {
        class_310 minecraft = class_310.method_1551();
        int revision = MountData.revision(true);
        // The whole cache is dropped when the level object changes (compared by identity, so a new
        // world or a leaving player counts) or the mount data revision moves on. Stale tag
        // expansions from another level must not survive.
        if (biomeNamesLevel != minecraft.field_1687 || biomeNamesRevision != revision) {
            BIOME_NAMES.clear();
            biomeNamesLevel = minecraft.field_1687;
            biomeNamesRevision = revision;
        }
        List<class_2561> known = BIOME_NAMES.get(biomes);
        if (known != null) {
            return known;
        }
        List<class_2561> names = new ArrayList<>();
        for (IdRef biome : biomes) {
            if (!biome.tag()) {
                names.add(biomeName(biome.id()));
                continue;
            }
            List<Id> members = minecraft.field_1687 == null
                    ? List.of() : Lookup.biomesIn(minecraft.field_1687.method_30349(), biome.id());
            if (members.isEmpty()) {
                class_2561 fallback = class_2561.method_43469("fantasy.quest.biome_tag",
                        MountViewer.words(biome.id().path().replaceFirst("^is_", "")));
                names.add(class_2561.method_48321(
                        "fantasy.biome_tag." + biome.id().namespace() + "." + biome.id().path().replace('/', '.'), fallback.getString()));
            } else {
                for (Id member : members) {
                    names.add(biomeName(member));
                }
            }
        }
        // Both the stored value and the stored key are unmodifiable copies. A caller changing its
        // list later cannot corrupt the map's key hash or the cached names that other callers
        // share.
        List<class_2561> result = List.copyOf(names);
        BIOME_NAMES.put(List.copyOf(biomes), result);
        return result;
    }

    private static final Map<List<IdRef>, List<class_2561>> BIOME_NAMES = new HashMap<>();
    private static Object biomeNamesLevel;
    /**
     * The map starts empty, so even if the first comparison matches these initial values nothing
     * stale can be returned.
     */
    private static int biomeNamesRevision = -1;

    /**
     * Shows at most `most` names. The separator before an entry is "or" only when that entry is
     * the very last of all names. With 6 names and most 4 this reads "a, b, c, d" plus "2 more";
     * with 3 names it reads "a, b or c". An empty list gives empty text.
     */
    public static class_5250 join(List<class_2561> names, int most) {
        class_5250 text = class_2561.method_43473();
        int shown = Math.min(names.size(), most);
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                text.method_10852(class_2561.method_43471(i == names.size() - 1 ? "fantasy.quest.list.or" : "fantasy.quest.list.comma"));
            }
            text.method_10852(names.get(i));
        }
        if (names.size() > shown) {
            text.method_10852(class_2561.method_43469("fantasy.quest.list.more", names.size() - shown));
        }
        return text;
    }

    // ---- where to go --------------------------------------------------------------------

    /** Within this many blocks a site reads as reached rather than as a bearing to hold. */
    public static final double AT_SITE = 6.0;

    /** Within this many blocks of height a lead reads as level with the player. */
    private static final double AT_HEIGHT = 3.0;

    /**
     * The bearing from the player to a site, or empty when the site lies in another dimension.
     */
    public static Optional<Bearing> bearing(QuestSite site, class_1657 player) {
        Id dimension = Lookup.id(Levels.keyId(player.method_73183().method_27983()));
        if (!site.dimension().equals(dimension)) {
            return Optional.empty();
        }
        // Site coordinates are block positions. Adding 0.5 on x and z aims at the block's centre,
        // while y is measured from its base. The last argument is the player's facing, so the
        // bearing can say which way to turn.
        return Optional.of(Bearing.of(site.x() + 0.5 - player.method_23317(), site.y() - player.method_23318(),
                site.z() + 0.5 - player.method_23321(), player.method_36454()));
    }

    /** How far off a site stands, with a short compass direction. */
    public static class_5250 distance(Bearing bearing) {
        return class_2561.method_43469("fantasy.quest.site.distance",
                Math.round(bearing.distance()),
                class_2561.method_43471("fantasy.compass.short." + bearing.compass().key()));
    }

    /**
     * The client's current lead, but only if it points at the biome this quest's current stage still has
     * to find and lies in the player's dimension.
     */
    public static Optional<QuestLead> lead(QuestDefinition quest, QuestProgress progress, class_1657 player) {
        Optional<QuestLead> lead = ClientQuests.lead();
        if (lead.isEmpty()) {
            return Optional.empty();
        }
        // Progress may point past the last stage once a quest is finished, so the index is held at
        // the last stage.
        int stageIndex = Math.min(progress.stage(), quest.stages().size() - 1);
        OptionalInt step = quest.stage(stageIndex).biomeToFind(quest, progress.counts(), progress.site().isPresent(), LevelPlace.of(player));
        // A lead only belongs here when it was made for this very quest, stage and biome step. A
        // lead left over from another quest or step is ignored.
        if (step.isEmpty() || !lead.get().leadsTo(quest.id(), stageIndex, step.getAsInt())) {
            return Optional.empty();
        }
        // A lead in another dimension is dropped, because no bearing can be drawn to it.
        return bearing(lead.get().place(), player).isEmpty() ? Optional.empty() : lead;
    }

    /** Names the nearest biome a lead points to. */
    public static class_5250 leadName(QuestLead lead) {
        return class_2561.method_43469("fantasy.quest.lead.nearest", biomeName(lead.biome()));
    }

    /** Whether the player is within reach of the lead's chosen block. */
    public static boolean overLead(QuestLead lead, class_1657 player) {
        // A lead in another dimension is never within reach.
        return bearing(lead.place(), player).map(b -> b.distance() < AT_SITE).orElse(false);
    }

    /** How far the lead stands above or below the player; close in height it reads as here. */
    public static class_5250 leadHeight(QuestLead lead, class_1657 player) {
        double rise = lead.place().y() - player.method_23318();
        // Within 3 blocks of height the lead reads as here. A rise of -7.4 reads as 7 below.
        if (Math.abs(rise) < AT_HEIGHT) {
            return class_2561.method_43469("fantasy.quest.site.here", biomeName(lead.biome()));
        }
        return class_2561.method_43469(rise < 0 ? "fantasy.quest.lead.below" : "fantasy.quest.lead.above",
                biomeName(lead.biome()), Math.round(Math.abs(rise)));
    }

    /** The height of the lead when the player stands over it, otherwise the direction to it. */
    public static class_5250 leadDirection(QuestLead lead, class_1657 player) {
        return overLead(lead, player) ? leadHeight(lead, player) : direction(lead.place(), player, leadName(lead));
    }

    /**
     * The way to a site: its dimension when it lies elsewhere, "here" when close, otherwise an arrow,
     * the distance and a compass point.
     */
    public static class_5250 direction(QuestSite site, class_1657 player, class_2561 name) {
        Optional<Bearing> bearing = bearing(site, player);
        if (bearing.isEmpty()) {
            return class_2561.method_43469("fantasy.quest.site.elsewhere", name,
                    class_2561.method_48321("fantasy.dimension." + site.dimension().namespace() + "." + site.dimension().path(),
                            MountViewer.words(site.dimension().path())));
        }
        // Within 6 blocks the site reads as reached, and no arrow or distance is shown.
        if (bearing.get().distance() < AT_SITE) {
            return class_2561.method_43469("fantasy.quest.site.here", name);
        }
        return class_2561.method_43469("fantasy.quest.site.away", bearing.get().turn().arrow(), name,
                Math.round(bearing.get().distance()),
                class_2561.method_43471("fantasy.compass." + bearing.get().compass().key()));
    }

    /** What an objective's site is named for: its boss, its NPC, or otherwise a camp. */
    public static class_5250 siteName(QuestObjective objective) {
        if (objective.type() == ObjectiveType.BOSS) {
            // A BOSS objective must carry a boss; it fails here without one.
            return class_2561.method_43471(QuestKeys.boss(objective.boss().orElseThrow().name()));
        }
        return objective.npc().map(QuestText::speakerName).orElseGet(() -> class_2561.method_43471("fantasy.quest.site.camp"));
    }

    // ---- rewards ------------------------------------------------------------------------

    public static List<class_5250> rewards(QuestDefinition quest) {
        List<class_5250> lines = new ArrayList<>();
        for (QuestReward reward : quest.rewards()) {
            lines.add(reward(quest, reward));
        }
        return lines;
    }

    public static class_5250 reward(QuestDefinition quest, QuestReward reward) {
        if (reward instanceof QuestReward.MountXp xp && xp.delivery() == QuestReward.Delivery.ITEMS) {
            class_5250 items = class_2561.method_43473();
            long worth = 0;
            for (BondItem.Count count : QuestService.bondItems(xp)) {
                // A comma goes only between entries, never before the first.
                if (!items.method_10855().isEmpty()) {
                    items.method_27693(", ");
                }
                items.method_10852(class_2561.method_43469("fantasy.quest.reward.item",
                        count.count(), new class_1799(ModItems.bondItem(count.item())).method_7964()));
                // The item's worth is multiplied as a long, so large counts times per-item xp
                // cannot overflow int: 3 items worth 50 and 2 worth 100 total 350.
                worth += (long) count.item().xp() * count.count();
            }
            // The total is grouped by thousands in the default locale's style, for example 12,500.
            return class_2561.method_43469("fantasy.quest.reward.bond_items", items, String.format("%,d", worth));
        }
        if (reward instanceof QuestReward.MountXp xp) {
            return xp.mount().resolve(quest.giver())
                    .map(mount -> class_2561.method_43469("fantasy.quest.reward.bond",
                            String.format("%,d", xp.amount()), mountName(mount)))
                    .orElseGet(() -> class_2561.method_43469("fantasy.quest.reward.bond_any", String.format("%,d", xp.amount())));
        }
        if (reward instanceof QuestReward.Item item) {
            class_2561 name = Lookup.item(item.item())
                    .map(found -> new class_1799(found).method_7964())
                    .orElse(class_2561.method_43470(item.item().toString()));
            return class_2561.method_43469("fantasy.quest.reward.item", item.count(), name);
        }
        // Every reward that is not mount xp or an item must be an Experience reward; any other
        // type fails this cast.
        QuestReward.Experience experience = (QuestReward.Experience) reward;
        return class_2561.method_43469("fantasy.quest.reward.experience", experience.amount());
    }

    /** An item to show beside a reward. */
    public static class_1799 rewardIcon(QuestReward reward) {
        if (reward instanceof QuestReward.MountXp xp && xp.delivery() == QuestReward.Delivery.ITEMS) {
            // The icon is the first bond item with its count; when there are no bond items it is
            // an empty stack.
            return QuestService.bondItems(xp).stream().findFirst()
                    .map(count -> new class_1799(ModItems.bondItem(count.item()), count.count()))
                    .orElse(class_1799.field_8037);
        }
        if (reward instanceof QuestReward.Item item) {
            return Lookup.item(item.item()).map(found -> {
                class_1799 stack = new class_1799(found);
                // The icon's count is capped at the item's stack limit.
                stack.method_7939(Math.min(item.count(), stack.method_7914()));
                return stack;
            }).orElse(class_1799.field_8037);
        }
        return new class_1799(reward instanceof QuestReward.MountXp ? class_1802.field_8071 : class_1802.field_8287);
    }

    // ---- the faces of a quest -----------------------------------------------------------

    /** The face a quest wears: its own icon, else its giver's spawn egg. */
    public static class_1799 icon(QuestDefinition quest) {
        Optional<class_1792> own = quest.icon().flatMap(Lookup::item);
        if (own.isPresent()) {
            return new class_1799(own.get());
        }
        // The spawn egg is looked up by the giver's own namespace and path plus "_spawn_egg". When
        // that item is absent, a fixed item is used.
        Optional<class_1792> egg = quest.giver().flatMap(giver -> Lookup.item(Id.of(giver.namespace(), giver.path() + "_spawn_egg")));
        return new class_1799(egg.orElse(class_1802.field_8674));
    }

    /** An item standing for an objective's type. */
    public static class_1799 objectiveIcon(QuestObjective objective) {
        class_1792 item = switch (objective.type()) {
            case COLLECT -> class_1802.field_27023;
            case KILL -> class_1802.field_8371;
            case TAME -> class_1802.field_8175;
            case DISCOVER -> class_1802.field_27070;
            case VISIT -> class_1802.field_8251;
            case RIDE -> class_1802.field_18138;
            case WITNESS -> class_1802.field_8449;
            case BOSS -> class_1802.field_8791;
            case LEVEL -> class_1802.field_8287;
            // A delivery to an NPC shows a different icon from a delivery without one.
            case DELIVER -> objective.npc().isPresent() ? class_1802.field_8106 : class_1802.field_8674;
            case RESCUE -> class_1802.field_8719;
        };
        return new class_1799(item);
    }

    /**
     * The format arguments quest dialogue is given: the player's name, the giver mount, the biome the
     * quest was taken up in, the journal and encyclopedia keybinds, and the quest's own title.
     */
    public static Object[] dialogueArguments(QuestDefinition quest, Optional<QuestProgress> progress) {
        class_310 minecraft = class_310.method_1551();
        // With no player present, for example outside a world, the name reads "?".
        class_2561 player = minecraft.field_1724 != null ? minecraft.field_1724.method_5477() : class_2561.method_43470("?");
        class_2561 mount = quest.giver().map(QuestText::mountName).orElseGet(() -> class_2561.method_43471("fantasy.quest.any_mount"));
        class_2561 origin = progress.flatMap(QuestProgress::origin).map(QuestText::biomeName)
                .orElseGet(() -> class_2561.method_43471("fantasy.quest.the_wild"));
        // Dialogue translations refer to these by position, so reordering them shifts the
        // placeholders in every quest's dialogue.
        return new Object[] { player, mount, origin,
                class_2561.method_43472("key.fantasy.quest_journal"),
                class_2561.method_43472("key.fantasy.encyclopedia"),
                title(quest.id()) };
    }

    // ---- plumbing -----------------------------------------------------------------------

    /** The current quest book from the client's mount data. */
    public static QuestBook book() {
        return MountData.get(true).quests();
    }
}
