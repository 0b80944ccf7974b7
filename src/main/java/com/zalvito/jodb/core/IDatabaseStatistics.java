package com.zalvito.jodb.core;

import java.io.IOException;

/**
 * Table 0 holds the class names, table 1 the field names.
 */
public interface IDatabaseStatistics
{
    long literalSubstFreeSize(int tableIndex) throws IOException;

    long literalSubstMaxSize(int tableIndex) throws IOException;

    int totalDataEntries() throws IOException;
}
