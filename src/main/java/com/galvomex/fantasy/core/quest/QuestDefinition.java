package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * One quest as read from its data file.
 *
 * <p>A quest whose trigger names the giver must have a giver; {@link #parse} checks that.
 */
public record QuestDefinition(Id id,Optional<Id> giver,Optional<Id> chain,
                                QuestTrigger trigger,List<Id> requires,Optional<Id> icon,
                                int sort,QuestWhere.Biomes biomes,List<QuestStage> stages,
                                List<QuestReward> rewards,Map<String,Conversation> dialogue){

    /**
     * Files are read only at this schema; parse rejects any other value with a message naming both
     * numbers instead of misreading a newer layout.
     */
    public static final int SCHEMA=1;
    public static final int MAX_STAGES=32;
    public static final int MAX_REWARDS=16;
    public static final int MAX_REQUIRES=16;
    public static final int MAX_BIOMES=64;
    public static final int MAX_DIALOGUES=64;
    public static final int MAX_ID_LENGTH=128;

    /**
     * Names of the conversations held when the quest starts and when it is complete.
     */
    public static final String START="start";
    public static final String COMPLETE="complete";

    /**
     * @param stages     ordered; at least one.
     * @param dialogue   conversations by name, in file order
     */
    public QuestDefinition {
        Objects.requireNonNull(id,"id");
        Objects.requireNonNull(giver,"giver");
        Objects.requireNonNull(chain,"chain");
        Objects.requireNonNull(trigger,"trigger");
        // List.copyOf refuses a null list or a null element, so requires, stages and rewards are
        // never null, and they stay unmodifiable.
        requires=List.copyOf(requires);
        Objects.requireNonNull(icon,"icon");
        Objects.requireNonNull(biomes,"biomes");
        stages=List.copyOf(stages);
        rewards=List.copyOf(rewards);
        // The LinkedHashMap copy keeps the caller's order, as the @param promises; the wrapper
        // stops later changes through this record.
        dialogue=Collections.unmodifiableMap(new LinkedHashMap<>(dialogue));
        // This check runs on the copy, so a caller can't empty the list afterwards.
        if(stages.isEmpty())throw new IllegalArgumentException("a quest has at least one stage");
    }

    /**
     * This throws for an index out of range; use indexOf first and check for -1.
     */
    public QuestStage stage(int index){return stages.get(index);}

    /** Stages count from 0; -1 when no stage has this id. */
    public int indexOf(String stage){
        for(int i=0;i<stages.size();i++)if(stages.get(i).id().equals(stage))return i;
        return -1;
    }

    /**
     * A conversation by name: the quest's own first, otherwise one built by {@link EarnLetter}.
     */
    public Optional<Conversation> conversation(String name){
        Optional<Conversation> mine=ownConversation(name);
        if(mine.isPresent())return mine;
        return EarnLetter.gates(name).flatMap(gates->EarnLetter.conversation(this,gates));
    }

    /** Only what this file holds. */
    public Optional<Conversation> ownConversation(String name){
        return Optional.ofNullable(dialogue.get(name));
    }

    /**
     * @return the conversations a player who has reached <code>stage</code> can hold, in order.
     */
    public List<String> conversationsReached(int stage,boolean complete){
        Set<String> names=new LinkedHashSet<>();//a set, since several stages may name the same conversation
        if(dialogue.containsKey(START))names.add(START);
        // Stages past the end are clamped and a completed quest covers them all. With 3 stages,
        // stage 1 gives stages 0..1 and stage 5 gives 0..2; a negative stage gives only START.
        int last=complete?stages.size()-1:Math.min(stage,stages.size()-1);
        // Names missing from dialogue are dropped; parse rejects them, but the constructor lets
        // them through.
        for(int i=0;i<=last;i++)stages.get(i).dialogue().filter(dialogue::containsKey).ifPresent(names::add);
        if(complete&&dialogue.containsKey(COMPLETE))names.add(COMPLETE);
        return List.copyOf(names);
    }

    /** The listed biomes, or the giver's spawn tag when the quest's default is used. */
    public List<IdRef> biomeList(){
        if(biomes instanceof QuestWhere.Biomes.Listed listed)return listed.biomes();
        // Under the quest's default with no giver there is no biome at all.
        if(biomes instanceof QuestWhere.Biomes.Quest&&giver.isPresent())return List.of(IdRef.tag(spawnTag(giver.get())));
        return List.of();
    }

    /** A mount's spawn-biome tag. */
    public static Id spawnTag(Id mount){return Id.of(mount.namespace(),"spawns/"+mount.path());}

    /**
     * @return the quests this quest must wait for: its requires plus the trigger's quest, if any.
     */
    public Set<Id> prerequisites(){
        // Requires come first in file order; a trigger quest that is also required appears once.
        Set<Id> all=new LinkedHashSet<>(requires);
        trigger.quest().ifPresent(all::add);
        return all;
    }

    public static QuestDefinition parse(Id id,JsonElement json){return parse(id,json,Optional.empty());}

    /**
     * @param narrator passed on to every conversation this reads
     */
    public static QuestDefinition parse(Id id,JsonElement json,Optional<Id> narrator){
        JsonObjectReader r=JsonObjectReader.root(json,id.toString());
        // Values between SCHEMA and 1000 get past the range check so the next line can give the
        // version message.
        int schema=r.integer("schema",SCHEMA,SCHEMA,1000);
        if(schema!=SCHEMA)throw r.error("schema","this version reads schema "+SCHEMA+", not "+schema);
        // The id is checked here, before anything else in the body is read.
        if(id.toString().length()>MAX_ID_LENGTH)throw r.error(null,"the quest's id is longer than "+MAX_ID_LENGTH+" characters");
        Optional<Id> giver=r.optionalId("giver","fantasy");
        Optional<Id> chain=r.optionalId("chain","fantasy");
        QuestTrigger trigger=r.optionalObject("trigger").map(QuestTrigger::read).orElse(QuestTrigger.NONE);
        //a trigger that names the giver needs the quest to have one
        if((trigger.type()==QuestTrigger.Type.DISCOVER||trigger.type()==QuestTrigger.Type.TAME)
            &&trigger.mount()instanceof QuestWhere.MountRef.Giver&&giver.isEmpty())
            throw r.error("trigger.mount","names the giver, but the quest has none (set giver, or a mount, or \"any\")");
        List<Id> requires=new ArrayList<>();
        List<String> requireNames=r.stringList("requires");
        if(requireNames.size()>MAX_REQUIRES)throw r.error("requires","lists more than "+MAX_REQUIRES);
        for(int i=0;i<requireNames.size();i++)try{
            Id required=Id.parse(requireNames.get(i),"fantasy");
            if(required.equals(id))throw r.error("requires["+i+"]","a quest can't require itself");
            requires.add(required);
        }catch(IllegalArgumentException e){throw r.error("requires["+i+"]",e.getMessage());}
        Optional<Id> icon=r.optionalId("icon","minecraft");
        int sort=r.integer("sort",0,-10000,10000);
        QuestWhere.Biomes biomes=QuestWhere.readBiomes(r,QuestWhere.Biomes.QUEST);
        List<QuestStage> stages=r.objectList("stages",QuestStage::read);
        if(stages.isEmpty()||stages.size()>MAX_STAGES)throw r.error("stages","must hold 1 to "+MAX_STAGES+" stages");
        Set<String> stageIds=new HashSet<>();
        // Stage ids are unique, so indexOf's first match is the only match.
        for(int i=0;i<stages.size();i++)if(!stageIds.add(stages.get(i).id()))
            throw r.error("stages["+i+"].id","\""+stages.get(i).id()+"\" is used twice");
        List<QuestReward> rewards=r.objectList("rewards",QuestReward::read);
        if(rewards.size()>MAX_REWARDS)throw r.error("rewards","lists more than "+MAX_REWARDS);
        Map<String,Conversation> dialogue=r.objectMap("dialogue",c->Conversation.read(c,narrator));
        if(dialogue.size()>MAX_DIALOGUES)throw r.error("dialogue","holds more than "+MAX_DIALOGUES+" conversations");
        // This is the same name rule readName applies.
        for(String name:dialogue.keySet())if(!name.matches("[a-z0-9_]{1,32}"))
            throw r.error("dialogue."+name,"a conversation's name is 1 to 32 of a-z 0-9 _");
        // Every stage's conversation must exist, so for a parsed quest conversationsReached never
        // drops a name.
        for(int i=0;i<stages.size();i++){
            Optional<String> named=stages.get(i).dialogue();
            if(named.isPresent()&&!dialogue.containsKey(named.get()))
                throw r.error("stages["+i+"].dialogue","names \""+named.get()+"\", which dialogue doesn't hold");
        }
        r.finish();
        return new QuestDefinition(id,giver,chain,trigger,requires,icon,sort,biomes,stages,rewards,dialogue);
    }

    static String readName(JsonObjectReader r,String key){
        String name=r.string(key);
        if(!name.matches("[a-z0-9_]{1,32}"))throw r.error(key,"must be 1 to 32 of a-z 0-9 _ but was \""+name+"\"");
        return name;
    }
}
