package com.zalvito.jodb.core.query;

import com.zalvito.jodb.util.LongVector;

/**
 * Collects ids in the order they are added.
 */
public class LArrayChunkedBuffer
{
    private final LongVector _data = new LongVector();

    public void add(long value)
    {
        _data.addElement(value);
    }

    public long[] toArray()
    {
        return _data.getDataAsArray();
    }
}
