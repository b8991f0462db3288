/*
 * Extends the horse model with a horn part that is built once in the constructor and attached as a
 * child of an inherited part, so the horn follows it; getHorn returns that same part.
 */
package com.galvomex.fantasy.mounts.unicorn.entity.model;

import com.galvomex.fantasy.mounts.entity.HorseEntity;

import net.minecraft.client.renderer.entity.model.HorseModel;
import net.minecraft.client.renderer.model.ModelRenderer;

public class UnicornModel<T extends HorseEntity> extends HorseModel<T> {
    private final ModelRenderer horn;

    public UnicornModel(float scaleFactor) {
        // The parent constructor sets up the inherited parts, including field_217128_b, before the
        // horn is attached to it.
        super(scaleFactor);

        this.horn = new ModelRenderer(this);
        this.horn.func_78784_a(0, 0)
                .func_228303_a_(2.0F, -17.0F, 1.0F, 1.0F, 6.0F, 1.0F,
                        0.0F, false);

        this.horn.func_78793_a(-2.5F, 0.0F, 0.0F);

        // The horn moves with the horse's head part
        this.field_217128_b.func_78792_a(this.horn);
    }

    public ModelRenderer getHorn() {
        return this.horn;
    }
}
