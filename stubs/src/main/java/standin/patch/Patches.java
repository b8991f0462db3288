// Stand-in for NeoForge's and Forge's patches to the game, and Fabric API's mixins into it (their hooks inside the game's own
// methods): the moments those patches report (mounting, jumping, breaking, damage, death, the camera, a menu opened, keys, the mouse
// wheel and buttons), handed to the running loader to post as events.
package standin.patch;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2680;

public abstract class Patches {
    /** The running loader's hooks; none until a loader boots. */
    public static Patches current = new Patches() {};

    /** True refuses the mount (or the dismount). */
    public boolean mount(class_1297 rider, class_1297 vehicle, boolean mounting) { return false; }
    public void jump(class_1309 entity) {}
    public float breakSpeed(class_1657 player, class_2680 state, float speed) { return speed; }
    /** True cancels the damage before it is dealt. */
    public boolean damage(class_1309 entity, class_1282 source, float amount) { return false; }
    /** True cancels the death. */
    public boolean death(class_1309 entity, class_1282 source) { return false; }

    // The camera's moments, inside the game renderer, camera, player and fog renderer (Fabric's mixins sit in those).
    /** NeoForge and Forge: the view's yaw, pitch and roll once the camera is set up; null leaves it as it is. */
    public float[] cameraAngles(net.minecraft.class_4184 camera, float partialTick) { return null; }
    /** NeoForge: the detached camera's distance before the game fits it to the blocks behind. */
    public float cameraDistance(net.minecraft.class_4184 camera, float distance) { return distance; }
    /** The field-of-view modifier: the player's own, and the one eased by the FOV effect setting (the one kept). */
    public float fovModifier(class_1657 player, float modifier, float eased) { return eased; }
    /** The fog's far distance for the camera's fluid. */
    public float fog(net.minecraft.class_5636 type, float far) { return far; }

    /** Fabric: the opening data an extended menu factory gives, written for the client (other menus have none). */
    public byte[] openingData(net.minecraft.class_3222 player, net.minecraft.class_3908 provider, net.minecraft.class_1703 menu) { return new byte[0]; }
    /** NeoForge and Forge: a key drives every binding on it (their key lookup), not only the last one bound to it. */
    public boolean everyBindingOnAKey() { return false; }
    /** NeoForge and Forge: the mouse wheel turned (their mouse-scrolling event); true cancels the scroll. */
    public boolean mouseScrolled(double dx, double dy) { return false; }
    /** NeoForge and Forge: a mouse button went down or up (their mouse-button event, before the game's); true cancels it. */
    public boolean mouseButton(int button, int action, int modifiers) { return false; }
}
