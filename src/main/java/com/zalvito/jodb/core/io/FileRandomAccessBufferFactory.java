/*
 * Opens IRandomAccessDataBuffer files read-write: a new temp file prefixed with the buffer type's
 * lower-case name and deleted at JVM exit, or the named file itself.
 */
package com.zalvito.jodb.core.io;

import java.io.File;
import java.io.IOException;

public class FileRandomAccessBufferFactory implements IRandomAccessBufferFactory
{
    public IRandomAccessDataBuffer createBuffer(String name, BUFFER_TYPE type, boolean temporary) throws IOException
    {
        File file = temporary ? File.createTempFile("jodb-" + type.name().toLowerCase(), ".tmp") : new File(name);
        if(temporary)
        {
            file.deleteOnExit();
        }
        return new FileRandomAccessDataBuffer(file, "rw");
    }
}
