package com.zalvito.jodb.core.transaction;

import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;

import java.io.IOException;

/**
 * The three buffers of an assembled transaction: NEW_DATA is appended at the transaction offset,
 * REPLACEMENTS and ROLLBACK hold (long offset, int length, bytes) entries, the rollback entries
 * holding the bytes the replacements overwrite.
 */
public interface ITranslatedDataSorce
{
    IRandomAccessDataBuffer getRollbackDataFile();

    IRandomAccessDataBuffer getTransactionNewDataFile();

    IRandomAccessDataBuffer getTransactionReplacementsDataFile();

    void resetTransactionBufferToEnd() throws IOException;

    void resetTransactionBufferToStart() throws IOException;

    void resetTranslatedObjects(JODBSession session, long transactionShift) throws IOException;
}
