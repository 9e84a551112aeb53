/*
 * Maps each event data class to the classes that follow it in any chain a subclass registers.
 * Subclasses add chains through registerHierarchies, usually with addHierarchy, and the map is
 * built once per instance.
 */
package com.torronix.develocity.artifactcache.obfuscated.bq;

import com.torronix.develocity.artifactcache.obfuscated.bu.EventData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EventHierarchy {
    /**
     * Initialised while this abstract class is being constructed, so registerHierarchies runs
     * before any subclass field is assigned.
     */
    public final Map<Class<? extends EventData>, List<Class<? extends EventData>>> hierarchies = buildHierarchies();

    abstract void registerHierarchies(Map<Class<? extends EventData>, List<Class<? extends EventData>>> hierarchies);

    private Map<Class<? extends EventData>, List<Class<? extends EventData>>> buildHierarchies() {
        Map<Class<? extends EventData>, List<Class<? extends EventData>>> map = new HashMap<>();
        registerHierarchies(map);
        return map;
    }

    @SafeVarargs
    static void addHierarchy(Map<Class<? extends EventData>, List<Class<? extends EventData>>> hierarchies, Class<? extends EventData>... hierarchy) {
        // Copied into an ArrayList because the recursion removes elements, which the fixed-size
        // list from Arrays.asList would reject.
        addHierarchyChain(hierarchies, new ArrayList<>(Arrays.asList(hierarchy)));
    }

    private static void addHierarchyChain(Map<Class<? extends EventData>, List<Class<? extends EventData>>> hierarchies, List<Class<? extends EventData>> tail) {
        if (tail.size() > 1) {
            // For chain A, B, C, A gets B and C, then B gets C. A class seen in several chains
            // accumulates entries from each, and chains shorter than two add nothing.
            hierarchies.computeIfAbsent(tail.remove(0), s -> new ArrayList<>()).addAll(tail);
            addHierarchyChain(hierarchies, tail);
        }
    }
}
