// Stand-in for Fabric Loader's Mixin bootstrap: starts the real Mixin library (with MixinExtras) on the stand-in
// class loader, adds the mod's mixin configs and makes the loader run every class through the transformer.
package standin.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.reflect.Method;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Mixing {
    private Mixing() {}

    public static void start(GameClassLoader loader, List<String> configs, boolean client) throws ReflectiveOperationException {
        LoaderMixinService.loader = loader;
        MixinBootstrap.init();
        IMixinTransformer transformer = ((LoaderMixinService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
        configs.forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.transformer((name, bytes) -> transformer.transformClassBytes(name, name, bytes));
    }
}
