package com.galvomex.fantasy.core.quest;

public final class HandIns {

    private HandIns() {}

    /**
     * @return the index of the last requirement that was short and is now met, or -1
     */
    public static int spokenAbout(int[] before, int[] goals, int[] taken) {
        if (before.length != goals.length || taken.length != goals.length) {
            throw new IllegalArgumentException("one count, goal and take per objective");
        }
        int spoken = -1;
        for (int i = 0; i < goals.length; i++) {
            // Only an objective that got items, was short before and reaches its goal counts, and
            // a later index wins. Before 3, goal 5, taken 2 gives 5, which counts. Before 5 does
            // not.
            if (taken[i] > 0 && before[i] < goals[i] && before[i] + taken[i] >= goals[i]) {
                spoken = i;
            }
        }
        return spoken;
    }
}
