/*
 * Bundles what one read, query or transaction works with: a session, an I/O ticket, a sort cache,
 * an indexing agent, an optional sorted list of excluded object ids and a server-mode flag. All of
 * these are fixed once constructed. Only the transaction offset can change; it reads 0 until
 * setTransactionOffset is called.
 */
package com.zalvito.jodb.core.io;

import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.query.SortDataCache;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.TransactionContainer;
import com.zalvito.jodb.util.LongVector;

/**
 * What one read, query or transaction works with. In server mode a query judges every object
 * from its stored copy, and the excluded ids (sorted) are left to the caller.
 */
public class JODBOperationContext
{
    private final JODBSession _session;
    private final IOTicket _ioTicket;
    private final SortDataCache _sortDataCache;
    private final JODBIndexingRootAgent _indexingRootAgent;
    private final LongVector _excludedObjects;
    private final boolean _serverMode;
    /**
     * The one mutable field; a long defaults to 0, so a context that never received an offset
     * reports 0.
     */
    private long _transactionOffset;

    public JODBOperationContext(JODBSession session, IOTicket ioTicket, SortDataCache sortDataCache,
            TransactionContainer transactionContainer, JODBIndexingRootAgent indexingRootAgent)
    {
        // Passes a null excluded list and server mode off, so contexts built this way exclude no
        // id and report isServerMode false.
        this(session, ioTicket, sortDataCache, transactionContainer, indexingRootAgent, null, false);
    }

    public JODBOperationContext(JODBSession session, IOTicket ioTicket, SortDataCache sortDataCache,
            TransactionContainer transactionContainer, JODBIndexingRootAgent indexingRootAgent,
            LongVector excludedObjects, boolean serverMode)
    {
        _session = session;
        _ioTicket = ioTicket;
        _sortDataCache = sortDataCache;
        _indexingRootAgent = indexingRootAgent;
        _excludedObjects = excludedObjects;
        _serverMode = serverMode;
    }

    public IOBase getBase()
    {
        // The base is not stored here but fetched from the session on every call.
        return _session.getBase();
    }

    public IOTicket getIoTicket()
    {
        return _ioTicket;
    }

    public JODBSession getSession()
    {
        return _session;
    }

    public SortDataCache getSortDataCache()
    {
        return _sortDataCache;
    }

    public JODBIndexingRootAgent getIndexingRootAgent()
    {
        return _indexingRootAgent;
    }

    public boolean isExcludedObjectId(long id)
    {
        // A null list means nothing is excluded, and the null check keeps the search from running
        // without a list. Otherwise a non-negative search result counts as excluded. The search
        // relies on the ids being sorted ascending.
        return _excludedObjects != null && _excludedObjects.binarySearch(id) >= 0;
    }

    public boolean isServerMode()
    {
        return _serverMode;
    }

    /**
     * The file offset at which the transaction's new records will be appended.
     */
    public void setTransactionOffset(long transactionOffset)
    {
        _transactionOffset = transactionOffset;
    }

    public long getTransactionOffset()
    {
        return _transactionOffset;
    }
}
