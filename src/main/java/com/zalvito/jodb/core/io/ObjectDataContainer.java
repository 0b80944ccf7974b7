/*
 * Decodes one persisted record at a given offset in a random-access buffer and hands its fields
 * back to the caller. readHeader reads the entry id and a length whose width is chosen by the id's
 * top two bits. For live objects it also reads two mask bytes. readAuxiliaryData then reads the
 * optional UID and timestamps that the primary mask flags, and readHierarchyData reads the class
 * type ids and resolves the class descriptor or the array element class. Each stage records the
 * offset where the next one begins, so they must run in that order; readObject chains them before
 * handing out one of two reusable iterators that share the container's input and offsets. The
 * static add/has helpers build and test the same mask bits, and the container holds the state of
 * one record until reset is called.
 */
package com.zalvito.jodb.core.io;

import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.index.IndexingRecord;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.TransactionAssembler;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;
import com.zalvito.jodb.util.Utils;

import java.io.DataInput;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Vector;

/**
 * This class can read only one object at a time; it must be reset before reading the next one
 */
public class ObjectDataContainer {
    /**
     * The ordinal of each category is also its bit in the primary mask and the order in which
     * ObjectFieldsIterator reads the category blocks, so reordering these constants changes how
     * stored masks and records are read.
     */
    public enum FIELD_CATEGORIES {DIRECTLY_ADDRESSED, RELATIVELY_ADDRESSED, PRIMITIVE}

    // object
    private static final int DIRECT_ADDR_BIT_SHIFT = FIELD_CATEGORIES.DIRECTLY_ADDRESSED.ordinal();
    private static final int RELATIVE_ADDR_BIT_SHIFT = FIELD_CATEGORIES.RELATIVELY_ADDRESSED.ordinal();
    private static final int PRIMITIVE_BIT_SHIFT = FIELD_CATEGORIES.PRIMITIVE.ordinal();
    // array
    private static final int ARRAY_ID_BIT_SHIFT = FIELD_CATEGORIES.values().length;
    // common, optional
    private static final int MODIFICATION_TS_BIT_SHIFT = FIELD_CATEGORIES.values().length + 1;
    /**
     * With three categories the primary-mask bits are 0 direct, 1 relative, 2 primitive, 3 array,
     * 4 modification timestamp, 5 creation timestamp, 6 UID and 7 translated; adding a category
     * would shift every bit from 3 upward.
     */
    private static final int CREATION_TS_BIT_SHIFT = FIELD_CATEGORIES.values().length + 2;
    private static final int UID_BIT_SHIFT = FIELD_CATEGORIES.values().length + 3;
    private static final int TRANSLATED_BIT_SHIFT = FIELD_CATEGORIES.values().length + 4;
    /**
     * Same position as the translated bit, but it is only tested against the secondary mask, so
     * the two flags never collide.
     */
    private static final int AGENT_BIT_SHIFT = 7; // last bit
    // internal, should not be modified
    private boolean _deleted;
    private short _id;
    private long _uid;
    private long _bodyLength;// body only length
    /**
     * Covers only the id and the length field; the mask bytes and everything after them count
     * toward _bodyLength.
     */
    private long _headerLength;
    private long _createdTimeStamp;
    private long _modificationTimeStamp;
    /**
     * Read from the byte after the length, and only for entries with the object type id; it holds
     * the category, array, timestamp, UID and translated flags that the has* helpers decode.
     */
    private byte _primaryDataMask;
    /**
     * Only the agent bit is tested on this mask in this class.
     */
    private byte _secondaryDataMask;
    /**
     * Set only when a redirection pointer is read without being followed; -1 otherwise, which is
     * exactly what isRedirection tests.
     */
    private long _redirectionOffset;
    private long _offset;
    /**
     * True means no header has been read since the last reset; setOffset clears it, and readHeader
     * refuses to run while it is false.
     */
    private boolean _reseted;
    /**
     * Start offsets of the sections after the header; -1 means that stage has not run yet, and
     * readAuxiliaryData and readHierarchyData return early once the next section's offset is set.
     */
    private long _auxiliaryDataStartOffset;
    private long _hierarchyDataStartOffset;
    private long _objectDataStartOffset;
    private IRandomAccessDataBuffer _input;
    /**
     * Indexing records whose primitive values should be captured while fields are read; reset sets
     * it to null and readHeader replaces it with the list passed in, which may itself be null.
     */
    private Vector<IndexingRecord> _indexes = new Vector<IndexingRecord>();
    /**
     * Counts the indexed fields whose value has been captured; resetInputSourceToEnd compares it
     * with _indexes.size().
     */
    private int _processedIndexes;
    /**
     * Both iterators are created once and reused for every record; their init rewinds them to the
     * current record's object data.
     */
    private ObjectFieldsIterator _objectFieldsIterator = new ObjectFieldsIterator();
    private ArrayFieldsIterator _arrayFieldsIterator = new ArrayFieldsIterator();
    private FieldsIterator _activeIterator;
    /**
     * A single record shared by printContent and resetInputSourceToEnd and handed to callers
     * through getRecordCache, so each next call overwrites what the last one stored.
     */
    private FieldRecord _recordCache = new FieldRecord();
    private int _originalClassType;
    private JODBSession.ClassDescriptor _translatedClassDescriptor;
    private int _translatedClassType;
    private Class _arrayType;
    /**
     * Zero bytes copied in as the default value of a missing primitive field; only the first
     * dataLen bytes are used, and the target record buffer holds 16.
     */
    private final static byte[] AUXILIARY_MAX_PRIMITIVE_CLEAN_ARRAY = new byte[64];

    public ObjectDataContainer() {
        // Starts in the reset state so the first readHeader is accepted.
        reset();
    }

    /**
     * Restore the container to the initial state for handling new persisted data reading
     */
    public void reset() {
        // Each -1 here is the "not read yet" marker that the stage guards and isRedirection test;
        // _headerLength is not cleared, but readHeader always sets it before use.
        this._deleted = false;
        this._id = -1;
        this._bodyLength = -1;
        this._createdTimeStamp = -1;
        this._modificationTimeStamp = -1;
        this._uid = -1;
        this._primaryDataMask = 0;
        this._secondaryDataMask = 0;
        this._redirectionOffset = -1;
        this._offset = -1;
        this._originalClassType = -1;
        this._reseted = true;
        this._auxiliaryDataStartOffset = -1;
        this._hierarchyDataStartOffset = -1;
        this._objectDataStartOffset = -1;
        this._translatedClassType = -1;
        this._translatedClassDescriptor = null;
        this._input = null;
        this._arrayType = null;
        this._activeIterator = null;
        // With no list, resetInputSourceToEnd skips its draining loop until readHeader supplies a
        // new one.
        this._indexes = null;
        this._processedIndexes = 0;
    }

    private void setOffset(final long offset) throws JodbIOException {
        if (!this._reseted) {
            throw new JodbIOException("Container must be reset before accepting new data");
        }
        // From here on only reset makes the container accept another header.
        this._reseted = false;
        this._offset = offset;
    }

    public long getOffset() {
        return this._offset;
    }

    public int getOriginalClassType() {
        return this._originalClassType;
    }

    public boolean isDeleted() {
        return this._deleted;
    }

    public boolean isTranslated() {
        return hasTranslatedBit(this._primaryDataMask);
    }

    private void setDeleted(final boolean deleted) {
        this._deleted = deleted;
    }

    public Class getArrayType() {
        return this._arrayType;
    }

    public short getId() {
        return this._id;
    }

    private void setId(final short id) {
        this._id = id;
    }

    /**
     * True when the id carries the redirected-object modifier as JODBIOBase tests it; unlike
     * isRedirection, this describes the entry that was read, not a pointer that was left
     * unfollowed.
     */
    public boolean isRedirectedObject() {
        return JODBIOBase.hasRedirectedObjectModifier(this._id);
    }

    /**
     * Clears bits 15 and 14 (the length modifier) and bit 13 (the redirected-object flag) of the
     * id, taken unsigned so that the sign extension of an 8-byte-length id is dropped too.
     */
    public int getObjectTypeID() {
        // strip the length modifier bits and the redirected object bit
        return this._id & 0xFFFF & ~0xC000 & ~TransactionAssembler.REDIRECTED_OBJECT_MODIFIER;
    }

    /**
     * Returns the raw top two bits, 0x0000, 0x4000, 0x8000 or 0xC000, the same values readEntryLen
     * switches on; for example an id of 0x4123 yields 0x4000, which means a one-byte length.
     */
    public int getLengthModifierFromID() {
        return this._id & 0xC000;
    }

    public long getBodyLength() {
        return this._bodyLength;
    }

    /**
     * Header plus body, so _offset plus this value is the first byte after the record;
     * getEndOffset and resetInputSourceToEnd use exactly that sum.
     */
    public long getTotalLength() {
        return this._headerLength + this._bodyLength;
    }

    private void setLength(final long headerLength, final long bodyLength) {
        this._headerLength = headerLength;
        this._bodyLength = bodyLength;
    }

    public byte getPrimaryDataMask() {
        return this._primaryDataMask;
    }

    public byte getSecondaryDataMask() {
        return this._secondaryDataMask;
    }

    public long getUID() {
        return this._uid;
    }

    public void setUID(final long uid) {
        this._uid = uid;
    }

    public long getCreatedTimeStamp() {
        return this._createdTimeStamp;
    }

    private void setCreatedTimeStamp(final long createdTimeStamp) {
        this._createdTimeStamp = createdTimeStamp;
    }

    public long getModificationTimeStamp() {
        return this._modificationTimeStamp;
    }

    private void setModificationTimeStamp(final long modificationTimeStamp) {
        this._modificationTimeStamp = modificationTimeStamp;
    }

    public static int addPrimitiveFieldsBit(final int mask) {
        // assuming that incoming mask is object type
        return mask | (1 << PRIMITIVE_BIT_SHIFT);
    }

    public static boolean hasPrimitiveFieldsBit(int mask) {
        // assuming that incoming mask is object type
        return (mask & (1 << PRIMITIVE_BIT_SHIFT)) != 0;
    }

    /**
     * The translated bit is bit 7, the sign bit of a byte: a mask byte of 0x80 arrives as -128,
     * and -128 & 128 is still non-zero, so the test holds for sign-extended bytes.
     */
    public static boolean hasTranslatedBit(int mask) {
        return (mask & (1 << TRANSLATED_BIT_SHIFT)) != 0;
    }

    public static boolean hasAgentBit(int mask) {
        return (mask & (1 << AGENT_BIT_SHIFT)) != 0;
    }

    /**
     * The secondary mask is only filled for entries with the object type id; for other entries it
     * stays 0 and this returns false.
     */
    public final boolean isJodbAgentObject() {
        return hasAgentBit(this._secondaryDataMask);
    }

    public final boolean hasPrimitiveFields() {
        return hasPrimitiveFieldsBit(this._primaryDataMask);
    }

    public static int addArrayIDBit(int mask) {
        // assuming that incoming mask is object type
        return mask | (1 << ARRAY_ID_BIT_SHIFT);
    }

    public static int addTranslatedBit(int primaryMask) {
        return primaryMask | (1 << TRANSLATED_BIT_SHIFT);
    }

    public static int addAgentBit(int secMask) {
        return secMask | (1 << AGENT_BIT_SHIFT);
    }

    public static boolean hasArrayIDBit(int mask) {
        // assuming that incoming mask is object type
        return (mask & (1 << ARRAY_ID_BIT_SHIFT)) != 0;
    }

    /**
     * Array records store element data after the class ids instead of field categories, which is
     * why getFieldsIterator chooses its iterator by this flag.
     */
    public boolean isArray() {
        return hasArrayIDBit(this._primaryDataMask);
    }

    public static int addDirectlyAddressedFieldsBit(final int mask) {
        // assuming that incoming mask is object type
        return mask | (1 << DIRECT_ADDR_BIT_SHIFT);
    }

    public static boolean hasDirectlyAddressedFieldsBit(int mask) {
        // assuming that incoming mask is object type
        return (mask & (1 << DIRECT_ADDR_BIT_SHIFT)) != 0;
    }

    public boolean hasDirectlyAddressedFields() {
        return hasDirectlyAddressedFieldsBit(this._primaryDataMask);
    }

    public static int addRelativelyAddressedFieldsID(final int mask) {
        // assuming that incoming mask is object type
        return mask | (1 << RELATIVE_ADDR_BIT_SHIFT);
    }

    public static boolean hasRelativelyAddressedFieldsBit(int mask) {
        // assuming that incoming mask is object type
        return (mask & (1 << RELATIVE_ADDR_BIT_SHIFT)) != 0;
    }

    public static int addUIDFieldBit(int mask) {
        // assuming that incoming mask is object type
        return mask | (1 << UID_BIT_SHIFT);
    }

    public static boolean hasUIDFieldBit(int mask) {
        // assuming that incoming mask is object type
        return (mask & (1 << UID_BIT_SHIFT)) != 0;
    }

    public boolean hasUIDField() {
        return hasUIDFieldBit(this._primaryDataMask);
    }

    public static int addCreationTSFieldBit(int mask) {
        // assuming that incoming mask is object type
        return mask | (1 << CREATION_TS_BIT_SHIFT);
    }

    public static boolean hasCreationTSBit(int mask) {
        // assuming that incoming mask is object type
        return (mask & (1 << CREATION_TS_BIT_SHIFT)) != 0;
    }

    public boolean hasCreationTSField() {
        return hasCreationTSBit(this._primaryDataMask);
    }

    /**
     * @param mask
     * @return mask with modification TS bit set
     */
    public static int addModificationTSFieldBit(final int mask) {
        return mask | (1 << MODIFICATION_TS_BIT_SHIFT);
    }

    public static boolean hasModificationTSBit(int mask) {
        return (mask & (1 << MODIFICATION_TS_BIT_SHIFT)) != 0;
    }

    public boolean hasModificationTSField() {
        return hasModificationTSBit(this._primaryDataMask);
    }

    public boolean hasRelativelyAddressedFields() {
        return hasRelativelyAddressedFieldsBit(this._primaryDataMask);
    }

    private void setRedirectionOffset(final long redirectionOffset) {
        this._redirectionOffset = redirectionOffset;
    }

    public long getRedirectionOffset() {
        return this._redirectionOffset;
    }

    /**
     * After a followed redirection readHeader never sets this. It is true only for a pointer read
     * with followRedirection false, or for a pointer whose target is itself a pointer.
     */
    public boolean isRedirection() {
        return this._redirectionOffset != -1;
    }

    public int getTranslatedClassType() {
        // if not marked for translation then this is == to getOriginalClassType()
        return this._translatedClassType;
    }

    /**
     * Diagnostic dump. It resets first, so it discards any record being read and leaves the
     * container holding the printed one; fields are listed only for a live, non-redirection entry
     * whose class descriptor resolved, otherwise only the header summary is printed.
     */
    void printContent(final IRandomAccessDataBuffer input, final IOBase base, final JODBSession session,
                      final long offset, final boolean followRedirection, PrintStream printStream) throws IOException {
        reset();
        this.readHeader(input, offset, followRedirection);
        FieldsIterator fieldsIterator = null;
        if (!isDeleted() && !isRedirection()) {
            this.readAuxiliaryData();
            this.readHierarchyData(base, session);
            fieldsIterator = getFieldsIterator();
        }
        printStream.println("<<< Object Data Container: >>> agent=" + isJodbAgentObject());
        printStream.println("Offset =" + this._offset + " total len=" + this.getTotalLength() + " Array=" + this.isArray() + " deleted="
                + this._deleted);
        printStream.println("Redirection=" + this.isRedirection() + ":" + this._redirectionOffset + " Redirected=" + this.isRedirectedObject());
        printStream.println("Class Hierarchy:");
        printStream.println("original type  " + this._originalClassType + " translated " + this._translatedClassType);
        printStream.println("Fields:");
        int i = 0;
        while (fieldsIterator != null && fieldsIterator.hasNext()) {
            // Clearing first keeps a previous field's value or offset from showing on a field
            // whose category does not set it.
            this._recordCache.clear();
            fieldsIterator.next(this._recordCache, base);
            final int fieldID = this._recordCache._fieldID;
            final String fieldName = base.getFullFieldNameForID(fieldID);
            printStream.println("  " + fieldID + " " + fieldName + " value=" + this._recordCache._value + " offset=" + this._recordCache._objectOffset);
            i++;
        } // while
        printStream.println("Object Data Container: >>>");
    }

    private boolean isClean() {
        return this._reseted;
    }

    /**
     * Reads at the buffer's current cursor rather than at an explicit offset.
     */
    public void readHeader(final IOTicket ticket, final boolean followRedirection) throws IOException {
        final IRandomAccessDataBuffer randomAccessDataBuffer = ticket.getRandomAccessBuffer();
        this.readHeader(randomAccessDataBuffer, randomAccessDataBuffer.getCursorOffset(), followRedirection);
    }

    public void readHeader(final IOTicket ticket, final boolean followRedirection, final Vector<IndexingRecord> indexes)
            throws IOException {
        final IRandomAccessDataBuffer randomAccessDataBuffer = ticket.getRandomAccessBuffer();
        this.readHeader(randomAccessDataBuffer, randomAccessDataBuffer.getCursorOffset(), followRedirection, indexes);
    }

    public void readHeader(final IRandomAccessDataBuffer input, final long offset, final boolean followRedirection) throws IOException {
        this.readHeader(input, offset, followRedirection, null);
    }

    public void readHeader(final IRandomAccessDataBuffer input, final long offset, final boolean followRedirection, final Vector<IndexingRecord> indexes)
            throws IOException {
        // A container holds one record, so reading another without calling reset first fails here.
        if (!this.isClean()) {
            throw new IOException();
        }
        this.setOffset(offset);
        this._input = input;
        this._indexes = indexes;
        input.prefetch(offset);
        input.seek(offset);
        // Header layout is a 2-byte id followed by a length of 1, 2 or 8 bytes chosen by the id's
        // top two bits; for example, modifier 0x4000 gives a header of 2 + 1 = 3 bytes.
        final long recordStartOffset = input.getCursorOffset();
        final short id = input.readShort();
        this.setId(id);
        final long bodyLength = readEntryLen(id, input);
        final long bodyStartOffset = input.getCursorOffset();
        // The header length is measured from the cursor rather than computed, so it always matches
        // the length width readEntryLen chose.
        this.setLength(bodyStartOffset - recordStartOffset, bodyLength);
        // Dispatch uses the id with the length and redirected-object bits removed, so an entry
        // type matches whatever length width was written.
        switch (this.getObjectTypeID()) {
            case TransactionAssembler.OBJECT_ID: { // object
                // Only this case reads mask bytes; for deleted entries and pointers both masks
                // stay 0, so every has* test on them is false.
                this._primaryDataMask = input.readByte();
                this._secondaryDataMask = input.readByte();
                break;
            }
            case 1799: { // deleted object
                // Nothing more of a deleted entry is read; its body is skipped later by way of
                // getTotalLength.
                this.setDeleted(true);
                break;
            }
            case 3952: { // possible redirection pointer
                final long redirectionOffset = input.readLong();
                if (followRedirection) {
                    input.prefetch(redirectionOffset);
                    input.seek(redirectionOffset);
                    // setOffset rejects a container that is not reset, so the state is cleared
                    // before the target is read, and the index list is handed on to it.
                    this.reset();
                    // Passing followRedirection false follows a single hop only. Afterwards
                    // offset, lengths and id describe the target entry, so getEndOffset points
                    // past the target, not past the pointer.
                    this.readHeader(input, redirectionOffset, false, indexes);
                    // leave
                } else {
                    // do note the redirection
                    this.setRedirectionOffset(redirectionOffset);
                }
                break;
            }
            default: {
                throw new JodbIOException("Illegal entry ID " + id);
            }
        } // switch
        // For live objects this is right after the two mask bytes; for other entries it is only
        // recorded, since readAuxiliaryData rejects deleted and redirection entries.
        this._auxiliaryDataStartOffset = input.getCursorOffset();
    }

    public void readAuxiliaryData() throws IOException {
        if (this._auxiliaryDataStartOffset == -1 || this.isDeleted() || this.isRedirection()) {
            throw new JodbIOException("Illegal IO state");
        }
        // A set hierarchy offset means this already ran, so repeated calls do nothing and do not
        // move the cursor.
        if (this._hierarchyDataStartOffset != -1) {
            return;
        }
        // The fields come in the fixed order UID, creation, modification, each 8 bytes and present
        // only when its bit is set; with the UID and modification bits set, 16 bytes are read and
        // the creation time stays -1.
        this._input.seek(this._auxiliaryDataStartOffset);
        if (this.hasUIDField()) {
            final long uid = this._input.readLong();
            this.setUID(uid);
        }
        if (this.hasCreationTSField()) {
            final long creationTS = this._input.readLong();
            this.setCreatedTimeStamp(creationTS);
        }
        if (this.hasModificationTSField()) {
            final long modifTS = this._input.readLong();
            this.setModificationTimeStamp(modifTS);
        }
        this._hierarchyDataStartOffset = this._input.getCursorOffset();
    }

    public void readHierarchyData(final IOBase base, final JODBSession session) throws IOException {
        if (this._hierarchyDataStartOffset == -1 || this.isDeleted() || this.isRedirection()) {
            throw new JodbIOException("Illegal IO state");
        }
        if (this._objectDataStartOffset != -1) {
            return;
        }
        this._input.seek(this._hierarchyDataStartOffset);
        // Class ids are unsigned shorts; the mask keeps ids above 32767 positive.
        this._originalClassType = this._input.readShort() & 0x0000FFFF;
        // A translated record stores a second id for the class it should be read as; otherwise
        // both ids are equal.
        if (this.isTranslated()) {
            this._translatedClassType = this._input.readShort() & 0x0000FFFF;
        } else {
            this._translatedClassType = this._originalClassType;
        }
        // Any failure here leaves the descriptor null, which makes getFieldsIterator return null,
        // so readObject hands back no iterator.
        try {
            this._translatedClassDescriptor = session.getDescriptorForClass(this._translatedClassType);
        } catch (Exception e) {
        }
        // Recorded before the array type is resolved, so a later call returns early even if that
        // lookup failed.
        this._objectDataStartOffset = this._input.getCursorOffset();
        if (this.isArray()) {
            final String fieldType = base.getClassTypeForID(this._translatedClassType);
            this._arrayType = null;
            // Class.forName cannot load primitive names such as int, so a ClassNotFoundException
            // falls back to the primitive lookup; if that also gives null, the array type stays
            // null and readObject returns null.
            try {
                this._arrayType = Class.forName(fieldType);
            } catch (final ClassNotFoundException e) {
                this._arrayType = PrimitiveJavaTypesUtil.primitiveClassForName(fieldType);
                if (this._arrayType == null) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Return null, if no data available
     */
    public FieldsIterator readObject(final JODBOperationContext context, final long offset, final boolean followRedirection) throws IOException {
        return this.readObject(context.getIoTicket().getRandomAccessBuffer(), context.getBase(), context.getSession(), offset, followRedirection, null);
    }

    public FieldsIterator readObject(final JODBOperationContext context, final long offset, final boolean followRedirection, final Vector<IndexingRecord> indexes)
            throws IOException {
        return this.readObject(context.getIoTicket().getRandomAccessBuffer(), context.getBase(), context.getSession(), offset, followRedirection, indexes);
    }

    public FieldsIterator readObject(final IRandomAccessDataBuffer dataBuffer, final IOBase base, final JODBSession session, final long offset, final boolean followRedirection) throws IOException {
        return this.readObject(dataBuffer, base, session, offset, followRedirection, null);
    }

    /**
     * Runs every stage for one record without resetting, so the container must be clean. A null
     * result means a deleted entry, an unfollowed redirection, an unresolved array type or no
     * class descriptor; only the first two leave the cursor at the record's end.
     */
    public FieldsIterator readObject(final IRandomAccessDataBuffer dataBuffer, final IOBase base, final JODBSession session, final long offset,
                                     final boolean followRedirection, final Vector<IndexingRecord> indexes) throws IOException {
        this.readHeader(dataBuffer, offset, followRedirection, indexes);
        if (this.isDeleted() || this.isRedirection()) {
            // _activeIterator is null here because readHeader required a clean container, so this
            // only seeks past the entry.
            this.resetInputSourceToEnd(base);
            return null;
        }
        this.readAuxiliaryData();
        this.readHierarchyData(base, session);
        if (isArray() && this._arrayType == null) {
            return null;
        }
        return this.getFieldsIterator();
    }

    /**
     * Init rewinds to the object data start and, for objects, reads the first category count, so
     * calling this again restarts iteration from the first field.
     */
    private FieldsIterator getFieldsIterator() throws IOException {
        if (this._translatedClassDescriptor == null) {
            return null;
        }
        if (this.isArray()) {
            this._arrayFieldsIterator.init();
            this._activeIterator = this._arrayFieldsIterator;
            return this._arrayFieldsIterator;
        }
        this._objectFieldsIterator.init();
        this._activeIterator = this._objectFieldsIterator;
        return this._objectFieldsIterator;
    }

    public FieldsIterator getActiveFieldsIterator() {
        return this._activeIterator;
    }

    /**
     * Picks the length width from the id's top two bits; 0xC000 has no case and throws. The 1- and
     * 2-byte lengths are unsigned, so a short length of 0xFFFF gives 65535, not -1.
     */
    private static long readEntryLen(final short entryID, DataInput input) throws IOException {
        switch (entryID & 0xC000) {
            case 0x0000: // max 64 kB
                return input.readShort() & 0xFFFF;
            case 0x8000: // long >64 kB
                return input.readLong();
            case 0x4000: // byte <256 B
                return input.readByte() & 0xFF;
        } // switch
        throw new JodbIOException("format error: unknown len modifier in id=" + entryID);
    }

    /**
     * @param base If null it wont try to check for indexed data
     * @throws java.io.IOException
     */
    public void resetInputSourceToEnd(final IOBase base) throws IOException {
        // Before skipping, pulls the remaining fields through the active iterator without
        // unfolding primitives, so each indexed field still gets its value copied into its
        // IndexingRecord; the loop stops once the processed count reaches the list size or the
        // fields run out.
        if (base != null && this._activeIterator != null && this._indexes != null) {
            // check indexed records
            // advance the iterator until all indexed fields have been processed
            while (this._processedIndexes < this._indexes.size() && this._activeIterator.hasNext()) {
                this._activeIterator.next(this._recordCache, base, false);
            }
        }
        // Seeks to the byte after the record whether or not iteration finished, since the total
        // length comes from the header.
        this._input.seek(this._offset + this.getTotalLength());
    }

    public long getEndOffset() {
        return this._offset + this.getTotalLength();
    }

    public FieldRecord getRecordCache() {
        return this._recordCache;
    }

    public JODBSession.ClassDescriptor getClassDescriptorForPersistedObject() {
        return this._translatedClassDescriptor;
    }

    /**
     * Mutable holder filled by an iterator's next. Which members matter depends on _category:
     * _objectOffset for the addressed categories, and _value or the raw buffer for primitives.
     */
    public static class FieldRecord {
        public int _fieldID;
        public int _fieldTypeID;
        public String _fieldTypeName;
        public Object _value;
        public long _objectOffset;
        /**
         * A 16-byte direct buffer reused for raw primitive bytes; a data length above 16 makes
         * limit throw.
         */
        public ByteBuffer _primitiveRawDataBuffer = ByteBuffer.allocateDirect(16);
        public FIELD_CATEGORIES _category;

        public FieldRecord() {
        }

        public FieldRecord(final int fieldID, final Object value) {
            this._fieldID = fieldID;
            this._value = value;
        }

        public FieldRecord(final int fieldID, final long offset) {
            this._fieldID = fieldID;
            this._objectOffset = offset;
        }

        /**
         * Sets -1 as the no-field and no-offset marker; _fieldTypeID is left unchanged.
         */
        public void clear() {
            this._fieldID = -1;
            this._value = null;
            this._objectOffset = -1;
            this._primitiveRawDataBuffer.clear();
            this._category = null;
            this._fieldTypeName = null;
        }

        public String toString() {
            return "" + this._fieldID + " " + this._value + " " + this._objectOffset;
        }
    } // class FieldRecord


    public interface FieldsIterator {
        boolean hasNext();

        void next(final FieldRecord record, final IOBase base) throws IOException;

        /**
         * @param record
         * @param base
         * @param unfoldPrimitive If true then primitive values are set to FieldRecord._value, otherwise
         *                        FieldRecord._primitiveRawDataBuffer is filled from the data input source
         * @throws java.io.IOException
         */
        void next(final FieldRecord record, final IOBase base, final boolean unfoldPrimitive) throws IOException;

        /**
         * For objects, the persisted entries left in the current category; for arrays, the
         * elements left in the whole array.
         */
        int getRemainingInCurrentCategory();

        void reset() throws IOException;
    }

    /**
     * Object body layout: for each category whose mask bit is set, an unsigned short count and
     * then that many entries of a 2-byte field id plus an 8-byte absolute offset, a 4-byte
     * relative offset or the primitive's bytes. Iteration follows the class descriptor: hasNext
     * counts descriptor fields not yet returned, not persisted entries.
     */
    public class ObjectFieldsIterator implements FieldsIterator {
        private FIELD_CATEGORIES _fieldsCategory;
        private int _remainingPersistentFieldsInCategory;
        private long _readingOffset;
        /**
         * Bit i set means descriptor field i has not been returned yet; persisted fields clear
         * their bit, and the fields still left are later returned with defaults.
         */
        private BitSet _unprocessedFields = new BitSet();

        private void init() throws IOException {
            if (ObjectDataContainer.this._objectDataStartOffset == -1 || ObjectDataContainer.this.isDeleted() || ObjectDataContainer.this.isRedirection()) {
                throw new JodbIOException("Illegal IO state");
            }
            ObjectDataContainer.this._input.seek(ObjectDataContainer.this._objectDataStartOffset);
            this._fieldsCategory = null;
            this._remainingPersistentFieldsInCategory = 0;
            this._unprocessedFields.clear();
            if (ObjectDataContainer.this._translatedClassDescriptor != null) {
                // mark all class descriptor fields as unprocessed
                int total = ObjectDataContainer.this._translatedClassDescriptor.getFields().length;
                this._unprocessedFields.set(0, total);
            }
            // Reads the first category count so that _readingOffset points at the first field
            // entry.
            this.checkNextCategoryNeed();
        }

        /**
         * Steps past exhausted categories in ordinal order, reading a count for each one whose bit
         * is set, and stops at the first non-zero count or after the last category. With mask
         * 0b101 and two direct fields, it reads the direct count and stops; once both are consumed
         * it skips the relative category and reads the primitive count where the last direct entry
         * ended.
         */
        private void checkNextCategoryNeed() throws IOException {
            while (this._remainingPersistentFieldsInCategory == 0) {
                final int index = (this._fieldsCategory == null ? 0 : this._fieldsCategory.ordinal() + 1);
                if (index >= FIELD_CATEGORIES.values().length) {
                    break;
                }
                this._fieldsCategory = FIELD_CATEGORIES.values()[index];
                final int secIndex = 1 << index;
                if ((ObjectDataContainer.this._primaryDataMask & secIndex) != 0) {
                    this._remainingPersistentFieldsInCategory = ObjectDataContainer.this._input.readShort() & 0x0000FFFF;
                }
            } // while
            // Saved because other reads may move the shared cursor between next calls; next seeks
            // back here first.
            this._readingOffset = ObjectDataContainer.this._input.getCursorOffset();
        }

        public boolean hasNext() {
            // Once every descriptor field has been returned this is false, even if unknown
            // persisted entries remain unread.
            return this._unprocessedFields.cardinality() > 0;
        }

        private boolean hasNextPersistent() {
            return this._remainingPersistentFieldsInCategory != 0;
        }

        public void next(final FieldRecord record, final IOBase base) throws IOException {
            this.next(record, base, true);
        }

        public void next(final FieldRecord record, final IOBase base, final boolean unfoldPrimitive) throws IOException {
            if (!this.hasNext()) {
                throw new IOException();
            }

            ObjectDataContainer.this._input.seek(this._readingOffset);
            boolean validRecord = false;
            while (this.hasNextPersistent()) {
                // Field ids are stored as unsigned shorts.
                record._fieldID = ObjectDataContainer.this._input.readShort() & 0x0000FFFF;
                final String fieldName = base.getFullFieldNameForID(record._fieldID);
                // The second character of the full field name is used as the field type id, which
                // then gives the type name through getClassTypeForID.
                record._fieldTypeID = fieldName.charAt(1);
                record._fieldTypeName = base.getClassTypeForID(record._fieldTypeID);
                record._category = this._fieldsCategory;
                switch (this._fieldsCategory) {
                    case DIRECTLY_ADDRESSED: {
                        record._objectOffset = ObjectDataContainer.this._input.readLong();
                        break;
                    }
                    case RELATIVELY_ADDRESSED: {
                        // relative offset is counted from the position after reading it
                        record._objectOffset = ObjectDataContainer.this._input.readInt() + ObjectDataContainer.this._input.getCursorOffset();
                        break;
                    }
                    case PRIMITIVE: {
                        record._primitiveRawDataBuffer.clear();
                        // Looked up in both branches: when a record is found, the value is
                        // captured for the index and the processed counter goes up.
                        final IndexingRecord indexingRecord = IndexingRecord.findIndexingRecord(record._fieldID, ObjectDataContainer.this._indexes);
                        if (unfoldPrimitive) {
                            Object value;
                            if (indexingRecord != null) {
                                // read value
                                final int dataLen = PrimitiveJavaTypesUtil.getDataOutputWriteLen(record._fieldTypeName);
                                record._primitiveRawDataBuffer.limit(dataLen);
                                // The value bytes are read into the index record's own buffer and
                                // decoded from it, so the decoded value and the index share one
                                // copy of the bytes.
                                final ByteBuffer buffer = indexingRecord.getPersistedDataBuffer();
                                ObjectDataContainer.this._input.getChannel().read(buffer);
                                buffer.flip(); // buffer is also the same instance as indexingRecord.getPersistedDataBuffer()
                                value = PrimitiveJavaTypesUtil.getAsWrappedPrimitive(PrimitiveJavaTypesUtil.getEnumeratedType(record._fieldTypeName), buffer);
                                ObjectDataContainer.this._processedIndexes++;
                            } else {
                                // read as usually
                                value = Utils.readPrimitive(record._fieldTypeName, ObjectDataContainer.this._input);
                            }
                            record._value = value;
                        } else {
                            // manage primitive raw data buffer
                            final int dataLen = PrimitiveJavaTypesUtil.getDataOutputWriteLen(record._fieldTypeName);
                            record._primitiveRawDataBuffer.limit(dataLen);
                            // Fills the buffer up to the dataLen limit set above, then flips it so
                            // the caller reads from position 0.
                            ObjectDataContainer.this._input.getChannel().read(record._primitiveRawDataBuffer);
                            record._primitiveRawDataBuffer.flip();
                            if (indexingRecord != null) {
                                // set to indexing record
                                indexingRecord.setPersistedDataBufferValue(record._primitiveRawDataBuffer);
                                // Rewinding after the copy leaves the caller reading the value
                                // from position 0, whatever the copy did to the position.
                                record._primitiveRawDataBuffer.rewind(); // at this stage  mark state is not necessary
                                ObjectDataContainer.this._processedIndexes++;
                            }
                        }
                        break;
                    }
                } // switch

                // The count drops before the descriptor check, so skipped unknown fields still use
                // up persisted entries and may trigger reading the next category's count.
                this._remainingPersistentFieldsInCategory--;
                this.checkNextCategoryNeed();
                if (ObjectDataContainer.this._translatedClassDescriptor != null) {
                    // if field is not in descriptor, read should continue until next field is available or no more persisted fields available
                    final int fieldIndex = ObjectDataContainer.this._translatedClassDescriptor.getFieldIndexForID(record._fieldID);
                    // A persisted field the descriptor does not know is skipped and the loop reads
                    // the next entry; its bytes were already consumed above, so the cursor stays
                    // aligned.
                    if (fieldIndex == -1) {
                        // clear current record and continue
                        record.clear();
                        continue;
                    }
                    this._unprocessedFields.clear(fieldIndex);
                }
                validRecord = true;
                break;
            }// while

            // Reached when the persisted entries ran out or only unknown ones remained; the lowest
            // unprocessed descriptor field is then returned with a default.
            if (!validRecord && ObjectDataContainer.this._translatedClassDescriptor != null) {
                // assume there is 'unprocessed field'
                // call this piece of code only if class descriptor (a.k.a modified class) is != null
                final int nextUnrocessedIndex = this._unprocessedFields.nextSetBit(0);
                if (nextUnrocessedIndex == -1) {
                    throw new JodbIOException("nextUnrocessedIndex == -1)");
                }
                final JODBSession.FieldAndIDRecord fieldAndIDRecord = ObjectDataContainer.this._translatedClassDescriptor.getFields()[nextUnrocessedIndex];
                final Class fieldType = fieldAndIDRecord._field.getType();
                record._fieldID = fieldAndIDRecord._id;
                final IndexingRecord indexingRecord = IndexingRecord.findIndexingRecord(record._fieldID, ObjectDataContainer.this._indexes);
                record._fieldTypeName = fieldType.getName();
                record._fieldTypeID = base.getOrSetClassTypeSubstitutionID(record._fieldTypeName);
                if (fieldType.isPrimitive()) {
                    record._category = FIELD_CATEGORIES.PRIMITIVE;
                    if (unfoldPrimitive) {
                        record._value = PrimitiveJavaTypesUtil.getDefaultWrapperInstance(record._fieldTypeName);
                    } else {
                        // fill the raw buffer with zeroes as the default value
                        final int dataLen = PrimitiveJavaTypesUtil.getDataOutputWriteLen(record._fieldTypeName);
                        record._primitiveRawDataBuffer.limit(dataLen);
                        record._primitiveRawDataBuffer.put(AUXILIARY_MAX_PRIMITIVE_CLEAN_ARRAY, 0, dataLen);
                        record._primitiveRawDataBuffer.flip();
                    }
                    if (indexingRecord != null) {
                        // The index still receives the type's default bytes, so the processed
                        // count can reach the list size.
                        indexingRecord.setPersistedDataBufferValue(PrimitiveJavaTypesUtil.getDefaultValueAsByteBuffer(record._fieldTypeName));
                        ObjectDataContainer.this._processedIndexes++;
                    }
                } else {
                    // A missing reference field is reported as relatively addressed with offset 0,
                    // the same value the array iterator returns without adjustment.
                    record._category = FIELD_CATEGORIES.RELATIVELY_ADDRESSED;
                    record._objectOffset = 0;
                }
                this._unprocessedFields.clear(nextUnrocessedIndex);
            } // field not processed

        }

        public int getRemainingInCurrentCategory() {
            return this._remainingPersistentFieldsInCategory;
        }

        public void reset() throws IOException {
            this.init();
        }
    } // class ObjectFieldsIterator


    /**
     * Array body: a 4-byte element count and an unsigned byte element length, then either the
     * primitive elements back to back or, for reference arrays, slots of up to eight offsets (8
     * bytes each when the length exceeds 4, otherwise 4), each slot followed by a mask byte.
     */
    public class ArrayFieldsIterator implements FieldsIterator {
        /*
            if isPrimitive receives value type according to IO channel specification
            if non-primitive : assumed offset type
         */
        private long[] _slot = new long[8];
        private int _elementLen;
        private int _indexInSlot;
        private int _remainingElementsInArray;
        private byte _currentSlotMask;
        private long _slotStartOffset;
        private long _readingOffset;

        private void init() throws IOException {
            if (ObjectDataContainer.this._objectDataStartOffset == -1 || ObjectDataContainer.this._arrayType == null || ObjectDataContainer.this.isDeleted() || ObjectDataContainer.this.isRedirection()) {
                throw new JodbIOException("Illegal IO state");
            }
            ObjectDataContainer.this._input.seek(ObjectDataContainer.this._objectDataStartOffset);
            this._remainingElementsInArray = ObjectDataContainer.this._input.readInt();
            this._elementLen = ObjectDataContainer.this._input.readUnsignedByte(); // varied len depending on fieldLen
            // Integer.MAX_VALUE forces checkNextSlot to load the first slot.
            this._indexInSlot = Integer.MAX_VALUE;
            this._readingOffset = ObjectDataContainer.this._input.getCursorOffset();
            // Primitive arrays have no slots; next reads elements straight from the cursor, which
            // init leaves at the first element.
            if (!ObjectDataContainer.this._arrayType.isPrimitive()) {
                this.checkNextSlot();
            }
        }

        private void checkNextSlot() throws IOException {
            // Loads only when the current slot is used up and elements remain; 10 elements give a
            // slot of 8 and then a slot of 2, each with its own mask byte.
            if (this._indexInSlot < 8 || this._remainingElementsInArray == 0) {
                return;
            }
            ObjectDataContainer.this._input.seek(this._readingOffset);
            this._indexInSlot = 0;
            final int maxToRead = Math.min(8, this._remainingElementsInArray);
            this._slotStartOffset = ObjectDataContainer.this._input.getCursorOffset();
            for (int i = 0; i < maxToRead; i++) {
                if (this._elementLen > 4) {
                    this._slot[i] = ObjectDataContainer.this._input.readLong();
                } else {
                    // readInt sign-extends, so 4-byte relative offsets may be negative.
                    this._slot[i] = ObjectDataContainer.this._input.readInt();
                }
            }
            // every bit flags whether the offset is absolute or relative to the slot start offset
            this._currentSlotMask = ObjectDataContainer.this._input.readByte();
            this._readingOffset = ObjectDataContainer.this._input.getCursorOffset();
        }

        public final boolean hasNext() {
            return this._remainingElementsInArray > 0;
        }

        private boolean isAbsoluteOffset() {
            // Bit i of the slot mask belongs to element i of the slot; a set bit means the offset
            // is absolute.
            return (this._currentSlotMask & (1 << this._indexInSlot)) != 0;
        }

        public void next(final FieldRecord record, final IOBase base, final boolean unfoldPrimitive) throws IOException {
            if (!this.hasNext()) {
                throw new IOException();
            }
            // Reads at the current cursor with no seek, so for primitive arrays the shared buffer
            // must not be moved between calls.
            if (ObjectDataContainer.this._arrayType.isPrimitive()) {
                if (unfoldPrimitive) {
                    final Object value = Utils.readPrimitive(ObjectDataContainer.this._arrayType.getName(), ObjectDataContainer.this._input);
                    record._value = value;
                } else {
                    record._primitiveRawDataBuffer.clear();
                    // Uses the stored element length rather than the Java type's size.
                    record._primitiveRawDataBuffer.limit(this._elementLen);
                    ObjectDataContainer.this._input.getChannel().read(record._primitiveRawDataBuffer);
                    record._primitiveRawDataBuffer.flip();
                }
                this._remainingElementsInArray--;
                return;
            }
            record._objectOffset = this._slot[this._indexInSlot];
            // An offset of 0 is returned as stored, without the relative adjustment.
            if (record._objectOffset != 0) {
                // Relative offsets count from the end of the element's own entry: slot start 200,
                // 4-byte elements, index 2 and a stored 30 give 200 + 3 * 4 + 30 = 242.
                if (!this.isAbsoluteOffset()) {
                    // is relative, append slot start offset
                    record._objectOffset += this._slotStartOffset + ((this._indexInSlot + 1) * this._elementLen);
                }
            }
            this._indexInSlot++;
            this._remainingElementsInArray--;
            // May load the next slot at once, so when next returns the cursor can already be past
            // that slot's mask byte.
            this.checkNextSlot();
        }

        public void next(final FieldRecord record, final IOBase base) throws IOException {
            this.next(record, base, true);
        }

        public int getRemainingInCurrentCategory() {
            return this._remainingElementsInArray;
        }

        public void reset() throws IOException {
            // Rereads the count and element length, and for reference arrays loads the first slot
            // again.
            this.init();
        }
    } // class ArrayFieldsIterator
} // class ObjectDataContainer
