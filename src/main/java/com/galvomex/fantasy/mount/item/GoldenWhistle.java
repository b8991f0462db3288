/*
 * Implements a whistle item that binds one owned animal to the player and then toggles whether
 * that horse follows them. Using it on a tamed animal the player owns writes "Owner" and "Target"
 * UUIDs into the stack's compound. Using it in the air looks up that horse and flips the enabled
 * flag of its follow goal. Goals live in the shared FOLLOW_GOALS map keyed by horse UUID string,
 * so they survive between uses. The tooltip and the static event handlers read that map, and the
 * handlers cancel damage to a horse whose goal is enabled and running.
 */
package com.galvomex.fantasy.mount.item;

import com.galvomex.fantasy.core.world.WorldUtil;
import com.galvomex.fantasy.mount.entity.HorseEntity;
import com.galvomex.fantasy.mount.entity.ai.goal.FollowHorseOwnerGoal;
import com.galvomex.fantasy.sound.ModSounds;
import com.galvomex.fantasy.sound.SoundBuilder;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.passive.horse.AbstractHorseEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenWhistle extends Item
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Hurt and attack events both go through the same check, so a following horse is shielded at
     * both stages of taking damage.
     */
    @SubscribeEvent
    public static void onLivingHurtEvent(LivingHurtEvent event) {
        tryBlockEvent(event);
    }

    @SubscribeEvent
    public static void onLivingAttackEvent(LivingAttackEvent event) {
        tryBlockEvent(event);
    }

    /**
     * Returns true and cancels only when the entity is an AbstractHorseEntity,
     * immuneWhileFollowing is on, and its mapped goal is both enabled and running. Any other
     * entity, or a disabled config, returns false without touching the event.
     */
    public static boolean tryBlockEvent(LivingEvent event) {
        LivingEntity entity = event.getEntityLiving();

        if (entity instanceof AbstractHorseEntity && WhistleConfig.CONFIG.immuneWhileFollowing.get()) {
            String uuid = entity.func_110124_au().toString();
            FollowHorseOwnerGoal goal = FOLLOW_GOALS.get(uuid);
            boolean blocked = goal != null && goal.isEnabled() && goal.isRunning();
            event.setCanceled(blocked);
            return blocked;
        }
        return false;
    }


    /**
     * Holds at most one goal per horse UUID string, reused on later whistle uses. An entry is
     * removed only by that goal's deregister callback created in the use method below.
     */
    public static final Map<String, FollowHorseOwnerGoal> FOLLOW_GOALS = Maps.newConcurrentMap();


    public GoldenWhistle(Item.Properties builder)
    {
        super(builder);
    }

    /**
     * Client-only tooltip built from the stored UUIDs: the owner is looked up in the world, then
     * the horse near the owner. A found horse adds a grey tagged line with both names, plus a
     * green "following" or red "staying" line taken from FOLLOW_GOALS.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void func_77624_a(ItemStack stack, @Nullable World worldIn, List<ITextComponent> tooltip, ITooltipFlag flagIn)
    {
        super.func_77624_a(stack, worldIn, tooltip, flagIn);

        boolean hasTagged = stack.func_77942_o();

        if (hasTagged && worldIn != null && WhistleConfig.CONFIG.allowWhistle.get()) {

            CompoundNBT compound = stack.func_77978_p();

            try {
                UUID ownerUid = compound.func_186857_a("Owner");
                UUID targetUid = compound.func_186857_a("Target");

                Entity owner = worldIn.func_217371_b(ownerUid);

                if (owner != null) {
                    Entity target = WorldUtil.findEntityByUuid(targetUid, owner, AbstractHorseEntity.class);

                    if (target != null) {
                        tooltip.add(new TranslationTextComponent("item.fantasy.golden_whistle.tagged", target.func_200200_C_(), owner.func_200200_C_()).func_240699_a_(TextFormatting.GRAY));
                        boolean following = isFollowing(targetUid.toString());
                        tooltip.add(new TranslationTextComponent("item.fantasy.golden_whistle." + (following ? "following" : "staying")).func_240699_a_(following ? TextFormatting.GREEN : TextFormatting.RED));
                        hasTagged = true;
                    }
                }

            } catch (IllegalArgumentException ex) {
                logger.debug("Compound UUID not found", ex);
            }

        }

        if (!hasTagged) {
            tooltip.add(new TranslationTextComponent("item.fantasy.golden_whistle.not_tagged").func_240699_a_(TextFormatting.GRAY));
        }

    }

    /**
     * Toggles the tagged horse's follow goal. It passes through when the parent call already
     * decided or the whistle is disabled, when not on a live server player, or when the held item
     * is not a whistle. It returns FAIL when the tag, the owner match or the horse lookup fails.
     */
    @Override
    public ActionResult<ItemStack> func_77659_a(World worldIn, PlayerEntity playerIn, Hand handIn)
    {

        ActionResult<ItemStack> result = super.func_77659_a(worldIn, playerIn, handIn);

        if (!result.func_188397_a().equals(ActionResultType.PASS)) {
            return result;
        }

        ItemStack stack = result.func_188398_b();
        Item item = stack.func_77973_b();

        if (!WhistleConfig.CONFIG.allowWhistle.get()) {
            return new ActionResult<>(ActionResultType.PASS, stack);
        }

        if (!(playerIn instanceof ServerPlayerEntity) || !playerIn.func_70089_S()) {
            return new ActionResult<>(ActionResultType.PASS, stack);
        }

        World world = playerIn.field_70170_p;

        if (!(item instanceof GoldenWhistle)) {
            return new ActionResult<>(ActionResultType.PASS, stack);
        }

        CompoundNBT compound = stack.func_77978_p();

        if (compound != null && compound.func_186855_b("Owner")) {

            UUID ownerUuid = compound.func_186857_a("Owner");
            PlayerEntity owner = world.func_217371_b(ownerUuid);

            // Only the player whose UUID was stored when tagging can command the horse.
            if (Objects.equals(owner, playerIn)) {

                UUID targetUuid = compound.func_186857_a("Target");
                Entity entity = WorldUtil.findEntityByUuid(targetUuid, playerIn, AbstractHorseEntity.class);

                if (entity instanceof AbstractHorseEntity && entity.func_70089_S()) {

                    AbstractHorseEntity horseEntity = (AbstractHorseEntity) entity;

                    String uuidStr = targetUuid.toString();
                    FollowHorseOwnerGoal goal = FOLLOW_GOALS.get(uuidStr);

                    // The first command for a horse builds a goal using HorseEntity's own follow
                    // speed, or 1 for other horses, and the configured maxDistance. Its callback
                    // removes the goal from the horse's goal selector, disables it and deletes the
                    // map entry. The callback returns true only if the entry it deleted was this
                    // same goal.
                    if (goal == null) {
                        double followSpeed = horseEntity instanceof HorseEntity ? ((HorseEntity) horseEntity).getFollowSpeed() : 1D;
                        float maxDistance = WhistleConfig.CONFIG.maxDistance.get().floatValue();
                        goal = new FollowHorseOwnerGoal(horseEntity, followSpeed, 3F,
                                maxDistance, true,
                                g -> {
                                    horseEntity.field_70714_bg.func_85156_a(g);
                                    g.setEnabled(false);
                                    g.func_75251_c();
                                    FollowHorseOwnerGoal deleted = FOLLOW_GOALS.remove(uuidStr);
                                    return deleted != null && deleted.equals(g);
                                });
                        FOLLOW_GOALS.put(uuidStr, goal);
                    } else {
                        // An existing goal is re-pointed at the entity and owner found now and
                        // removed from the selector. The add below then leaves it registered once
                        // at priority 0 instead of stacking duplicates.
                        goal.setHorseEntity(horseEntity);
                        goal.setOwner(owner);
                        horseEntity.field_70714_bg.func_85156_a(goal);
                    }

                    horseEntity.field_70714_bg.func_75776_a(0, goal);

                    // Each successful use flips the flag, so alternate presses send "come" and
                    // "stay".
                    goal.setEnabled(!goal.isEnabled());

                    float volume = WhistleConfig.CONFIG.soundVolume.get().floatValue();

                    // Sounds scale from soundVolume: with the default 1.0, "come" plays at 0.6 and
                    // "stay" at 0.8.
                    if (goal.isEnabled()) {
                        playerIn.func_146105_b(new TranslationTextComponent("fantasy.whistle.come", entity.func_200200_C_()), true);
                        SoundBuilder.create(ModSounds.WHISTLE_COME.get())
                                .volume(volume - 0.4F)
                                .pitch(1F, 0.4F)
                                .pos(playerIn)
                                .play(world);
                    } else {
                        playerIn.func_146105_b(new TranslationTextComponent("fantasy.whistle.stay", entity.func_200200_C_()), true);

                        SoundBuilder.create(ModSounds.WHISTLE_STAY.get())
                                .volume(volume - 0.2F)
                                .pitch(1F, 0.4F)
                                .pos(playerIn)
                                .play(world);
                    }


                    return new ActionResult<>(ActionResultType.SUCCESS, stack);
                }
            }

        }

        return new ActionResult<>(ActionResultType.FAIL, stack);
    }


    /**
     * Tags an animal: only on the server, and only when the live target is a tamed TameableEntity
     * or AbstractHorseEntity whose stored owner UUID equals the player's. Otherwise it returns
     * PASS.
     */
    public ActionResultType func_111207_a(ItemStack stack, PlayerEntity playerIn, LivingEntity target, Hand hand)
    {
        if (target.func_70089_S() && WhistleConfig.CONFIG.allowWhistle.get()) {

            boolean canAllocate = false;
            if (playerIn instanceof ServerPlayerEntity) {
                if (target instanceof TameableEntity) {
                    TameableEntity targetTameable = (TameableEntity) target;
                    canAllocate = targetTameable.func_70909_n() && Objects.equals(targetTameable.func_184753_b(), playerIn.func_110124_au());
                } else if (target instanceof AbstractHorseEntity) {
                    AbstractHorseEntity horseEntity = (AbstractHorseEntity) target;
                    canAllocate = horseEntity.func_110248_bS() && Objects.equals(horseEntity.func_184780_dh(), playerIn.func_110124_au());
                }
            }

            if (canAllocate) {
                UUID targetUuid = target.func_110124_au();

                CompoundNBT compound = stack.func_77978_p();

                // A stack with no compound, or one without "Target", gets a fresh compound
                // attached before the UUIDs are written.
                if (compound == null || !compound.func_186855_b("Target")) {
                    compound = new CompoundNBT();
                    stack.func_77982_d(compound);
                } else {

                    // Re-tagging a different animal deregisters the previous horse's goal, so it
                    // stops following. Tagging the same animal again keeps its goal and current
                    // state.
                    UUID uuid = compound.func_186857_a("Target");
                    FollowHorseOwnerGoal goal = FOLLOW_GOALS.get(uuid.toString());
                    if (!uuid.equals(targetUuid) && goal != null) {
                        goal.deregister();
                    }

                }

                compound.func_186854_a("Owner", playerIn.func_110124_au());
                compound.func_186854_a("Target", targetUuid);

                playerIn.func_146105_b(new TranslationTextComponent("fantasy.whistle.registered", target.func_200200_C_()), true);
                // The tag sound plays at soundVolume plus 1, i.e. 2.0 with the default.
                SoundBuilder.create(ModSounds.WHISTLE_TAG.get())
                        .volume(WhistleConfig.CONFIG.soundVolume.get().floatValue() + 1F)
                        .pitch(1F, 0.4F)
                        .pos(playerIn)
                        .play(playerIn.field_70170_p);

                return ActionResultType.SUCCESS;
            }
        }

        return ActionResultType.PASS;
    }

    /**
     * True only when the stack's "Target" UUID matches the goal's horse. A stack without "Target"
     * yields false.
     */
    protected boolean isGoalValid(FollowHorseOwnerGoal goal, ItemStack stack)
    {
        CompoundNBT compound = stack.func_77978_p();
        if (compound != null && compound.func_186855_b("Target")) {
            UUID horseUuid = goal.getHorseEntity().func_110124_au();
            UUID targetUuid = compound.func_186857_a("Target");
            return horseUuid.equals(targetUuid);
        }

        return false;
    }

    /**
     * These overloads reduce an entity or UUID to the string key FOLLOW_GOALS uses.
     */
    public static boolean isFollowing(Entity entity)
    {
        return isFollowing(entity.func_110124_au());
    }

    public static boolean isFollowing(UUID uuid)
    {
        return isFollowing(uuid.toString());
    }

    /**
     * @return true if the horse with this UUID has an enabled follow goal
     */
    public static boolean isFollowing(String uuidStr)
    {
        FollowHorseOwnerGoal goal = FOLLOW_GOALS.get(uuidStr);
        return goal != null && goal.isEnabled();
    }
}
