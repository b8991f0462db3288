// Stand-in for the loaders' patch to the game's own jumps (slimes, class_1589, and the horse and camel riders' jumps):
// each reports to the loader as a living entity's jump.
package standin.patch.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_1496;
import net.minecraft.class_1589;
import net.minecraft.class_1621;
import net.minecraft.class_7689;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import standin.patch.Patches;

@Mixin({class_1621.class, class_1589.class, class_1496.class, class_7689.class})
abstract class JumpPatch {
    @Inject(method = {"method_6043", "method_45343"}, at = @At("TAIL"))
    private void standin$jump(CallbackInfo ci) {
        Patches.current.jump((class_1309) (Object) this);
    }
}
