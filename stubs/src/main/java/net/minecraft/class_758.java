// Stand-in for Minecraft's fog renderer (intermediary class_758): only what the mod uses.
package net.minecraft;

/**
 * Works out fog distances for the camera's fluid: in lava a block or so, else the render distance (the mod's
 * FogRendererMixin adjusts them after field_60585 is set; NeoForge and Forge post their fog event after).
 */
public class class_758 {
    public class_7285 method_3211(class_4184 camera, float renderDistance, class_5636 type) {
        class_7285 data = new class_7285();
        boolean lava = type == class_5636.field_27885;
        data.field_60582 = lava ? 0.25F : 0.0F;
        data.field_60584 = lava ? 1.0F : renderDistance;
        data.field_60585 = renderDistance;
        data.field_60584 = standin.patch.Patches.current.fog(type, data.field_60584);
        return data;
    }
}
