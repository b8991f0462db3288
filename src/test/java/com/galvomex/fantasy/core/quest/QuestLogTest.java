/*
 * Exercises a QuestLog through starting, counting, finishing, setting aside and jumping quests
 * parsed from JSON. It then checks quest definition errors, the dropping of requirement loops in
 * QuestBook.load, and the earn-letter name format. FIRST and SECOND are shared fixtures, and
 * SECOND can start only once FIRST is complete in the same log.
 */
package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class QuestLogTest {

    /**
     * Every quest here is parsed with the same narrator id.
     */
    static QuestDefinition quest(String id, String json) {
        return QuestDefinition.parse(Id.fantasy(id), JsonParser.parseString(json), Optional.of(Id.fantasy("narrator")));
    }

    /**
     * One stage with one kill objective that counts to 3.
     */
    static final QuestDefinition FIRST = quest("first", "{\"stages\":[{\"id\":\"s\",\"objectives\":[{\"id\":\"k\",\"type\":\"kill\","
            + "\"entities\":[\"zombie\"],\"count\":3}]}]}");

    /** Needs FIRST; stage one needs both kills (all), stage two either (any). */
    static final QuestDefinition SECOND = quest("second", "{\"requires\":[\"first\"],\"stages\":["
            + "{\"id\":\"hunt\",\"dialogue\":\"mid\",\"objectives\":[{\"id\":\"a\",\"type\":\"kill\",\"entities\":[\"zombie\"],\"count\":2},"
            + "{\"id\":\"b\",\"type\":\"collect\",\"items\":[\"bone\"],\"count\":1}]},"
            + "{\"id\":\"either\",\"mode\":\"any\",\"objectives\":[{\"id\":\"c\",\"type\":\"ride\",\"count\":5},"
            + "{\"id\":\"d\",\"type\":\"collect\",\"items\":[\"apple\"],\"count\":2}]}],"
            + "\"dialogue\":{\"start\":{\"lines\":1},\"mid\":{\"lines\":1},\"complete\":{\"lines\":1}}}");

    /**
     * Returns the DefinitionException message for a quest named q.
     */
    static String fail(String json) {
        return assertThrows(DefinitionException.class, () -> quest("q", json)).getMessage();
    }

    @Test
    void prerequisitesGateTheStart() {
        QuestLog log = new QuestLog();
        assertFalse(log.canStart(SECOND));
        // A refused start returns the shared NONE change rather than a new object.
        assertSame(QuestLog.Change.NONE, log.start(SECOND, 1, 0, Optional.empty()));
        assertTrue(log.start(FIRST, 1, 0, Optional.empty()).changed());
        // Starting a quest makes it the tracked one.
        assertEquals(Optional.of(Id.fantasy("first")), log.tracked());
        assertFalse(log.canStart(FIRST));
        // counts stop at the goal; reaching it finishes the only stage and the quest
        var done = log.add(FIRST, 0, 5, 2, 10);
        assertTrue(done.moved());
        assertTrue(log.isComplete(Id.fantasy("first")));
        // Completing the tracked quest leaves nothing tracked.
        assertEquals(Optional.empty(), log.tracked());
        // A completed quest cannot be started again.
        assertFalse(log.canStart(FIRST));
        assertTrue(log.canStart(SECOND));
        var started = log.start(SECOND, 3, 20, Optional.empty());
        // Starting SECOND also sends the letter for its first stage's dialogue, mid, alongside the
        // start letter.
        assertTrue(started.letters().contains(new QuestLog.Letter(Id.fantasy("second"), "start")));
        assertTrue(started.letters().contains(new QuestLog.Letter(Id.fantasy("second"), "mid")));
    }

    @Test
    void stagesAdvanceByTheirModeAndCountsClamp() {
        QuestLog log = new QuestLog();
        log.complete(FIRST, 0);
        log.start(SECOND, 0, 0, Optional.empty());
        // Adding zero is no change.
        assertSame(QuestLog.Change.NONE, log.add(SECOND, 0, 0, 0, 0));
        // Objective index 9 is outside the stage, so nothing is counted.
        assertSame(QuestLog.Change.NONE, log.add(SECOND, 9, 1, 0, 0));
        log.add(SECOND, 0, 7, 0, 0);
        QuestProgress p = log.progress(Id.fantasy("second")).orElseThrow();
        // Adding 7 against a goal of 2 is stored as 2, and the stage stays open because mode all
        // still needs b.
        assertEquals(2, p.count(0));
        assertEquals(0, p.stage());
        // counting past the goal is no change
        assertSame(QuestLog.Change.NONE, log.add(SECOND, 0, 1, 0, 0));
        // Meeting b completes stage 0, and the change lists that stage in stagesFinished.
        var next = log.add(SECOND, 1, 1, 0, 50);
        assertEquals(List.of(0), next.stagesFinished());
        assertEquals(1, log.progress(Id.fantasy("second")).orElseThrow().stage());
        // The stage name is the id of the stage that is now active.
        assertEquals(Optional.of("either"), log.progress(Id.fantasy("second")).orElseThrow().stageName());
        // a set-aside quest does not count
        log.setAside(Id.fantasy("second"));
        // Counting into a set-aside quest is ignored until the quest is resumed.
        assertSame(QuestLog.Change.NONE, log.add(SECOND, 1, 2, 0, 60));
        assertTrue(log.resume(Id.fantasy("second")));
        // "any": one objective met finishes the last stage
        var end = log.add(SECOND, 1, 2, 9, 70);
        assertTrue(end.completed());
        assertTrue(end.letters().contains(new QuestLog.Letter(Id.fantasy("second"), "complete")));
        // completed() records the value passed to add as its fourth argument, here 9.
        assertEquals(9L, log.completed().get(Id.fantasy("second")));
        // Completing an already completed quest is no change.
        assertSame(QuestLog.Change.NONE, log.complete(SECOND, 10));
        // jumping is bounded by the stages
        QuestLog other = new QuestLog();
        other.complete(FIRST, 0);
        other.start(SECOND, 0, 0, Optional.empty());
        // Only two stages exist, so index 2 is refused.
        assertSame(QuestLog.Change.NONE, other.jumpTo(SECOND, 2, 5));
        other.add(SECOND, 0, 1, 0, 1);
        // A jump resets every count in the new stage to zero and restarts the stage's clock at the
        // given time, 5.
        assertTrue(other.jumpTo(SECOND, 1, 5).changed());
        QuestProgress jumped = other.progress(Id.fantasy("second")).orElseThrow();
        assertEquals(1, jumped.stage());
        assertArrayEquals(new int[2], jumped.counts());
        assertEquals(5, jumped.stageStartedAt());
    }

    @Test
    void definitionsAndEarnLettersAreChecked() {
        // A quest that lists itself in requires is refused at parse time.
        assertEquals("fantasy:q: requires[0]: a quest can't require itself",
                fail("{\"requires\":[\"q\"],\"stages\":[{\"id\":\"s\",\"objectives\":[{\"id\":\"t\",\"type\":\"tame\"}]}]}"));
        assertEquals("fantasy:q: stages[1].id: \"s\" is used twice",
                fail("{\"stages\":[{\"id\":\"s\",\"objectives\":[{\"id\":\"t\",\"type\":\"tame\"}]},"
                        + "{\"id\":\"s\",\"objectives\":[{\"id\":\"t\",\"type\":\"tame\"}]}]}"));
        // A stage's dialogue must name a key in the quest's dialogue object.
        assertEquals("fantasy:q: stages[0].dialogue: names \"x\", which dialogue doesn't hold",
                fail("{\"stages\":[{\"id\":\"s\",\"dialogue\":\"x\",\"objectives\":[{\"id\":\"t\",\"type\":\"tame\"}]}]}"));
        assertTrue(fail("{\"stages\":[{\"id\":\"s\",\"objectives\":[{\"id\":\"t\"}]}]}")
                .startsWith("fantasy:q: stages[0].objectives[0].type: is required"));
        // A quest with no stages fails the stage-count bound.
        assertTrue(fail("{\"stages\":[]}").endsWith("must hold 1 to " + QuestDefinition.MAX_STAGES + " stages"));
        // every quest on a requirement cycle is dropped as looped, then whatever required one of them
        var files = new java.util.LinkedHashMap<Id, com.google.gson.JsonElement>();
        // x needs y and z, y needs x, z needs y, and d needs x. So x, y and z sit on loops, while
        // d only depends on one of them.
        for (String[] q : new String[][] {{"x", "\"y\",\"z\""}, {"y", "\"x\""}, {"z", "\"y\""}, {"d", "\"x\""}}) {
            files.put(Id.fantasy(q[0]), JsonParser.parseString("{\"requires\":[" + q[1] + "],\"stages\":[{\"id\":\"s\","
                    + "\"objectives\":[{\"id\":\"k\",\"type\":\"kill\",\"entities\":[\"zombie\"]}]}]}"));
        }
        var loaded = QuestBook.load(files, java.util.Map.of(), Set.of(), QuestBook.EMPTY);
        // No quest survives: the looped ones fall, and d falls because it requires x.
        assertTrue(loaded.book().isEmpty());
        // Only x, y and z carry the loop message, so d is reported in another way.
        assertEquals(Set.of("fantasy:x", "fantasy:y", "fantasy:z"), loaded.errors().stream()
                .filter(e -> e.getMessage().endsWith("lead back to it")).map(DefinitionException::source).collect(java.util.stream.Collectors.toSet()));

        // Gates are written in a fixed order, riding before bond_items, whatever order the set
        // holds.
        assertEquals("earn/riding+bond_items", EarnLetter.name(Set.of(QuestGate.BOND_ITEMS, QuestGate.RIDING)));
        assertEquals(Optional.of(EnumSet.of(QuestGate.RIDING, QuestGate.BOND_ITEMS)), EarnLetter.gates("earn/riding+bond_items"));
        // Only that exact order parses back, and reversed, repeated or empty gate names give
        // empty.
        assertEquals(Optional.empty(), EarnLetter.gates("earn/bond_items+riding"));
        assertEquals(Optional.empty(), EarnLetter.gates("earn/riding+riding"));
        assertEquals(Optional.empty(), EarnLetter.gates("earn/riding+"));
        assertEquals(Optional.empty(), EarnLetter.gates("earn/"));
        // A letter name needs at least one gate.
        assertThrows(IllegalArgumentException.class, () -> EarnLetter.name(Set.of()));
    }
}
