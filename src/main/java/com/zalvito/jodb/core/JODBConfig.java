package com.zalvito.jodb.core;

import com.zalvito.jodb.core.io.FileRandomAccessBufferFactory;
import com.zalvito.jodb.core.io.IRandomAccessBufferFactory;

/**
 * Process-wide settings.
 */
public class JODBConfig
{
    private static IRandomAccessBufferFactory _randomAccessBufferFactory = new FileRandomAccessBufferFactory();
    private static boolean _useCacheOnSortOperations = true;
    private static int _defaultActivationDepth = 5;

    public static IRandomAccessBufferFactory getRandomAccessBufferFactory()
    {
        return _randomAccessBufferFactory;
    }

    /**
     * When true, sort values are collected while the query evaluates its candidates; otherwise
     * they are read again from each result when the result is sorted.
     */
    public static boolean useCacheOnSortOperations()
    {
        return _useCacheOnSortOperations;
    }

    public static void setUseCacheOnSortOperations(boolean useCacheOnSortOperations)
    {
        _useCacheOnSortOperations = useCacheOnSortOperations;
    }

    public static int getDefaultActivationDepth()
    {
        return _defaultActivationDepth;
    }
}
