package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.Objects;
import java.util.Optional;

/**
 * What starts a quest.
 *
 * <ul>
 *   <li>{@code join} - joining the world.
 *   <li>{@code discover} - discovering a mount.
 *   <li>{@code tame} - taming a mount.
 *   <li>{@code quest} - completing the named quest.
 *   <li>{@code none} - no trigger; the quest is started some other way.
 * </ul>
 *
 * <p>{@code mount} applies to {@code discover} and {@code tame}: {@code giver} names the quest's giver, {@code any}
 * any mount at all, and otherwise a mount id.
 */
public record QuestTrigger(Type type, QuestWhere.MountRef mount, Optional<Id> quest) {

    /** How the quest is triggered. */
    public enum Type { JOIN, DISCOVER, TAME, QUEST, NONE }

    /** No trigger. */
    public static final QuestTrigger NONE = new QuestTrigger(Type.NONE, QuestWhere.MountRef.ANY, Optional.empty());

    /**
     * Only a quest trigger must name a quest. The constructor allows a quest on other types, but
     * read never sets one.
     */
    public QuestTrigger {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(mount, "mount");
        Objects.requireNonNull(quest, "quest");

        if (type == Type.QUEST && quest.isEmpty()) {
            throw new IllegalArgumentException("a quest trigger names its quest");
        }
    }

    /** Whether {@code mount} fulfils this trigger's mount reference, resolved against {@code giver}. */
    public boolean matchesMount(Id mount, Optional<Id> giver) {
        return this.mount.matches(mount, giver);
    }

    static QuestTrigger read(JsonObjectReader r) {
        // A null default makes a missing type detectable, so it can be reported as required.
        Type type = r.enumValue("type", Type.class, null);
        if (type == null) {
            throw r.error("type", "is required (join, discover, tame, quest or none)");
        }
        QuestTrigger trigger = switch (type) {
            case JOIN, NONE -> new QuestTrigger(type, QuestWhere.MountRef.ANY, Optional.empty());
            case DISCOVER, TAME -> new QuestTrigger(type,
                    QuestWhere.MountRef.parse(r, "mount", QuestWhere.MountRef.GIVER), Optional.empty());
            case QUEST -> new QuestTrigger(type, QuestWhere.MountRef.ANY,
                    Optional.of(r.id("quest", "fantasy")));
        };
        r.finish();
        return trigger;
    }
}
