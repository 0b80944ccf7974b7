/*
 * Tests native queries, where a Predicate is passed to the container and IOBase.isOptimizedQuery
 * reports whether it can be run against stored records instead of activated objects. Each test
 * starts from Ann 31, Bob 25, Dan 45 and the Employee Fay 40, stored in store and closed in close.
 * The tests class direct field reads, plain getters, subclass subjects, superclass casts and
 * fields of the predicate itself as eligible. They class a method with logic, a read of the
 * enclosing test's field and an enum getter as ineligible, with the same answers expected either
 * way. Comparators are checked for ordering whether or not the predicate is rewritten.
 */
package com.zalvito.jodb;

import com.zalvito.jodb.Model.Color;
import com.zalvito.jodb.Model.Employee;
import com.zalvito.jodb.Model.Person;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.query.JODBQueryList;
import com.zalvito.jodb.query.api.Predicate;
import com.zalvito.jodb.soda.api.ObjectSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import static com.zalvito.jodb.Model.names;
import static com.zalvito.jodb.Model.sortedNames;
import static org.junit.Assert.*;

public class NativeQueryTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new container is created for each test in store and closed in close.
     */
    private JODBSessionContainer container;

    /** Reads a field directly and calls a plain getter: eligible for the rewrite. */
    public static class OlderThanThirty extends Predicate<Person>
    {
        public boolean match(Person person)
        {
            return person.age > 30 && person.getName() != null;
        }
    }

    /** Calls a method that is more than a getter: run on activated objects. */
    public static class Seniors extends Predicate<Person>
    {
        public boolean match(Person person)
        {
            return person.isSenior();
        }
    }

    public static class ByAgeThenName<T extends Person> implements Comparator<T>
    {
        public int compare(T person1, T person2)
        {
            // Sorts by age ascending and breaks ties by name; OlderThanThirty's matches come out
            // as Ann 31, Fay 40, Dan 45.
            return person1.age != person2.age ? person1.age - person2.age : person1.name.compareTo(person2.name);
        }
    }

    /** Declares no field of its own. */
    public static class Tagged extends Person
    {
        public Tagged(String name, int age)
        {
            super(name, age);
        }

        public String getLabel()
        {
            return name;
        }
    }

    /**
     * Read by an anonymous predicate through the enclosing test instance, which makes that
     * predicate ineligible.
     */
    private int threshold = 30;

    @Before
    public void store() throws Exception
    {
        container = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
        container.set(new Person("Ann", 31));
        container.set(new Person("Bob", 25));
        container.set(new Person("Dan", 45));
        container.set(new Employee("Fay", 40, "Acme"));
        container.commit();
    }

    @After
    public void close() throws Exception
    {
        container.close();
    }

    @Test
    public void eligiblePredicateIsOptimisedAndMatchesStoredRecords() throws Exception
    {
        // Reopening empties the session cache, so the later check can show that the optimised
        // query left every Person uncached.
        container.close();
        container = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
        OlderThanThirty predicate = new OlderThanThirty();
        assertTrue(container.getIoBase().isOptimizedQuery(container.getSession(), predicate, null));
        ObjectSet<Person> result = container.query(predicate);
        // The cast gives access to getAllObjectIds; querying Person.class also covers Fay, who is
        // an Employee.
        long[] all = ((JODBQueryList) container.query(Person.class)).getAllObjectIds();
        for(long id : all)
            assertNull("tested from its record, not activated", container.getSession().getObjectFromCache(id));
        assertEquals(Arrays.asList("Ann", "Dan", "Fay"), sortedNames(result));
    }

    @Test
    public void ineligiblePredicatesFallBackToActivatedObjects() throws Exception
    {
        Seniors seniors = new Seniors();
        assertFalse(container.getIoBase().isOptimizedQuery(container.getSession(), seniors, null));
        assertEquals(Arrays.asList("Dan", "Fay"), sortedNames(container.query(seniors)));

        // Reads threshold from the enclosing test object, so it is not optimised, but it still
        // answers Ann, Dan and Fay (age > 30).
        Predicate<Person> readsEnclosingInstance = new Predicate<Person>()
        {
            public boolean match(Person person)
            {
                return person.age > threshold;
            }
        };
        assertFalse(container.getIoBase().isOptimizedQuery(container.getSession(), readsEnclosingInstance, null));
        assertEquals(Arrays.asList("Ann", "Dan", "Fay"), sortedNames(container.query(readsEnclosingInstance)));

        // Eve is the only stored object with a color set; every other color is null.
        Person eve = new Person("Eve", 20);
        eve.color = Color.RED;
        container.set(eve);
        container.commit();
        Predicate<Person> readsAnEnumGetter = new Predicate<Person>()
        {
            public boolean match(Person person)
            {
                return person.getColor() == Color.RED;
            }
        };
        assertFalse(container.getIoBase().isOptimizedQuery(container.getSession(), readsAnEnumGetter, null));
        assertEquals(Arrays.asList("Eve"), names(container.query(readsAnEnumGetter)));
    }

    @Test
    public void eligiblePredicatesOnSubclassesOrWithFieldsOfTheirOwn() throws Exception
    {
        Predicate<Employee> callsInheritedAndOwnGetters = new Predicate<Employee>()
        {
            public boolean match(Employee employee)
            {
                return employee.getAge() > 30 && employee.getCompany().equals("Acme");
            }
        };
        Predicate<Employee> readsAFieldThroughASuperclassCast = new Predicate<Employee>()
        {
            public boolean match(Employee employee)
            {
                return ((Person) employee).age > 30 && employee.company.equals("Acme");
            }
        };
        Predicate<Person> hasAFieldNamedLikeTheSubjects = new Predicate<Person>()
        {
            // The predicate's own age of 40 shares its name with the subject's field; person.age >
            // 40 keeps Dan 45 and drops Fay 40.
            int age = 40;

            public boolean match(Person person)
            {
                return person.age > age;
            }
        };
        Predicate<Tagged> callsAGetterOfAClassWithNoFields = new Predicate<Tagged>()
        {
            public boolean match(Tagged tagged)
            {
                return tagged.getLabel().equals("Gil");
            }
        };
        // Gil is stored only as Tagged, so no predicate typed on Employee can match him.
        container.set(new Tagged("Gil", 33));
        container.commit();
        // All four are checked for eligibility before any of them is run.
        for(Predicate<?> predicate : Arrays.asList(callsInheritedAndOwnGetters, readsAFieldThroughASuperclassCast, hasAFieldNamedLikeTheSubjects, callsAGetterOfAClassWithNoFields))
            assertTrue(container.getIoBase().isOptimizedQuery(container.getSession(), predicate, null));
        assertEquals(Arrays.asList("Gil"), names(container.query(callsAGetterOfAClassWithNoFields)));
        assertEquals(Arrays.asList("Fay"), names(container.query(callsInheritedAndOwnGetters)));
        assertEquals(Arrays.asList("Fay"), names(container.query(readsAFieldThroughASuperclassCast)));
        assertEquals(Arrays.asList("Dan"), names(container.query(hasAFieldNamedLikeTheSubjects)));
    }

    @Test
    public void comparatorOrdersTheResult() throws Exception
    {
        assertTrue(container.getIoBase().isOptimizedQuery(container.getSession(), new OlderThanThirty(), new ByAgeThenName<Person>()));
        // Ann 31, Fay 40 and Dan 45 pass the predicate and are returned in ascending age.
        assertEquals(Arrays.asList("Ann", "Fay", "Dan"), names(container.query(new OlderThanThirty(), new ByAgeThenName<Person>())));
        // Seniors is not optimised, but the comparator still orders its matches: Fay 40 before Dan
        // 45.
        assertEquals(Arrays.asList("Fay", "Dan"), names(container.query(new Seniors(), new ByAgeThenName<Person>())));

        // compare(Person, Person) is not typed for an Employee subject: only the predicate is rewritten
        Predicate<Employee> employees = new Predicate<Employee>()
        {
            public boolean match(Employee employee)
            {
                return employee.getAge() > 30;
            }
        };
        assertTrue(container.getIoBase().isOptimizedQuery(container.getSession(), employees, null));
        // Only Fay is an Employee over 30, so the comparator has a single element to order.
        assertEquals(Arrays.asList("Fay"), names(container.query(employees, new ByAgeThenName<Employee>())));
    }
}
