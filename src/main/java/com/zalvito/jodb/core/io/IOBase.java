/*
 * Declares what a session needs from storage, so the same session code runs on a local file or a
 * server. The substitution methods map class names and composed field names to small int ids and
 * back; getIOTicket hands out cursors for reading; applyTransaction writes one transaction
 * container; the query methods run SODA trees and native predicates. ObjectIdentity carries the
 * result of checkObjectChanged.
 */
package com.zalvito.jodb.core.io;

import com.zalvito.jodb.core.IDatabaseStatistics;
import com.zalvito.jodb.core.IPersistentObjectStatistics;
import com.zalvito.jodb.core.IllegalClassTypeException;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.query.JODBQueryList;
import com.zalvito.jodb.core.query.QueryNode;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.TransactionContainer;
import com.zalvito.jodb.query.api.Predicate;
import com.zalvito.jodb.soda.api.ObjectSet;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The storage a session works on: a local database file (JODBIOBase) or a server
 * (rmi.JODBIOBaseProxy). Object ids are the file offsets of the objects' records.
 */
public interface IOBase
{
    /**
     * Writes everything the container holds, together with the indexing root agent; JODBIOBase
     * runs it under its transaction lock, and the session container passes a null write ticket.
     */
    void applyTransaction(TransactionContainer transactionContainer, JODBSession session, IOTicket writeTicket,
            JODBIndexingRootAgent indexingRootAgent, JODBSessionContainer sessionContainer) throws IOException;

    void close() throws IOException;

    String getClassTypeForID(int id) throws JodbIOException;

    /**
     * Lookup only; JODBIOBase answers -1 for an unknown name, where
     * getOrSetClassTypeSubstitutionID would add it.
     */
    int getClassTypeSubstitutionID(String classType) throws JodbIOException;

    IDatabaseStatistics getDatabaseStatistics(boolean remote) throws IOException;

    URI getDbIdentificator();

    /**
     * In JODBIOBase this gives -1 when the declaring class, the field type or the composed field
     * name is not yet in the tables; nothing is added.
     */
    int getFieldSubstitutionID(Field field);

    long getFirstObjectOffset() throws IOException;

    /**
     * Read through the given ticket's buffer, so the caller owns the ticket and closes it.
     */
    long[] getForAllObjects(IOTicket ioTicket) throws IOException;

    String getFullFieldNameForID(int id) throws IOException;

    /**
     * JODBIOBase ignores the read flag, opens the file read-write only for write, and throws once
     * the base is closed.
     */
    IOTicket getIOTicket(boolean read, boolean write) throws IOException;

    int getOrSetClassTypeSubstitutionID(Class clazz) throws IOException;

    int getOrSetClassTypeSubstitutionID(String classType) throws IOException;

    int getOrSetFieldSubstitutionID(Field field);

    IPersistentObjectStatistics getPersistenceStatistics(long offset, JODBSession session) throws IOException;

    String getPrefixForID(int id) throws IOException;

    String getSimpleFieldNameForID(int id) throws IOException;

    boolean isClosed() throws IOException;

    boolean isNewDatabase();

    /**
     * Shared by the local tickets' lock calls and by applyTransaction, which takes its write side.
     */
    ReentrantReadWriteLock getTransactionLock();

    void printFileMap(JODBSession session, PrintStream printStream) throws IOException;

    <TargetType> ObjectSet<TargetType> query(JODBSession session, Predicate<TargetType> predicate, Comparator<TargetType> order) throws IOException;

    boolean isRemote();

    JODBQueryList executeQuery(QueryNode nativeQuery) throws IOException, IllegalClassTypeException;

    /**
     * Compares the stored record with the hash and version counter the caller saw; JODBIOBase
     * reports a deleted record as changed.
     */
    ObjectIdentity checkObjectChanged(long objectId, int hash, byte versionCounter) throws IOException;

    <TargetType> boolean isOptimizedQuery(JODBSession session, Predicate<TargetType> predicate, Comparator<TargetType> order) throws IOException;

    /**
     * The state of a stored record: a hash of its bytes and a counter of its rewrites. changed
     * tells whether they differ from what the caller gave.
     */
    class ObjectIdentity implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * Arrays.hashCode of the record's bytes in JODBIOBase.
         */
        private final int _hash;
        /**
         * In JODBIOBase the low byte of the modification time stamp, or 0 when the record has
         * none.
         */
        private final byte _versionCounter;
        private final boolean _changed;

        public ObjectIdentity(int hash, byte versionCounter, boolean changed)
        {
            _hash = hash;
            _versionCounter = versionCounter;
            _changed = changed;
        }

        public int getHash()
        {
            return _hash;
        }

        public byte getVersionCounter()
        {
            return _versionCounter;
        }

        public boolean isChanged()
        {
            return _changed;
        }
    }
}
