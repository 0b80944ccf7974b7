/*
 * Tests three behaviours: which class processor the plugin registry picks, how
 * PrimitiveJavaTypesUtil.compare orders a given number against a field or a raw field record of
 * another primitive type, and that deleted-object and redirection entries written by
 * TransactionUtils read back through ObjectDataContainer headers with the expected lengths and
 * offsets. The registry test changes the shared singleton and restores it in a finally block.
 */
package com.zalvito.jodb;

import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.JODBConstants.COMPARE_RESULT;
import com.zalvito.jodb.core.io.IRandomAccessBufferFactory;
import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.plugin.IClassProcessor;
import com.zalvito.jodb.core.plugin.JODBPluginRegistry;
import com.zalvito.jodb.core.plugin.basePlugins.StringProcessor;
import com.zalvito.jodb.core.transaction.BaseProcessor;
import com.zalvito.jodb.core.transaction.TransactionUtils;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;
import org.junit.Test;

import static org.junit.Assert.*;

public class BuildRulesTest
{
    private static class OtherStringProcessor extends StringProcessor
    {
    }

    @Test
    public void registryPicksTheLatestAcceptingProcessorAndFallsBackToTheBase()
    {
        JODBPluginRegistry registry = JODBPluginRegistry.getInstance();
        // Processor serving String before anything is registered here; the last assertion checks
        // it is back in place.
        IClassProcessor builtIn = registry.getClassProcessor(String.class);
        assertTrue(builtIn instanceof StringProcessor);
        assertTrue(registry.getClassProcessor(Integer.class) != builtIn);
        // Thread has no processor of its own, so the lookup falls back to BaseProcessor.
        assertTrue(registry.getClassProcessor(Thread.class) instanceof BaseProcessor);
        OtherStringProcessor first = new OtherStringProcessor();
        OtherStringProcessor second = new OtherStringProcessor();
        registry.register(first);
        // Two distinct instances of the same subclass; the later registration takes precedence, as
        // the next assertion checks.
        registry.register(second);
        try
        {
            assertSame(second, registry.getClassProcessor(String.class));
            try
            {
                // Registering an instance that is already registered must throw
                // IllegalArgumentException.
                registry.register(first);
                fail("the same processor twice");
            }
            catch(IllegalArgumentException expected)
            {
            }
            registry.unregister(second);
            assertSame(first, registry.getClassProcessor(String.class));
        }
        finally
        {
            // On the normal path second was already removed, so this relies on unregistering an
            // absent processor not throwing.
            registry.unregister(second);
            registry.unregister(first);
        }
        assertSame(builtIn, registry.getClassProcessor(String.class));
    }

    public static class Holder
    {
        public long big = 7;
        public char letter = 'b';
    }

    @Test
    public void primitivesCompareAcrossTypes() throws Exception
    {
        Holder holder = new Holder();
        // The given value is compared against the field's, so 5 against 7 gives SMALLER and 7.0
        // against long 7 gives EQUAL.
        assertEquals(COMPARE_RESULT.SMALLER, PrimitiveJavaTypesUtil.compare(5, Holder.class.getField("big"), holder));
        assertEquals(COMPARE_RESULT.EQUAL, PrimitiveJavaTypesUtil.compare(7.0, Holder.class.getField("big"), holder));
        // Byte 99 against the char 'b' (98) gives GREATER.
        assertEquals(COMPARE_RESULT.GREATER, PrimitiveJavaTypesUtil.compare((byte) 99, Holder.class.getField("letter"), holder));
        ObjectDataContainer.FieldRecord record = new ObjectDataContainer.FieldRecord();
        // Raw record holding int 2 at offset 0; 2.5 compares GREATER and 2L EQUAL.
        record._primitiveRawDataBuffer.putInt(0, 2);
        assertEquals(COMPARE_RESULT.GREATER, PrimitiveJavaTypesUtil.compare(2.5, record, PrimitiveJavaTypesUtil.PRIMITIVES_ENUMERATION._int));
        assertEquals(COMPARE_RESULT.EQUAL, PrimitiveJavaTypesUtil.compare(2L, record, PrimitiveJavaTypesUtil.PRIMITIVES_ENUMERATION._int));
    }

    @Test
    public void deletedAndRedirectionEntriesReadBackInEveryLengthWidth() throws Exception
    {
        IRandomAccessDataBuffer buffer = JODBConfig.getRandomAccessBufferFactory().createBuffer("", IRandomAccessBufferFactory.BUFFER_TYPE.NEW_DATA, true);
        try
        {
            long[] lengths = {200, 300, 70000};
            // Header size for each body length, growing as the length needs more bytes: 3 for 200,
            // 4 for 300, 10 for 70000.
            long[] headers = {3, 4, 10};
            for(int i = 0; i < lengths.length; i++)
            {
                buffer.setLength(0);
                TransactionUtils.writeEmptyObjectEntry(buffer, lengths[i]);
                // The redirection entry starts where the empty entry ends, e.g. 3 + 200 = 203.
                long redirection = headers[i] + lengths[i];
                buffer.seek(redirection);
                TransactionUtils.writeRedirectionEntry(buffer, lengths[i], 4242, false);
                // Extends the buffer so the redirection entry's whole body lies inside it.
                buffer.setLength(redirection + headers[i] + lengths[i]);

                ObjectDataContainer container = new ObjectDataContainer();
                container.readHeader(buffer, 0, true);
                assertTrue(container.isDeleted());
                assertEquals(headers[i] + lengths[i], container.getTotalLength());
                assertEquals(redirection, container.getEndOffset());
                // Clears the first header's state before the container is reused for the
                // redirection entry.
                container.reset();
                container.readHeader(buffer, redirection, false);
                assertFalse(container.isDeleted());
                assertTrue(container.isRedirection());
                assertEquals(4242, container.getRedirectionOffset());
                assertEquals(headers[i] + lengths[i], container.getTotalLength());
            }
        }
        finally
        {
            buffer.delete();
        }
    }
}
