// Stand-in for Brigadier's Message (not the real library): text carried by a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
