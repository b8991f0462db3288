// Stand-in for Minecraft's player-jumpable mount (intermediary class_1316): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1316 {
    void method_6154(int jumpAmount);
    boolean method_6153();
    void method_6155(int jumpPower);
    void method_6156();
}
