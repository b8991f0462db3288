package com.galvomex.fantasy.client;

import com.galvomex.fantasy.client.gui.QuestCatalogScreen;
import com.galvomex.fantasy.client.gui.QuestDialogueIcon;
import com.galvomex.fantasy.client.gui.QuestDialogueScreen;
import com.galvomex.fantasy.client.gui.QuestJournalScreen;
import com.galvomex.fantasy.client.gui.QuestPortraits;
import com.galvomex.fantasy.client.gui.QuestText;
import com.galvomex.fantasy.client.gui.QuestTrackerHud;
import com.galvomex.fantasy.client.render.QuestNpcRenderer;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.quest.Conversation;
import com.galvomex.fantasy.core.quest.FightWatch;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestDialogue;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestStage;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.quest.ClientQuests;
import com.galvomex.fantasy.quest.QuestEvent;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_746;

/**
 * Client-side quest handling: the journal and tracker keys, NPC speech,
 * announcements of quest events, and letters that open on their own.
 *
 * <p>Letters opening on their own wait until the player has been steady,
 * unhurt and idle for a while, with no hostile mob and no other player near
 * and no screen already open. Dialogue interrupted by a fight is put away and
 * brought back once the fight is over.
 */
public final class QuestClient {
    /**
     * Both letters and the return of a put-away dialogue count in safeTicks, so the same
     * two-second wait applies to each.
     */
    static final int SAFE_TICKS = 40; // 2 seconds on safe ground
    /**
     * This is also the threshold fighting() uses, so being hurt within the last 60 ticks counts as
     * fighting on its own, and safe() needs the same 60 quiet ticks.
     */
    static final int HURT_TICKS = 3 * 20; // quiet since last taking damage
    static final double DANGER_RANGE = 10.0;
    static final float FALL_DANGER = 3.0f; // falling farther than this is off

    /** Consecutive ticks the conditions for opening have held. */
    private static int safeTicks;
    /** Game ticks since the player last took damage. */
    private static int sinceHurt;
    /** Tracks whether the player is in a fight. */
    private static final FightWatch FIGHTS = new FightWatch();
    /** The dialogue screen last known to be open. */
    private static QuestDialogueScreen onScreen;
    /** Silences quest announcements and letters opening on their own. */
    public static boolean quiet;

    private QuestClient() {}

    public static void tick(class_310 client) {
        QuestTrackerHud.tick(client);

        class_746 player = client.field_1724;
        // With no player, the last known dialogue is forgotten and key presses are drained, so
        // presses made meanwhile do not open the journal on the next login.
        if (player == null) {
            onScreen = null;
            drain();
            return;
        }
        // Every tick with field_6235 above zero restarts the count. It starts at 0 and onLogout
        // sets it back to 0, so the first 60 ticks after joining count as fighting.
        sinceHurt = player.field_6235 > 0 ? 0 : sinceHurt + 1;
        // Whether the game keeps running, rather than being paused by a screen.
        boolean live = !ClientState.screensPause(client);
        // Exposure only counts as danger while the game is running.
        boolean fightBegan = FIGHTS.tick(
                fighting(player) || live && exposed(player), player.field_6235);

        // This runs before this tick's speech is opened, so a dialogue replaced by another screen
        // since last tick is handled against last tick's onScreen.
        keepInterrupted(client);
        QuestDialogueIcon.tick();

        while (FantasyKeys.QUEST_JOURNAL.method_1436()) openJournal(client);
        while (FantasyKeys.QUEST_TRACKER.method_1436()) cycleTracker(client);

        if (ClientQuests.takeCatalogRequest()) {
            ClientState.openScreen(client,
                    new QuestCatalogScreen(ClientState.screen(client), Optional.empty()));
        }

        // NPC speech opens at once, or is put away while a fight is on.
        ClientQuests.takeSpeech().ifPresent(speech -> {
            // Speech taken while NPC speech is turned off is neither opened nor put away.
            if (!dialogue().npcsSpeak()) return;
            QuestDialogueScreen opened = new QuestDialogueScreen(
                    List.of(new QuestDialogueScreen.Talk(
                            speech.quest(), speech.conversation(), false)),
                    ClientState.screen(client));
            // A talk with nothing to show opens nothing.
            if (!opened.hasAnything()) return;
            // During a fight the speech goes straight to the icon and never reaches the screen, so
            // onScreen is left alone.
            if (FIGHTS.fighting()) {
                opened.putAway(danger(player));
            } else {
                ClientState.openScreen(client, opened);
                // Recorded at once so that a screen replacing it before it ends is caught by
                // keepInterrupted.
                onScreen = opened;
            }
        });

        // A fight starting mid-conversation puts the dialogue away.
        if (fightBegan
                && ClientState.screen(client) instanceof QuestDialogueScreen opened) {
            // This happens only on the tick a fight begins, so a dialogue the player reopens
            // mid-fight stays open.
            opened.putAway(danger(player));
        }

        for (QuestEvent event : ClientQuests.takeEvents()) {
            if (!quiet) tell(client, event);
        }
        autoOpenLetters(client, player, live);
    }

    /**
     * Follows the open screen; a dialogue that was replaced by something else
     * before it ended is put away as interrupted, unless the icon already holds it.
     */
    private static void keepInterrupted(class_310 client) {
        class_437 now = ClientState.screen(client);
        // Same screen as last tick: nothing to do.
        if (now == onScreen) return;
        QuestDialogueScreen previous = onScreen;
        onScreen = now instanceof QuestDialogueScreen held ? held : null;
        // Only a dialogue replaced by a non-dialogue screen, or by none, counts as interrupted.
        // One dialogue replacing another does not.
        if (previous != null && onScreen == null && !previous.ended()
                && !QuestDialogueIcon.holds(previous)) {
            previous.putAway(QuestDialogueIcon.Reason.INTERRUPTED);
        }
    }

    private static QuestDialogueIcon.Reason danger(class_746 player) {
        return fighting(player)
                ? QuestDialogueIcon.Reason.FIGHT
                : QuestDialogueIcon.Reason.DANGER;
    }

    /** Discards key presses made while there is no player. */
    private static void drain() {
        // Each call consumes one press, so the loops run until none are left.
        while (FantasyKeys.QUEST_JOURNAL.method_1436()) {}
        while (FantasyKeys.QUEST_TRACKER.method_1436()) {}
    }

    /** The quest dialogue setting from the client config. */
    public static QuestDialogue dialogue() {
        return FantasyConfigs.client().get(FantasySettings.Client.QUEST_DIALOGUE);
    }

    /** Whether letters arrive on their own. */
    public static boolean lettersCome() {
        return dialogue().lettersCome();
    }

    /** Brings back a put-away dialogue, or opens the journal behind any waiting letters. */
    private static void openJournal(class_310 client) {
        // Any open screen blocks the key, including a dialogue. Restoring is only tried when
        // nothing is open.
        if (ClientState.screenOpen(client)) return;
        // A put-away dialogue comes back in place of the journal.
        if (QuestDialogueIcon.restore(client)) return;
        if (!ClientQuests.enabled()) {
            ClientState.overlayMessage(client, class_2561.method_43471("fantasy.quest.off"));
            return;
        }

        // The journal opens on the first waiting letter's quest, or with nothing selected when no
        // letter waits.
        QuestJournalScreen journal = new QuestJournalScreen(
                ClientQuests.log().letters().stream()
                        .findFirst()
                        .map(QuestLog.Letter::quest));
        if (!lettersCome()) {
            ClientState.openScreen(client, journal);
            return;
        }
        // Letters are read first, with the journal behind them.
        QuestDialogueScreen read = new QuestDialogueScreen(
                QuestDialogueScreen.letters(), journal);
        // With no showable letters the journal opens directly.
        ClientState.openScreen(client, read.hasAnything() ? read : journal);
    }

    /** Cycles the tracker HUD through shown, minimized and hidden. */
    private static void cycleTracker(class_310 client) {
        String state;
        // The order is hidden, then shown and expanded, then minimized, then hidden again. Showing
        // always clears minimized.
        if (!QuestTrackerHud.shown()) {
            QuestTrackerHud.setShown(true);
            QuestTrackerHud.setMinimized(false);
            state = "shown";
        } else if (!QuestTrackerHud.minimized()) {
            QuestTrackerHud.setMinimized(true);
            state = "minimized";
        } else {
            QuestTrackerHud.setShown(false);
            state = "hidden";
        }
        ClientState.overlayMessage(client, class_2561.method_43471("fantasy.quest.tracker." + state));
    }

    private static void tell(class_310 client, QuestEvent event) {
        // Bond events need no quest definition, so they are handled before the lookup that drops
        // unknown quests.
        if (event.kind() == QuestEvent.Kind.BOND) {
            // The amount uses the default locale's grouping, e.g. 1234567 as "1,234,567".
            ClientState.overlayMessage(client, class_2561.method_43469(
                            "fantasy.quest.bond", QuestText.mountName(event.quest()),
                            String.format("%,d", event.amount()))
                    .method_27692(class_124.field_1060));
            SoundVolumes.ui(class_3417.field_14627, 1.2f);
            return;
        }
        Optional<QuestDefinition> definition = QuestText.book().get(event.quest());
        // Events for quests missing from the book are dropped without a message.
        if (definition.isEmpty()) return;
        QuestDefinition quest = definition.get();

        switch (event.kind()) {
            case STARTED -> {
                ClientState.overlayMessage(client, class_2561.method_43469(
                                "fantasy.quest.started", QuestText.title(quest.id()))
                        .method_27692(class_124.field_1065));
                SoundVolumes.ui(class_3417.field_17481, 0.8f);
            }
            case PROGRESS -> {
                // A stage index at or past the end, e.g. stage 3 of a three-stage quest, shows
                // nothing.
                if (!FantasyConfigs.client().get(FantasySettings.Client.QUEST_PROGRESS_MESSAGES)
                        || event.stage() >= quest.stages().size()) {
                    return;
                }
                QuestStage stage = quest.stage(event.stage());
                // The objective index must lie in range, e.g. 0 to 2 for a stage with three
                // objectives.
                if (event.objective() < 0 || event.objective() >= stage.objectives().size()) {
                    return;
                }
                ClientState.overlayMessage(client, class_2561.method_43469(
                        "fantasy.quest.progress", QuestText.title(quest.id()),
                        QuestText.objective(quest, stage,
                                stage.objectives().get(event.objective()), (int) event.amount())));
            }
            case STAGE -> {
                if (event.stage() < quest.stages().size()) {
                    ClientState.overlayMessage(client, class_2561.method_43469(
                                    "fantasy.quest.stage_done",
                                    QuestText.stageTitle(quest.id(), quest.stage(event.stage())))
                            .method_27692(class_124.field_1060));
                }
                // The sound plays even when the stage index is out of range. Only the message is
                // skipped.
                SoundVolumes.ui(class_3417.field_14627, 0.9f);
            }
            case COMPLETED -> {
                ClientState.title(client, class_2561.method_43471("fantasy.quest.completed")
                                .method_27692(class_124.field_1065),
                        QuestText.title(quest.id()));
                SoundVolumes.ui(class_3417.field_15195, 1.0f);
            }
            default -> {}
        }
    }

    /**
     * Opens waiting letters by themselves once the player has been safe for
     * {@link #SAFE_TICKS} and nothing else is on the screen.
     */
    private static void autoOpenLetters(class_310 client, class_746 player, boolean live) {
        // A dialogue put away by a fight is brought back instead.
        if (QuestDialogueIcon.held()) {
            // While a dialogue is held by the icon, letters wait. Only one of the two uses
            // safeTicks on any tick.
            bringBackAfterFight(client, player);
            return;
        }
        QuestDialogue setting = dialogue();
        if (quiet || !ClientQuests.enabled()
                || !setting.lettersCome()
                || QuestText.showableLetters().isEmpty()
                || ClientState.screenOpen(client)) {
            // Any blocker restarts the count, so the 40 ticks must be consecutive.
            safeTicks = 0;
            return;
        }
        // Whether every letter opens by itself, not only those whose conversation asks to.
        boolean all = setting.opensByItself(false);
        // When the setting does not open every letter, a letter counts only if its conversation
        // has autoOpen set.
        boolean wanted = ClientQuests.log().letters().stream()
                .anyMatch(letter -> setting.opensByItself(opensItself(letter)));
        // While the game is paused, input and nearby players do not matter.
        boolean settled = !live || idle(client, player) && !strangerNear(player);
        // The count grows only while some letter wants to open and every condition holds. The 40th
        // such tick in a row opens the letters.
        safeTicks = wanted && safe(player) && settled ? safeTicks + 1 : 0;
        if (safeTicks < SAFE_TICKS) return;
        // The count is reset before opening, so if nothing turns out to be showable, counting
        // starts again from zero.
        safeTicks = 0;
        // No screen sits behind it, since screenOpen was false above.
        QuestDialogueScreen journal = new QuestDialogueScreen(
                all ? QuestDialogueScreen.letters()
                        : QuestDialogueScreen.lettersThatOpenThemselves(), null);
        if (journal.hasAnything()) {
            ClientState.openScreen(client, journal);
            // Recorded so that a later screen replacing it before it ends is put away as
            // interrupted.
            onScreen = journal;
        }
    }

    /**
     * Reopens a dialogue put away by a fight, once the fight is over, the
     * player is steady and nothing else has the screen.
     */
    private static void bringBackAfterFight(class_310 client, class_746 player) {
        if (!QuestDialogueIcon.comesBackByItself() || ClientState.screenOpen(client)) {
            safeTicks = 0;
            return;
        }
        // Unlike letters, this needs neither the mob check nor the hurt quiet of safe(). Only the
        // end of the fight and steadiness count.
        safeTicks = !FIGHTS.fighting() && steady(player) ? safeTicks + 1 : 0;
        if (safeTicks < SAFE_TICKS) return;
        safeTicks = 0;
        QuestDialogueIcon.restore(client);
        // Restoring may leave no dialogue open. onScreen follows whatever is actually showing.
        onScreen = ClientState.screen(client) instanceof QuestDialogueScreen held ? held : null;
    }

    /**
     * A letter whose conversation opens by itself. Unknown quests or
     * conversations read false.
     */
    private static boolean opensItself(QuestLog.Letter letter) {
        return QuestText.book().get(letter.quest())
                .flatMap(quest -> quest.conversation(letter.conversation()))
                .map(Conversation::autoOpen)
                .orElse(false);
    }

    /**
     * Steady, unhurt for {@link #HURT_TICKS}, and with no living dangerous mob
     * within {@link #DANGER_RANGE}.
     */
    private static boolean safe(class_746 player) {
        // Nearby dangerous mobs block here even when not aggressive. fighting() counts only those
        // for which method_6510 holds.
        return steady(player)
                && sinceHurt >= HURT_TICKS
                && player.method_73183()
                        .method_8390(class_1308.class,
                                player.method_5829().method_1014(DANGER_RANGE),
                                mob -> dangerous(mob) && mob.method_5805())
                        .isEmpty();
    }

    /** Hostile mobs, and mounts that hunt players. */
    private static boolean dangerous(class_1308 mob) {
        return mob instanceof class_1569
                || (mob instanceof FantasyBeast mount && mount.huntsPlayers());
    }

    /** On the ground (or the vehicle is), out of water and lava, barely falling, awake, not gliding and alive. */
    private static boolean steady(class_746 player) {
        class_1297 vehicle = player.method_5854();
        // When riding, the vehicle's ground contact decides instead of the player's.
        boolean grounded = vehicle != null ? vehicle.method_24828() : player.method_24828();
        // The fall check uses 1.0, below FALL_DANGER's 3.0, so a fall between 1 and 3 is neither
        // steady nor exposed.
        return grounded
                && !player.method_5799()
                && !player.method_5771()
                && player.field_6017 <= 1.0
                && !player.method_6113()
                && !player.method_6128()
                && !player.method_29504();
    }

    /**
     * On an airborne mount, falling far, gliding, under water, in lava or
     * burning.
     */
    private static boolean exposed(class_746 player) {
        class_1297 vehicle = player.method_5854();
        // A vehicle in water does not count as airborne.
        boolean mountAirborne = vehicle != null && !vehicle.method_24828() && !vehicle.method_5799();
        return mountAirborne
                || player.field_6017 > FALL_DANGER
                || player.method_6128()
                || player.method_5869()
                || player.method_5771()
                || player.method_5809();
    }

    /**
     * Not using an item and holding none of the movement, jump, attack or use
     * keys.
     */
    private static boolean idle(class_310 client, class_746 player) {
        class_315 options = client.field_1690;
        return !player.method_6115()
                && !options.field_1894.method_1434()
                && !options.field_1881.method_1434()
                && !options.field_1913.method_1434()
                && !options.field_1849.method_1434()
                && !options.field_1903.method_1434()
                && !options.field_1886.method_1434()
                && !options.field_1904.method_1434();
    }

    /**
     * Another living, non-spectating player who is not an ally within ten
     * blocks.
     */
    private static boolean strangerNear(class_746 player) {
        for (class_1657 other : player.method_73183().method_18456()) {
            if (other != player
                    && other.method_5805()
                    && !other.method_7325()
                    && !player.method_5722(other)
                    && other.method_5858(player) <= 10.0 * 10.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hurt within {@link #HURT_TICKS}, or an aggressive dangerous mob within
     * {@link #DANGER_RANGE}.
     */
    private static boolean fighting(class_746 player) {
        // Recent damage alone counts as fighting, with no mob needed.
        if (sinceHurt < HURT_TICKS) return true;

        return !player.method_73183().method_8390(
                        class_1308.class,
                        player.method_5829().method_1014(DANGER_RANGE),
                        mob -> dangerous(mob) && mob.method_5805() && mob.method_6510())
                .isEmpty();
    }

    public static void onLogout() {
        safeTicks = 0;
        sinceHurt = 0;
        onScreen = null;
        FIGHTS.reset();
        QuestDialogueIcon.clear();
        ClientQuests.clear();
        QuestPortraits.clear();
        QuestJournalScreen.forgetSelection();
        QuestNpcRenderer.clearTextures();
        // Ticked once more so the tracker reflects the cleared quests.
        QuestTrackerHud.tick(class_310.method_1551());
    }
}
