package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.client.gui.QuestText;
import com.galvomex.fantasy.client.gui.theme.Themes;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.quest.QuestBook;
import com.galvomex.fantasy.entity.QuestNpc;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_909;

/** Draws a Quest NPC as a player model with a brimmed band about the head, skinned by its speaker.*/
public final class QuestNpcRenderer extends class_909<QuestNpc, QuestNpcRenderState, class_572<QuestNpcRenderState>>
{
    /**
     * 128 wide so the brim fits beside the player layout: its 14×1×14 box spans 56 texels from u
     * 64, ending at 120.
     */
    static final int TEXTURE_WIDTH = 128;

    static final int TEXTURE_HEIGHT = 64;

    /** Cached answers to whether a texture resource exists.*/
    private static final Map<class_2960, Boolean> EXISTS = new HashMap<>();

    /** The theme reload count the cache was filled under.*/
    private static int reloads = -1;

    public QuestNpcRenderer(class_5617.class_5618 context)
    {
        super(context, new class_572<>(bakeRoot()), 0.5f);
    }

    /** The vanilla player mesh plus a brim on the head part.*/
    static class_630 bakeRoot()
    {
        class_5609 mesh = class_591.method_32028(class_5605.field_27715, false);
        class_5610 head = mesh.method_32111().method_32116("head");
        // A 14-wide, 1-thick plate from -7 to 7 across the head, textured from u 64, v 0.
        head.method_32117("brim", class_5606.method_32108()
            .method_32101(64, 0).method_32097(-7f, -6.5f, -7f, 14f, 1f, 14f), class_5603.field_27701);
        return class_5607.method_32110(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT).method_32109();
    }

    /** The speaker's skin if it exists, else the narrator's, else the first one named, else a texture path derived
     *  from the speaker id, or the missing texture when there is no speaker.*/
    static class_2960 texture(Optional<Id> speaker)
    {
        QuestBook book = QuestText.book();
        Optional<class_2960> own = speaker.flatMap(book::speaker)
            .map(s -> Lookup.identifier(s.skinTexture()));
        if(own.filter(QuestNpcRenderer::exists).isPresent())
        {
            return own.get();
        }

        Optional<class_2960> narrator = book.narrator().map(s -> Lookup.identifier(s.skinTexture()));
        if(narrator.filter(QuestNpcRenderer::exists).isPresent())
        {
            return narrator.get();
        }
        // Missing skins still win over the derived path: own id, then narrator, then, for a
        // speaker path "smith", textures/entity/quest_npc/smith.png in its namespace.
        return own.or(() -> narrator).orElseGet(() -> Lookup.identifier(speaker.map(id -> new Id(
                id.namespace(), "textures/entity/quest_npc/" + id.path() + ".png"))
            .orElse(Id.fantasy("textures/entity/quest_npc/missing.png"))));
    }

    /** Whether the texture resource exists, cached until the next theme reload.*/
    private static boolean exists(class_2960 texture)
    {
        if(reloads != Themes.reloads())
        {
            EXISTS.clear();
            reloads = Themes.reloads();
        }
        // Misses are cached too, so an absent skin is not looked up every frame.
        return EXISTS.computeIfAbsent(texture, id -> class_310.method_1551().method_1478().method_14486(id).isPresent())
            .booleanValue();
    }

    /** Forgets the cached texture answers.*/
    public static void clearTextures()
    {
        // Leaves the reload count unchanged; the next lookup simply refills the cache.
        EXISTS.clear();
    }

    @Override
    public QuestNpcRenderState method_55269()
    {
        return new QuestNpcRenderState();
    }

    @Override
    public void method_62366(QuestNpc npc, QuestNpcRenderState state, float partialTick)
    {
        super.method_62366(npc, state, partialTick);
        // Resolved on every extraction; the existence cache keeps this cheap.
        state.texture = texture(npc.speaker());
    }

    @Override
    public class_2960 method_3885(QuestNpcRenderState state)
    {
        return state.texture;
    }

    /**
     * Hands the quest NPC and its state on to method_62366.
     */
    public void method_62355(QuestNpc entity, QuestNpcRenderState state, float partialTick)
    {
        this.method_62366(entity, state, partialTick);
    }

    @Override
    public void method_62354(QuestNpc entity, QuestNpcRenderState state, float partialTick)
    {
        this.method_62366(entity, state, partialTick);
    }

    protected float method_55831(class_10017 state)
    {
        return super.method_55832((QuestNpcRenderState)state);
    }
}
