/*
 * Checks that an index on the age field of Person stays in step with stored data and serves
 * ordered age queries. The first test queries without an index, then adds one while an object is
 * still pending, and sees the indexing root agent's version rise. It then expects the index and
 * the query order to follow inserts, updates and deletes after a commit, and to come back
 * unchanged when the file is reopened. The second test fills the index with ints near both ends of
 * the int range and queries through the subclass Employee. Both tests go through the helpers
 * olderThan and indexedAges.
 */
package com.zalvito.jodb;

import com.zalvito.jodb.Model.Employee;
import com.zalvito.jodb.Model.Person;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.index.IndexDataIterator;
import com.zalvito.jodb.core.index.JODBIndexingAgent;
import com.zalvito.jodb.soda.api.Query;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalvito.jodb.Model.names;
import static org.junit.Assert.*;

public class IndexTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns names in result order for Persons whose age is strictly greater than the argument,
     * sorted by ascending age; with Bob 25, Ann 31 and Dan 45 stored, an argument of 20 gives Bob,
     * Ann, Dan.
     */
    private static List<String> olderThan(JODBSessionContainer container, int age) throws Exception
    {
        Query query = container.query();
        query.constrain(Person.class);
        query.descend("age").constrain(age).greater();
        query.descend("age").orderAscending();
        return names(query.execute());
    }

    private static List<Integer> indexedAges(JODBSessionContainer container) throws Exception
    {
        // Looks up the agent for the reflected Person.age field through the session's indexing
        // root agent, so the list below is read from the index and not from the objects.
        JODBIndexingAgent agent = container.getSession().getIndexingRootAgent()
                .getIndexingAgent(Person.class.getField("age"), container.getIoBase());
        List<Integer> ages = new ArrayList<Integer>();
        IndexDataIterator iterator = agent.getIndexIterator(true);
        while(iterator.hasNext())
        {
            // A fresh buffer for each entry, read with the absolute getInt(0), so the buffer's
            // position after next makes no difference to the value taken.
            ByteBuffer value = ByteBuffer.allocate(16);
            iterator.next(value);
            ages.add(value.getInt(0));
        }
        return ages;
    }

    @Test
    public void indexedQueriesFollowCommitsAndSurviveReopen() throws Exception
    {
        File file = new File(folder.getRoot(), "db.jodb");
        JODBSessionContainer container = new JODBSessionContainer(file);
        Person ann = new Person("Ann", 31);
        Person bob = new Person("Bob", 25);
        container.set(ann);
        container.set(bob);
        container.set(new Person("Dan", 45));
        container.commit();
        List<String> unindexed = olderThan(container, 20);
        assertEquals(Arrays.asList("Bob", "Ann", "Dan"), unindexed);

        // The version is captured before addIndex so that the assertion after it can show that
        // adding an index raises it.
        long version = container.getSession().getIndexingRootAgent().getVersion();
        // Eli is set but not committed before the index is added, yet 33 appears in the indexed
        // ages, so the test expects the new index to cover pending objects too.
        container.set(new Person("Eli", 33));
        container.addIndex(Person.class, "age");
        assertTrue(container.getSession().getIndexingRootAgent().getVersion() > version);
        assertEquals(Arrays.asList(25, 31, 33, 45), indexedAges(container));
        assertEquals(Arrays.asList("Bob", "Ann", "Eli", "Dan"), olderThan(container, 20));

        container.set(new Person("Cid", 50));
        // Ann's entry should move from 31 to 60, deleting Bob removes 25, and Cid adds 50, which
        // leaves 33, 45, 50, 60 once committed.
        ann.age = 60;
        container.set(ann);
        container.delete(bob);
        container.commit();
        assertEquals(Arrays.asList(33, 45, 50, 60), indexedAges(container));
        assertEquals(Arrays.asList("Eli", "Dan", "Cid", "Ann"), olderThan(container, 20));
        container.close();

        container = new JODBSessionContainer(file);
        assertEquals(Arrays.asList(33, 45, 50, 60), indexedAges(container));
        // The bound is strict, so Dan at exactly 45 is left out and only Cid 50 and Ann 60 remain.
        assertEquals(Arrays.asList("Cid", "Ann"), olderThan(container, 45));
        container.close();
    }

    @Test
    public void indexOrdersFarApartIntsAndLeavesASubclassToTheRecord() throws Exception
    {
        File file = new File(folder.getRoot(), "db.jodb");
        JODBSessionContainer container = new JODBSessionContainer(file);
        container.addIndex(Person.class, "age");
        // The differences between these values overflow an int (2000000000 minus -2000000000
        // exceeds Integer.MAX_VALUE), and the test still expects them in true ascending order.
        for(int age : new int[] {2000000000, -2000000000, 5, -1500000000, 1500000000})
            container.set(new Person(String.valueOf(age), age));
        container.set(new Employee("Eve", 30, "Acme"));
        container.commit();
        container.close();

        container = new JODBSessionContainer(file);
        Query query = container.query();
        // The class constraint is the subclass, so of the stored objects only the Employee Eve (30
        // > 20) should be returned.
        query.constrain(Employee.class);
        query.descend("age").constrain(20).greater();
        assertEquals(Arrays.asList("Eve"), names(query.execute()));
        // Integer.MIN_VALUE as a strict lower bound admits every stored age. The Employee Eve, at
        // 30, falls between 5 and 1500000000, so a Person query includes the subclass.
        assertEquals(Arrays.asList("-2000000000", "-1500000000", "5", "Eve", "1500000000", "2000000000"), olderThan(container, Integer.MIN_VALUE));
        container.close();
    }
}
