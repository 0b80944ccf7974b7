/*
 * The server's remote surface covers several kinds of work. It translates class types, field names
 * and prefixes to and from numeric ids. It hands out I/O tickets, a remote transaction container
 * and statistics objects. It also applies transactions and runs queries whose results split ids
 * into hits and excluded ones. Methods declared with RemoteException can fail only in transport,
 * while those declared with IOException may also surface other I/O failures. RemoteException is a
 * subclass of IOException, so a caller catching IOException covers both.
 */
package com.zalvito.jodb.core.io.rmi;

import com.zalvito.jodb.core.IPersistentObjectStatistics;
import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.IOTicket;
import com.zalvito.jodb.core.query.QueryNode;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.TransactionContainer;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The database server as its remote clients see it (JODBServer serves it, JODBIOBaseProxy calls it).
 */
public interface IRemoteServer extends Remote
{
    /**
     * Takes the session, write ticket and indexing agent alongside the container, the same pieces
     * a JODBOperationContext carries.
     */
    void applyTransaction(TransactionContainer transactionContainer, JODBSession session, IOTicket writeTicket, JODBIndexingRootAgent indexingRootAgent) throws IOException;

    String getClassTypeForID(int id) throws RemoteException;

    int getClassTypeSubstitutionID(String classType) throws RemoteException;

    IDatabaseStatisticsRemote getDatabaseStatistics() throws IOException;

    long getFirstObjectOffset() throws RemoteException;

    /**
     * The ticket is passed as an int rather than as a ticket object.
     */
    long[] getForAllObjects(int ioTicket) throws IOException;

    String getFullFieldNameForID(int id) throws RemoteException;

    /**
     * The two flags pick read and write access for the returned server-side ticket.
     */
    IOTicketRemoteInterface getIOTicket(boolean read, boolean write) throws IOException;

    int getOrSetClassTypeSubstitutionID(String classType) throws RemoteException;

    IPersistentObjectStatistics getPersistenceStatistics(long offset, JODBSession session) throws IOException;

    /**
     * Overload of the method above that takes no session.
     */
    IPersistentObjectStatistics getPersistenceStatistics(long offset) throws IOException;

    String getPrefixForID(int id) throws RemoteException;

    String getSimpleFieldNameForID(int id) throws RemoteException;

    IRemoteTransactionContainer getRemoteTransactionContainer() throws RemoteException;

    /**
     * Sends the client's own active object ids along with the query. The returned hits and
     * excluded ids come back as separate arrays.
     */
    IServerQueryResult runQuery(QueryNode query, long[] localActiveObjects) throws IOException;

    int getOrSetFieldSubstitutionID(int declaringClassID, int fieldTypeID, String fieldName) throws IOException;

    int getFieldSubstitutionID(int declaringClassID, int fieldTypeID, String fieldName) throws IOException;

    /**
     * Takes the id with a hash and a one-byte version counter and answers with the object's
     * identity as the server sees it.
     */
    IOBase.ObjectIdentity checkObjectChanged(long objectId, int hash, byte versionCounter) throws IOException;

    /**
     * Names the predicate and comparator by class-name strings instead of passing instances.
     */
    IServerQueryResult query(String predicateClassName, String comparatorClassName) throws IOException;

    /**
     * Ids of a query run on the server; the excluded ones are left for the client to judge.
     */
    interface IServerQueryResult
    {
        /**
         * Ids the server did not settle; the client has to judge these itself.
         */
        long[] getExcludedObjects();

        long[] getSearchResult();
    }
}
