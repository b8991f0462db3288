// Stand-in for Minecraft's fog renderer (intermediary class_758): only what the mod uses.
package net.minecraft;

/** Works out fog distances for the camera's fluid (the mod's FogRendererMixin adjusts them after field_60585 is set). */
public class class_758 {
    public class_7285 method_3211(class_4184 camera, float renderDistance, class_5636 type) {
        class_7285 data = new class_7285();
        data.field_60582 = 0.0F;
        data.field_60584 = renderDistance;
        data.field_60585 = renderDistance;
        return data;
    }
}
