package com.galvomex.fantasy.mount.client.container;

import com.galvomex.fantasy.mount.core.Mountable;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.ContainerType;
import net.minecraft.inventory.container.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Container slots run in this order: 0 saddle, 1 armor, 2..28 player main inventory, 29..37
 * hotbar.
 */
public class MountInventoryContainer extends Container {
    private final IInventory horseInventory;
    private final Mountable mount;

    public MountInventoryContainer(int id, PlayerInventory playerInventory, IInventory horseInventory, final Mountable mount) {
        super((ContainerType<?>)null, id);
        this.horseInventory = horseInventory;
        this.mount = mount;
        final int i = 3;
        horseInventory.func_174889_b(playerInventory.field_70458_d);
        // Shifts the main inventory rows up 18 pixels, so the first row sits at y 84.
        int j = -18;
        this.func_75146_a(new Slot(horseInventory, 0, 8, 18) {
            /**
             * Check if the stack is allowed to be placed in this slot, used for armor slots as well as horse saddles
             * and wolf armor
             */
            public boolean func_75214_a(ItemStack stack) {
                // Accepts this one item type only while the slot is empty and the mount allows it.
                return stack.func_77973_b() == Items.field_151141_av && !this.func_75216_d() && mount.func_230264_L__();
            }

            @OnlyIn(Dist.CLIENT)
            public boolean func_111238_b() {
                return mount.func_230264_L__();
            }
        });

        this.func_75146_a(new Slot(horseInventory, 1, 8, 36) {
            /**
             * Check if the stack is allowed to be placed in this slot, used for armor slots as well as horse saddles
             * and wolf armor
             */
            public boolean func_75214_a(ItemStack stack) {
                return mount.isArmor(stack);
            }

            @OnlyIn(Dist.CLIENT)
            public boolean func_111238_b() {
                return mount.canEquipItems();
            }

            // The armor slot holds a single item.
            public int func_75219_a() {
                return 1;
            }
        });

        for(int i1 = 0; i1 < 3; ++i1) {
            for(int k1 = 0; k1 < 9; ++k1) {
                // Player slots 9..35. For example, row 1, column 2 is player slot 20, drawn at x
                // 44, y 102.
                this.func_75146_a(new Slot(playerInventory, k1 + i1 * 9 + 9, 8 + k1 * 18, 102 + i1 * 18 + j));
            }
        }

        for(int j1 = 0; j1 < 9; ++j1) {
            // The hotbar is player slots 0..8, drawn on the bottom row at y 142.
            this.func_75146_a(new Slot(playerInventory, j1, 8 + j1 * 18, 142));
        }
    }

    /**
     * Determines whether supplied player can use this container
     */
    public boolean func_75145_c(PlayerEntity playerIn) {
        // Usable only while the inventory permits it, the mount is alive and the player is closer
        // than 8.
        return this.horseInventory.func_70300_a(playerIn) && this.mount.isAlive() && !(this.mount.getDistance(playerIn) >= 8.0F);
    }

    /**
     * Handle when the stack in slot {@code index} is shift-clicked. Normally this moves the contents of the slot
     * specified by index from one of the player inventory and hotbar into the other, or between the armor slots and the
     * player inventory. Returns a ItemStack containing the contents of the slot, or an empty ItemStack if the inventory
     * is full
     */
    public ItemStack func_82846_b(PlayerEntity playerIn, int index) {
        ItemStack itemstack = ItemStack.field_190927_a;
        Slot slot = this.field_75151_b.get(index);
        if (slot != null && slot.func_75216_d()) {
            ItemStack itemstack1 = slot.func_75211_c();
            // The copy keeps the pre-move contents for the return value, because the merges below
            // shrink itemstack1 in place.
            itemstack = itemstack1.func_77946_l();
            // The index arithmetic treats the first i container slots as the mount's.
            int i = this.horseInventory.func_70302_i_();
            if (index < i) {
                // Moving out of the mount fills player slots from the end.
                if (!this.func_75135_a(itemstack1, i, this.field_75151_b.size(), true)) {
                    return ItemStack.field_190927_a;
                }
            } else if (this.func_75139_a(1).func_75214_a(itemstack1) && !this.func_75139_a(1).func_75216_d()) {
                if (!this.func_75135_a(itemstack1, 1, 2, false)) {
                    return ItemStack.field_190927_a;
                }
            } else if (this.func_75139_a(0).func_75214_a(itemstack1)) {
                if (!this.func_75135_a(itemstack1, 0, 1, false)) {
                    return ItemStack.field_190927_a;
                }
            } else if (i <= 2 || !this.func_75135_a(itemstack1, 2, i, false)) {
                // With i = 2: j = 29 and k = 38. Hotbar indices 29..37 move into the main
                // inventory at 2..28, and main inventory indices move into the hotbar.
                int j = i + 27;
                int k = j + 9;
                if (index >= j && index < k) {
                    if (!this.func_75135_a(itemstack1, i, j, false)) {
                        return ItemStack.field_190927_a;
                    }
                } else if (index >= i && index < j) {
                    if (!this.func_75135_a(itemstack1, j, k, false)) {
                        return ItemStack.field_190927_a;
                    }
                } else if (!this.func_75135_a(itemstack1, j, j, false)) {
                    return ItemStack.field_190927_a;
                }

                return ItemStack.field_190927_a;
            }

            // A fully moved stack clears the slot. A partial move only marks the slot changed.
            if (itemstack1.func_190926_b()) {
                slot.func_75215_d(ItemStack.field_190927_a);
            } else {
                slot.func_75218_e();
            }
        }

        return itemstack;
    }

    /**
     * Called when the container is closed.
     */
    public void func_75134_a(PlayerEntity playerIn) {
        // The base close runs first, then the mount inventory is told the player left.
        super.func_75134_a(playerIn);
        this.horseInventory.func_174886_c(playerIn);
    }
}
