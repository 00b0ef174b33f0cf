// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestions.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    /**
     * Holds plain strings without text ranges, unlike brigadier.
     */
    Suggestions(List<String> list) { this.list = list; }
}
