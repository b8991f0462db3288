// Stand-in for a frame of what the player sees through the camera: runs the game renderer's camera step and prints
// the view it settled on.
package standin.game;

import java.util.Locale;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;

final class View {
    private View() {}

    /** One frame's camera: its type, angles, distance behind the player, field of view and fog distance. */
    static void camera(class_310 client) {
        class_757 renderer = client.field_1773;
        renderer.method_3188(1.0F, System.nanoTime(), new net.minecraft.class_4587());
        class_4184 camera = renderer.method_19418();
        String type = switch (client.field_1690.method_31044()) {
            case field_26664 -> "first person";
            case field_26665 -> "third person";
            case field_26666 -> "third person, front";
        };
        System.out.println(String.format(Locale.ROOT, "[camera] %s: yaw %.3f pitch %.3f roll %.3f distance %.2f fov %.1f fog %.1f",
                type, camera.method_19330(), camera.method_19329(), renderer.roll() + 0.0F, camera.distance(), renderer.fov(), renderer.fog()));
    }
}
