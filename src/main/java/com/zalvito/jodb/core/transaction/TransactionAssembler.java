/*
 * Writes the objects a transaction resolved into the container's three buffers: appended records
 * go to NEW_DATA, and overwrites of stored records go to REPLACEMENTS together with the bytes they
 * cover in ROLLBACK. assembleTransactionData makes two passes over the translated list. The first
 * reads each stored object's record, classifies it, and gives each NEW or MOVED record its
 * NEW_DATA position. The second composes and writes the records, so a reference to a new object
 * can use that position. composeRecord puts a header in front of composeBody's bytes, composeBody
 * fills them through writeFields or writeArray, and both of those resolve referenced ids through
 * getObjectOffset.
 */
package com.zalvito.jodb.core.transaction;

import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.plugin.IClassProcessor;
import com.zalvito.jodb.core.plugin.JODBPluginRegistry;
import com.zalvito.jodb.core.transaction.TransactionContainer.STATE;
import com.zalvito.jodb.core.transaction.TransactionContainer.TransactionObject;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Writes the translated objects of a TransactionContainer into its three buffers, in the record
 * format that ObjectDataContainer reads. New records go to NEW_DATA, at the transaction offset
 * plus their place in it. A changed stored object is rewritten in place when its new body fits in
 * the old one (the old length field is kept, the rest is left as it was), else it is appended with
 * the 0x2000 bit and its id becomes a redirection entry. REPLACEMENTS and ROLLBACK take
 * (long offset, int length, bytes) entries.
 */
public class TransactionAssembler
{
    /**
     * Base of a record's leading short; composeRecord ORs the redirection bit and one length-width
     * value (0x4000, 0x0000 or 0x8000) into it.
     */
    public static final int OBJECT_ID = 247;
    /**
     * Set on a record that does not sit at its object's id but is reached through a redirection
     * entry there.
     */
    public static final int REDIRECTED_OBJECT_MODIFIER = 0x2000;

    /**
     * Sets _state, _newDataOffset, _location, _bodyLength and _creationTimeStamp on the entries;
     * processTranslatedObjectsIndex and resetTranslatedObjects read them after this call.
     */
    public static void assembleTransactionData(JODBOperationContext context, TransactionContainer transactionContainer) throws IOException
    {
        // Creates the buffers on first use and moves all three to their end, so a later run
        // appends after the entries of an earlier one instead of overwriting them.
        transactionContainer.resetTransactionBufferToEnd();
        IRandomAccessDataBuffer newData = transactionContainer.getTransactionNewDataFile();
        List<TransactionObject> entries = transactionContainer.getTranslatedObjects();
        // Positions count from the start of NEW_DATA, not from the start of this run.
        long newDataOffset = newData.length();
        // first pass: the state of each object and the place of each new record
        for(int i = 0; i < entries.size(); i++)
        {
            TransactionObject entry = entries.get(i);
            if(entry._handle != null)
                readStoredState(context, transactionContainer, entry);
            // Only NEW and MOVED records take space in NEW_DATA. For example, if the buffer holds
            // L bytes and the first new record has a 37-byte body, that record is 2+1+37 = 40
            // bytes at position L, and the next record goes at L+40.
            if(entry._state == STATE.NEW || entry._state == STATE.MOVED)
            {
                entry._newDataOffset = newDataOffset;
                // References are written at a fixed width, so a record composed now has the same
                // length as in the second pass, even though later objects still have position -1
                // and are written as 0.
                newDataOffset += composeRecord(context, transactionContainer, entry, -1).length;
            }
        }
        // second pass: the records, with the final offsets of the new objects
        for(int i = 0; i < entries.size(); i++)
        {
            TransactionObject entry = entries.get(i);
            // -1 only for objects without a handle, which stay NEW; MOVED and DELETE entries
            // always have a handle, because runResolve and readStoredState only create those
            // states with one.
            long id = entry._handle == null ? -1 : entry._handle.getObjectEntryOffset();
            switch(entry._state)
            {
                case NEW:
                    newData.write(composeRecord(context, transactionContainer, entry, -1));
                    break;
                case IN_PLACE:
                    // Passing the stored body length keeps the old length field and its width, so
                    // the rewrite covers no more bytes than the old record; the old body's spare
                    // tail stays as it was.
                    writeReplacement(context, transactionContainer, entry._location, composeRecord(context, transactionContainer, entry, entry._bodyLength));
                    break;
                case MOVED:
                {
                    newData.write(composeRecord(context, transactionContainer, entry, -1));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The id entry keeps its own body length but now points to the appended
                    // record, whose id is the transaction offset plus its NEW_DATA position.
                    TransactionUtils.writeRedirectionEntry(new DataOutputStream(bytes), entry._idEntryBodyLength, context.getTransactionOffset() + entry._newDataOffset, false);
                    writeReplacement(context, transactionContainer, id, bytes.toByteArray());
                    // If the object was already redirected, its old record elsewhere becomes an
                    // empty entry; if it sat at its id, that place now holds the redirection.
                    if(entry._location != id)
                        writeEmptyEntry(context, transactionContainer, entry._location, entry._bodyLength);
                    break;
                }
                case DELETE:
                    writeEmptyEntry(context, transactionContainer, id, entry._idEntryBodyLength);
                    if(entry._location != id)
                        writeEmptyEntry(context, transactionContainer, entry._location, entry._bodyLength);
                    break;
                // UNCHANGED entries write nothing.
                default:
            }
        }
    }

    /**
     * Reads the stored record of an object that has a handle, and decides whether it is
     * unchanged, fits in place or must move.
     */
    private static void readStoredState(JODBOperationContext context, TransactionContainer transactionContainer, TransactionObject entry) throws IOException
    {
        long id = entry._handle.getObjectEntryOffset();
        TransactionUtils.DataContainersCache cache = TransactionUtils.getObjectDataContainerCache();
        ObjectDataContainer container = cache.pullObjectDataContainer();
        try
        {
            // A header-only read at the id gives the size of the id entry, so MOVED and DELETE can
            // overwrite it without changing that size.
            container.readHeader(context.getIoTicket().getRandomAccessBuffer(), id, false);
            entry._idEntryBodyLength = container.getBodyLength();
            container.reset();
            // The full read reaches the record that holds the data; its offset differs from id
            // when the id entry is a redirection.
            ObjectDataContainer.FieldsIterator fieldsIterator = container.readObject(context, id, true);
            // A handle whose stored record is deleted fails the whole assembly.
            if(container.isDeleted())
            {
                throw new JodbIOException("object " + id + " is deleted in the database");
            }
            entry._location = container.getOffset();
            entry._bodyLength = container.getBodyLength();
            entry._lengthModifier = container.getLengthModifierFromID();
            // A kept creation time lets the rewritten record carry the original stamp; without it
            // the field stays -1 and composeBody uses the current time.
            if(container.hasCreationTSField())
                entry._creationTimeStamp = container.getCreatedTimeStamp();
            // A deletion only needs the two locations and sizes, not a comparison.
            if(entry._state == STATE.DELETE)
                return;
            IClassProcessor processor = JODBPluginRegistry.getInstance().getClassProcessor(entry._object.getClass());
            // If the processor finds the translated object equal to the stored fields, the entry
            // stays UNCHANGED and nothing is written; with no fields iterator the object is always
            // treated as changed.
            if(fieldsIterator != null && processor.equals(processor.translate(entry._object), container, context, null))
                return;
            long bodyLength = composeBody(context, transactionContainer, entry).length;
            // For example, a stored body of 120 bytes with a new body of 100 or 120 gives
            // IN_PLACE, and a new body of 130 gives MOVED.
            entry._state = bodyLength <= entry._bodyLength ? STATE.IN_PLACE : STATE.MOVED;
        }
        finally
        {
            // The container goes back to the shared cache even when a read or the deleted check
            // throws.
            cache.pushObjectDataContainer(container);
        }
    }

    /**
     * Turns the record at offset into an empty entry with the given body length, so it covers the
     * same bytes.
     */
    private static void writeEmptyEntry(JODBOperationContext context, TransactionContainer transactionContainer, long offset, long bodyLength) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TransactionUtils.writeEmptyObjectEntry(new DataOutputStream(bytes), bodyLength);
        writeReplacement(context, transactionContainer, offset, bytes.toByteArray());
    }

    /**
     * Queues data to overwrite the file at offset, and the bytes it overwrites for a rollback.
     * The data never reaches past the record that starts at offset.
     */
    private static void writeReplacement(JODBOperationContext context, TransactionContainer transactionContainer, long offset, byte[] data) throws IOException
    {
        IRandomAccessDataBuffer input = context.getIoTicket().getRandomAccessBuffer();
        // The original is read at the same length as data, so a rollback restores exactly the span
        // that was overwritten. Each entry is an 8-byte offset, a 4-byte length and the bytes,
        // which is 12+n bytes in each buffer.
        byte[] original = new byte[data.length];
        input.prefetch(offset);
        input.seek(offset);
        input.readFully(original);
        IRandomAccessDataBuffer replacements = transactionContainer.getTransactionReplacementsDataFile();
        replacements.writeLong(offset);
        replacements.writeInt(data.length);
        replacements.write(data);
        IRandomAccessDataBuffer rollback = transactionContainer.getRollbackDataFile();
        rollback.writeLong(offset);
        rollback.writeInt(original.length);
        rollback.write(original);
    }

    /**
     * The whole record of an object. With a storedBodyLength (in place) the stored length field
     * is kept; else the length field takes the smallest width that fits.
     */
    private static byte[] composeRecord(JODBOperationContext context, TransactionContainer transactionContainer, TransactionObject entry, long storedBodyLength) throws IOException
    {
        byte[] body = composeBody(context, transactionContainer, entry);
        // In place, the header states the old body length while body holds only the new bytes, so
        // the record still spans the old extent.
        long bodyLength = storedBodyLength == -1 ? body.length : storedBodyLength;
        int id = OBJECT_ID;
        // An IN_PLACE record away from its id is already the target of a redirection and must keep
        // the bit; a MOVED record always becomes one.
        if(entry._state == STATE.MOVED || (entry._state == STATE.IN_PLACE && entry._location != entry._handle.getObjectEntryOffset()))
            id |= REDIRECTED_OBJECT_MODIFIER;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // The width comes from the new body length: up to 255 takes 1 byte, up to 65535 takes 2
        // bytes, and anything larger takes 8 bytes. For example, a 300-byte body gives 0x0000, a
        // short of 300, and a record of 2+2+300 = 304 bytes. In place, the stored modifier is kept
        // because it matches the stored length.
        int modifier = storedBodyLength != -1 ? entry._lengthModifier : bodyLength <= 255 ? 0x4000 : bodyLength <= 65535 ? 0x0000 : 0x8000;
        output.writeShort(id | modifier);
        if(modifier == 0x4000)
            output.writeByte((int) bodyLength);
        else if(modifier == 0x0000)
            output.writeShort((int) bodyLength);
        else
            output.writeLong(bodyLength);
        output.write(body);
        return bytes.toByteArray();
    }

    /**
     * The body is: primary mask byte, secondary mask byte, optional creation and modification
     * longs, original type short, optional translated type short, then the content. The content
     * goes to a separate buffer first because writeFields decides mask bits that are written
     * before it.
     */
    private static byte[] composeBody(JODBOperationContext context, TransactionContainer transactionContainer, TransactionObject entry) throws IOException
    {
        Object object = entry._object;
        // An enum constant with a body is of a subclass of its enum; the record names the enum.
        Class type = object instanceof Enum ? ((Enum) object).getDeclaringClass() : object.getClass();
        IOBase base = context.getBase();
        JODBSession session = context.getSession();
        IClassProcessor processor = JODBPluginRegistry.getInstance().getClassProcessor(type);
        // Any processor other than BaseProcessor means the object is stored in the form its
        // processor's translate returns.
        boolean translated = !(processor instanceof BaseProcessor);
        Object value = translated ? processor.translate(object) : object;
        int primaryMask = 0;
        int secondaryMask = entry._agent ? ObjectDataContainer.addAgentBit(0) : 0;
        ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
        DataOutputStream content = new DataOutputStream(contentBytes);
        int originalType;
        int translatedType = -1;
        // For an untranslated array, the original type is its component type. For a translated
        // object, the original type is the object's class, and the translated array's component
        // type becomes the second type.
        if(value.getClass().isArray())
        {
            primaryMask = ObjectDataContainer.addArrayIDBit(primaryMask);
            Class componentType = value.getClass().getComponentType();
            if(translated)
            {
                originalType = base.getOrSetClassTypeSubstitutionID(type);
                translatedType = base.getOrSetClassTypeSubstitutionID(componentType);
            }
            else
            {
                originalType = base.getOrSetClassTypeSubstitutionID(componentType);
            }
            writeArray(content, value, transactionContainer, context);
        }
        else
        {
            originalType = base.getOrSetClassTypeSubstitutionID(type);
            if(translated)
                translatedType = base.getOrSetClassTypeSubstitutionID(value.getClass());
            primaryMask = writeFields(content, value, primaryMask, transactionContainer, context);
        }
        if(translated)
            primaryMask = ObjectDataContainer.addTranslatedBit(primaryMask);
        // Only untranslated, non-array objects carry the two time stamps.
        boolean timeStamps = !translated && !type.isArray();
        if(timeStamps)
            primaryMask = ObjectDataContainer.addModificationTSFieldBit(ObjectDataContainer.addCreationTSFieldBit(primaryMask));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeByte(primaryMask);
        output.writeByte(secondaryMask);
        if(timeStamps)
        {
            long now = System.currentTimeMillis();
            // A stored object keeps the creation time read by readStoredState; a new object gets
            // the same moment for both stamps.
            output.writeLong(entry._creationTimeStamp != -1 ? entry._creationTimeStamp : now);
            output.writeLong(now);
        }
        output.writeShort(originalType);
        if(translated)
            output.writeShort(translatedType);
        output.write(contentBytes.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * References as DIRECTLY_ADDRESSED entries, primitives as PRIMITIVE entries, each category
     * with its count and its mask bit.
     */
    private static int writeFields(DataOutputStream output, Object object, int primaryMask, TransactionContainer transactionContainer, JODBOperationContext context) throws IOException
    {
        // Fields follow the descriptor's order but are split into two groups, with references
        // always before primitives. Each reference is a 2-byte id and an 8-byte offset; each
        // primitive is a 2-byte id and its DataOutput width. For example, one object field and one
        // int give 2+10+2+6 = 20 bytes. An empty group is left out and its mask bit stays unset.
        JODBSession.FieldAndIDRecord[] fields = context.getSession().getDescriptorForClass(object.getClass()).getFields();
        ByteArrayOutputStream references = new ByteArrayOutputStream();
        ByteArrayOutputStream primitives = new ByteArrayOutputStream();
        DataOutputStream referencesOutput = new DataOutputStream(references);
        DataOutputStream primitivesOutput = new DataOutputStream(primitives);
        int totalReferences = 0;
        int totalPrimitives = 0;
        for(int i = 0; i < fields.length; i++)
        {
            Field field = fields[i]._field;
            Object value;
            try
            {
                value = field.get(object);
            }
            catch(IllegalAccessException e)
            {
                throw new JodbIOException(e);
            }
            // Wrapper-typed fields such as Integer are not primitive, so they are written as
            // references.
            if(field.getType().isPrimitive())
            {
                primitivesOutput.writeShort(fields[i]._id);
                writePrimitive(primitivesOutput, field.getType(), value);
                totalPrimitives++;
            }
            else
            {
                referencesOutput.writeShort(fields[i]._id);
                referencesOutput.writeLong(getObjectOffset(value, transactionContainer, context));
                totalReferences++;
            }
        }
        if(totalReferences > 0)
        {
            primaryMask = ObjectDataContainer.addDirectlyAddressedFieldsBit(primaryMask);
            output.writeShort(totalReferences);
            output.write(references.toByteArray());
        }
        if(totalPrimitives > 0)
        {
            primaryMask = ObjectDataContainer.addPrimitiveFieldsBit(primaryMask);
            output.writeShort(totalPrimitives);
            output.write(primitives.toByteArray());
        }
        return primaryMask;
    }

    /**
     * Count, element length, then the primitives inline, or the offsets in groups of up to 8
     * ints, each group followed by its mask byte (every offset written absolute).
     */
    private static void writeArray(DataOutputStream output, Object array, TransactionContainer transactionContainer, JODBOperationContext context) throws IOException
    {
        Class componentType = array.getClass().getComponentType();
        int length = Array.getLength(array);
        output.writeInt(length);
        if(componentType.isPrimitive())
        {
            // Primitive elements are written back to back at the width given here.
            output.writeByte(PrimitiveJavaTypesUtil.getDataOutputWriteLen(componentType));
            for(int i = 0; i < length; i++)
                writePrimitive(output, componentType, Array.get(array, i));
            return;
        }
        // Each reference element is a 4-byte int; for example, 10 elements give a group of 8 ints
        // with mask 255 and a group of 2 ints with mask 3, so 4+1+32+1+8+1 = 47 bytes.
        output.writeByte(4);
        for(int slotStart = 0; slotStart < length; slotStart += 8)
        {
            int slotLength = Math.min(8, length - slotStart);
            for(int i = 0; i < slotLength; i++)
                output.writeInt((int) getObjectOffset(Array.get(array, slotStart + i), transactionContainer, context));
            output.writeByte((1 << slotLength) - 1);
        }
    }

    /**
     * The id of a referenced object: its handle's offset, or where this transaction writes it; 0
     * for null, and for a new object whose place is not known yet.
     */
    private static long getObjectOffset(Object value, TransactionContainer transactionContainer, JODBOperationContext context)
    {
        if(value == null)
            return 0;
        // A stored object, even one being MOVED, is referenced by its id, because the redirection
        // written at that id keeps the id valid.
        PersistentObjectHandle handle = context.getSession().getHandleForActiveObject(value);
        if(handle != null)
            return handle.getObjectEntryOffset();
        TransactionObject entry = transactionContainer.getTranslatedObject(value);
        if(entry != null && entry._newDataOffset != -1)
            return context.getTransactionOffset() + entry._newDataOffset;
        return 0;
    }

    private static void writePrimitive(DataOutput output, Class type, Object value) throws IOException
    {
        // The value is the boxed form that Field.get or Array.get returns; a type outside these
        // eight cases writes nothing.
        switch(PrimitiveJavaTypesUtil.getEnumeratedType(type.getName()))
        {
            case _boolean: output.writeBoolean((Boolean) value); break;
            case _byte: output.writeByte((Byte) value); break;
            case _short: output.writeShort((Short) value); break;
            case _char: output.writeChar((Character) value); break;
            case _int: output.writeInt((Integer) value); break;
            case _long: output.writeLong((Long) value); break;
            case _float: output.writeFloat((Float) value); break;
            case _double: output.writeDouble((Double) value); break;
        }
    }
}
