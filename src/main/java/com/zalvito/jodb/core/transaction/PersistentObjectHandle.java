package com.zalvito.jodb.core.transaction;

/**
 * What the session knows of an active object's stored record. The offset is the object's id.
 */
public class PersistentObjectHandle
{
    private long _objectEntryOffset;

    public PersistentObjectHandle(long objectEntryOffset)
    {
        _objectEntryOffset = objectEntryOffset;
    }

    public long getObjectEntryOffset()
    {
        return _objectEntryOffset;
    }

    void setObjectEntryOffset(long objectEntryOffset)
    {
        _objectEntryOffset = objectEntryOffset;
    }
}
