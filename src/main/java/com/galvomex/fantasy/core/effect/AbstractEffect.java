/*
 * Serves as a base for status effects that show a shared background image plus a per-effect icon,
 * and that hold extra typed values in a map. On the client, each render method hands ICON_BG and
 * then iconTexture to the texture manager, making the same AbstractGui call after each, so both
 * layers share one position and size. addProperty stores values and getProperty reads them,
 * falling back on the key's own default.
 */
package com.galvomex.fantasy.core.effect;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.DisplayEffectsScreen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.potion.Effect;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.EffectType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public abstract class AbstractEffect extends Effect implements EffectProperties {
    /**
     * EffectPropertyKey does not override equals or hashCode, so a lookup only matches the same
     * key object.
     */
    private Map<EffectPropertyKey<?>, Object> properties = new HashMap<>();
    public static final ResourceLocation ICON_BG = new ResourceLocation("fantasy", "textures/effect/bg.png");

    private ResourceLocation iconTexture;
    public AbstractEffect(EffectType typeIn, int liquidColorIn, ResourceLocation iconTexture) {
        super(typeIn, liquidColorIn);
        this.iconTexture = iconTexture;
    }

    @OnlyIn(Dist.CLIENT)
    public void renderInventoryEffect(EffectInstance effect, DisplayEffectsScreen<?> gui, MatrixStack mStack, int x, int y, float z) {
        TextureManager textureManager = Minecraft.func_71410_x().func_110434_K();
        textureManager.func_110577_a(ICON_BG);
        AbstractGui.func_238463_a_(mStack, x + 6, y + 7, 0.0F, 0.0F, 18, 18, 18, 18);
        textureManager.func_110577_a(iconTexture);
        AbstractGui.func_238463_a_(mStack, x + 6, y + 7, 0.0F, 0.0F, 18, 18, 18, 18);
    }

    @OnlyIn(Dist.CLIENT)
    public void renderHUDEffect(EffectInstance effect, AbstractGui gui, MatrixStack mStack, int x, int y, float z, float alpha) {
        TextureManager textureManager = Minecraft.func_71410_x().func_110434_K();
        textureManager.func_110577_a(ICON_BG);
        // Alpha is set before both calls so the two layers fade alike.
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, alpha);
        AbstractGui.func_238463_a_(mStack, x + 3, y + 3, 0.0F, 0.0F, 18, 18, 18, 18);
        textureManager.func_110577_a(iconTexture);
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, alpha);
        AbstractGui.func_238463_a_(mStack, x + 3, y + 3, 0.0F, 0.0F, 18, 18, 18, 18);
    }

    public ResourceLocation getIconTexture() {
        return iconTexture;
    }

    public void setIconTexture(ResourceLocation iconTexture) {
        this.iconTexture = iconTexture;
    }

    @Override
    public <T> AbstractEffect addProperty(EffectPropertyKey<T> key, T value) {
        this.properties.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProperty(EffectPropertyKey<T> key) {
        // A key stored with null yields null, since getOrDefault only falls back on absent keys;
        // the cast is unchecked, so a wrong-typed value from setProperties fails where the result
        // is used.
        return (T) this.properties.getOrDefault(key, key.defaultValue());
    }

    @Override
    public Map<EffectPropertyKey<?>, Object> getProperties() {
        // Returns the live map, not a copy.
        return this.properties;
    }

    @Override
    public AbstractEffect setProperties(Map<EffectPropertyKey<?>, Object> properties) {
        // Replaces the map outright; later addProperty calls write into it.
        this.properties = properties;
        return this;
    }
}
