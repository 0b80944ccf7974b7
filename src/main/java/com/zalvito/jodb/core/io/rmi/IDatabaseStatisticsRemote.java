/*
 * Remote view of storage statistics; each call may throw IOException, which also covers RMI's
 * RemoteException.
 */
package com.zalvito.jodb.core.io.rmi;

import java.io.IOException;
import java.rmi.Remote;

public interface IDatabaseStatisticsRemote extends Remote
{
    long literalSubstFreeSize(int tableIndex) throws IOException;

    long literalSubstMaxSize(int tableIndex) throws IOException;

    int totalDataEntries() throws IOException;
}
