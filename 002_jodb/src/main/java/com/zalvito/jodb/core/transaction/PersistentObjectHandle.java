package com.zalvito.jodb.core.transaction;

/**
 * What the session knows of an active object's stored record. The offset is the object's id.
 */
public class PersistentObjectHandle
{
    private long _objectEntryOffset;
    private byte _primaryMask;

    public PersistentObjectHandle(long objectEntryOffset, byte primaryMask)
    {
        _objectEntryOffset = objectEntryOffset;
        _primaryMask = primaryMask;
    }

    public long getObjectEntryOffset()
    {
        return _objectEntryOffset;
    }

    void setObjectEntryOffset(long objectEntryOffset, byte primaryMask)
    {
        _objectEntryOffset = objectEntryOffset;
        _primaryMask = primaryMask;
    }
}
