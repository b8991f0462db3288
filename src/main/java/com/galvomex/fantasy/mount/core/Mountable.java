/*
 * Defines the contract for a rideable mount that carries an inventory. Through its parent
 * interfaces it listens for inventory changes, acts as a jumping mount and can be equipped. It
 * also groups the hooks for inventory, taming, breeding, temper, riding and save/load in one type.
 * Several default methods only forward a call made under one name to an abstract method. An
 * implementor therefore writes the logic once, in feed, interactWithMount, updateEquipSlot or
 * hasChestItem, and the forwarding stays shared.
 */
package com.galvomex.fantasy.mount.core;

import com.galvomex.fantasy.mount.network.play.OpenMountWindowMessage;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.SoundType;
import net.minecraft.entity.AgeableEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.IEquipable;
import net.minecraft.entity.IJumpingMount;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.passive.horse.AbstractHorseEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.IInventoryChangedListener;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public interface Mountable extends IInventoryChangedListener, IJumpingMount, IEquipable {

    void initChest();

    DataParameter<Byte> createStatusParam();

    DataParameter<Optional<UUID>> createOwnerIdParam();

    void setTamed(boolean tamed);

    boolean isBreeding();

    void setBreeding(boolean breeding);

    boolean canEquipItems();

    /**
     * The parameter is marked nullable, so implementations must accept null here.
     */
    void setEquipSlot(@Nullable SoundCategory equipSlot);

    void updateEquipSlot();

    /**
     * The default inventory has two slots; an implementor that needs more slots can override this
     * method.
     */
    public default int getInventorySize() {
        return 2;
    }

    /**
     * Reports the result of hasChestItem, so chest state has a single source of truth in the
     * implementor.
     */
    default boolean func_230277_fr_() {
        return hasChestItem();
    }

    boolean hasChestItem();

    boolean replaceItemInInventory(int inventorySlot, ItemStack itemStackIn);

    boolean isSaddled();

    /**
     * Callers must handle a null result.
     */
    @Nullable
    Vector3d func_234236_a_(Vector3d relative, LivingEntity livingEntity);

    Vector3d func_230268_c_(LivingEntity passenger);

    /**
     * The result may be null, so callers cannot assume an empty LazyOptional comes back.
     */
    @Nullable
    <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction facing);

    void mountTo(PlayerEntity player);

    MountSupport<?> getMountSupport();

    void openInventory(PlayerEntity player, LivingEntity mount, IInventory inventory);

    void handleOpenMountWindow(OpenMountWindowMessage openMountMessage);

    boolean isArmor(ItemStack itemStack);

    boolean isAlive();

    float getDistance(PlayerEntity player);

    ITextComponent getDisplayName();

    /**
     * Answers true for every implementor that does not override it.
     */
    default boolean func_230276_fq_() {
        return true;
    }

    /**
     * Delegates to updateEquipSlot, so the equip-slot refresh lives in one abstract method.
     */
    default void func_230275_fc_() {
        updateEquipSlot();
    }

    // -- Horse Entity

    void playJumpSound();

    float getModifiedMaxHealth();

    double getModifiedJumpStrength();

    double getModifiedMovementSpeed();

    void playGallopSound(SoundType type);

    void openGUI(PlayerEntity player);

    boolean isTame();

    boolean handleEating(PlayerEntity player, ItemStack itemstack);

    /**
     * Returns the result of feed unchanged for the same player and stack.
     */
    default ActionResultType func_241395_b_(final PlayerEntity player, final ItemStack itemstack) {
        return feed(player, itemstack);
    }

    ActionResultType feed(PlayerEntity player, ItemStack itemstack);

    /**
     * Routes the interaction to interactWithMount and returns that method's result as is.
     */
    default ActionResultType func_230254_b_(final PlayerEntity player, final Hand hand) {
        return interactWithMount(player, hand);
    }

    ActionResultType interactWithMount(PlayerEntity player, Hand hand);

    boolean isBreedingItem(ItemStack itemStack);

    void makeMad();

    SoundEvent getAngrySound();

    boolean setTamedBy(PlayerEntity player);

    Vector3d travelMount(Vector3d vec3d);

    void writeAdditional(CompoundNBT compound);

    void readAdditional(CompoundNBT compound);

    boolean canMate();

    void setOffspringAttributes(AgeableEntity ageableEntity, AbstractHorseEntity mount);

    boolean canBeSteered();

    void updatePassenger(Entity passenger);

    boolean isBeingRidden();

    int getTemper();

    /**
     * setTemper and increaseTemper take the same int parameter; increaseTemper also returns an int
     * to its caller.
     */
    void setTemper(int i);

    int increaseTemper(int i);

    int getMaxTemper();

}
