/*
 * A read buffer for one remote IO ticket. prefetch copies a single record from the server, chunk
 * by chunk, into a local client temp file, and every read is then served from that file. Positions
 * are expressed in database terms: _offset holds where the record starts, so getCursorOffset adds
 * it, and seek and transferTo subtract it. Writing and resizing throw RuntimeException, so only
 * reading, seeking within the record and transferTo do work. delete closes the temp file and
 * removes it.
 */
package com.zalvito.jodb.core.io.rmi;

import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.IRandomAccessBufferFactory;
import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class RandomAccessDataBufferProxy implements IRandomAccessDataBuffer {

    /**
     * Created with the proxy from the configured factory as a client temp file; it holds at most
     * one prefetched record at a time.
     */
    private IRandomAccessDataBuffer _tempFile = JODBConfig.getRandomAccessBufferFactory().createBuffer("", IRandomAccessBufferFactory.BUFFER_TYPE.CLIENT_TEMP_FILE, true);
    private IOTicketRemoteInterface _ticketRemoteInterface;
    /**
     * Database offset of the temp file's first byte; it is 0 until a prefetch completes.
     */
    private long _offset;

    public RandomAccessDataBufferProxy(IOTicketRemoteInterface ticketRemoteInterface) throws IOException {
        _ticketRemoteInterface = ticketRemoteInterface;
    }

    @Override
    public void close() throws IOException {
        _tempFile.close();
    }

    @Override
    public void delete() throws IOException {
        close();
        _tempFile.delete();
    }

    @Override
    public ByteChannel getChannel() {
        return _tempFile.getChannel();
    }

    @Override
    public long getCursorOffset() throws IOException {
        // Example: after prefetch(1000) and an 8-byte read, the result is 8 + 1000 = 1008.
        return _tempFile.getCursorOffset()+_offset;
    }

    @Override
    public long length() throws IOException{
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void resetToEnd() throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void resetToStart() throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void seek(long pos) throws IOException {
        // only positions inside the prefetched record are reachable
        if( pos>=_offset && pos<=_offset+ _tempFile.length()){
            // Example: for a 50-byte record prefetched at 1000, seek(1020) moves to local 20,
            // seek(1050) to the end is allowed, and seek(1051) throws.
            _tempFile.seek(pos-_offset);
        }else{
            throw new JodbIOException("Read out of bounds "+pos);
        }
    }

    @Override
    public void setLength(long newLength) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override public long transferFrom(ReadableByteChannel src, long position,
                                       long count) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override public long transferTo(long position, long count,
                                     WritableByteChannel target) throws IOException {
        // The position is translated to a local one as in seek; count is passed through without
        // being checked against the record length.
        return _tempFile.transferTo(position-_offset, count, target);
    }

    @Override
    public void write(int b) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void write(byte[] b) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeByte(int v) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeBytes(String s) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeChar(int v) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeChars(String s) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeDouble(double v) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeFloat(float v) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeInt(int v) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeLong(long v) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeShort(int v) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void writeUTF(String str) throws IOException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public boolean readBoolean() throws IOException {
        return _tempFile.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return _tempFile.readByte();
    }

    @Override
    public char readChar() throws IOException {
        return _tempFile.readChar();
    }

    @Override
    public double readDouble() throws IOException {
        return _tempFile.readDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return _tempFile.readFloat();
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        _tempFile.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        // Delegates to the temp file's read rather than its readFully.
        _tempFile.read(b, off, len);
    }

    @Override
    public int readInt() throws IOException {
        return _tempFile.readInt();
    }

    @Override
    public String readLine() throws IOException {
        return _tempFile.readLine();
    }

    @Override
    public long readLong() throws IOException {
        return _tempFile.readLong();
    }

    @Override
    public short readShort() throws IOException {
        return _tempFile.readShort();
    }

    @Override
    public String readUTF() throws IOException {
        return _tempFile.readUTF();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return _tempFile.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return _tempFile.readUnsignedShort();
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return _tempFile.skipBytes(n);
    }

    @Override
    public void read(byte[] b, int off, int len) throws IOException {
        _tempFile.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException{
        // Skips in pieces of at most Integer.MAX_VALUE bytes because skipBytes takes an int, and
        // it stops when skipBytes returns 0. Example: skip(5) with 3 bytes left skips 3, the next
        // call skips 0, and 3 is returned.
        long totalSkiped = 0;
        while(n>0){
            int skiped = _tempFile.skipBytes((int)Math.min(n, Integer.MAX_VALUE));
            if(skiped == 0){
                return totalSkiped;
            }
            totalSkiped += skiped;
            n-=skiped;
        }
        return totalSkiped;
    }

    @Override
    public String toString() {
        try {
            // Falls back to Object.toString when length or getCursorOffset throws; length always
            // throws here, so the fallback is what is returned.
            return "transaction buffer length="+length()+" pointer="+getCursorOffset()+" "+_tempFile;
        } catch (IOException | RuntimeException e) {
            return super.toString();
        }
    }
    /**
     * Empties the temp file and resets _offset so that a failed prefetch leaves no earlier record
     * reachable.
     */
    private void clear() throws IOException {
        _offset = 0;
        _tempFile.setLength(0);
    }
    /**
     * _offset is set only after the whole record has arrived, so on failure it stays 0. Chunk
     * sizes are chosen by the remote side. An empty chunk before len is reached throws instead of
     * looping forever. A zero-length record leaves the buffer empty with _offset set. The cursor
     * is left at the record start.
     */
    @Override
    public void prefetch(long offset) throws IOException {
        clear();
        // The returned record length sets the loop bound; each chunk request asks for everything
        // still missing, starting at the number of bytes already copied.
        int len = _ticketRemoteInterface.fetchRecord(offset);
        for(int transfered = 0; transfered<len; ){
            byte[] data = _ticketRemoteInterface.getRecordData(transfered, len-transfered);
            if(data.length==0){
                throw new IOException();
            }
            _tempFile.write(data);
            transfered+=data.length;
        }
        _tempFile.seek(0);
        _offset = offset;
    }

}
