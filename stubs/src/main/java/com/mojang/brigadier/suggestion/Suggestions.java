// Stand-in for Brigadier's Suggestions (not the real library): the completions offered for what was typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = List.copyOf(list); }

}
