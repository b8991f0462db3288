// Stand-in for the loaders' patch to Minecraft's Player (class_1657): the block breaking speed is put to the loader.
package standin.patch.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_2680;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.patch.Patches;

@Mixin(class_1657.class)
abstract class PlayerPatch {
    @Inject(method = "method_7351", at = @At("RETURN"), cancellable = true)
    private void standin$breakSpeed(class_2680 state, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(Patches.current.breakSpeed((class_1657) (Object) this, state, cir.getReturnValueF()));
    }
}
