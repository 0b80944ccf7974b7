/*
 * Checks the embedded file database end to end: objects are set and committed to a file in a
 * temporary folder, the container is closed and reopened, and what comes back is compared field by
 * field. The tests cover every kind of field including arrays, enums and cycles, updates that keep
 * an object's id whether rewritten in place or moved, rollback and deferred deletion, class
 * queries that take in subclasses, activation depth, and enum constants with their own bodies.
 * Each test opens its own file, so no state carries from one test to another.
 */
package com.zalvito.jodb;

import com.zalvito.jodb.Model.Color;
import com.zalvito.jodb.Model.Employee;
import com.zalvito.jodb.Model.Person;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.soda.api.ObjectSet;
import com.zalvito.jodb.soda.api.Query;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class StoreLoadTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesEveryKindOfFieldAndReadsItBackAfterReopen() throws Exception
    {
        File file = new File(folder.getRoot(), "db.jodb");
        JODBSessionContainer container = new JODBSessionContainer(file);
        Person person = new Person("Ann", 31);
        person.weight = 61.5;
        person.active = true;
        person.initial = 'A';
        person.code = 1L << 40;
        person.color = Color.GREEN;
        person.score = 77;
        person.numbers = new int[] {3, 1, 2};
        person.tags = new String[] {"x", null, "y"};
        person.friend = new Person("Bob", 40);
        // Bob points back to Ann, so the stored graph has a cycle that must come back as the same
        // instance.
        person.friend.friend = person;
        container.set(person);
        container.commit();
        container.close();

        container = new JODBSessionContainer(file);
        ObjectSet<Person> result = container.query(Person.class);
        assertEquals(2, result.size());
        // Both Ann and Bob are stored and the result order is not fixed, so Ann is picked by name.
        Person ann = result.get(0).name.equals("Ann") ? result.get(0) : result.get(1);
        assertEquals(31, ann.age);
        assertEquals(61.5, ann.weight, 0);
        assertTrue(ann.active);
        assertEquals('A', ann.initial);
        assertEquals(1L << 40, ann.code);
        assertEquals(Color.GREEN, ann.color);
        assertEquals(Integer.valueOf(77), ann.score);
        assertArrayEquals(new int[] {3, 1, 2}, ann.numbers);
        assertEquals(Arrays.asList("x", null, "y"), Arrays.asList(ann.tags));
        assertEquals("Bob", ann.friend.name);
        // Same instance, not an equal copy: loading resolves both references to one object.
        assertSame(ann, ann.friend.friend);
        container.close();
    }

    @Test
    public void updatesInPlaceAndMovedKeepTheIdAndSurviveReopen() throws Exception
    {
        File file = new File(folder.getRoot(), "db.jodb");
        JODBSessionContainer container = new JODBSessionContainer(file);
        Person person = new Person("Ann", 31);
        container.set(person);
        container.commit();
        // The object entry offset serves as the object's id; later updates must keep it.
        long id = container.getSession().getHandleForActiveObject(person).getObjectEntryOffset();
        long length = file.length();
        person.age = 32;
        container.set(person);
        container.commit();
        // Changing age alone keeps the record size, so the record is overwritten where it is and
        // the file does not grow.
        assertEquals("rewritten in place", length, file.length());
        long modified = container.getIoBase().getPersistenceStatistics(id, container.getSession()).getModificationTimeStamp();
        // The pause lets a rewrite carry a later timestamp, so an equal timestamp afterwards shows
        // that setting an unchanged object wrote nothing.
        Thread.sleep(5);
        container.set(person);
        container.commit();
        assertEquals("unchanged, not rewritten", modified, container.getIoBase().getPersistenceStatistics(id, container.getSession()).getModificationTimeStamp());
        // An array of 20000 ints takes about 80000 bytes, too large for the old record, so the
        // object has to move while its id stays.
        person.numbers = new int[20000];
        person.numbers[19999] = 7;
        person.name = "Anna";
        person.friend = new Person("Bob", 40);
        container.set(person);
        container.commit();
        assertEquals(id, container.getSession().getHandleForActiveObject(person).getObjectEntryOffset());
        assertTrue("moved behind a redirection", file.length() > length);
        container.close();
        try
        {
            // After close, any use must fail with an IOException; returning normally reaches fail.
            container.query(Person.class);
            fail("a closed container is used");
        }
        catch(IOException expected)
        {
        }

        container = new JODBSessionContainer(file);
        ObjectSet<Person> result = container.query(Person.class);
        assertEquals(2, result.size());
        // Loads straight from the id with a depth large enough to fill the name, the large array
        // and the friend.
        Person anna = (Person) container.getSession().getObjectForOffset(id, 5);
        assertEquals("Anna", anna.name);
        assertEquals(32, anna.age);
        assertEquals("a record with an 8-byte length", 7, anna.numbers[19999]);
        assertEquals("Bob", anna.friend.name);
        container.close();
    }

    @Test
    public void rollbackDropsWhatWasSetAndDeleteRemovesAtCommit() throws Exception
    {
        File file = new File(folder.getRoot(), "db.jodb");
        JODBSessionContainer container = new JODBSessionContainer(file);
        Person kept = new Person("Kept", 1);
        Person dropped = new Person("Dropped", 2);
        container.set(kept);
        container.commit();
        container.set(dropped);
        // Rollback discards the pending set of Dropped, so the next commit writes nothing and only
        // Kept remains.
        container.rollback();
        container.commit();
        assertEquals(1, container.query(Person.class).size());

        container.delete(kept);
        // Delete takes effect only at commit; until then the object is still found.
        assertEquals(1, container.query(Person.class).size());
        container.commit();
        assertEquals(0, container.query(Person.class).size());
        // After the deleting commit the session no longer holds a handle for the object.
        assertNull(container.getSession().getHandleForActiveObject(kept));
        container.close();
        container = new JODBSessionContainer(file);
        assertEquals(0, container.query(Person.class).size());
        container.close();
    }

    @Test
    public void queryByClassIncludesSubclasses() throws Exception
    {
        JODBSessionContainer container = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
        container.set(new Person("Ann", 31));
        Employee eve = new Employee("Eve", 25, "Acme");
        eve.tags = new String[] {"tag"};
        container.set(eve);
        container.commit();
        assertEquals(2, container.query(Person.class).size());
        ObjectSet<Employee> employees = container.query(Employee.class);
        assertEquals(1, employees.size());
        assertEquals("Acme", employees.next().company);
        List<String> strings = new ArrayList<String>();
        // Querying String finds the strings stored as fields and array elements; the result order
        // is not fixed, hence the sort.
        for(String string : container.query(String.class))
            strings.add(string);
        Collections.sort(strings);
        assertEquals("Strings, not the String[] record", Arrays.asList("Acme", "Ann", "Eve", "tag"), strings);
        container.close();
    }

    @Test
    public void activationDepthLimitsLoadingAndActivateDeactivateRefill() throws Exception
    {
        File file = new File(folder.getRoot(), "db.jodb");
        JODBSessionContainer container = new JODBSessionContainer(file);
        Person a = new Person("a", 1);
        a.friend = new Person("b", 2);
        a.friend.friend = new Person("c", 3);
        container.set(a);
        container.commit();
        long id = container.getSession().getHandleForActiveObject(a).getObjectEntryOffset();
        container.close();

        container = new JODBSessionContainer(file);
        // Depth 1 loads the friend with its primitive age but leaves its name and its own friend
        // null.
        Person loaded = (Person) container.getSession().getObjectForOffset(id, 1);
        assertEquals(2, loaded.friend.age);
        assertNull(loaded.friend.name);
        assertNull(loaded.friend.friend);
        // Activating the friend one level fills its name and loads its friend far enough to have
        // an age, without resetting age.
        container.activate(loaded.friend, 1);
        assertEquals("b", loaded.friend.name);
        assertEquals("primitives kept on activation", 2, loaded.friend.age);
        assertEquals(3, loaded.friend.friend.age);

        // Deactivating clears references such as name and friend but keeps primitives like age.
        container.deactivate(loaded, 1);
        assertNull(loaded.friend);
        assertNull(loaded.name);
        assertEquals(1, loaded.age);
        // Depth 2 refills Ann, her friend and the friend's friend's age in one call.
        container.activate(loaded, 2);
        assertEquals("a", loaded.name);
        assertEquals(1, loaded.age);
        assertEquals("b", loaded.friend.name);
        assertEquals(3, loaded.friend.friend.age);
        container.close();
    }

    /**
     * Constants with bodies are anonymous subclasses of Op, so their runtime class differs from
     * Op; storing and matching them must still give back the declared constants.
     */
    public enum Op
    {
        PLUS
        {
            int apply(int a, int b)
            {
                return a + b;
            }
        },
        MINUS
        {
            int apply(int a, int b)
            {
                return a - b;
            }
        };

        abstract int apply(int a, int b);
    }

    /**
     * Holds one enum field, so the query below can constrain on it by constant.
     */
    public static class Calculation
    {
        public Op op;
    }

    @Test
    public void enumConstantsWithBodiesReadBackAndMatch() throws Exception
    {
        File file = new File(folder.getRoot(), "db.jodb");
        JODBSessionContainer container = new JODBSessionContainer(file);
        for(Op op : Op.values())
        {
            Calculation calculation = new Calculation();
            calculation.op = op;
            container.set(calculation);
        }
        container.commit();
        container.close();

        container = new JODBSessionContainer(file);
        // One Calculation stored for each of the two constants.
        assertEquals(2, container.query(Calculation.class).size());
        Query query = container.query();
        query.constrain(Calculation.class);
        query.descend("op").constrain(Op.MINUS);
        ObjectSet<Calculation> result = query.execute();
        assertEquals(1, result.size());
        // The loaded field is the very constant Op.MINUS, not a new object of its subclass.
        assertSame(Op.MINUS, result.get(0).op);
        container.close();
    }
}
