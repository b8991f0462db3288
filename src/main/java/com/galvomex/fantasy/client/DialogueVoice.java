package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.quest.VoiceCadence;
import com.galvomex.fantasy.registry.ModSounds;

import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

/**
 * One speaker's beeps for one conversation: the sound chosen by name, and a
 * cadence that counts characters so the voice cannot drift from the words.
 */
public final class DialogueVoice {

    private final class_3414 sound;
    private final VoiceCadence cadence = new VoiceCadence();

    private DialogueVoice(class_3414 sound) {
        this.sound = sound;
    }

    /** The speaker's own voice sound if one is registered, otherwise the shared dialogue voice. */
    public static DialogueVoice of(Id speaker) {
        class_2960 own = Fantasy.id(VoiceCadence.soundPath(speaker));
        class_1144 sounds = class_310.method_1551().method_1483();
        // The sound is chosen once, when the voice is built, and not looked up again while it is
        // used.
        return new DialogueVoice(sounds.method_4869(own) != null
                ? class_3414.method_47908(own)
                : ModSounds.DIALOGUE_VOICE.get());
    }

    /**
     * Speak for whatever the bubble just revealed, when the cadence calls for a beep.
     */
    public void typed(String text, int before, int after, int tick) {
        // The cadence is asked first, so it counts every reveal even while the volume setting is
        // zero.
        if (cadence.note(text, before, after, tick)
                // Silent when the dialogue volume is zero.
                && FantasyConfigs.client().get(FantasySettings.Client.VOLUME_DIALOGUE) > 0) {
            // The beep plays at volume and pitch 1; the dialogue volume setting only decides
            // whether it plays at all.
            class_310.method_1551().method_1483()
                    .method_4873(class_1109.method_4757(sound, 1, 1));
        }
    }
}
