package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.client.ClientState;
import com.galvomex.fantasy.core.revival.RevivalClock;
import com.galvomex.fantasy.entity.FantasyBeast;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

import org.joml.Quaternionf;

/**
 * Presentation of a downed mount: the body lies over on its side
 * ({@link #apply}), eased rather than snapped, and a nameplate carries a
 * health bar and the revival clock. Also the tint and fade of a spirit
 * returning.
 */
public final class DownedRender {

    /** How far a fully downed body rolls onto its side. */
    private static final float LEAN_DEGREES = 78.0f;

    /** Tint a downed body fades toward. */
    public static final int DOWNED_TINT = 0xA6A6AE;

    /** Tint a returning spirit starts from. */
    private static final int SPIRIT_TINT = 0x8FE6FF;

    /** Ticks over which a spirit re-forms. */
    public static final int RETURN_TICKS = 60;

    /** The tick within the return from which the layers are drawn again. */
    public static final int BURST_TICK = 48;

    /** Segments in the bar. */
    private static final int BAR = 12;

    private static final int BAR_FULL = 0xFF6F61;
    private static final int BAR_EMPTY = 0x4A3A3A;
    private static final int TIME = 0xFFB55C;
    private static final int URGENT = 0xFF5555;

    private DownedRender() { }

    /**
     * Rolls the body onto its side about the forward axis, lowering it by half
     * of how much its height exceeds its width. Only the lean is eased.
     */
    public static void apply(class_4587 poseStack, float lean, float width, float height) {
        // Lean is expected in 0..1; zero or below leaves the stack untouched.
        if (lean <= 0.0f) {
            return;
        }
        // smoothstep
        float eased = lean * lean * (3.0f - 2.0f * lean);

        // Only a body taller than it is wide is lowered. Example: width 1, height 2, full lean
        // lowers it by 0.5.
        float rest = java.lang.Math.max(0.0f, height - width) * 0.5f * eased;
        poseStack.method_46416(0.0f, -rest, 0.0f);

        // The angle uses the same ease as the drop, so both reach full together, at 78 degrees.
        poseStack.method_49278(new Quaternionf().rotationZ((float) java.lang.Math.toRadians(LEAN_DEGREES * eased)),
                0.0f, height * 0.5f, 0.0f);
    }

    /**
     * Whether the status nameplate shows: not with the HUD hidden, and not for
     * a mount invisible to the local player.
     */
    public static boolean tagVisible(FantasyBeast mount) {
        class_310 client = class_310.method_1551();

        if (ClientState.hudHidden(client)) {
            return false;
        }
        if (client.field_1724 == null || mount.method_5756(client.field_1724)) {
            return false;
        }
        return true;
    }

    /**
     * Where in the re-forming it is, 0 just risen to 1 whole, or -1 when it is
     * not returning.
     */
    public static float returning(FantasyBeast mount, float partialTick) {
        long at = mount.returnedAt();
        // A returnedAt of zero or less means no return has been recorded.
        if (at <= 0L) {
            return -1.0f;
        }
        // Whole ticks since returnedAt plus the fraction into this tick. A start in the future, or
        // more than RETURN_TICKS ago, gives -1. Example: 30 ticks in gives 0.5.
        double age = mount.method_73183().method_75260() - at + partialTick;
        return (age < 0.0 || age > RETURN_TICKS) ? -1.0f : (float) (age / RETURN_TICKS);
    }

    /** Whether the layers are hidden: during a return, until {@link #BURST_TICK}. */
    public static boolean hidesLayers(FantasyBeast mount, float partialTick) {
        float progress = returning(mount, partialTick);
        // Example: progress 0.8 is tick 48, the first tick at which the layers show again.
        return progress >= 0.0f && progress * RETURN_TICKS < BURST_TICK;
    }

    /** The body's tint during a return, easing from {@link #SPIRIT_TINT} to white. */
    public static int returnTint(float progress) {
        float t = java.lang.Math.max(0.0f, java.lang.Math.min(1.0f, progress));
        // Squaring holds the spirit colour longer: halfway through, the tint is a quarter of the
        // way to white.
        return mix(SPIRIT_TINT, 0xFFFFFF, t * t);
    }

    /**
     * Its opacity: held low until {@link #BURST_TICK}, then revealed up to
     * opaque.
     */
    public static float returnAlpha(float progress) {
        // reveal runs from 0 at BURST_TICK to 1 at RETURN_TICKS, over 12 ticks. Before that, alpha
        // climbs from 0.55 to 0.79. After it, alpha runs from 0.80 to 1.
        float reveal = (progress * RETURN_TICKS - BURST_TICK) / (RETURN_TICKS - BURST_TICK);
        return reveal <= 0.0f ? 0.55f + 0.30f * progress : java.lang.Math.min(1.0f, 0.80f + 0.20f * reveal);
    }

    /** The tag: the beast's name, then a health bar, then the timer. */
    public static class_2561 tag(FantasyBeast mount) {
        float share = mount.downedShare();
        // Any share above zero shows at least one segment. Example: share 0.03 rounds to 0 but
        // shows 1.
        int full = share <= 0.0f ? 0 : java.lang.Math.max(1, Math.round(share * BAR));

        // under 600 ticks left, the clock blinks
        long left = Math.max(0L, mount.downedUntil() - mount.method_73183().method_75260());
        // The clock switches between the two colours every 8 ticks of the mount's clock.
        boolean urgent = left < 600L && (mount.method_73183().method_75260() / 8L) % 2L == 0L;

        class_5250 tag = class_2561.method_43473()
                .method_10852(mount.method_5477())
                .method_27693(" ");
        tag.method_10852(colored("|".repeat(full), BAR_FULL));
        // Guards the repeat count. A share above 1 gives full above BAR, and a negative count
        // makes repeat throw.
        if (full < BAR) {
            tag.method_10852(colored("|".repeat(BAR - full), BAR_EMPTY));
        }

        tag.method_27693(" ").method_10852(colored(RevivalClock.clock(left), urgent ? URGENT : TIME));
        return tag;
    }

    private static class_5250 colored(String text, int rgb) {
        return class_2561.method_43470(text)
                .method_27694(style -> style.method_27703(class_5251.method_27717(rgb)));
    }

    /** Linear blend of two packed 0xRRGGBB colours, t in [0,1]. */
    static int mix(int a, int b, float t) {
        // Each channel is blended and rounded on its own. Example: 0xFF toward 0xA6 at t 0.5 gives
        // 211.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int blue = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | blue;
    }

    /**
     * Modulates {@code rgb} by {@code tint}, per channel, 0xFFFFFF leaving it
     * unchanged.
     */
    static int multiply(int rgb, int tint) {
        // Integer division truncates. Example: 0x80 times 0x80 gives 64.
        int r = ((rgb >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((rgb >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (rgb & 0xFF) * (tint & 0xFF) / 255;
        return (r << 16) | (g << 8) | b;
    }

}
