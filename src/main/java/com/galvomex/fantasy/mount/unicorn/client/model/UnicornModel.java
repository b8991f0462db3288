/*
 * Attaches an extra horn part to the parent horse model: the constructor builds its box and
 * offset, then hangs it under field_217128_b so it moves with that part; getHorn exposes it.
 */
package com.galvomex.fantasy.mount.unicorn.client.model;

import com.galvomex.fantasy.mount.entity.HorseEntity;

import net.minecraft.client.renderer.entity.model.HorseModel;
import net.minecraft.client.renderer.model.ModelRenderer;

public class UnicornModel<T extends HorseEntity> extends HorseModel<T> {
    private final ModelRenderer horn = new ModelRenderer(this);

    public UnicornModel(float scale) {
        super(scale);
        this.horn.func_78784_a(0, 0).func_228303_a_(2.0F, -17.0F, 1.0F, 1.0F, 6.0F, 1.0F, 0.0F, false);
        this.horn.func_78793_a(-2.5F, 0.0F, 0.0F);
        this.field_217128_b.func_78792_a(this.horn);
    }

    public ModelRenderer getHorn() {
        return this.horn;
    }
}
