/*
 * Builds and plays a sound through fluent setters that each store one setting and return the same
 * builder. One of the play overloads then finishes the job. Each play call first checks its
 * target, the sound and the category, then draws volume and pitch from the target world's random
 * source. Volume and pitch are each stored as a base value plus a variation, and randomize spreads
 * the value only when that variation is positive.
 */
package com.galvomex.fantasy.sound;

import com.galvomex.fantasy.core.util.Assert;
import com.mojang.datafixers.util.Pair;

import java.util.Random;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IWorld;

public class SoundBuilder {

    private SoundEvent sound;
    private PlayerEntity player;

    public static SoundBuilder create(SoundEvent sound) {
        return new SoundBuilder(sound);
    }


    private SoundCategory category = SoundCategory.NEUTRAL;
    private BlockPos pos;
    /**
     * The second element is the variation; -1 turns randomisation off, so by default the sound
     * plays at exactly 1.
     */
    private Pair<Float, Float> volume = Pair.of(1F, -1F);
    private Pair<Float, Float> pitch = Pair.of(1F, -1F);

    public SoundBuilder(SoundEvent sound) {
        this.sound = sound;
    }

    public SoundBuilder sound(SoundEvent sound) {
        this.sound = sound;
        return this;
    }

    public SoundBuilder player(PlayerEntity player) {
        this.player = player;
        return this;
    }

    public SoundBuilder pos(double x, double y, double z) {
        return pos(new BlockPos(x, y, z));
    }

    public SoundBuilder pos(BlockPos pos) {
        this.pos = pos;
        return this;
    }

    public SoundBuilder pos(Entity entity) {
        this.pos = entity.func_233580_cy_();
        return this;
    }

    public SoundBuilder category(SoundCategory category) {
        this.category = category;
        return this;
    }

    /**
     * Keeps the current variation and replaces only the base value.
     */
    public SoundBuilder volume(float volume) {
        this.volume = Pair.of(volume, this.volume.getSecond());
        return this;
    }

    public SoundBuilder volume(float volume, float variation) {
        this.volume = Pair.of(volume, variation);
        return this;
    }

    public SoundBuilder pitch(float pitch) {
        this.pitch = Pair.of(pitch, this.pitch.getSecond());
        return this;
    }

    public SoundBuilder pitch(float pitch, float variation) {
        this.pitch = Pair.of(pitch, variation);
        return this;
    }

    /**
     * Only this overload uses the player, pos and category fields; volume and pitch each take
     * their own random draws.
     */
    public void play(IWorld world) {
        this.validateBuilder(world);
        world.func_184133_a(this.player, this.pos, this.sound, this.category, this.getVolume(world.func_201674_k()), this.getPitch(world.func_201674_k()));
    }

    /**
     * Plays from the entity itself, so the pos, player and category settings have no effect here.
     */
    public void play(Entity entity) {
        this.validateBuilder(entity);
        entity.func_184185_a(this.sound, this.getVolume(entity.field_70170_p.func_201674_k()), this.getPitch(entity.field_70170_p.func_201674_k()));
    }

    public void play(PlayerEntity player) {
        this.validateBuilder(player);
        player.func_184185_a(this.sound, this.getVolume(player.field_70170_p.func_201674_k()), this.getPitch(player.field_70170_p.func_201674_k()));
    }


    protected void validateBuilder(Object caller) {
        Assert.notNull(caller, "Caller cannot be null when playing sound");
        Assert.notNull(this.sound, "Sound event cannot be null");
        Assert.notNull(this.category, "Sound category cannot be null");
    }

    protected float getPitch(Random rand) {
        return randomize(this.pitch, rand);
    }

    protected float getVolume(Random rand) {
        return randomize(this.volume, rand);
    }

    protected float randomize(Pair<Float, Float> param, Random rand) {
        float value = param.getFirst();
        float variation = param.getSecond();

        // With base 1.0, variation 0.2 and draws 0.7 and 0.2, the result is 1.0 + 0.5 × 0.2 = 1.1.
        // The difference of two draws lies between -1 and 1, so the result stays within base ±
        // variation and clusters near the base.
        if (variation > 0) {
            value += (rand.nextFloat() - rand.nextFloat()) * variation;
        }

        return value;
    }
}
