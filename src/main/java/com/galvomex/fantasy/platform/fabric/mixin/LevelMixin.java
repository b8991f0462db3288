/*
 * Keeps a per-level set of multipart mounts and adds their part entities to three entity queries
 * of class_1937. The untyped lookup gets matching parts appended to its returned list. The typed
 * lookup gets them appended to the output list until it holds maxResults. The has-entities check
 * turns false into true when a part matches. Each query tests a part's method_5829 box against the
 * query box and applies the caller's selector. The typed queries first pass the part through the
 * type test.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.platform.entity.LoaderPart;
import com.galvomex.fantasy.platform.entity.MountParts;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_5575;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the part entities of a level's multipart mounts to the entity queries of {@link class_1937}:
 * the untyped and typed entity lookups and the typed has-entities check.
 */
@Mixin(class_1937.class)
abstract class LevelMixin implements MountParts.MultipartLevel {
    @Override
    public Set<LoaderMount> fantasy$multipartMounts() {
        // Callers get the live set, not a copy, so mounts they add or remove are seen by the query
        // hooks below.
        return this.fantasy$multipartMounts;
    }

    /**
     * A CopyOnWriteArraySet lets the hooks iterate while mounts are added or removed, each loop
     * seeing a snapshot, and holds each mount at most once.
     */
    @Unique
    private final Set<LoaderMount> fantasy$multipartMounts = new CopyOnWriteArraySet<>();

    @ModifyReturnValue(
        method = "method_8333(Lnet/minecraft/class_1297;Lnet/minecraft/class_238;Ljava/util/function/Predicate;)Ljava/util/List;",
        at = @At("RETURN")
    )
    private List<class_1297> fantasy$addMountParts(List<class_1297> found, @Local(argsOnly = true) class_1297 except,
                                                   @Local(argsOnly = true) class_238 box, @Local(argsOnly = true) Predicate<? super class_1297> selector) {
        // The vanilla list is copied only when the first part is added, so a query with no
        // matching parts returns vanilla's own list untouched.
        List<class_1297> result = found;
        for (LoaderMount mount : this.fantasy$multipartMounts) {
            // The excluded entity is skipped as a mount, which drops all of its parts, and also as
            // an individual part below.
            if (mount == except) continue;
            for (LoaderPart part : mount.parts()) {
                if (part == except || !part.method_5829().method_994(box) || !selector.test(part)) continue;
                if (result == found) result = new ArrayList<>(found);
                result.add(part);
            }
        }
        return result;
    }

    @Inject(
        method = "method_47575(Lnet/minecraft/class_5575;Lnet/minecraft/class_238;Ljava/util/function/Predicate;Ljava/util/List;I)V",
        at = @At("TAIL")
    )
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void fantasy$addTypedMountParts(class_5575 test, class_238 box, Predicate selector, List output, int maxResults, CallbackInfo ci) {
        for (LoaderMount mount : this.fantasy$multipartMounts) {
            for (LoaderPart part : mount.parts()) {
                // The size check runs before each part and returns from the whole hook. For
                // example, with maxResults 3 and vanilla already at 3, nothing is added.
                if (output.size() >= maxResults) return;
                if (!part.method_5829().method_994(box)) continue;
                // A null from the type test skips the part. Otherwise the returned object, not the
                // part itself, is what the selector tests and the output receives.
                Object typed = test.method_31796(part);
                if (typed != null && selector.test(typed)) output.add(typed);
            }
        }
    }

    @Inject(
        method = "method_74143",
        at = @At("RETURN"), cancellable = true
    )
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void fantasy$hasMountParts(class_5575 test, class_238 box, Predicate selector, CallbackInfoReturnable<Boolean> cir) {
        // A true vanilla answer is kept as is, so parts are scanned only when vanilla found
        // nothing.
        if (cir.getReturnValueZ()) return;
        for (LoaderMount mount : this.fantasy$multipartMounts) {
            for (LoaderPart part : mount.parts()) {
                if (!part.method_5829().method_994(box)) continue;
                Object typed = test.method_31796(part);
                // The first matching part settles the answer, so the scan stops there.
                if (typed != null && selector.test(typed)) {
                    cir.setReturnValue(true);
                    return;
                }
            }
        }
    }
}
