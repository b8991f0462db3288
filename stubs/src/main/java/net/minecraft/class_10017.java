// Stand-in for Minecraft's entity render state (intermediary class_10017): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_10017 {
    public float field_53328;
    public float field_53330;
    public boolean field_53333;
    public int field_61820;
    public int field_61821;
    public final List<Object> field_61823 = new ArrayList<>();

    public class_10017() {}
}
