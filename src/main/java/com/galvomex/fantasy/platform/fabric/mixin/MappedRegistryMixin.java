/*
 * Rewrites the id or key argument at the head of four lookup methods of class_2370. In the item
 * registry, an id the registry does not contain is swapped for its ItemAliases resolution. The two
 * alias helpers do the checks, and the four ModifyVariable hooks only route the argument through
 * them. Ids the registry contains, and every other registry, pass through unchanged.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.platform.fabric.ItemAliases;

import net.minecraft.class_1792;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Resolves item ids and keys that the item registry doesn't contain through {@link ItemAliases}
 * before the registry's value and optional lookups by id and by key.
 */
@Mixin(class_2370.class)
abstract class MappedRegistryMixin {
    /**
     * Only the item registry, and only while any aliases exist.
     */
    private boolean fantasy$isItems() {
        // The isEmpty check comes first, so while no aliases exist the registry key is never
        // compared.
        return !ItemAliases.isEmpty()
                && ((class_2378<?>) this).method_46765() == class_7924.field_41197;
    }

    private class_2960 fantasy$alias(class_2960 id) {
        // Only a missing id is resolved. An id the item registry contains is returned as is, so
        // aliases never shadow real entries.
        return this.fantasy$isItems() && !((class_2378<?>) this).method_10250(id)
                ? ItemAliases.resolve(id)
                : id;
    }

    private class_5321<?> fantasy$alias(class_5321<?> key) {
        // A null key passes through unchanged. A key is tested by converting it to an id with
        // ItemAliases.id, and the casts to an item key rely on fantasy$isItems having matched the
        // item registry first.
        return this.fantasy$isItems() && key != null && !((class_2378<?>) this).method_10250(ItemAliases.id((class_5321<class_1792>) key))
                ? ItemAliases.resolve((class_5321<class_1792>) key)
                : key;
    }

    /**
     * With argsOnly at HEAD, the parameter is replaced before the method body reads it, so
     * vanilla's own lookup runs on the resolved id.
     */
    @ModifyVariable(
        method = "method_63535(Lnet/minecraft/class_2960;)Ljava/lang/Object;",
        at = @At("HEAD"),
        argsOnly = true
    )
    private class_2960 fantasy$aliasGetValueById(class_2960 id) { return this.fantasy$alias(id); }

    @ModifyVariable(
        method = "method_29107(Lnet/minecraft/class_5321;)Ljava/lang/Object;",
        at = @At("HEAD"),
        argsOnly = true
    )
    private class_5321<?> fantasy$aliasGetValueByKey(class_5321<?> key) { return this.fantasy$alias(key); }

    @ModifyVariable(
        method = "method_10223(Lnet/minecraft/class_2960;)Ljava/util/Optional;",
        at = @At("HEAD"),
        argsOnly = true
    )
    private class_2960 fantasy$aliasGetById(class_2960 id) { return this.fantasy$alias(id); }

    @ModifyVariable(
        method = "method_46746(Lnet/minecraft/class_5321;)Ljava/util/Optional;",
        at = @At("HEAD"),
        argsOnly = true
    )
    private class_5321<?> fantasy$aliasGetByKey(class_5321<?> key) { return this.fantasy$alias(key); }
}
