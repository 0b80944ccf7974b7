/*
 * Implements the positioned buffer over one RandomAccessFile, so reads, writes and seeks all move
 * the file pointer, and the DataInput and DataOutput methods use RandomAccessFile's big-endian
 * formats. The channel and the transfer methods use the file's FileChannel; transfers take
 * explicit positions, loop until the count is moved, and return what was moved for the caller to
 * check. skip stops at the file's end, and prefetch does nothing since the whole file is at hand.
 */
package com.zalvito.jodb.core.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * IRandomAccessDataBuffer over a file. The file's channel and its pointer are one cursor.
 */
public class FileRandomAccessDataBuffer implements IRandomAccessDataBuffer
{
    private final File _file;
    private final RandomAccessFile _randomAccessFile;

    public FileRandomAccessDataBuffer(File file, String mode) throws IOException
    {
        _file = file;
        // Mode is RandomAccessFile's: "r" opens read-only, "rw" creates the file when missing.
        _randomAccessFile = new RandomAccessFile(file, mode);
    }

    public void close() throws IOException
    {
        _randomAccessFile.close();
    }

    public void delete() throws IOException
    {
        // Closed first so the file is no longer held open when it is removed.
        close();
        _file.delete();
    }

    public ByteChannel getChannel()
    {
        return _randomAccessFile.getChannel();
    }

    public long getCursorOffset() throws IOException
    {
        return _randomAccessFile.getFilePointer();
    }

    public long length() throws IOException
    {
        return _randomAccessFile.length();
    }

    public void resetToEnd() throws IOException
    {
        seek(length());
    }

    public void resetToStart() throws IOException
    {
        seek(0);
    }

    public void seek(long pos) throws IOException
    {
        _randomAccessFile.seek(pos);
    }

    public void setLength(long newLength) throws IOException
    {
        _randomAccessFile.setLength(newLength);
    }

    public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException
    {
        FileChannel channel = _randomAccessFile.getChannel();
        long done = 0;
        // FileChannel.transferFrom can move fewer bytes than asked, so it repeats from position +
        // done; a result of 0 ends the loop, so a source at its end gives a short count.
        // Positional transfers leave the file pointer where it was.
        while(done < count)
        {
            long transferred = channel.transferFrom(src, position + done, count - done);
            if(transferred <= 0)
                break;
            done += transferred;
        }
        return done;
    }

    public long transferTo(long position, long count, WritableByteChannel target) throws IOException
    {
        FileChannel channel = _randomAccessFile.getChannel();
        long done = 0;
        while(done < count)
        {
            // Same loop as transferFrom; JODBIOBase compares the returned count with the length it
            // asked for.
            long transferred = channel.transferTo(position + done, count - done, target);
            if(transferred <= 0)
                break;
            done += transferred;
        }
        return done;
    }

    public void read(byte[] b, int off, int len) throws IOException
    {
        _randomAccessFile.readFully(b, off, len);
    }

    public long skip(long n) throws IOException
    {
        // Clamps at the end: cursor 90, length 100 and n 30 give target 100, so 10 is returned and
        // the cursor ends at 100.
        long target = Math.min(getCursorOffset() + n, length());
        long skipped = target - getCursorOffset();
        seek(target);
        return skipped;
    }

    /**
     * Nothing to fetch: every offset of a local file can be read directly.
     */
    public void prefetch(long offset)
    {
    }

    /**
     * The DataInput and DataOutput methods from here on pass straight to the RandomAccessFile,
     * moving the shared pointer.
     */
    public void readFully(byte[] b) throws IOException { _randomAccessFile.readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { _randomAccessFile.readFully(b, off, len); }
    public int skipBytes(int n) throws IOException { return _randomAccessFile.skipBytes(n); }
    public boolean readBoolean() throws IOException { return _randomAccessFile.readBoolean(); }
    public byte readByte() throws IOException { return _randomAccessFile.readByte(); }
    public int readUnsignedByte() throws IOException { return _randomAccessFile.readUnsignedByte(); }
    public short readShort() throws IOException { return _randomAccessFile.readShort(); }
    public int readUnsignedShort() throws IOException { return _randomAccessFile.readUnsignedShort(); }
    public char readChar() throws IOException { return _randomAccessFile.readChar(); }
    public int readInt() throws IOException { return _randomAccessFile.readInt(); }
    public long readLong() throws IOException { return _randomAccessFile.readLong(); }
    public float readFloat() throws IOException { return _randomAccessFile.readFloat(); }
    public double readDouble() throws IOException { return _randomAccessFile.readDouble(); }
    public String readLine() throws IOException { return _randomAccessFile.readLine(); }
    public String readUTF() throws IOException { return _randomAccessFile.readUTF(); }
    public void write(int b) throws IOException { _randomAccessFile.write(b); }
    public void write(byte[] b) throws IOException { _randomAccessFile.write(b); }
    public void write(byte[] b, int off, int len) throws IOException { _randomAccessFile.write(b, off, len); }
    public void writeBoolean(boolean v) throws IOException { _randomAccessFile.writeBoolean(v); }
    public void writeByte(int v) throws IOException { _randomAccessFile.writeByte(v); }
    public void writeShort(int v) throws IOException { _randomAccessFile.writeShort(v); }
    public void writeChar(int v) throws IOException { _randomAccessFile.writeChar(v); }
    public void writeInt(int v) throws IOException { _randomAccessFile.writeInt(v); }
    public void writeLong(long v) throws IOException { _randomAccessFile.writeLong(v); }
    public void writeFloat(float v) throws IOException { _randomAccessFile.writeFloat(v); }
    public void writeDouble(double v) throws IOException { _randomAccessFile.writeDouble(v); }
    public void writeBytes(String s) throws IOException { _randomAccessFile.writeBytes(s); }
    public void writeChars(String s) throws IOException { _randomAccessFile.writeChars(s); }
    public void writeUTF(String s) throws IOException { _randomAccessFile.writeUTF(s); }

    public String toString()
    {
        // Shows the file path.
        return _file.getPath();
    }
}
