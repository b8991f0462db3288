// Stand-in for Minecraft's living entity render state (intermediary class_10042): only what the mod uses.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446;
    public float field_53447;
    public float field_53448;
    public boolean field_53455;

    public class_10042() {}
}
