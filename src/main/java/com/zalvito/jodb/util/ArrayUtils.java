/*
 * Linear searches that return the index of the first element equal to the value, or -1 when
 * nothing matches.
 */
package com.zalvito.jodb.util;

import java.lang.reflect.Field;

/**
 * Index lookups; a null array holds nothing, so the result is -1.
 */
public class ArrayUtils
{
    public static int indexOf(Field[] array, Field value)
    {
        for(int i = 0; array != null && i < array.length; i++)
        {
            // Calls equals on the array element, so a null element throws NullPointerException,
            // while a null value matches nothing.
            if(array[i].equals(value))
                return i;
        }
        return -1;
    }

    public static int indexOf(String[] array, String value)
    {
        for(int i = 0; array != null && i < array.length; i++)
        {
            if(array[i].equals(value))
                return i;
        }
        return -1;
    }

    public static int indexOf(int[] array, int value)
    {
        for(int i = 0; array != null && i < array.length; i++)
        {
            if(array[i] == value)
                return i;
        }
        return -1;
    }
}
