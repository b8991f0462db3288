/*
 * Makes a horse move toward its owner while the owner holds a GoldenWhistle in either hand, stays
 * within a minimum and maximum distance, and a chain of horse checks passes. The horse teleports
 * next to the owner when it is 12 or more blocks away. func_75250_a looks up the owner from the
 * horse's UUID and caches it, then defers to func_75253_b, which runs canExecute and the distance
 * check and stores the canExecute result in running. func_75249_e zeroes the water path cost,
 * func_75251_c restores it and stops the navigator, and func_75246_d re-plans every 10 ticks.
 * Because enabled starts false, nothing runs until setEnabled(true).
 */
package com.galvomex.fantasy.mount.entity.ai.goal;

import com.galvomex.fantasy.mount.item.GoldenWhistle;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.block.BlockState;
import net.minecraft.block.LeavesBlock;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.goal.Goal;
import net.minecraft.entity.passive.horse.AbstractHorseEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.pathfinding.FlyingPathNavigator;
import net.minecraft.pathfinding.GroundPathNavigator;
import net.minecraft.pathfinding.PathNavigator;
import net.minecraft.pathfinding.PathNodeType;
import net.minecraft.pathfinding.WalkNodeProcessor;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class FollowHorseOwnerGoal extends Goal {
    private AbstractHorseEntity horseEntity;
    private LivingEntity owner;
    private PathNavigator navigator;
    private World world;
    /**
     * Speed passed to the navigator on every re-plan.
     */
    private final double followSpeed;
    /**
     * Tick countdown to the next re-plan; reset to 10 each time it reaches zero or below.
     */
    private int timeToRecalcPath;
    private final float maxDist;
    private final float minDist;
    /**
     * Water cost saved by func_75249_e so func_75251_c can put it back.
     */
    private float oldWaterCost;
    private final boolean teleportToLeaves;
    /**
     * Defaults to false, and canExecute clears it on two horse states, so the caller must turn it
     * back on.
     */
    private boolean enabled;
    /**
     * Result of the last canExecute call, without the distance check.
     */
    private boolean running;

    private Deregister deregister;
    private Predicate<FollowHorseOwnerGoal> predicate;

    
    /**
     * Passes a null predicate, which adds no extra start condition.
     */
    public FollowHorseOwnerGoal(AbstractHorseEntity horseEntity, double speed, float minDist, float maxDist, boolean teleportToLeaves, Deregister deregister) {
        this (horseEntity, speed, minDist, maxDist, teleportToLeaves, deregister, null);
    }

    /**
     * setHorseEntity runs first, so an unsupported navigator throws IllegalArgumentException
     * before any field is set.
     */
    public FollowHorseOwnerGoal(AbstractHorseEntity horseEntity, double speed, float minDist, float maxDist, boolean teleportToLeaves, Deregister deregister, Predicate<FollowHorseOwnerGoal> predicate) {
        setHorseEntity(horseEntity);
        this.followSpeed = speed;
        this.minDist = minDist;
        this.maxDist = maxDist;
        this.teleportToLeaves = teleportToLeaves;
        this.deregister = deregister;
        this.predicate = predicate;
        this.func_220684_a(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }


    @Override
    public boolean func_75250_a() {
        // With no owner UUID the goal never starts. A found owner is cached while alive, but a null
        // lookup leaves owner null, so the lookup is retried on the next call.
        UUID ownerUuid = horseEntity.func_184780_dh();
        if (ownerUuid == null)
            return false;
        if (owner == null || !owner.func_70089_S()) {
            owner = world.func_217371_b(ownerUuid);
        }
        return this.func_75253_b();
    }

    @Override
    public boolean func_75253_b() {
        running = canExecute();
        // Both sides are squared, which avoids a square root. With minDist 2 and maxDist 10, a
        // squared distance of 50 (about 7.07 blocks) lies between 4 and 100 and passes, while 150
        // fails.
        return running && this.horseEntity.func_70068_e(this.owner) <= (double) (this.maxDist * this.maxDist)
                && this.horseEntity.func_70068_e(this.owner) >= (double) (this.minDist * this.minDist);
    }

    protected boolean canExecute() {
        if (!enabled)
            return false;
        // Checked before any call on owner, which can still be null after a failed lookup.
        if (owner == null)
            return false;
        if (owner.func_175149_v()) {
            return false;
        }
        // Unlike the plain false returns, this branch and the func_110205_ce branch also disable
        // the goal, so it stays off after the condition clears until setEnabled(true) is called.
        if (horseEntity.func_110167_bD()) {
            enabled = false;
            return false;
        }
        if (Objects.equals(horseEntity.func_184179_bs(), owner)) {   // is ridden by owner
            return false;
        }
        if (horseEntity.func_110205_ce()) {
            enabled = false;
            return false;
        }
        if (horseEntity.func_110209_cd()) {
            return false;
        }
        // The main hand is checked first, and the off hand is read only when the main hand is
        // empty or holds something other than a whistle.
        ItemStack heldStack = owner.func_184586_b(Hand.MAIN_HAND);
        if (heldStack.equals(ItemStack.field_190927_a) || !(heldStack.func_77973_b() instanceof GoldenWhistle)) {
            heldStack = owner.func_184586_b(Hand.OFF_HAND);
        }
        if (heldStack.equals(ItemStack.field_190927_a) || !(heldStack.func_77973_b() instanceof GoldenWhistle)) {
            return false;
        }
        return predicate == null || predicate.test(this);
    }

    @Override
    public void func_75249_e() {
        this.timeToRecalcPath = 0;
        // The current cost is saved before it is set to zero, so the cost can be restored once the
        // goal ends.
        this.oldWaterCost = this.horseEntity.func_184643_a(PathNodeType.WATER);
        this.horseEntity.func_184644_a(PathNodeType.WATER, 0.0F);
    }

    @Override
    public void func_75251_c() {
        this.navigator.func_75499_g();
        this.horseEntity.func_184644_a(PathNodeType.WATER, this.oldWaterCost);
    }

    @Override
    public void func_75246_d() {
        this.horseEntity.func_70671_ap().func_75651_a(this.owner, 10.0F, (float) this.horseEntity.func_70646_bf());
        // func_75249_e sets the counter to 0, so the first tick drops it to -1 and re-plans at
        // once. After that it re-plans every 10 ticks.
        if (--this.timeToRecalcPath <= 0) {
            this.timeToRecalcPath = 10;
            // These early returns also skip the func_213390_a call at the end of the block.
            if (this.horseEntity.func_110167_bD())
                return;
            if (this.horseEntity.func_184218_aH())
                return;
            // 144 is 12 squared, so the horse teleports at 12 blocks or more, whatever maxDist is.
            if (this.horseEntity.func_70068_e(this.owner) >= 144.0D) {
                this.tryToTeleportNearEntity();
            } else {
                this.navigator.func_75497_a(this.owner, this.followSpeed);
            }
            horseEntity.func_213390_a(horseEntity.func_233580_cy_(), -1);
        }
    }

    private void tryToTeleportNearEntity() {
        BlockPos blockpos = this.owner.func_233580_cy_();
        // Up to 10 random spots within ±3 on x and z and ±1 on y. If all of them fail, the horse
        // stays put and tries again on the next re-plan 10 ticks later.
        for (int i = 0; i < 10; ++i) {
            int j = this.getRandomNumber(-3, 3);
            int k = this.getRandomNumber(-1, 1);
            int l = this.getRandomNumber(-3, 3);
            boolean flag = this.tryToTeleportToLocation(blockpos.func_177958_n() + j, blockpos.func_177956_o() + k, blockpos.func_177952_p() + l);
            if (flag) {
                return;
            }
        }
    }

    private boolean tryToTeleportToLocation(int x, int y, int z) {
        // Rejects spots under 2 blocks from the owner on both x and z. With the owner at x 10.5, z
        // 20.5, the spot (11, 21) is rejected, while (13, 21) goes on to the block checks.
        if (Math.abs((double) x - this.owner.func_226277_ct_()) < 2.0D && Math.abs((double) z - this.owner.func_226281_cx_()) < 2.0D) {
            return false;
        } else if (!this.isTeleportFriendlyBlock(new BlockPos(x, y, z))) {
            return false;
        } else {
            // Adding 0.5 centres the horse on the block, and its current yaw and pitch are kept.
            this.horseEntity.func_70012_b(x + 0.5D, y, z + 0.5D, this.horseEntity.field_70177_z, this.horseEntity.field_70125_A);
            this.navigator.func_75499_g();
            return true;
        }
    }

    private boolean isTeleportFriendlyBlock(BlockPos pos) {
        // The spot must be WALKABLE, the block below must not be leaves unless teleportToLeaves is
        // set, and the horse's bounding box, shifted by the offset from its current block to the
        // target, must pass the world's func_226665_a__ test.
        PathNodeType pathnodetype = WalkNodeProcessor.func_237231_a_(this.world, pos.func_239590_i_());
        if (pathnodetype != PathNodeType.WALKABLE) {
            return false;
        } else {
            BlockState blockstate = this.world.func_180495_p(pos.func_177977_b());
            if (!this.teleportToLeaves && blockstate.func_177230_c() instanceof LeavesBlock) {
                return false;
            } else {
                BlockPos blockpos = pos.func_177973_b(this.horseEntity.func_233580_cy_());
                return this.world.func_226665_a__(this.horseEntity, this.horseEntity.func_174813_aQ().func_186670_a(blockpos));
            }
        }
    }

    /**
     * Both ends are inclusive. For (-3, 3) this is nextInt(7) - 3, which gives -3 to 3.
     */
    private int getRandomNumber(int min, int max) {
        return this.horseEntity.func_70681_au().nextInt(max - min + 1) + min;
    }


    /**
     * The navigator and world are cached here, so calling this later also switches the goal to the
     * new horse's navigator and world.
     */
    public void setHorseEntity(AbstractHorseEntity horseEntity) {
        if (!(horseEntity.func_70661_as() instanceof GroundPathNavigator) && !(horseEntity.func_70661_as() instanceof FlyingPathNavigator)) {
            throw new IllegalArgumentException("Unsupported mob type for FollowOwnerGoal");
        } else {
            this.horseEntity = horseEntity;
            this.navigator = horseEntity.func_70661_as();
            this.world = horseEntity.field_70170_p;
        }
    }

    public AbstractHorseEntity getHorseEntity() {
        return this.horseEntity;
    }

    /**
     * A preset owner is kept by func_75250_a unless it is null or fails func_70089_S, in which
     * case the UUID lookup replaces it.
     */
    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRunning() {
        return running;
    }

    public interface Deregister {
        boolean deregister(FollowHorseOwnerGoal goal);
    }
    
    /**
     * Hands this goal to the callback given at construction, and returns false when there is none.
     */
    public boolean deregister() {
        if (deregister != null)
            return deregister.deregister(this);
        return false;
    }
}
