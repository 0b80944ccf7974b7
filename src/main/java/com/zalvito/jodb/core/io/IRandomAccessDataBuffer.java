package com.zalvito.jodb.core.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * A positioned buffer of bytes. The channel shares the cursor with the DataInput and DataOutput
 * methods.
 */
public interface IRandomAccessDataBuffer extends DataInput, DataOutput
{
    void close() throws IOException;

    void delete() throws IOException;

    ByteChannel getChannel();

    long getCursorOffset() throws IOException;

    long length() throws IOException;

    void resetToEnd() throws IOException;

    void resetToStart() throws IOException;

    void seek(long pos) throws IOException;

    void setLength(long newLength) throws IOException;

    long transferFrom(ReadableByteChannel src, long position, long count) throws IOException;

    long transferTo(long position, long count, WritableByteChannel target) throws IOException;

    void read(byte[] b, int off, int len) throws IOException;

    long skip(long n) throws IOException;

    /**
     * Makes the record at offset readable; a no-op where the whole buffer is at hand.
     */
    void prefetch(long offset) throws IOException;
}
