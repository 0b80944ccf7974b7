package com.zalvito.jodb.core.index;

import java.nio.ByteBuffer;

/**
 * Walks object ids, in index order where an index serves them.
 */
public interface IndexDataIterator
{
    boolean hasNext();

    long next();

    /**
     * Like next(), and also puts the indexed value's raw bytes into result where there is one.
     */
    long next(ByteBuffer result);

    int length();
}
