package com.sydalio.hamradiocompanion;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a count map by their count, highest first. Keys with equal counts are
 * ordered by name, so a TreeMap built with this comparator keeps every key of the map.
 */
public class ValueComparator implements Comparator<String> {

    private final Map<String, Integer> mBase;

    public ValueComparator(Map<String, Integer> base) {
        mBase = base;
    }

    @Override
    public int compare(String a, String b) {
        int byCount = mBase.get(b).compareTo(mBase.get(a));
        return byCount != 0 ? byCount : a.compareTo(b);
    }
}
