package com.galvomex.fantasy.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Adds the smoke and trailer tooling mixins on a client, each only when its
 * system property is set and its classes are present; a build shipping none of
 * them gets no extra mixins.
 */
public final class FantasyMixinPlugin implements IMixinConfigPlugin {

    /** Smoke: the headless cursor mixin. */
    private static final String HEADLESS_CURSOR = "smoke.HeadlessCursorMixin";
    /** Smoke and trailer: the mouse accessor. */
    private static final String MOUSE = "smoke.SmokeMouseAccessor";

    /** Trailer mixins; applied only if every one of them is present. */
    private static final List<String> TRAILER = List.of(
        "smoke.TrailerTimerMixin",
        "smoke.TrailerMinecraftMixin",
        "smoke.TrailerServerMixin",
        "smoke.TrailerCameraMixin",
        "smoke.TrailerPauseMixin",
        "smoke.TrailerToastClockMixin",
        "smoke.TrailerEditBoxClockMixin",
        "smoke.TrailerHudMixin",
        "smoke.TrailerGuiMixin",
        "smoke.TrailerNameTagMixin",
        "smoke.TrailerSkinMixin"
    );

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // null keeps the config's own refmap setting.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Every listed mixin applies; all filtering is done in getMixins.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // These mixins are client tooling only; a dedicated server gets none.
        if (MixinEnvironment.getCurrentEnvironment().getSide() == MixinEnvironment.Side.SERVER) {
            // null means no extra mixins, the same as an empty list.
            return null;
        }
        List<String> mixins = new ArrayList<>();
        if (Boolean.getBoolean("fantasy.smoke.headless") && present(HEADLESS_CURSOR)) {
            mixins.add(HEADLESS_CURSOR);
        }
        // Any value, even "false", turns trailer mode on. The smoke flags need the value "true".
        boolean trailer = System.getProperty("fantasy.trailer") != null;
        // The mouse accessor serves both smoke and trailer, so it is added only once.
        if ((trailer || Boolean.getBoolean("fantasy.smoke")) && present(MOUSE)) {
            mixins.add(MOUSE);
        }
        // All or nothing: if any trailer class is missing, none of them are added.
        if (trailer && TRAILER.stream().allMatch(FantasyMixinPlugin::present)) {
            mixins.addAll(TRAILER);
        }
        return mixins.isEmpty() ? null : mixins;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    private static boolean present(String mixin) {
        // For example, package com.galvomex.fantasy.mixin and "smoke.TrailerHudMixin" give
        // com/galvomex/fantasy/mixin/smoke/TrailerHudMixin.class.
        String path = FantasyMixinPlugin.class.getPackageName().replace('.', '/') + "/" + mixin.replace('.', '/') + ".class";
        // Checks for the class file as a resource rather than loading the class.
        return FantasyMixinPlugin.class.getClassLoader().getResource(path) != null;
    }
}
