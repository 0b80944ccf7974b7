package com.zalvito.jodb.core.index;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Receives the raw stored value of one indexed field while a record is read.
 */
public class IndexingRecord
{
    public int _fieldId = -1;
    private final ByteBuffer _persistedDataBuffer = ByteBuffer.allocate(16);

    public static IndexingRecord findIndexingRecord(int fieldId, Vector<IndexingRecord> records)
    {
        for(int i = 0; records != null && i < records.size(); i++)
        {
            if(records.elementAt(i)._fieldId == fieldId)
                return records.elementAt(i);
        }
        return null;
    }

    public ByteBuffer getPersistedDataBuffer()
    {
        return _persistedDataBuffer;
    }

    /**
     * Copies the remaining bytes of value and leaves the source's position unchanged.
     */
    public void setPersistedDataBufferValue(ByteBuffer value)
    {
        _persistedDataBuffer.clear();
        _persistedDataBuffer.put(value.duplicate());
        _persistedDataBuffer.flip();
    }

    public void reset()
    {
        _fieldId = -1;
        _persistedDataBuffer.clear();
    }
}
