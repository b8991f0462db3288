package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;

/**
 * The lang keys a quest renders to, derived from its ids so a translation follows the id
 * rather than where the text is stored.
 */
public final class QuestKeys{
    private QuestKeys(){}

    public static final int MAX_KEY_LENGTH=256;

    //the namespace and each path segment become dotted key segments
    public static String base(Id quest){return"quest."+quest.namespace()+"."+quest.path().replace('/','.');}

    public static String title(Id quest){return base(quest)+".title";}

    public static String summary(Id quest){return base(quest)+".summary";}

    public static String stageTitle(Id quest,String stage){return base(quest)+".stage."+stage+".title";}

    public static String stageText(Id quest,String stage){return base(quest)+".stage."+stage+".text";}

    public static String objective(Id quest,String stage,String objective){
        return base(quest)+".objective."+stage+"."+objective;
    }

    public static String riddle(Id quest,String stage,String objective){return objective(quest,stage,objective)+".riddle";}

    public static String hint(Id quest,String stage,String objective){return objective(quest,stage,objective)+".hint";}

    /**
     * The line's own key if it has one, otherwise one derived from the conversation name and index.
     *
     * @param name the conversation the line belongs to
     */
    public static String line(Id quest,String name,int index,Conversation.Line line){
        // A line's own key is used exactly as given, with no quest prefix. Derived keys follow the
        // line's index, so reordering lines moves their translations.
        return line.key().orElse(base(quest)+".dialogue."+name.replace('/','.')+"."+index);
    }

    /**
     * The quest_speaker prefix keeps a speaker's keys apart from a quest with the same id.
     */
    public static String speaker(Id speaker){return"quest_speaker."+speaker.namespace()+"."+speaker.path().replace('/','.');}

    public static String speakerTitle(Id speaker){return speaker(speaker)+".title";}

    public static String speakerCall(Id speaker){return speaker(speaker)+".call";}

    /** The heading of a quest chain. */
    public static String chainTitle(Id chain){return"quest_chain."+chain.namespace()+"."+chain.path().replace('/','.');}

    /** A boss's given name. */
    public static String boss(Id name){return"boss."+name.namespace()+"."+name.path().replace('/','.');}
}
