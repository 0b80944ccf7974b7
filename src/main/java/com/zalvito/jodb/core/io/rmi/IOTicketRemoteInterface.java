package com.zalvito.jodb.core.io.rmi;

import java.io.IOException;
import java.rmi.Remote;

/**
 * A server-side ticket. fetchRecord reads one record and gives its length; getRecordData then
 * serves its bytes in chunks.
 */
public interface IOTicketRemoteInterface extends Remote
{
    int fetchRecord(long offset) throws IOException;

    byte[] getRecordData(int start, int length) throws IOException;

    void close() throws IOException;

    int getTicketIdentity() throws IOException;
}
