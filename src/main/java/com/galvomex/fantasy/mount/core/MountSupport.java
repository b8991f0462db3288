/*
 * Rideable-mount behaviour for an AnimalEntity that also implements Mountable, which builds this
 * helper and passes many calls to it. The tame, saddled and breeding flags are bits of one synced
 * byte; the owner UUID sits in a second synced parameter. A chest Inventory keeps the saddle in
 * slot 0, then armor, then cargo. Several methods (createStatusParam, getInventorySize,
 * playGallopSound, isArmor, makeMad and others) call back into the entity, so the entity must
 * implement them itself; forwarding them back here would recurse. registerMountData must run
 * before any flag is read or written, because it defines both parameters' defaults and builds the
 * chest.
 */
package com.galvomex.fantasy.mount.core;

import com.galvomex.fantasy.mount.client.container.MountInventoryContainer;
import com.galvomex.fantasy.mount.client.gui.screen.MountInventoryScreen;
import com.galvomex.fantasy.mount.network.play.OpenMountWindowMessage;
import com.galvomex.fantasy.network.FantasyNetwork;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.block.SoundType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.AgeableEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.passive.horse.AbstractHorseEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Inventory;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.potion.Effects;
import net.minecraft.server.management.PreYggdrasilConverter;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.TransportationHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * The bound T extends AnimalEntity & Mountable is what makes every (Mountable) entity cast in this
 * class valid.
 */
public class MountSupport<T extends AnimalEntity & Mountable> implements Mountable {

    /**
     * The owning mount; all synced state is read and written through its data manager.
     */
    private T entity;
    /**
     * Slot 0 is the saddle and slot 1 the armor (see replaceItemInInventory); slots from 2 on are
     * cargo. initChest replaces this object rather than resizing it.
     */
    protected Inventory chest;
    /**
     * Captured once in the constructor from the entity.
     */
    protected World world;
    public int sprintCounter;
    /**
     * Jump charge between 0 and 1, set by func_110206_u and reset to 0 by travelMount once the
     * jump is applied or the mount is on the ground.
     */
    protected float jumpPower;
    protected boolean jumping;
    /**
     * Set true by func_110206_u for a non-negative charge and by func_184775_b; travelMount only
     * lets rider input through a horse's func_110204_cc state while this is true.
     */
    private boolean allowStandSliding;
    /**
     * Nothing in this class changes it, so playStepSound always takes its gallop branch while the
     * mount is ridden.
     */
    private boolean canGallop = true;
    /**
     * Counts ridden steps in playStepSound; travelMount sets it to 0 whenever forward input is
     * zero or negative.
     */
    protected int gallopTime;
    /**
     * Plain field, not synced; it is saved and loaded under the "Temper" key.
     */
    protected int temper;
    /**
     * Null until initChest first runs; getCapability returns null while it is null.
     */
    private LazyOptional<?> itemHandler = null;
    private DataParameter<Byte> statusParam;
    private DataParameter<Optional<UUID>> ownerIdParam;

    /**
     * Bit masks inside the status byte. 2, 4 and 8 are separate bits, so each flag is set or
     * cleared without touching the others.
     */
    enum DataKey {
        TAMED(2),
        SADDLED(4),
        BREEDING(8);
        int key;
        DataKey(int key) {
            this.key = key;
        }

        public int key() {
            return key;
        }
    }

    /**
     * Both data parameters come from the entity during construction, so the entity must be able to
     * supply them at that point.
     */
    public MountSupport(T entity) {
        this.entity = entity;
        this.world = entity.func_130014_f_();
        statusParam = createStatusParam();
        ownerIdParam = createOwnerIdParam();
    }

    /**
     * Sets the status byte to 0 (all flags false) and the owner to empty. This must run where the
     * entity registers its data, before any getWatchableBoolean or owner call, and it ends by
     * building the chest through the entity.
     */
    public void registerMountData(){
        entity.func_184212_Q().func_187214_a(statusParam, (byte)0);
        entity.func_184212_Q().func_187214_a(ownerIdParam, Optional.empty());
        ((Mountable) entity).initChest();
    }

    @Override
    public void initChest(){
        // The old inventory is kept so its contents can be carried into the new one.
        Inventory inventory = this.chest;
        this.chest = new Inventory(((Mountable) entity).getInventorySize());
        if (inventory != null) {
            inventory.func_110132_b(this);
            // Only the overlapping slot count is copied. With an old size of 17 and a new size of
            // 3, slots 0 to 2 move over and the other old stacks are not carried into the new
            // chest.
            int i = Math.min(inventory.func_70302_i_(), this.chest.func_70302_i_());

            for(int j = 0; j < i; ++j) {
                ItemStack itemstack = inventory.func_70301_a(j);
                if (!itemstack.func_190926_b()) {
                    this.chest.func_70299_a(j, itemstack.func_77946_l());
                }
            }
        }

        this.chest.func_110134_a(this);
        ((Mountable) entity).func_230275_fc_();
        // A new LazyOptional is made each time so the item-handler capability wraps the current
        // chest and not the old one.
        itemHandler = LazyOptional.of(() -> new InvWrapper(this.chest));
    }

    /**
     * Bit test on the status byte. A byte of 6 with TAMED (2) gives 2, which is nonzero, so the
     * result is true; with BREEDING (8) it gives 0, so false.
     */
    protected boolean getWatchableBoolean(int key) {
        return (((this.getDataManager().func_187225_a(statusParam) )& key) != 0);
    }

    /**
     * Read-modify-write of the whole byte. For example, b0 = 2 with SADDLED set gives 2 | 4 = 6,
     * and then clearing TAMED gives 6 & ~2 = 4.
     */
    protected void setWatchableBoolean(int key, boolean value) {
        byte b0 = getDataManager().func_187225_a(statusParam);
        if (value) {
            getDataManager().func_187227_b(statusParam, (byte) (b0 | key));
        } else {
            getDataManager().func_187227_b(statusParam, (byte) (b0 & ~key));
        }
    }

    public EntityDataManager getDataManager() {
        return entity.func_184212_Q();
    }

    /**
     * Forwards to the entity, which must return its own parameter and not call back here.
     */
    @Override
    public DataParameter<Byte> createStatusParam() {
        return ((Mountable) entity).createStatusParam();
    }

    @Override
    public DataParameter<Optional<UUID>> createOwnerIdParam() {
        return ((Mountable) entity).createOwnerIdParam();
    }

    @Override
    public boolean isTame() {
        return this.getWatchableBoolean(DataKey.TAMED.key());
    }

    @Override
    public void setTamed(boolean tamed) {
        this.setWatchableBoolean(DataKey.TAMED.key(), tamed);
    }

    /**
     * An empty stored Optional comes back as null.
     */
    @Nullable
    public UUID getOwnerUniqueId() {
        return this.getDataManager().func_187225_a(ownerIdParam).orElse((UUID) null);
    }

    /**
     * Passing null stores an empty Optional, which clears the owner.
     */
    public void setOwnerUniqueId(@Nullable UUID uniqueId) {
        this.getDataManager().func_187227_b(ownerIdParam, Optional.ofNullable(uniqueId));
    }

    public boolean isJumping() {
        return this.jumping;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    protected void onLeashDistance(float distance) {
    }

    @Override
    public boolean isBreeding() {
        return this.getWatchableBoolean(DataKey.BREEDING.key());
    }

    @Override
    public void setBreeding(boolean breeding) {
        this.setWatchableBoolean(DataKey.BREEDING.key(), breeding);
    }


    @Override
    public boolean canEquipItems() {
        return this.func_230264_L__();
    }

    /**
     * True only when the mount is alive, func_70631_g_ is false and the tame bit is set.
     */
    @Override
    public boolean func_230264_L__() {
        return this.isAlive() && !entity.func_70631_g_() && this.isTame();
    }

    /**
     * Puts a new saddle-item stack into slot 0, replacing whatever was there. The sound plays only
     * when a category is given, so passing null equips the saddle silently.
     */
    public void func_230266_a_(@Nullable SoundCategory soundCategory) {
        this.chest.func_70299_a(0, new ItemStack(Items.field_151141_av));
        if (soundCategory != null)
            this.world.func_217384_a(null, entity, SoundEvents.field_187726_cu, soundCategory, 0.5F, 1.0F);
    }

    @Override
    public void setEquipSlot(@Nullable SoundCategory soundCategory){
        this.func_230266_a_(soundCategory);
    }

    @Override
    public void updateEquipSlot() {
        // The SADDLED bit follows whether slot 0 holds anything. It is written only when
        // field_72995_K is false, so only that side changes the synced flag.
        if (!this.world.field_72995_K)
            this.setWatchableBoolean(DataKey.SADDLED.key(), !this.chest.func_70301_a(0).func_190926_b());
    }

    @Override
    public int getInventorySize(){
        return ((Mountable) entity).getInventorySize();
    }

    /**
     * The saddled state is read before updateEquipSlot so that a false-to-true change can be seen.
     * The sound then plays only for that change, and only once the entity's field_70173_aa is
     * above 20.
     */
    public void func_76316_a(IInventory invBasic) {
        boolean flag = this.func_110257_ck();
        this.updateEquipSlot();
        if (this.entity.field_70173_aa > 20 && !flag && this.func_110257_ck()) {
            this.entity.func_184185_a(SoundEvents.field_187726_cu, 0.5F, 1.0F);
        }
    }

    public double getJumpStrength() {
        return this.entity.func_233637_b_(Attributes.field_233830_m_);
    }

    /**
     * Nothing plays when the block's material reports func_76224_d. If the block above is
     * field_150433_aE, its sound type replaces the ground's.
     */
    protected void playStepSound(BlockPos pos, BlockState blockIn) {
        if (!blockIn.func_185904_a().func_76224_d()) {
            BlockState blockstate = this.world.func_180495_p(pos.func_177984_a());
            SoundType soundtype = blockIn.getSoundType(this.world, pos, entity);
            if (blockstate.func_203425_a(Blocks.field_150433_aE)) {
                soundtype = blockstate.getSoundType(world, pos, this.entity);
            }
            // While ridden, steps 1 to 5 each play a sound, and after that a gallop sound plays on
            // every third step. For example, gallopTime 6 and 9 gallop, while 7 and 8 are silent.
            if (this.entity.func_184207_aI() && this.canGallop) {
                ++gallopTime;
                if (gallopTime > 5 && gallopTime % 3 == 0) {
                    playGallopSound(soundtype);
                } else if (gallopTime <= 5) {
                    entity.func_184185_a(SoundEvents.field_187732_cw, soundtype.func_185843_a() * 0.15F, soundtype.func_185847_b());
                }
            } else if (soundtype == SoundType.field_185848_a) {
                entity.func_184185_a(SoundEvents.field_187732_cw, soundtype.func_185843_a() * 0.15F, soundtype.func_185847_b());
            } else {
                entity.func_184185_a(SoundEvents.field_187729_cv, soundtype.func_185843_a() * 0.15F, soundtype.func_185847_b());
            }
        }
    }

    @Override
    public void playGallopSound(SoundType soundType){
        ((Mountable) entity).playGallopSound(soundType);
    }

    @Override
    public void openGUI(PlayerEntity player) {
        // Always opens this mount's own chest, with the entity itself as the mount.
        this.openInventory(player, this.entity, this.chest);
    }

    @Override
    public void openInventory(PlayerEntity player, LivingEntity mount, IInventory inventory) {
        // Only a ServerPlayerEntity can open the window; for any other player the call returns
        // without doing anything.
        if (!(player instanceof ServerPlayerEntity))
            return;
        ServerPlayerEntity serverPlayerEntity = (ServerPlayerEntity) player;
        // Opens only when field_72995_K is false, the mount is tame, and it is either unridden or
        // already carrying this player.
        if (!this.world.field_72995_K && (!this.entity.func_184207_aI() || mount.func_184196_w(player)) && this.isTame()) {
            // Any container other than the player's default one is closed first, so two windows
            // are never open at once.
            if (player.field_71070_bA != player.field_71069_bz) {
                player.func_71053_j();
            }

            // The window id is read from field_71139_cq after this call. That same value goes into
            // both the message and the server container, so the two ends refer to the same window.
            serverPlayerEntity.func_71117_bO();
            // The message carries the window id, the inventory size and the mount's entity id; the
            // receiving client builds its own container in handleOpenMountWindow.
            FantasyNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayerEntity), new OpenMountWindowMessage(serverPlayerEntity.field_71139_cq, inventory.func_70302_i_(), mount.func_145782_y()));
            player.field_71070_bA = new MountInventoryContainer(serverPlayerEntity.field_71139_cq, player.field_71071_by, inventory, (Mountable) mount);
            player.field_71070_bA.func_75132_a(serverPlayerEntity);
            // The Forge open event is posted only after the container is installed and its
            // listener added.
            MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, player.field_71070_bA));
        }

    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void handleOpenMountWindow(OpenMountWindowMessage message){
        // Runs only on the client. It builds a new empty Inventory sized by getContainerId() and
        // uses getWindowId() as the window id; this mount's own chest is not used here.
        ClientPlayerEntity clientPlayer = Minecraft.func_71410_x().field_71439_g;
        // With no client player present, the message is dropped.
        if (clientPlayer != null) {
            Inventory inventory = new Inventory(message.getContainerId());
            MountInventoryContainer mountInventoryContainer = new MountInventoryContainer(message.getWindowId(), clientPlayer.field_71071_by, inventory, (Mountable) entity);
            clientPlayer.field_71070_bA = mountInventoryContainer;
            Minecraft.func_71410_x().func_147108_a(new MountInventoryScreen(mountInventoryContainer, clientPlayer.field_71071_by, (Mountable) entity));
        }
    }

    @Override
    public boolean hasChestItem() {
        // Checks the entity's CHEST equipment slot, not the chest inventory.
        return !this.entity.func_184582_a(EquipmentSlotType.CHEST).func_190926_b();
    }

    @Override
    public boolean isArmor(ItemStack stack) {
        return ((Mountable) entity).isArmor(stack);
    }

    // Slots 400 and 401 hold saddle and armor; slots from 500 on map to the chest contents.
    @Override
    public boolean replaceItemInInventory(int inventorySlot, ItemStack itemStackIn) {
        // Worked slots: 400 gives i = 0 (saddle only), 401 gives i = 1 (armor only), 505 gives j =
        // 7. For 402, i = 2 fails the first test and j = -96 fails the second, so it returns
        // false. The i < size check also rejects slot 1 on a chest with a single slot.
        int i = inventorySlot - 400;
        if (i >= 0 && i < 2 && i < this.chest.func_70302_i_()) {
            if (i == 0 && itemStackIn.func_77973_b() != Items.field_151141_av) {
                return false;
            } else if (i != 1 || this.func_230276_fq_() && this.isArmor(itemStackIn)) {
                this.chest.func_70299_a(i, itemStackIn);
                this.updateEquipSlot();
                return true;
            } else {
                return false;
            }
        } else {
            // Cargo slots only: j below 2 or at or past the chest size is rejected, so 499 (j = 1)
            // returns false.
            int j = inventorySlot - 500 + 2;
            if (j >= 2 && j < this.chest.func_70302_i_()) {
                this.chest.func_70299_a(j, itemStackIn);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    @Nullable
    public Vector3d func_234236_a_(Vector3d vector, LivingEntity livingEntity) {
        double d0 = this.entity.func_226277_ct_() + vector.field_72450_a;
        double d1 = this.entity.func_174813_aQ().field_72338_b;
        double d2 = this.entity.func_226281_cx_() + vector.field_72449_c;
        BlockPos.Mutable blockpos$mutable = new BlockPos.Mutable();

        for (Pose pose : livingEntity.func_230297_ef_()) {
            // The cursor is reset for every pose, so each pose scans the same column from the
            // bottom.
            blockpos$mutable.func_189532_c(d0, d1, d2);
            // The ceiling is 0.75 above the top of the mount's bounding box.
            double d3 = this.entity.func_174813_aQ().field_72337_e + 0.75D;

            while (true) {
                double d4 = this.world.func_242403_h(blockpos$mutable);
                if ((double) blockpos$mutable.func_177956_o() + d4 > d3) {
                    break;
                }

                if (TransportationHelper.func_234630_a_(d4)) {
                    AxisAlignedBB axisalignedbb = livingEntity.func_233648_f_(pose);
                    Vector3d vector3d = new Vector3d(d0, (double) blockpos$mutable.func_177956_o() + d4, d2);
                    if (TransportationHelper.func_234631_a_(this.world, livingEntity, axisalignedbb.func_191194_a(vector3d))) {
                        // The pose is applied to the living entity only when a fitting position is
                        // found, and that position is returned at once.
                        livingEntity.func_213301_b(pose);
                        return vector3d;
                    }
                }

                blockpos$mutable.func_189536_c(Direction.UP);
                if (!((double) blockpos$mutable.func_177956_o() < d3)) {
                    break;
                }
            }
        }

        return null;
    }

    @Override
    public Vector3d func_230268_c_(LivingEntity livingEntity) {
        // Tries the side given by the rider's HandSide first: RIGHT adds 90 to the mount's
        // field_70177_z and LEFT adds -90. Then it tries the opposite side, and if neither fits it
        // returns the mount's own func_213303_ch position.
        Vector3d vector3d = Entity.func_233559_a_(this.entity.func_213311_cf(), livingEntity.func_213311_cf(), this.entity.field_70177_z + (livingEntity.func_184591_cq() == HandSide.RIGHT ? 90.0F : -90.0F));
        Vector3d vector3d1 = this.func_234236_a_(vector3d, livingEntity);
        if (vector3d1 != null) {
            return vector3d1;
        } else {
            Vector3d vector3d2 = Entity.func_233559_a_(this.entity.func_213311_cf(), livingEntity.func_213311_cf(), this.entity.field_70177_z + (livingEntity.func_184591_cq() == HandSide.LEFT ? 90.0F : -90.0F));
            Vector3d vector3d3 = this.func_234236_a_(vector3d2, livingEntity);
            return vector3d3 != null ? vector3d3 : this.entity.func_213303_ch();
        }
    }

    @Override
    @Nullable
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction facing) {
        // When the mount is dead, the capability is different, or invalidateCaps has run, this
        // returns null and not an empty LazyOptional.
        if (this.isAlive() && capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY && itemHandler != null)
            return itemHandler.cast();
        return null;
    }

    /**
     * Invalidates the handler and then drops it, so getCapability returns null afterwards. A
     * second call finds it null and does nothing.
     */
    public void invalidateCaps() {
        if (itemHandler != null) {
            itemHandler.invalidate();
            itemHandler = null;
        }
    }

    @Override
    public void mountTo(PlayerEntity player) {
        // Only when field_72995_K is false: copies the mount's field_70177_z and field_70125_A
        // onto the player before func_184220_m links the two.
        if (!this.world.field_72995_K) {
            player.field_70177_z = this.entity.field_70177_z;
            player.field_70125_A = this.entity.field_70125_A;
            player.func_184220_m(this.entity);
        }
    }

    @Nullable
    public Entity getControllingPassenger() {
        // The first passenger controls the mount; with no passengers the result is null.
        return this.getPassengers().isEmpty() ? null : this.getPassengers().get(0);
    }

    public List<Entity> getPassengers() {
        return this.entity.func_184188_bt();
    }

    public boolean isPassenger(Entity entityIn) {
        return this.entity.func_184196_w(entityIn);
    }

    public boolean isPassenger(Class<? extends Entity> entityClazz){
        return this.entity.func_205708_a(entityClazz);
    }

    @Override
    public MountSupport<T> getMountSupport() {
        return this;
    }

    @Override
    public boolean isSaddled() {
        return this.getWatchableBoolean(DataKey.SADDLED.key());
    }

    public boolean func_110257_ck() {
        return this.isSaddled();
    }

    /**
     * True while the mount is ridden and saddled.
     */
    public boolean isMovementBlocked() {
        return this.entity.func_184207_aI() && this.isSaddled();
    }

    /**
     * Skips empty stacks and any stack for which EnchantmentHelper.func_190939_c is true, and
     * passes every other stack to the entity's func_199701_a_. The chest itself is not cleared
     * here.
     */
    public void dropInventory() {
        if (this.chest != null) {
            for(int i = 0; i < this.chest.func_70302_i_(); ++i) {
                ItemStack itemstack = this.chest.func_70301_a(i);
                if (!itemstack.func_190926_b() && !EnchantmentHelper.func_190939_c(itemstack)) {
                    this.entity.func_199701_a_(itemstack);
                }
            }
        }
    }

    /**
     * Does nothing unless saddled. A negative input becomes 0 without enabling stand sliding. At
     * 90 or above the charge is 1.0; below that it is 0.4 + 0.4 * p / 90, so p = 0 gives 0.4 and p
     * = 45 gives 0.6.
     */
    public void func_110206_u(int jumpPowerIn) {
        if (this.isSaddled()) {
            if (jumpPowerIn < 0) {
                jumpPowerIn = 0;
            } else {
                this.allowStandSliding = true;
            }

            if (jumpPowerIn >= 90) {
                this.jumpPower = 1.0F;
            } else {
                this.jumpPower = 0.4F + 0.4F * (float) jumpPowerIn / 90.0F;
            }

        }
    }

    public boolean func_184776_b() {
        return this.isSaddled();
    }

    /**
     * The argument is not used; it only enables stand sliding and plays the jump sound.
     */
    public void func_184775_b(int jumpPower) {
        this.allowStandSliding = true;
        this.playJumpSound();
    }

    public void func_184777_r_() {
    }

    @Override
    public void playJumpSound() {
        this.entity.func_184185_a(SoundEvents.field_187720_cs, 0.4F, 1.0F);
    }

    @Override
    public boolean isAlive() {
        return this.entity.func_70089_S();
    }

    @Override
    public float getDistance(PlayerEntity player){
        return ((Mountable) entity).getDistance(player);
    }

    @Override
    public ITextComponent getDisplayName(){
        return this.entity.func_145748_c_();
    }

    @Override
    public boolean handleEating(PlayerEntity player, ItemStack itemStack) {
        return ((Mountable) entity).handleEating(player, itemStack);
    }

    /**
     * The stack shrinks by one unless the player's field_71075_bZ.field_75098_d is set, even when
     * handleEating returns false. If field_72995_K is true the result is CONSUME; otherwise it is
     * SUCCESS or PASS, depending on eating.
     */
    @Override
    public ActionResultType feed(PlayerEntity player, ItemStack itemStack) {
        boolean flag = this.handleEating(player, itemStack);
        if (!player.field_71075_bZ.field_75098_d) {
            itemStack.func_190918_g(1);
        }
        if (this.world.field_72995_K) {
            return ActionResultType.CONSUME;
        }
        return flag ? ActionResultType.SUCCESS : ActionResultType.PASS;
    }

    @Override
    public ActionResultType interactWithMount(PlayerEntity player, Hand hand) {
        ItemStack itemstack = player.func_184586_b(hand);
        if (!this.entity.func_70631_g_()) {
            if (this.isTame() && player.func_226563_dT_()) {
                ((Mountable)this.entity).openGUI(player);
                return ActionResultType.func_233537_a_(this.world.field_72995_K);
            }
            if (entity.func_184207_aI()) {
                return func_230254_b_(player, hand);
            }
        }
        if (!itemstack.func_190926_b()) {
            if (entity.func_70877_b(itemstack)) {
                return func_241395_b_(player, itemstack);
            }
            ActionResultType actionresulttype = itemstack.func_111282_a_(player, entity, hand);
            if (actionresulttype.func_226246_a_()) {
                return actionresulttype;
            }
            // Any held item that the earlier checks did not handle makes an untamed mount angry.
            if (!this.isTame()) {
               ((Mountable)this.entity).makeMad();
                return ActionResultType.func_233537_a_(this.world.field_72995_K);
            }

            // A saddle opens the GUI only for an unsaddled mount whose func_70631_g_ is false.
            boolean flag = !entity.func_70631_g_() && !this.func_110257_ck() && itemstack.func_77973_b() == Items.field_151141_av;
            if (this.isArmor(itemstack) || flag) {
                ((Mountable)this.entity).openGUI(player);
                return ActionResultType.func_233537_a_(this.world.field_72995_K);
            }
        }
        // An empty hand or an unhandled item ends up here; an adult, tame or not, is mounted.
        if (entity.func_70631_g_()) {
            return func_230254_b_(player, hand);
        } else {
            ((Mountable)this.entity).mountTo(player);
            return net.minecraft.util.ActionResultType.func_233537_a_(this.world.field_72995_K);
        }
    }
    @Override
    public boolean isBreedingItem(ItemStack itemstack) {
        return this.entity.func_70877_b(itemstack);
    }

    @Override
    public void makeMad() {
        ((Mountable) entity).makeMad();
    }

    @Override
    public SoundEvent getAngrySound() {
        return ((Mountable) entity).getAngrySound();
    }

    @Override
    public float getModifiedMaxHealth() {
        return ((Mountable) entity).getModifiedMaxHealth();
    }

    @Override
    public double getModifiedJumpStrength() {
        return ((Mountable) entity).getModifiedJumpStrength();
    }

    @Override
    public double getModifiedMovementSpeed() {
        return ((Mountable) entity).getModifiedMovementSpeed();
    }

    /**
     * The owner UUID comes from the player's func_110124_au, and the tame bit is set through the
     * entity. The advancement trigger fires only for server players. Entity event byte 7 is sent
     * through the world, and the result is always true.
     */
    @Override
    public boolean setTamedBy(PlayerEntity player) {
        this.setOwnerUniqueId(player.func_110124_au());
        ((Mountable) entity).setTamed(true);
        if (player instanceof ServerPlayerEntity) {
            CriteriaTriggers.field_193136_w.func_193178_a((ServerPlayerEntity)player, this.entity);
        }
        this.world.func_72960_a(this.entity, (byte)7);
        return true;
    }

    /**
     * Steers only when alive, ridden, func_82171_bF holds and saddled. The mount takes the rider's
     * rotation with pitch halved. Strafe is halved, and forward input of zero or less is quartered
     * and resets gallopTime, so forward -1 becomes -0.25.
     */
    @Override
    public Vector3d travelMount(Vector3d travelVector) {
        if (this.isAlive()) {
            if (this.entity.func_184207_aI() && this.entity.func_82171_bF() && this.func_110257_ck()) {
                LivingEntity livingEntity = (LivingEntity)this.entity.func_184179_bs();
                this.entity.field_70177_z = livingEntity.field_70177_z;
                this.entity.field_70126_B = this.entity.field_70177_z;
                this.entity.field_70125_A = livingEntity.field_70125_A * 0.5F;
                this.entity.func_70101_b(this.entity.field_70177_z, this.entity.field_70125_A);
                this.entity.field_70761_aq = this.entity.field_70177_z;
                this.entity.field_70759_as = this.entity.field_70761_aq;
                float f = livingEntity.field_70702_br * 0.5F;
                float f1 = livingEntity.field_191988_bg;
                if (f1 <= 0.0F) {
                    f1 *= 0.25F;
                    this.gallopTime = 0;
                }

                // A horse rearing on the ground with no charged jump and no stand sliding drops
                // all rider input.
                if (this.entity.func_233570_aj_() && this.jumpPower == 0.0F && this.entity instanceof AbstractHorseEntity && ((AbstractHorseEntity) this.entity).func_110204_cc() && !this.allowStandSliding) {
                    f = 0.0F;
                    f1 = 0.0F;
                }

                if (this.jumpPower > 0.0F && !this.isJumping() && this.entity.func_233570_aj_()) {
                    // Upward speed is jump strength times charge times func_226269_ah_, plus
                    // (amplifier + 1) * 0.1 under effect field_76430_j. For example, 0.7 * 1 * 1
                    // with amplifier 1 gives 0.7 + 0.2 = 0.9.
                    double d0 = this.getJumpStrength() * (double)this.jumpPower * (double)this.entity.func_226269_ah_();
                    double d1;
                    if (this.entity.func_70644_a(Effects.field_76430_j)) {
                        d1 = d0 + (double)((float)(this.entity.func_70660_b(Effects.field_76430_j).func_76458_c() + 1) * 0.1F);
                    } else {
                        d1 = d0;
                    }

                    Vector3d vector3d = this.entity.func_213322_ci();
                    this.entity.func_213293_j(vector3d.field_72450_a, d1, vector3d.field_72449_c);
                    this.entity.func_70637_d(true);
                    this.entity.field_70160_al = true;
                    ForgeHooks.onLivingJump(this.entity);
                    // Adds a push of 0.4 times the charge along the mount's facing, but only while
                    // forward input is positive.
                    if (f1 > 0.0F) {
                        float f2 = MathHelper.func_76126_a(this.entity.field_70177_z * ((float)Math.PI / 180F));
                        float f3 = MathHelper.func_76134_b(this.entity.field_70177_z * ((float)Math.PI / 180F));
                        this.entity.func_213317_d(this.entity.func_213322_ci().func_72441_c((double)(-0.4F * f2 * this.jumpPower), 0.0D, (double)(0.4F * f3 * this.jumpPower)));
                    }
                    // The charge is spent by a single jump.
                    this.jumpPower = 0.0F;
                }

                // The value of field_70747_aH is a tenth of func_70689_ay here, and 0.02 when not
                // steered.
                this.entity.field_70747_aH = this.entity.func_70689_ay() * 0.1F;
                // If func_184186_bw holds, speed comes from the attribute and the travel vector is
                // replaced by the rider's strafe and forward, keeping its vertical part. Otherwise
                // a player rider zeroes the mount's motion.
                if (this.entity.func_184186_bw()) {
                    this.entity.func_70659_e((float)this.entity.func_233637_b_(Attributes.field_233821_d_));
                    travelVector = new Vector3d(f, travelVector.field_72448_b, f1);
                } else if (livingEntity instanceof PlayerEntity) {
                    this.entity.func_213317_d(Vector3d.field_186680_a);
                }

                // Touching the ground clears any charge left over and the jumping flag.
                if (this.entity.func_233570_aj_()) {
                    this.jumpPower = 0.0F;
                    this.setJumping(false);
                }

                this.entity.func_233629_a_(this.entity, false);
            } else {
                this.entity.field_70747_aH = 0.02F;
            }
        }
        // When the mount is dead, or nothing steers it, the vector comes back unchanged.
        return travelVector;
    }

    @Override
    public void writeAdditional(CompoundNBT compound){
        compound.func_74757_a("Bred", ((Mountable) entity).isBreeding());
        compound.func_74768_a("Temper", ((Mountable) entity).getTemper());
        compound.func_74757_a("Tame", ((Mountable) entity).isTame());
        if (this.getOwnerUniqueId() != null) {
            compound.func_186854_a("Owner", this.getOwnerUniqueId());
        }
        if (!this.chest.func_70301_a(0).func_190926_b()) {
            compound.func_218657_a("SaddleItem", this.chest.func_70301_a(0).func_77955_b(new CompoundNBT()));
        }
    }

    @Override
    public void readAdditional(CompoundNBT compound){
        ((Mountable) entity).setBreeding(compound.func_74767_n("Bred"));
        ((Mountable)this.entity).setTemper(compound.func_74762_e("Temper"));
        ((Mountable) entity).setTamed(compound.func_74767_n("Tame"));
        // A stored UUID is used directly. Otherwise "Owner" is read as a string and converted by
        // PreYggdrasilConverter with the entity's server. A null result leaves the current owner
        // as it is.
        UUID uuid;
        if (compound.func_186855_b("Owner")) {
            uuid = compound.func_186857_a("Owner");
        } else {
            String ownerName = compound.func_74779_i("Owner");
            uuid = PreYggdrasilConverter.func_187473_a(this.entity.func_184102_h(), ownerName);
        }
        if (uuid != null) {
            this.setOwnerUniqueId(uuid);
        }

        // Type 10 is an NBT compound tag. The loaded stack goes into slot 0 only if it is the
        // saddle item; anything else is ignored.
        if (compound.func_150297_b("SaddleItem", 10)) {
            ItemStack itemstack = ItemStack.func_199557_a(compound.func_74775_l("SaddleItem"));
            if (itemstack.func_77973_b() == Items.field_151141_av) {
                this.chest.func_70299_a(0, itemstack);
            }
        }

        // Runs after the saddle is restored, so it sees the loaded slot 0.
        this.func_230275_fc_();
    }

    @Override
    public boolean canMate() {
        // Needs all of these: not ridden, not riding, tame, func_70631_g_ false, func_110143_aJ at
        // least func_110138_aP, and func_70880_s.
        return !this.entity.func_184207_aI() && !this.entity.func_184218_aH() && ((Mountable)(entity)).isTame() && !this.entity.func_70631_g_() && this.entity.func_110143_aJ() >= this.entity.func_110138_aP() && this.entity.func_70880_s();
    }

    @Override
    public void setOffspringAttributes(AgeableEntity mate, AbstractHorseEntity child) {
        // Each child attribute is the mean of three values: both parents' base values and this
        // mount's modified value. For example, max health 20 + 24 + 28 = 72 gives 24.
        double d0 = this.entity.func_233638_c_(Attributes.field_233818_a_) + mate.func_233638_c_(Attributes.field_233818_a_) + (double)this.getModifiedMaxHealth();
        child.func_110148_a(Attributes.field_233818_a_).func_111128_a(d0 / 3.0D);
        double d1 = this.entity.func_233638_c_(Attributes.field_233830_m_) + mate.func_233638_c_(Attributes.field_233830_m_) + this.getModifiedJumpStrength();
        child.func_110148_a(Attributes.field_233830_m_).func_111128_a(d1 / 3.0D);
        double d2 = this.entity.func_233638_c_(Attributes.field_233821_d_) + mate.func_233638_c_(Attributes.field_233821_d_) + this.getModifiedMovementSpeed();
        child.func_110148_a(Attributes.field_233821_d_).func_111128_a(d2 / 3.0D);
    }

    @Override
    public boolean canBeSteered() {
        // A null or non-living func_184179_bs result means the mount cannot be steered.
        return this.entity.func_184179_bs() instanceof LivingEntity;
    }

    @Override
    public void updatePassenger(Entity passenger) {
        // Only MobEntity passengers pass their field_70761_aq to the mount; other passengers
        // change nothing.
        if (passenger instanceof MobEntity) {
            MobEntity mobentity = (MobEntity)passenger;
            this.entity.field_70761_aq = mobentity.field_70761_aq;
        }
    }

    @Override
    public boolean isBeingRidden() {
        return this.entity.func_184207_aI();
    }

    @Override
    public int getTemper() {
        return this.temper;
    }

    @Override
    public void setTemper(int temperIn){
        this.temper = temperIn;
    }

    @Override
    public int increaseTemper(int amount) {
        // Clamped to between 0 and getMaxTemper. For example, 95 + 10 with a maximum of 100 stores
        // 100, and 3 - 5 stores 0. The stored value is returned.
        int i = MathHelper.func_76125_a(this.getTemper() + amount, 0, this.getMaxTemper());
        this.setTemper(i);
        return i;
    }

    @Override
    public int getMaxTemper() {
        return ((Mountable)this.entity).getMaxTemper();
    }
}
