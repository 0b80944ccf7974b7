package com.zalvito.jodb.core.io;

import java.io.IOException;

public interface IRandomAccessBufferFactory
{
    enum BUFFER_TYPE {DATABASE, NEW_DATA, REPLACEMENTS, ROLLBACK, CLIENT_TEMP_FILE}

    /**
     * A temporary buffer is a new temp file (the name is ignored) removed by delete(); otherwise
     * the named file is opened, and created when missing.
     */
    IRandomAccessDataBuffer createBuffer(String name, BUFFER_TYPE type, boolean temporary) throws IOException;
}
