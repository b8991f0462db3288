/*
 * Resolves the texture stack for one mount render from its kind, variant, marking, look and gear.
 * `of` reduces the look to its texture ids and caches each composed stack in `SETS` under every
 * input that changes it, so `build` runs once per distinct combination. `build` chooses the armour
 * texture, checking once per location through `SHIPPED` whether the resources contain it, then
 * either lets the look replace the base, marking and emissive or uses the variant and marking.
 * `texture` caches the id-to-location mapping in `CACHE`, which neither `clear` nor the size check
 * empties.
 */
package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.cargo.ArmorMaterial;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.core.variant.Marking;
import com.galvomex.fantasy.core.variant.Variant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/// One render's texture stack: a base texture and optional decoration layers.
public record MountTextures(
    class_2960 base,
    class_2960 marking,
    class_2960 emissive,
    class_2960 saddle,
    class_2960 armor,
    int armorTint,
    class_2960 glass
) {

    /// The empty stack; the renderer falls back to Minecraft's missing texture.
    public static final MountTextures NONE = new MountTextures(null, null, null, null, null, -1, null);
    /**
     * Id to `textures/<path>.png` location; kept for the process lifetime.
     */
    private static final Map<Id, class_2960> CACHE = new ConcurrentHashMap<>();

    // Composition cache: every input that changes the stack is part of the key.
    private record SetKey(Id kind, Variant variant, Marking marking, Id lookAlbedo, Id lookEmissive, Id lookGlass, boolean saddled, boolean armored, int armorTint, ArmorMaterial armorMaterial) {}

    private static final Map<SetKey, MountTextures> SETS = new ConcurrentHashMap<>();
    /**
     * Per location, whether the resource manager found that resource.
     */
    private static final Map<class_2960, Boolean> SHIPPED = new ConcurrentHashMap<>();

    public static MountTextures of(
        Id kind,
        Variant variant,
        Marking marking,
        Look look,
        boolean saddled,
        boolean armored,
        int armorTint,
        ArmorMaterial armorMaterial
    ) {
        // Past 4096 stacks both caches are dropped together, so the following calls rebuild and
        // recheck resources.
        if (SETS.size() > 4096) {
            SETS.clear();
            SHIPPED.clear();
        }
        // Only the look's texture ids enter the key, so looks with identical textures share one
        // stack.
        Id lookAlbedo = look == null ? null : look.texture();
        Id lookEmissive = look == null ? null : look.emissive().orElse(null);
        Id lookGlass = look == null ? null : look.glass().orElse(null);
        return SETS.computeIfAbsent(new SetKey(kind, variant, marking, lookAlbedo, lookEmissive, lookGlass, saddled, armored, armorTint, armorMaterial),
            key -> build(key.kind(), key.variant(), key.marking(), key.lookAlbedo(), key.lookEmissive(), key.lookGlass(), key.saddled(), key.armored(), key.armorTint(), key.armorMaterial()));
    }

    /**
     * Forces the next `of` to rebuild each stack and recheck armour resources.
     */
    public static void clear() {
        SETS.clear();
        SHIPPED.clear();
    }

    private static MountTextures build(
        Id kind,
        Variant variant,
        Marking marking,
        Id lookAlbedo,
        Id lookEmissive,
        Id lookGlass,
        boolean saddled,
        boolean armored,
        int armorTint,
        ArmorMaterial armorMaterial
    ) {
        // The mount's own armour texture for the material if the resources ship it; otherwise
        // its iron texture, tinted with the material's fallback tint unless a tint is given.
        class_2960 armor = null;
        if (armored) {
            // Kind `ns:horse` with stem `gold` gives `ns:entity/horse/gold`, which `texture` maps
            // to `ns:textures/entity/horse/gold.png`.
            class_2960 own = texture(Id.of(kind.namespace(), "entity/" + kind.path() + "/" + armorMaterial.stem()));
            boolean shipped = SHIPPED.computeIfAbsent(own, id -> class_310.method_1551().method_1478().method_14486(id).isPresent());
            armor = shipped ? own : texture(Id.of(kind.namespace(), "entity/" + kind.path() + "/" + ArmorMaterial.IRON.stem()));
            // -1 means no tint was given; the material's fallback tint is used only when the iron
            // texture stands in.
            if (!shipped && armorTint == -1) {
                armorTint = armorMaterial.fallbackTint();
            }
        }
        // A look supplies the base, emissive and glass, and drops the marking.
        if (lookAlbedo != null) {
            return new MountTextures(
                texture(lookAlbedo),
                null,
                lookEmissive == null ? null : texture(lookEmissive),
                // The saddle texture belongs to the mount, not the look.
                saddled ? texture(Id.of(kind.namespace(), "entity/" + kind.path() + "/saddle")) : null,
                armor,
                armorTint,
                lookGlass == null ? null : texture(lookGlass)
            );
        }
        // Without a look the variant gives base and emissive, the marking its layer, and there is
        // no glass.
        return new MountTextures(
            texture(variant.texture()),
            marking.texture().map(MountTextures::texture).orElse(null),
            variant.emissive().map(MountTextures::texture).orElse(null),
            saddled ? texture(Id.of(kind.namespace(), "entity/" + kind.path() + "/saddle")) : null,
            armor,
            armorTint,
            null
        );
    }

    public static class_2960 texture(Id id) {
        // Maps a texture id to its cached `textures/<path>.png` location.
        return CACHE.computeIfAbsent(id, key -> Lookup.identifier(Id.of(key.namespace(), "textures/" + key.path() + ".png")));
    }
}
