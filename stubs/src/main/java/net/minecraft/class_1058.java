// Stand-in for Minecraft's texture sprite (intermediary class_1058): only what the stand-ins use. Not the real thing (nothing is drawn).
package net.minecraft;

public class class_1058 {
}
