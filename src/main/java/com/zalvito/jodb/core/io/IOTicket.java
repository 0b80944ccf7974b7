package com.zalvito.jodb.core.io;

import java.io.IOException;

/**
 * A reader's or writer's handle on a base: its own cursor on the database buffer.
 */
public interface IOTicket
{
    void close() throws IOException;

    boolean isClosed();

    IOBase getBase();

    IRandomAccessDataBuffer getRandomAccessBuffer();

    void lock(boolean write) throws IOException;

    void lock(boolean write, long offset) throws IOException;

    void unlock();

    int getTicketIdentity() throws IOException;
}
