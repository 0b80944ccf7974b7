package com.zalvito.jodb.core.io.rmi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * One remote transaction: the server locks, receives the three buffers on its data port, applies
 * them and unlocks.
 */
public interface IRemoteTransactionContainer extends Remote
{
    int getNewDataBufferId() throws RemoteException;

    int getReplacementsBufferId() throws RemoteException;

    int getRollbackBufferId() throws RemoteException;

    long getIndexingAgentVersion() throws IOException;

    long initTransaction() throws RemoteException;

    void setTransactionDataSizes(long newDataSize, long replacementDataSize, long rollbackDataSize) throws RemoteException;

    void checkTransactionComplete() throws IOException;

    void disposeRemoteContainer() throws IOException;
}
