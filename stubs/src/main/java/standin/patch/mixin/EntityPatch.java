// Stand-in for the loaders' patch to Minecraft's Entity (class_1297): starting and stopping to ride report to the loader.
package standin.patch.mixin;

import net.minecraft.class_1297;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.patch.Patches;

/**
 * Before riding starts or ends, asks Patches.current.mount; true makes the ride call return false
 * or skips the dismount.
 */
@Mixin(class_1297.class)
abstract class EntityPatch {
    @Inject(method = "method_5873(Lnet/minecraft/class_1297;ZZ)Z", at = @At("HEAD"), cancellable = true)
    private void standin$mount(class_1297 vehicle, boolean force, boolean sendEvent, CallbackInfoReturnable<Boolean> cir) {
        if (vehicle != null && Patches.current.mount((class_1297) (Object) this, vehicle, true)) cir.setReturnValue(false);
    }

    @Inject(method = "method_5848", at = @At("HEAD"), cancellable = true)
    private void standin$dismount(CallbackInfo ci) {
        class_1297 vehicle = ((class_1297) (Object) this).method_5854();
        if (vehicle != null && Patches.current.mount((class_1297) (Object) this, vehicle, false)) ci.cancel();
    }
}
