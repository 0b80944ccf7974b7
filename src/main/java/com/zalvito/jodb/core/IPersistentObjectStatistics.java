package com.zalvito.jodb.core;

/**
 * What the stored record of one object holds. A value that the record does not hold is -1.
 */
public interface IPersistentObjectStatistics
{
    long getTotalLength();

    long getUID();

    long getCreationTimeStamp();

    long getModificationTimeStamp();
}
