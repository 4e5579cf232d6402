package com.ixleria.core.directory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The directory of named objects.
 */
public class Lookup
{
    private static Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

    /**
     * Returns the object put under the given name, or null.
     */
    public static Object get(String name)
    {
        return objects.get(name);
    }

    /**
     * Puts an object under the given name.
     */
    public static void put(String name, Object value)
    {
        objects.put(name, value);
    }
}
