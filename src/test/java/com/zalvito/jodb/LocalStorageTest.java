/*
 * Tests the storage layer beneath the session. Class and field substitution ids created in a new
 * database must survive a reopen and map back to their names and declaring class. A file holding
 * arbitrary bytes must be refused with an IOException. Session class descriptors must list the
 * class hierarchy and persistent fields, skip transient and static fields, and create instances of
 * a class whose only constructor is private.
 */
package com.zalvito.jodb;

import com.zalvito.jodb.Model.Employee;
import com.zalvito.jodb.Model.Person;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.transaction.JODBSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import static org.junit.Assert.*;

public class LocalStorageTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void classAndFieldIdsSurviveReopen() throws Exception
    {
        File file = new File(folder.getRoot(), "db.jodb");
        JODBSessionContainer container = new JODBSessionContainer(file);
        IOBase base = container.getIoBase();
        assertTrue(base.isNewDatabase());
        // Both free sizes are read before any id is assigned; index 0 should shrink after a class
        // id is created and index 1 after a field id.
        long classTableFree = base.getDatabaseStatistics(false).literalSubstFreeSize(0);
        long fieldTableFree = base.getDatabaseStatistics(false).literalSubstFreeSize(1);
        int classId = base.getOrSetClassTypeSubstitutionID(Employee.class);
        int fieldId = base.getOrSetFieldSubstitutionID(Employee.class.getField("company"));
        // Asking by class name returns the id already created for the Class, not a second
        // registration.
        assertEquals(classId, base.getOrSetClassTypeSubstitutionID(Employee.class.getName()));
        assertTrue(base.getDatabaseStatistics(false).literalSubstFreeSize(0) < classTableFree);
        assertTrue(base.getDatabaseStatistics(false).literalSubstFreeSize(1) < fieldTableFree);
        container.close();
        // The IOBase reference outlives the container and is expected to report itself closed.
        assertTrue(base.isClosed());

        container = new JODBSessionContainer(file);
        base = container.getIoBase();
        assertFalse(base.isNewDatabase());
        assertEquals(classId, base.getClassTypeSubstitutionID(Employee.class.getName()));
        assertEquals(Employee.class.getName(), base.getClassTypeForID(classId));
        assertEquals(fieldId, base.getFieldSubstitutionID(Employee.class.getField("company")));
        assertEquals("company", base.getSimpleFieldNameForID(fieldId));
        // The first char of the field's prefix, widened to a number, must equal the class id,
        // which ties the field id to its declaring class.
        assertEquals(classId, base.getPrefixForID(fieldId).charAt(0));
        // The get variant does not register an unknown name; it returns -1 instead of throwing.
        assertEquals(-1, base.getClassTypeSubstitutionID("no.such.Class"));
        container.close();
    }

    @Test
    public void aFileThatIsNotADatabaseIsRefused() throws Exception
    {
        File file = folder.newFile("other.bin");
        RandomAccessFile other = new RandomAccessFile(file, "rw");
        // Eight bytes make the file non-empty but not a database; the constructor must throw
        // IOException, or fail is reached.
        other.writeLong(12345);
        other.close();
        try
        {
            new JODBSessionContainer(file);
            fail("opened a file that is not a database");
        }
        catch(java.io.IOException expected)
        {
        }
    }

    /**
     * Has one transient, one static and one ordinary field, and only a private constructor that
     * takes an argument.
     */
    public static class Opaque
    {
        public transient int skipped;
        public static int shared;
        public int kept;

        private Opaque(int kept)
        {
            this.kept = kept;
        }
    }

    @Test
    public void descriptorGivesPersistentFieldsAndHierarchy() throws Exception
    {
        JODBSessionContainer container = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
        JODBSession session = container.getSession();
        JODBSession.ClassDescriptor descriptor = session.getDescriptorForClass(Employee.class);
        // The types run from the class itself up through its superclasses to Object, which places
        // Person at index 1.
        assertEquals(Arrays.asList(Employee.class.getName(), Person.class.getName(), Object.class.getName()), Arrays.asList(descriptor.getTypes()));
        assertEquals(1, descriptor.getHierarchyTypeIndex(Person.class.getName()));
        assertEquals(Person.class.getField("age"), descriptor.getFieldForName("age"));
        int ageId = descriptor.getFieldIDForName("age");
        assertEquals(container.getIoBase().getFieldSubstitutionID(Person.class.getField("age")), ageId);
        assertEquals("age", descriptor.getFields()[descriptor.getFieldIndexForID(ageId)]._field.getName());
        // Person declares 11 instance fields and Employee adds company, so 12 in all.
        assertEquals(12, descriptor.getFields().length);

        JODBSession.ClassDescriptor opaque = session.getDescriptorForClass(Opaque.class);
        // Only kept counts; the transient skipped and the static shared are left out.
        assertEquals(1, opaque.getFields().length);
        // There is no constructor without arguments, yet an instance is expected, with kept at its
        // default 0.
        Opaque made = (Opaque) opaque.newInstance();
        assertEquals(0, made.kept);
        assertSame(int.class, session.resolveClassForName("int"));
        assertTrue(session.getDescriptorForClass(int[].class).isArray());
        container.close();
    }
}
