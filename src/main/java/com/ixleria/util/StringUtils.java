package com.ixleria.util;

/**
 * String helpers.
 */
public class StringUtils
{
    /**
     * True for a null or empty string.
     */
    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }
}
