/*
 * Keeps one local database file open for the life of the base: the constructor writes or checks
 * the header and loads both name tables into memory, and each name added later is written to the
 * header at once, all under the monitor of the shared buffer. Reads go through tickets, each its
 * own RandomAccessFile on the same path, while header and transaction writes use the shared
 * buffer. applyTransaction assembles a container into new-data, replacement and rollback buffers,
 * and applyRemoteTransaction copies them into the file. Remote tickets are exported for RMI and
 * kept in a map until closed.
 */
package com.zalvito.jodb.core.io;

import com.zalvito.jodb.core.IDatabaseStatistics;
import com.zalvito.jodb.core.IPersistentObjectStatistics;
import com.zalvito.jodb.core.IllegalClassTypeException;
import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.JodbNetConstants;
import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.io.rmi.IOTicketRemoteInterface;
import com.zalvito.jodb.core.query.JODBQueryList;
import com.zalvito.jodb.core.query.NQExecutor;
import com.zalvito.jodb.core.query.QueryNode;
import com.zalvito.jodb.core.transaction.ITranslatedDataSorce;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.TransactionAssembler;
import com.zalvito.jodb.core.transaction.TransactionContainer;
import com.zalvito.jodb.query.api.Predicate;
import com.zalvito.jodb.soda.api.ObjectSet;
import com.zalvito.jodb.util.LongVector;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A local database file. The header holds two literal substitution tables (0: class names, 1:
 * field names), each an int of used bytes and the names as writeUTF wrote them, the id of a name
 * being its place in the table. The records follow from getFirstObjectOffset(); an object's id
 * is its record's offset.
 */
public class JODBIOBase implements IOBase
{
    /**
     * Written as the first int of a new file and checked on open, followed by FORMAT_VERSION; a
     * mismatch of either refuses the file.
     */
    private static final int MAGIC = 0x4A4F4442;
    private static final int FORMAT_VERSION = 1;
    /**
     * Bytes of names each table may hold, not counting its used-bytes int.
     */
    public static final int LITERAL_TABLE_SIZE = 32768;
    private static final int LITERAL_TABLES = 2;
    /**
     * 8 header bytes plus two tables of 4 + 32768 bytes: 8 + 2 * 32772 = 65552, the offset of the
     * first record.
     */
    private static final long FIRST_OBJECT_OFFSET = 8 + LITERAL_TABLES * (4 + LITERAL_TABLE_SIZE);
    /**
     * Most bytes one getRecordData call hands out.
     */
    private static final int RECORD_CHUNK = 65536;

    private final File _file;
    /**
     * The shared handle; its monitor guards the tables, header writes, transaction writes and
     * closing.
     */
    private final IRandomAccessDataBuffer _buffer;
    /**
     * True when the file was empty on open; the session container then stores the indexing root
     * agent first.
     */
    private final boolean _newDatabase;
    private boolean _closed;
    private final ReentrantReadWriteLock _transactionLock = new ReentrantReadWriteLock();
    /**
     * Names in id order: the id of a name is its index, matching the order the names were read or
     * added.
     */
    private final ArrayList<String>[] _literals = new ArrayList[LITERAL_TABLES];
    /**
     * Reverse lookup of _literals, kept in step with it.
     */
    private final HashMap<String, Integer>[] _literalIds = new HashMap[LITERAL_TABLES];
    /**
     * Bytes of writeUTF data in each table, which is also where the next name goes after the
     * table's int.
     */
    private final int[] _literalUsedBytes = new int[LITERAL_TABLES];
    /**
     * Exported remote tickets by identity, for findTicket and for closing them with the base.
     */
    private final HashMap<Integer, RemoteIOTicket> _remoteTickets = new HashMap<Integer, RemoteIOTicket>();

    /**
     * Opens the database file, creating it when it does not exist or is empty.
     */
    public JODBIOBase(File file) throws IOException
    {
        _file = file.getAbsoluteFile();
        _buffer = JODBConfig.getRandomAccessBufferFactory().createBuffer(_file.getPath(), IRandomAccessBufferFactory.BUFFER_TYPE.DATABASE, false);
        // An empty file, including one the factory has just created, is a new database.
        _newDatabase = _buffer.length() == 0;
        for(int i = 0; i < LITERAL_TABLES; i++)
        {
            _literals[i] = new ArrayList<String>();
            _literalIds[i] = new HashMap<String, Integer>();
        }
        if(_newDatabase)
        {
            // Reserves the header and both tables so records start at FIRST_OBJECT_OFFSET; a
            // table's used-bytes int is written when its first name is added.
            _buffer.setLength(FIRST_OBJECT_OFFSET);
            _buffer.seek(0);
            _buffer.writeInt(MAGIC);
            _buffer.writeInt(FORMAT_VERSION);
            return;
        }
        _buffer.seek(0);
        // The version is read only when the magic matches.
        if(_buffer.readInt() != MAGIC || _buffer.readInt() != FORMAT_VERSION)
        {
            // Closed before throwing, as no base object is returned that could close it.
            _buffer.close();
            throw new JodbIOException("not a database file: " + _file);
        }
        for(int i = 0; i < LITERAL_TABLES; i++)
        {
            // Table i starts at 8 + i * 32772: 8 for class names, 32780 for field names.
            _buffer.seek(getLiteralTableOffset(i));
            _literalUsedBytes[i] = _buffer.readInt();
            // Only the used bytes are read, so the unused rest of the table is never parsed.
            byte[] data = new byte[_literalUsedBytes[i]];
            _buffer.readFully(data);
            DataInputStream input = new DataInputStream(new java.io.ByteArrayInputStream(data));
            // available() on the in-memory stream counts the bytes left, so the loop ends exactly
            // at the used bytes.
            while(input.available() > 0)
            {
                String name = input.readUTF();
                _literalIds[i].put(name, _literals[i].size());
                _literals[i].add(name);
            }
        }
    }

    private static long getLiteralTableOffset(int table)
    {
        return 8 + table * (4 + LITERAL_TABLE_SIZE);
    }

    /**
     * Bit 13 of a record id marks an object record that a redirection entry points to.
     */
    public static boolean hasRedirectedObjectModifier(short id)
    {
        return (id & TransactionAssembler.REDIRECTED_OBJECT_MODIFIER) != 0;
    }

    private int getLiteralId(int table, String name)
    {
        // Reads share the _buffer monitor with getOrSetLiteralId, so they never see the map and
        // the list in mid-update.
        synchronized(_buffer)
        {
            Integer id = _literalIds[table].get(name);
            return id == null ? -1 : id.intValue();
        }
    }

    private String getLiteral(int table, int id)
    {
        synchronized(_buffer)
        {
            // Out-of-range ids, including -1, give null.
            return id >= 0 && id < _literals[table].size() ? _literals[table].get(id) : null;
        }
    }

    /**
     * Adds a name to a table and writes it to the header at once. A full table is an error that
     * the caller cannot go on from.
     */
    private int getOrSetLiteralId(int table, String name)
    {
        synchronized(_buffer)
        {
            // An existing name keeps its id and nothing is written.
            Integer id = _literalIds[table].get(name);
            if(id != null)
                return id.intValue();
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Encoded first so its size is known: writeUTF puts a 2-byte length before the
                // modified UTF-8 bytes, so "count" takes 7 bytes.
                new DataOutputStream(bytes).writeUTF(name);
                // A table holds at most LITERAL_TABLE_SIZE bytes, and a new id, the current size,
                // must fit in one char, since composeFieldName packs class ids into chars.
                if(_literalUsedBytes[table] + bytes.size() > LITERAL_TABLE_SIZE || _literals[table].size() > 0xFFFF)
                    throw new JodbIOException("literal substitution table " + table + " is full");
                long tableOffset = getLiteralTableOffset(table);
                // The name is appended after the used bytes before the count is raised, and the
                // in-memory maps change only after both writes, so a failed write leaves the id
                // unassigned.
                _buffer.seek(tableOffset + 4 + _literalUsedBytes[table]);
                _buffer.write(bytes.toByteArray());
                _literalUsedBytes[table] += bytes.size();
                _buffer.seek(tableOffset);
                _buffer.writeInt(_literalUsedBytes[table]);
            }
            catch(IOException e)
            {
                // The method declares no exception, so this, and the full-table JodbIOException
                // caught with it, leave as a RuntimeException.
                throw new RuntimeException(e);
            }
            // The new id is the list size before the add, matching the order the constructor reads
            // names back.
            _literalIds[table].put(name, _literals[table].size());
            _literals[table].add(name);
            return _literals[table].size() - 1;
        }
    }

    private static String composeFieldName(int declaringClassID, int fieldTypeID, String fieldName)
    {
        // Packs each class id into one char before the field name, so the prefix is always two
        // chars: class 3, type 7 and "count" give the chars 3 and 7 followed by count.
        return "" + (char) declaringClassID + (char) fieldTypeID + fieldName;
    }

    public String getClassTypeForID(int id)
    {
        return getLiteral(0, id);
    }

    public int getClassTypeSubstitutionID(String classType)
    {
        // Lookup only: -1 for a name not yet in table 0.
        return getLiteralId(0, classType);
    }

    public int getOrSetClassTypeSubstitutionID(Class clazz)
    {
        return getOrSetClassTypeSubstitutionID(clazz.getName());
    }

    public int getOrSetClassTypeSubstitutionID(String classType)
    {
        return getOrSetLiteralId(0, classType);
    }

    public int getFieldSubstitutionID(Field field)
    {
        // Lookups only, so asking about a field never writes the header; an unknown class or type
        // gives -1 below.
        return getFieldSubstitutionID(getClassTypeSubstitutionID(field.getDeclaringClass().getName()), getClassTypeSubstitutionID(field.getType().getName()), field.getName());
    }

    public int getFieldSubstitutionID(int declaringClassID, int fieldTypeID, String fieldName)
    {
        if(declaringClassID == -1 || fieldTypeID == -1)
            return -1;
        return getLiteralId(1, composeFieldName(declaringClassID, fieldTypeID, fieldName));
    }

    public int getOrSetFieldSubstitutionID(Field field)
    {
        // Registers the declaring class and the field type in table 0 before the composed name
        // goes into table 1.
        return getOrSetFieldSubstitutionID(getOrSetClassTypeSubstitutionID(field.getDeclaringClass()), getOrSetClassTypeSubstitutionID(field.getType()), field.getName());
    }

    public int getOrSetFieldSubstitutionID(int declaringClassID, int fieldTypeID, String fieldName)
    {
        return getOrSetLiteralId(1, composeFieldName(declaringClassID, fieldTypeID, fieldName));
    }

    public String getFullFieldNameForID(int id)
    {
        return getLiteral(1, id);
    }

    public String getPrefixForID(int id)
    {
        String name = getLiteral(1, id);
        // The two chars of class ids that composeFieldName put in front.
        return name == null ? null : name.substring(0, 2);
    }

    public String getSimpleFieldNameForID(int id)
    {
        String name = getLiteral(1, id);
        // The field name after the two id chars.
        return name == null ? null : name.substring(2);
    }

    public boolean isNewDatabase()
    {
        return _newDatabase;
    }

    public long getFirstObjectOffset()
    {
        return FIRST_OBJECT_OFFSET;
    }

    public URI getDbIdentificator()
    {
        return _file.toURI();
    }

    /**
     * Synchronized on the base, like close, so a ticket request sees the flag that close set.
     */
    public synchronized boolean isClosed()
    {
        return _closed;
    }

    public synchronized void close() throws IOException
    {
        // Closing twice does nothing.
        if(_closed)
            return;
        _closed = true;
        RemoteIOTicket[] tickets;
        synchronized(_remoteTickets)
        {
            // Copied under the map lock because each ticket's close removes itself from the map.
            tickets = _remoteTickets.values().toArray(new RemoteIOTicket[0]);
        }
        for(int i = 0; i < tickets.length; i++)
            tickets[i].close();
        synchronized(_buffer)
        {
            // Taken under the buffer monitor so no header or transaction write is in progress when
            // the handle closes.
            _buffer.close();
        }
    }

    public ReentrantReadWriteLock getTransactionLock()
    {
        return _transactionLock;
    }

    public boolean isRemote()
    {
        return false;
    }

    public IOTicket getIOTicket(boolean read, boolean write) throws IOException
    {
        return getIOTicket(read, write, false);
    }

    /**
     * A remote ticket is exported for RMI and found again by its identity.
     */
    public IOTicket getIOTicket(boolean read, boolean write, boolean remote) throws IOException
    {
        // Checked on each request; tickets already handed out stay open until their holder closes
        // them or, for remote ones, until close().
        if(isClosed())
            throw new JodbIOException("Container closed");
        // The read flag plays no part: every ticket can read, and only write opens the file
        // read-write.
        return remote ? new RemoteIOTicket(write) : new LocalIOTicket(write);
    }

    public IOTicket findTicket(int ticketIdentity) throws IOException
    {
        synchronized(_remoteTickets)
        {
            IOTicket ticket = _remoteTickets.get(ticketIdentity);
            // An identity never registered or already closed is an error, not null.
            if(ticket == null)
                throw new JodbIOException("no ticket " + ticketIdentity);
            return ticket;
        }
    }

    /**
     * The end of the stored data, where the next transaction's new records go.
     */
    public long getTransactionOffset()
    {
        synchronized(_buffer)
        {
            try
            {
                // New records are appended, so the end of the file is where the next transaction
                // starts.
                return _buffer.length();
            }
            catch(IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The id of every stored object once: object records and redirection entries, not deleted
     * entries nor the records reached through a redirection.
     */
    public long[] getForAllObjects(IOTicket ioTicket) throws IOException
    {
        IRandomAccessDataBuffer input = ioTicket.getRandomAccessBuffer();
        LongVector result = new LongVector();
        ObjectDataContainer container = new ObjectDataContainer();
        long end = input.length();
        // Records lie back to back: each header read gives the end offset where the next record
        // starts, up to the length seen when the walk began.
        for(long offset = FIRST_OBJECT_OFFSET; offset < end; offset = container.getEndOffset())
        {
            container.reset();
            container.readHeader(input, offset, false);
            // Deleted entries and the records reached through a redirection are left out, so each
            // object appears under one id.
            if(!container.isDeleted() && !container.isRedirectedObject())
                result.addElement(offset);
        }
        return result.getDataAsArray();
    }

    public IDatabaseStatistics getDatabaseStatistics(boolean remote) throws IOException
    {
        long[] free = new long[LITERAL_TABLES];
        synchronized(_buffer)
        {
            // Free bytes per table: a table holding only "Foo" as writeUTF writes it uses 5 bytes
            // and has 32763 left.
            for(int i = 0; i < LITERAL_TABLES; i++)
                free[i] = LITERAL_TABLE_SIZE - _literalUsedBytes[i];
        }
        IOTicket ticket = getIOTicket(true, false);
        try
        {
            // Counts the ids getForAllObjects finds, with a ticket of its own that is closed
            // afterwards.
            return new DatabaseStatistics(free, getForAllObjects(ticket).length);
        }
        finally
        {
            ticket.close();
        }
    }

    public IPersistentObjectStatistics getPersistenceStatistics(long offset, JODBSession session) throws IOException
    {
        IOTicket ticket = getIOTicket(true, false);
        try
        {
            ObjectDataContainer container = new ObjectDataContainer();
            container.readHeader(ticket.getRandomAccessBuffer(), offset, true);
            // A deleted record's statistics are an error; absent UID or time stamp fields come
            // back as -1.
            if(container.isDeleted())
                throw new JodbIOException("deleted object " + offset);
            container.readAuxiliaryData();
            return new PersistentObjectStatistics(container.getTotalLength(), container.hasUIDField() ? container.getUID() : -1,
                    container.hasCreationTSField() ? container.getCreatedTimeStamp() : -1,
                    container.hasModificationTSField() ? container.getModificationTimeStamp() : -1);
        }
        finally
        {
            ticket.close();
        }
    }

    /**
     * Prints every record from the first object on.
     */
    public void printFileMap(JODBSession session, PrintStream printStream) throws IOException
    {
        IOTicket ticket = getIOTicket(true, false);
        try
        {
            IRandomAccessDataBuffer input = ticket.getRandomAccessBuffer();
            ObjectDataContainer container = new ObjectDataContainer();
            long end = input.length();
            // Same walk as getForAllObjects, but deleted and redirected records are printed too;
            // each printContent call leaves the end offset the loop moves to.
            for(long offset = FIRST_OBJECT_OFFSET; offset < end; offset = container.getEndOffset())
                container.printContent(input, this, session, offset, false, printStream);
        }
        finally
        {
            ticket.close();
        }
    }

    /**
     * The hash of the stored record's bytes and the low byte of its modification time stamp, and
     * whether either differs from the caller's.
     */
    public ObjectIdentity checkObjectChanged(long objectId, int hash, byte versionCounter) throws IOException
    {
        IOTicket ticket = getIOTicket(true, false);
        try
        {
            IRandomAccessDataBuffer input = ticket.getRandomAccessBuffer();
            ObjectDataContainer container = new ObjectDataContainer();
            container.readHeader(input, objectId, true);
            // A deleted record counts as changed, with hash and version 0.
            if(container.isDeleted())
                return new ObjectIdentity(0, (byte) 0, true);
            container.readAuxiliaryData();
            // The cast keeps only the low byte of the time stamp; a record without one has version
            // 0.
            byte storedVersion = container.hasModificationTSField() ? (byte) container.getModificationTimeStamp() : 0;
            // The whole record, from the offset the header reports, is hashed, so both its bytes
            // and its time stamp are compared.
            byte[] record = new byte[(int) container.getTotalLength()];
            input.seek(container.getOffset());
            input.readFully(record);
            int storedHash = Arrays.hashCode(record);
            // changed is true when either value differs from the caller's.
            return new ObjectIdentity(storedHash, storedVersion, storedHash != hash || storedVersion != versionCounter);
        }
        finally
        {
            ticket.close();
        }
    }

    public <TargetType> ObjectSet<TargetType> query(JODBSession session, Predicate<TargetType> predicate, Comparator<TargetType> order) throws IOException
    {
        // Native queries run in this process through the shared NQExecutor.
        return NQExecutor.getInstance().execute(session, predicate, order);
    }

    public <TargetType> boolean isOptimizedQuery(JODBSession session, Predicate<TargetType> predicate, Comparator<TargetType> order) throws IOException
    {
        return NQExecutor.getInstance().isOptimizedQuery(session, predicate, order);
    }

    public JODBQueryList executeQuery(QueryNode nativeQuery) throws IOException, IllegalClassTypeException
    {
        // The query node runs itself here; nothing crosses a network.
        return nativeQuery.runQuery();
    }

    /**
     * The steps of JODBIOBaseProxy.applyTransaction, with the three buffers applied here under
     * the transaction lock.
     */
    public void applyTransaction(TransactionContainer transactionContainer, JODBSession session, IOTicket writeTicket,
            JODBIndexingRootAgent indexingRootAgent, JODBSessionContainer sessionContainer) throws IOException
    {
        // The container's own lock comes first, then resolving, and only then the base's write
        // lock, so resolving does not hold readers back.
        transactionContainer.lockTransaction();
        IOTicket ticket = null;
        try
        {
            transactionContainer.runResolve(sessionContainer);
            // From here until the finally, no ticket holding the read lock can run alongside.
            _transactionLock.writeLock().lock();
            ticket = getIOTicket(true, false);
            // The file's end, where the new records will be appended; applyRemoteTransaction
            // checks it again.
            long transactionOffset = getTransactionOffset();
            JODBOperationContext context = new JODBOperationContext(session, ticket, null, transactionContainer, indexingRootAgent);
            context.setTransactionOffset(transactionOffset);
            // The first pass assembles the ordinary objects; processTranslatedObjectsIndex then
            // gets the offset their new records will have.
            TransactionAssembler.assembleTransactionData(context, transactionContainer);
            transactionContainer.processTranslatedObjectsIndex(context, transactionOffset);
            // The second pass, in agent mode, writes the index agents after the objects' data;
            // agent mode is switched off even if it fails.
            transactionContainer.resetTransactionBufferToEnd();
            try
            {
                transactionContainer.enableAgentMode();
                TransactionAssembler.assembleTransactionData(context, transactionContainer);
            }
            finally
            {
                transactionContainer.disableAgentMode();
            }
            // Copies the assembled buffers into the file; a failure passes through to the finally.
            applyRemoteTransaction(transactionContainer, transactionOffset);
            transactionContainer.resetTranslatedObjects(session, transactionOffset);
        }
        finally
        {
            // runResolve may fail before the write lock is taken, so the lock is released only
            // when this thread holds it.
            if(_transactionLock.isWriteLockedByCurrentThread())
                _transactionLock.writeLock().unlock();
            if(ticket != null)
                ticket.close();
            // The container is reset on success and failure alike, so pending objects do not carry
            // into the next commit.
            transactionContainer.reset();
        }
    }

    /**
     * Appends the new data at the transaction offset and writes the replacements. On failure the
     * rollback entries are written back and the file is cut at the transaction offset. The caller
     * holds the transaction lock.
     */
    public void applyRemoteTransaction(ITranslatedDataSorce source, long transactionOffset) throws IOException
    {
        synchronized(_buffer)
        {
            // The new data was placed for this end offset; any other length means the file changed
            // since, and nothing is written.
            if(_buffer.length() != transactionOffset)
                throw new JodbIOException("transaction offset " + transactionOffset + " is not the end of the data");
            // Rewinds the source, as writeEntries reads from the current cursor.
            source.resetTransactionBufferToStart();
            try
            {
                IRandomAccessDataBuffer newData = source.getTransactionNewDataFile();
                long length = newData.length();
                // The file channel shares the pointer with the buffer, so the seek sets where
                // transferTo's writes land.
                _buffer.seek(transactionOffset);
                // A short count is a failure and takes the rollback path.
                if(newData.transferTo(0, length, _buffer.getChannel()) != length)
                    throw new JodbIOException("unable to write all new data");
                // Replacements are written only after all new data is in place.
                writeEntries(source.getTransactionReplacementsDataFile());
            }
            catch(IOException e)
            {
                // Rollback entries are written back from their start, then the file is cut at the
                // transaction offset to drop the appended data; the original exception is
                // rethrown.
                source.getRollbackDataFile().resetToStart();
                writeEntries(source.getRollbackDataFile());
                _buffer.setLength(transactionOffset);
                throw e;
            }
        }
    }

    private void writeEntries(IRandomAccessDataBuffer entries) throws IOException
    {
        long end = entries.length();
        // Entries run from the current cursor to the end, each a long file offset, an int length
        // and that many bytes: offset 70000, length 4 and 4 bytes overwrite bytes 70000 to 70003.
        while(entries.getCursorOffset() < end)
        {
            long offset = entries.readLong();
            byte[] data = new byte[entries.readInt()];
            entries.readFully(data);
            _buffer.seek(offset);
            _buffer.write(data);
        }
    }

    /**
     * A reader's own cursor on the database file.
     */
    private class LocalIOTicket implements IOTicket
    {
        private final IRandomAccessDataBuffer _ticketBuffer;
        private boolean _ticketClosed;
        private Lock _heldLock;

        LocalIOTicket(boolean write) throws IOException
        {
            // A separate RandomAccessFile on the same path gives each ticket a cursor of its own,
            // apart from the shared buffer.
            _ticketBuffer = new FileRandomAccessDataBuffer(_file, write ? "rw" : "r");
        }

        public void close() throws IOException
        {
            if(!_ticketClosed)
            {
                _ticketClosed = true;
                _ticketBuffer.close();
            }
        }

        public boolean isClosed()
        {
            return _ticketClosed;
        }

        public IOBase getBase()
        {
            return JODBIOBase.this;
        }

        public IRandomAccessDataBuffer getRandomAccessBuffer()
        {
            return _ticketBuffer;
        }

        public void lock(boolean write)
        {
            // Locks the base's transaction lock; while a transaction holds the write side, a read
            // lock waits.
            Lock lock = write ? _transactionLock.writeLock() : _transactionLock.readLock();
            lock.lock();
            _heldLock = lock;
        }

        public void lock(boolean write, long offset)
        {
            // The offset plays no part for a local file.
            lock(write);
        }

        public void unlock()
        {
            // Unlocking without a held lock does nothing.
            if(_heldLock != null)
            {
                _heldLock.unlock();
                _heldLock = null;
            }
        }

        public int getTicketIdentity()
        {
            // Identity hash of the ticket, used as the key in _remoteTickets.
            return System.identityHashCode(this);
        }
    }

    /**
     * A ticket a remote client reads through: fetchRecord loads one record, getRecordData hands
     * it out in chunks.
     */
    private class RemoteIOTicket extends LocalIOTicket implements IOTicketRemoteInterface
    {
        private byte[] _record = new byte[0];

        RemoteIOTicket(boolean write) throws IOException
        {
            super(write);
            // Exported on the registry's port before it is registered, so findTicket only returns
            // tickets that clients can call.
            UnicastRemoteObject.exportObject(this, JodbNetConstants.DEFAULT_RMI_PORT);
            synchronized(_remoteTickets)
            {
                _remoteTickets.put(getTicketIdentity(), this);
            }
        }

        public synchronized int fetchRecord(long offset) throws IOException
        {
            IRandomAccessDataBuffer input = getRandomAccessBuffer();
            ObjectDataContainer container = new ObjectDataContainer();
            container.readHeader(input, offset, false);
            // Loads the whole record into _record; the caller then reads it back through
            // getRecordData in chunks.
            _record = new byte[(int) container.getTotalLength()];
            input.seek(offset);
            input.readFully(_record);
            return _record.length;
        }

        public synchronized byte[] getRecordData(int start, int length)
        {
            // At most RECORD_CHUNK bytes per call: a 100000-byte record takes getRecordData(0,
            // 100000) for 65536 bytes, then (65536, 34464). Asking past the end pads with zeros,
            // as copyOfRange does.
            return Arrays.copyOfRange(_record, start, start + Math.min(length, RECORD_CHUNK));
        }

        public void close() throws IOException
        {
            // Only the first close removes and unexports the ticket.
            if(isClosed())
                return;
            super.close();
            synchronized(_remoteTickets)
            {
                _remoteTickets.remove(getTicketIdentity());
            }
            // Forced, so calls in progress do not hold the unexport back.
            UnicastRemoteObject.unexportObject(this, true);
        }
    }

    private static class DatabaseStatistics implements IDatabaseStatistics
    {
        private final long[] _freeSizes;
        private final int _totalDataEntries;

        DatabaseStatistics(long[] freeSizes, int totalDataEntries)
        {
            _freeSizes = freeSizes;
            _totalDataEntries = totalDataEntries;
        }

        public long literalSubstFreeSize(int tableIndex)
        {
            // Index 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
            return _freeSizes[tableIndex];
        }

        public long literalSubstMaxSize(int tableIndex)
        {
            // The same size for both tables.
            return LITERAL_TABLE_SIZE;
        }

        public int totalDataEntries()
        {
            return _totalDataEntries;
        }
    }

    /**
     * Snapshot of a record's header values, taken while the ticket was open.
     */
    private static class PersistentObjectStatistics implements IPersistentObjectStatistics, Serializable
    {
        private static final long serialVersionUID = 1L;
        private final long _totalLength;
        private final long _uid;
        private final long _creationTimeStamp;
        private final long _modificationTimeStamp;

        PersistentObjectStatistics(long totalLength, long uid, long creationTimeStamp, long modificationTimeStamp)
        {
            _totalLength = totalLength;
            _uid = uid;
            _creationTimeStamp = creationTimeStamp;
            _modificationTimeStamp = modificationTimeStamp;
        }

        public long getTotalLength()
        {
            return _totalLength;
        }

        public long getUID()
        {
            return _uid;
        }

        public long getCreationTimeStamp()
        {
            return _creationTimeStamp;
        }

        public long getModificationTimeStamp()
        {
            return _modificationTimeStamp;
        }
    }
}
