package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.SaveIO;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SaveWriter;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.quest.QuestKeys;
import com.galvomex.fantasy.quest.QuestEncounters;
import com.galvomex.fantasy.quest.QuestService;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.save.Migrations;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1347;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * A quest speaker standing in the world. It cannot be hurt and never despawns; while captive it is
 * held in its captive pose and now and then calls its owner for help, and it leaves once freed or
 * once its encounter no longer needs it.
 */
public final class QuestNpc extends class_1314 {
    /**
     * The speaker and captive flag live in the entity data set up in method_5693. The owner, quest
     * and depart timer are plain fields.
     */
    private static final class_2940<String> DATA_SPEAKER =
            class_2945.method_12791(QuestNpc.class, class_2943.field_13326);
    private static final class_2940<Boolean> DATA_CAPTIVE =
            class_2945.method_12791(QuestNpc.class, class_2943.field_13323);

    private static final String SAVE_KEY = "FantasyQuestNpc";

    /** How long a freed speaker lingers before it departs. */
    static final int LINGER_TICKS = 100;

    /** How often a captive calls for help. */
    static final int CALL_TICKS = 300;

    /** A call only reaches an owner within this many blocks. */
    static final double CALL_RANGE = 40.0;

    /** How often a speaker checks whether its encounter still needs it. */
    static final int CHECK_TICKS = 100;

    /** The player this speaker belongs to. */
    private UUID owner;

    /** The quest this speaker belongs to, or null when there is none. */
    private Id quest;

    /**
     * A value of -1 means not leaving. Zero or more counts down the ticks left before departure.
     */
    private int departIn = -1;

    public QuestNpc(class_1299<? extends QuestNpc> type, class_1937 level) {
        super((class_1299<? extends class_1314>) type, level);
        this.method_5971();
    }

    @Override
    public boolean method_5655() {
        return true; // invulnerable
    }

    public static class_5132.class_5133 attributes() {
        return class_1314.method_26828()
                .method_26868(class_5134.field_23716, 20.0)
                .method_26868(class_5134.field_23719, 0.25);
    }

    public static QuestNpc create(
            class_3218 level, class_2338 pos, Id speaker, UUID owner, Id quest, boolean captive) {
        // Returns null when the entity type produces nothing, so callers must check.
        QuestNpc npc = ModEntities.QUEST_NPC.get().method_5883(level, class_3730.field_16467);
        if (npc == null) {
            return null;
        }
        // Adding 0.5 stands the speaker in the middle of the block.
        npc.method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        // Random facing, with the head turned the same way as the body.
        npc.method_36456(level.method_8409().method_43057() * 360f);
        npc.field_6241 = npc.method_36454();
        // The id is stored as text. speaker() parses it back with "fantasy" as the default
        // namespace.
        npc.field_6011.method_12778(DATA_SPEAKER, speaker.toString());
        npc.field_6011.method_12778(DATA_CAPTIVE, captive);
        npc.owner = owner;
        npc.quest = quest;
        // This must come after DATA_SPEAKER is set, because the name is built from the speaker id.
        npc.applyName();
        return npc;
    }

    /** Which character this is; absent when unset or not a valid id. */
    public Optional<Id> speaker() {
        // The empty string is the default registered in method_5693, so it means unset.
        String saved = field_6011.method_12789(DATA_SPEAKER);
        if (saved.isEmpty()) {
            return Optional.empty();
        }
        try {
            // An id that cannot be parsed reads as absent, so the failure does not throw on every
            // call.
            return Optional.of(Id.parse(saved, "fantasy"));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public boolean captive() {
        return field_6011.method_12789(DATA_CAPTIVE);
    }

    public boolean leaving() {
        return departIn >= 0;
    }

    public Optional<UUID> owner() {
        return Optional.ofNullable(owner);
    }

    public Optional<Id> quest() {
        return Optional.ofNullable(quest);
    }

    // The speaker's name is always shown above them.
    private void applyName() {
        speaker()
                .ifPresent(id -> {
                    method_5665(class_2561.method_43471(QuestKeys.speaker(id)));
                    method_5880(true);
                });
    }

    /**
     * Frees a captive: it stands up and, unless already leaving, departs after
     * {@link #LINGER_TICKS}.
     */
    public void free() {
        field_6011.method_12778(DATA_CAPTIVE, false);
        method_18380(class_4050.field_18076);
        // A second free() does not restart a countdown that is already running.
        if (departIn < 0) {
            departIn = LINGER_TICKS;
        }
    }

    /** Leaves the world with a burst of particles. */
    public void depart() {
        if (method_73183() instanceof class_3218 level) {
            level.method_65096(
                    class_2398.field_11203, method_23317(), method_23318() + method_17682() / 2.0, method_23321(), 16, 0.3, 0.5, 0.3, 0.02);
        }
        method_31472();
    }

    @Override
    protected void method_5959() {
        field_6201.method_6277(0, new class_1347(this));
        field_6201.method_6277(1, new class_1361(this, class_1657.class, 10f));
        field_6201.method_6277(2, new class_1376(this));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_73183().method_8608()) {
            return;
        }
        // A captive is kept in its captive pose.
        if (captive() && method_18376() != class_4050.field_18081) {
            method_18380(class_4050.field_18081);
        }
        // The counter only moves once it is 0 or more. With LINGER_TICKS at 100, the speaker
        // departs on the 100th tick after free().
        if (departIn >= 0 && --departIn <= 0) {
            depart();
            return;
        }
        // Every CHECK_TICKS, a speaker that is not already leaving departs once its encounter no
        // longer needs it.
        if (method_73183() instanceof class_3218 level) {
            // Offsetting by method_5628() spreads different speakers' checks over different ticks.
            long tick = field_6012 + method_5628();
            // The check is skipped while leaving, so a freed speaker finishes its linger instead
            // of vanishing early.
            if (tick % CHECK_TICKS == 0 && departIn < 0 && !QuestEncounters.needed(level.method_8503(), method_5667(), owner(), quest())) {
                depart();
                return;
            }
        }
        // CALL_TICKS is three times CHECK_TICKS, so every call tick is also a check tick. The
        // check above runs first and may depart before the call is made.
        if (captive() && (field_6012 + method_5628()) % CALL_TICKS == 0) {
            callForHelp();
        }
    }

    /**
     * Shows the owner a call for help in the speaker's voice when the owner is within
     * {@link #CALL_RANGE} and the speaker's book entry lets it call.
     */
    private void callForHelp() {
        // A speaker with no book entry, or one whose entry does not call, stays silent.
        Optional<Id> speaker = speaker().filter(id -> QuestService.book()
                .speaker(id)
                .map(s -> s.calls())
                .orElse(false));
        if (speaker.isEmpty() || owner == null) {
            return;
        }
        class_1657 eared = method_73183().method_18470(owner);
        // Squared distances are compared, so 40 blocks becomes 1600. Only a server player ever
        // hears the call.
        if (!(eared instanceof class_3222 ear) || ear.method_5858(this) > CALL_RANGE * CALL_RANGE) {
            return;
        }
        Players.actionBar(
                ear,
                class_2561.method_48322(QuestKeys.speakerCall(speaker.get()), "%s: Help! Over here!", method_5476()));
    }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Only the main hand counts, so one click is not handled twice.
        if (hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }
        if (!(player instanceof class_3222 sp)) {
            return class_1269.field_5812; // the client only reports success; the server decides
        }
        // The quest service handles the whole interaction.
        return QuestService.onNpcInteract(sp, this) ? class_1269.field_21466 : class_1269.field_5811;
    }

    @Override
    public boolean method_5974(double distanceSquared) {
        return false; // never despawns
    }

    @Override
    public boolean method_5931() {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    protected void method_6070() {}

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        // These defaults are what speaker() and captive() read until create() or load() sets them.
        builder.method_56912(DATA_SPEAKER, "");
        builder.method_56912(DATA_CAPTIVE, false);
    }

    private void save(SaveWriter out) {
        out.putString("Speaker", field_6011.method_12789(DATA_SPEAKER));
        out.putBoolean("Captive", captive());
        if (owner != null) {
            out.putUuid("Owner", owner);
        }
        if (quest != null) {
            out.putString("Quest", quest.toString());
        }
        // When not leaving, -1 is saved, which matches the default in load, so a save without the
        // key also loads as not leaving.
        out.putInt("Depart", departIn);
    }

    private void load(SaveReader in) {
        in.getString("Speaker").ifPresent(speaker -> field_6011.method_12778(DATA_SPEAKER, speaker));
        field_6011.method_12778(DATA_CAPTIVE, in.getBoolean("Captive", false));
        owner = in.getUuid("Owner").orElse(null);
        // A quest id that cannot be parsed loads as null. A parsed id is passed through the
        // current migrations and stays unchanged when none applies.
        quest = in.getString("Quest")
                .flatMap(text -> {
                    try {
                        return Optional.of(Id.parse(text, "fantasy"));
                    } catch (IllegalArgumentException e) {
                        return Optional.empty();
                    }
                })
                .map(id -> Migrations.current().quest(id).orElse(id))
                .orElse(null);
        departIn = in.getInt("Depart", -1);
        // The name is re-applied from the speaker that was just loaded.
        applyName();
    }

    @Override
    protected void method_5652(class_11372 output) {
        super.method_5652(output);
        // Everything is nested under SAVE_KEY, which keeps it apart from the base entity's own
        // keys.
        save(SaveIO.writer(output).child(SAVE_KEY));
    }

    @Override
    protected void method_5749(class_11368 input) {
        super.method_5749(input);
        // When the child is missing, nothing is read and the fields keep their constructor values.
        input.method_71420(SAVE_KEY).ifPresent(ours -> load(SaveIO.reader(ours)));
    }
}
