package com.galvomex.fantasy.client;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.kind.Call;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.mixin.EntityBoundSoundAccess;

import java.util.Optional;

import net.minecraft.class_1106;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_6880;

/**
 * Volume multipliers for the mod's sounds, read from the client settings.
 * Sounds that are neither ours nor bound to one of our mounts keep a factor
 * of 1.
 */
public final class SoundVolumes {

    private static final String MILESTONE = "milestone.";
    private static final String WHISTLE = "whistle_";

    private SoundVolumes() {}

    /** The multiplier for one sound start. */
    public static float factor(class_1113 sound) {
        class_2960 id = sound.method_4775();
        // A sound without an id cannot be classified, so it plays unchanged.
        if (id == null) return 1.0f;
        boolean ours = "fantasy".equals(id.method_12836());
        // Our own cue families each have their own slider.
        if (ours && id.method_12832().startsWith(MILESTONE)) return volume(FantasySettings.Client.VOLUME_MILESTONES);
        if (ours && id.method_12832().startsWith(WHISTLE)) return volume(FantasySettings.Client.VOLUME_WHISTLE);
        if (ours && id.method_12832().startsWith("dialogue.voice")) return volume(FantasySettings.Client.VOLUME_DIALOGUE);
        // Sounds emitted by a mount: its calls and everything else it makes are set apart.
        if (sound instanceof class_1106 bound
                && ((EntityBoundSoundAccess) bound).fantasy$entity() instanceof FantasyBeast mount) {
            return volume(isCall(mount, Lookup.id(id)) ? FantasySettings.Client.VOLUME_CALLS
                    : FantasySettings.Client.VOLUME_MOUNTS);
        }
        // Our remaining sounds that are not bound to a mount also use the mounts slider.
        return ours ? volume(FantasySettings.Client.VOLUME_MOUNTS) : 1.0f;
    }

    /**
     * Plays one interface cue at the interface volume; nothing is played when
     * that volume is zero.
     */
    public static void ui(class_3414 sound, float pitch) {
        float volume = volume(FantasySettings.Client.VOLUME_INTERFACE);
        // A zero or negative setting skips playing entirely rather than starting a silent sound.
        if (volume <= 0) return;
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    /** {@link #ui(class_3414, float)} for registry holders. */
    public static void ui(class_6880<class_3414> sound, float pitch) {
        ui(sound.comp_349(), pitch);
    }

    /**
     * Whether a sound is one of a mount's calls: its ambient or angry sound,
     * or the sound of one of its wild call behaviors.
     */
    private static boolean isCall(FantasyBeast mount, Id sound) {
        Optional<MountDefinition> definition = mount.definition();
        // A mount without a definition has no calls, so all its sounds count as mount sounds.
        if (definition.isEmpty()) return false;
        MountDefinition.Sounds sounds = definition.get().sounds();
        if (sounds.ambient().filter(sound::equals).isPresent()
                || sounds.angry().filter(sound::equals).isPresent()) {
            return true;
        }
        for (WildEntry entry : definition.get().wild().behaviors()) {
            if (entry.behavior() instanceof Call call && call.sound().equals(sound)) return true;
        }
        return false;
    }

    private static float volume(Setting.Decimal setting) {
        // The setting is read on every sound start, so a slider change applies to the next sound.
        return FantasyConfigs.client().get(setting).floatValue();
    }
}
