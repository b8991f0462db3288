package com.galvomex.fantasy.client.render;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;

/// One decoration pass drawn over the body: marking, armour, saddle, emissive
/// or glass. Saddlebags are not painted onto a texture; they are their own
/// bones, shown or hidden by the pose.
///
/// Each pass carries its own `order`, strictly increasing, so every layer
/// submits after the one beneath it and draws on top of it.
final class MountLayer extends class_3887<MountRenderState, MountModel> {

    /**
     * Packed light with block and sky light both at their maximum, used by the emissive pass
     * instead of the world's light.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    enum Pass { CUTOUT, EMISSIVE, GLASS }

    // A bigger order draws later, so on top.
    private final Function<MountTextures, class_2960> texture;
    private final ToIntFunction<MountTextures> tint;
    private final Pass pass;
    private final int order;

    /**
     * Layers are registered in the same order as their `order` values, 1 to 5: marking, armour,
     * saddle, emissive, glass. Only armour takes a tint; the others pass opaque white, which
     * leaves the texture's colours unchanged.
     */
    static void addAll(MountRenderer renderer) {
        renderer.addMountLayer(new MountLayer(renderer, MountTextures::marking, t -> 0xFFFFFFFF, Pass.CUTOUT, 1));
        renderer.addMountLayer(new MountLayer(renderer, MountTextures::armor, MountTextures::armorTint, Pass.CUTOUT, 2));
        renderer.addMountLayer(new MountLayer(renderer, MountTextures::saddle, t -> 0xFFFFFFFF, Pass.CUTOUT, 3));
        renderer.addMountLayer(new MountLayer(renderer, MountTextures::emissive, t -> 0xFFFFFFFF, Pass.EMISSIVE, 4));
        renderer.addMountLayer(new MountLayer(renderer, MountTextures::glass, t -> 0xFFFFFFFF, Pass.GLASS, 5));
    }

    private MountLayer(class_3883<MountRenderState, MountModel> parent,
                       Function<MountTextures, class_2960> texture,
                       ToIntFunction<MountTextures> tint,
                       Pass pass,
                       int order) {
        super(parent);
        this.texture = texture;
        this.tint = tint;
        this.pass = pass;
        this.order = order;
    }

    @Override
    public void method_4199(class_4587 pose,
                            class_11659 collector,
                            int brightness,
                            MountRenderState state,
                            float limbSwing,
                            float limbSwingAmount) {
        class_2960 texture = this.texture.apply(state.textures);
        // A stack without this layer's texture draws nothing. Ghosts and states with field_53333
        // set skip every decoration.
        if (texture == null || state.field_53333 || state.ghost) {
            return;
        }
        // Cutout layers go through the base helper with the layer's tint. The return keeps them
        // out of the emissive and glass path below.
        if (this.pass == Pass.CUTOUT) {
            method_23199(
                method_17165(),
                texture,
                pose,
                collector,
                brightness,
                state,
                this.tint.applyAsInt(state.textures),
                this.order
            );
            return;
        }
        // Glass keeps the world light; emissive draws at full brightness.
        boolean glass = this.pass == Pass.GLASS;
        // Glass uses the same translucent type as a see-through body.
        class_1921 type = glass ? MountRenderer.translucent(texture) : class_12249.method_76014(texture);
        collector
            .method_73529(this.order)
            .method_73489(
                method_17165(),
                state,
                pose,
                type,
                glass ? brightness : FULL_BRIGHT,
                class_4608.field_21444,
                state.field_61821,
                null
            );
    }
}
