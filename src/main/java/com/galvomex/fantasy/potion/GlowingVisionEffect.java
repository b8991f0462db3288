/*
 * Implements an effect that, when its first override runs, scans a cube around the affected entity
 * for entities of a target class and gives each one another effect. The target class and the
 * duration come from effect properties: the constructor stores the class, and the duration key is
 * built with 10. A config flag can turn the scan off entirely, and the cube's half-width also
 * comes from config. The second override returns true for any duration and amplifier.
 */
package com.galvomex.fantasy.potion;

import com.galvomex.fantasy.core.effect.AbstractEffect;
import com.galvomex.fantasy.core.effect.EffectPropertyKey;
import com.galvomex.fantasy.core.effect.EffectUtil;
import com.galvomex.fantasy.mount.unicorn.UnicornConfig;

import java.util.List;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Effect that makes nearby entities of the target type glow.
 * It is using the vanilla glowing effect to do so.
 */
public class GlowingVisionEffect extends AbstractEffect
{
    /**
     * Built with Entity.class; the constructor stores the given target class under this key.
     */
    public static final EffectPropertyKey<Class<? extends net.minecraft.entity.Entity>> TARGET_PROP = new EffectPropertyKey<>(net.minecraft.entity.Entity.class);
    /**
     * Built with 10; nothing in this class stores another value, so the duration passed on comes
     * from this key.
     */
    public static final EffectPropertyKey<Integer> SECONDS_PROP = new EffectPropertyKey<>(10);

    public GlowingVisionEffect(Class<? extends net.minecraft.entity.Entity> glowTarget) {
        super(net.minecraft.potion.EffectType.BENEFICIAL,
            0x7F8392,
            new ResourceLocation("fantasy" ,"textures/effect/glowing_vision.png")
        );

        addProperty(TARGET_PROP, glowTarget);
    }

    @Override
    public void func_76394_a(LivingEntity entityLiving, int amplifier) {
        // With the flag off, nothing is scanned and no effect is applied.
        if (!UnicornConfig.CONFIG.allowGlow.get()) {
            return;
        }

        World world = entityLiving.field_70170_p;
        BlockPos pos = entityLiving.func_233580_cy_();

        Class<? extends net.minecraft.entity.Entity> glowTarget = getProperty(TARGET_PROP);
        Integer seconds = getProperty(SECONDS_PROP);

        double x = pos.func_177958_n();
        double y = pos.func_177956_o();
        double z = pos.func_177952_p();

        int range = UnicornConfig.CONFIG.glowingVisionRange.get();
        // The cube is centered on the block position and spans 2*range on each axis. For example,
        // range 8 at (100, 64, -20) covers x 92..108, y 56..72 and z -28..-12.
        AxisAlignedBB scanBox = new AxisAlignedBB(x - range, y - range, z - range, x + range, y + range, z + range);
        // Skip living entities that are already glowing
        List<? extends net.minecraft.entity.Entity> entities = world.func_175647_a(glowTarget, scanBox,
            (entity) -> !(entity instanceof LivingEntity) || !((LivingEntity) entity).func_70644_a(net.minecraft.potion.Effects.field_188423_x));

        // Passes this effect's own amplifier to every matched entity, together with the duration
        // read above.
        EffectUtil.addEffect(entities, net.minecraft.potion.Effects.field_188423_x, seconds, amplifier, false);
    }

    @Override
    public boolean func_76397_a(int duration, int amplifier) {
        // Returns true for every duration and amplifier, with no gating by tick.
        return true;
    }
}
