// Stand-in for the loaders' patch to Minecraft's LivingEntity (class_1309): incoming damage, death and jumps report to the loader.
package standin.patch.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.patch.Patches;

/**
 * Asks Patches.current before damage and death, where true cancels them (damage then returns
 * false), and reports each finished jump.
 */
@Mixin(class_1309.class)
abstract class LivingEntityPatch {
    @Inject(method = "method_64397", at = @At("HEAD"), cancellable = true)
    private void standin$damage(class_3218 level, class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (Patches.current.damage((class_1309) (Object) this, source, amount)) cir.setReturnValue(false);
    }

    @Inject(method = "method_6078", at = @At("HEAD"), cancellable = true)
    private void standin$death(class_1282 source, CallbackInfo ci) {
        if (Patches.current.death((class_1309) (Object) this, source)) ci.cancel();
    }

    @Inject(method = "method_6043", at = @At("TAIL"))
    private void standin$jump(CallbackInfo ci) {
        Patches.current.jump((class_1309) (Object) this);
    }
}
