// Stand-in for the game's sound packets and the client's sound playing: a sound the server plays reaches the client as
// the game's sound packets carry it (bound to the client's copy of the entity when it is an entity's sound), and a sound
// the client level plays for its own player (one the server leaves out) goes to its sound manager too.
package standin.game;

import net.minecraft.class_1106;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

final class Sounds {
    private Sounds() {}

    static void connect(class_3218 level, class_3222 player, class_310 client, class_638 clientLevel, class_746 localPlayer, Mirror mirror) {
        level.soundPlayed = (except, entity, sound, volume, pitch) -> {
            if (except != player) play(client, sound, entity == null ? null : mirror.copyOf(entity), volume, pitch);
        };
        clientLevel.soundPlayed = (except, entity, sound, volume, pitch) -> {
            if (except == localPlayer) play(client, sound, entity, volume, pitch);
        };
    }

    private static void play(class_310 client, class_3414 sound, class_1297 entity, float volume, float pitch) {
        client.method_1483().method_4873(entity != null ? new class_1106(sound, volume, pitch, entity) : new class_1109(sound.id(), volume, pitch));
    }
}
