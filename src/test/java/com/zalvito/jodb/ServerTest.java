/*
 * Exercises the database in client-server mode over RMI. Each test gets a fresh database file in a
 * temporary folder, served under the name "test", and clients open containers on a loopback URI to
 * store, query and commit through that server. Several clients on the same URI show that one
 * client's commits, index changes and queries are visible to another. Teardown stops the server
 * and waits until port 1099, the RMI registry's default port, can be bound again, so the next
 * test's server can start.
 */
package com.zalvito.jodb;

import com.zalvito.jodb.Model.Person;
import com.zalvito.jodb.core.IDatabaseStatistics;
import com.zalvito.jodb.core.JODBServer;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.index.IndexDataIterator;
import com.zalvito.jodb.core.io.rmi.JODBIOBaseProxy;
import com.zalvito.jodb.soda.api.ObjectSet;
import com.zalvito.jodb.soda.api.Query;
import com.sun.management.UnixOperatingSystemMXBean;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import static com.zalvito.jodb.Model.sortedNames;
import static org.junit.Assert.*;

public class ServerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Owns the database file and runs the server; the first test reads the server-side statistics
     * from it directly.
     */
    private JODBSessionContainer served;
    private JODBServer server;
    private URI uri;

    @Before
    public void startServer() throws Exception
    {
        served = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
        server = served.startServer("test");
        uri = JODBIOBaseProxy.composeURI("//127.0.0.1", "test");
    }

    @After
    public void stopServer() throws Exception
    {
        server.stop();
        // Without this wait, the next test's startServer could find port 1099 still held.
        awaitFree(1099);
    }

    @Test
    public void clientsStoreAndQueryThroughTheServer() throws Exception
    {
        JODBSessionContainer client = new JODBSessionContainer(uri);
        Person ann = new Person("Ann", 31);
        ann.friend = new Person("Bob", 25);
        // Setting Ann also stores Bob, reached through the friend field, which is why the second
        // client later finds three names although only two objects were set.
        client.set(ann);
        client.set(new Person("Dan", 45));
        client.commit();
        // The change to 32 after the first commit is what the example queries below depend on.
        ann.age = 32;
        client.set(ann);
        client.commit();

        JODBSessionContainer second = new JODBSessionContainer(uri);
        ObjectSet<Person> all = second.query(Person.class);
        assertEquals(Arrays.asList("Ann", "Bob", "Dan"), sortedNames(all));
        // An example with a null name and age 32 matches Ann alone, so the null name does not
        // restrict the match; Bob is 25 and Dan 45.
        assertEquals(Arrays.asList("Ann"), sortedNames(second.get(new Person(null, 32))));
        assertEquals("Bob", ((Person) second.get(new Person(null, 32)).get(0)).friend.name);

        Query query = second.query();
        query.constrain(Person.class);
        // Age above 30 keeps Ann (32) and Dan (45) and drops Bob (25); the native query on the
        // next line must give the same answer.
        query.descend("age").constrain(30).greater();
        assertEquals(Arrays.asList("Ann", "Dan"), sortedNames(query.execute()));
        assertEquals(Arrays.asList("Ann", "Dan"), sortedNames(second.query(new NativeQueryTest.OlderThanThirty())));
        IDatabaseStatistics statistics = second.getIoBase().getDatabaseStatistics(true);
        // The client's statistics, fetched with true, must count the same data entries as the
        // server's own, fetched with false.
        assertEquals(served.getIoBase().getDatabaseStatistics(false).totalDataEntries(), statistics.totalDataEntries());
        assertTrue(statistics.literalSubstFreeSize(0) < statistics.literalSubstMaxSize(0));

        // the server closes the three data connections of each commit
        long openFiles = openFiles();
        for(int i = 0; i < 10; i++)
        {
            client.set(new Person("Eve", i));
            client.commit();
        }
        // Fewer than ten new descriptors after ten commits, so a leak of one per commit would fail
        // here.
        assertTrue(openFiles() < openFiles + 10);
        second.close();
        client.close();
    }

    @Test
    public void aClientWithAStaleIndexReloadsItBeforeItCommits() throws Exception
    {
        JODBSessionContainer client = new JODBSessionContainer(uri);
        client.set(new Person("Ann", 31));
        client.commit();
        JODBSessionContainer second = new JODBSessionContainer(uri);
        // Version of the second client's indexing root, read before the first client adds an index
        // the second has not seen.
        long version = second.getSession().getIndexingRootAgent().getVersion();
        client.addIndex(Person.class, "age");
        second.set(new Person("Bob", 25));
        second.commit();
        // Moving more than one step past the old version means the commit took in the first
        // client's index change as well as its own write.
        assertTrue(second.getSession().getIndexingRootAgent().getVersion() > version + 1);

        JODBSessionContainer third = new JODBSessionContainer(uri);
        IndexDataIterator index = third.getSession().getIndexingRootAgent()
                .getIndexingAgent(Person.class.getField("age"), third.getIoBase()).getIndexIterator(false);
        // A fresh client's age index holds both Ann and Bob, so Bob's commit from the stale client
        // reached the index.
        assertEquals(2, index.length());
        Query query = third.query();
        query.constrain(Person.class);
        // Descending by age puts Ann (31) ahead of Bob (25).
        query.descend("age").orderDescending();
        ObjectSet<Person> result = query.execute();
        assertEquals("Ann", result.get(0).name);
        assertEquals("Bob", result.get(1).name);
        third.close();
        second.close();
        client.close();
    }

    @Test
    public void queriesOfAClientSeeAnotherClientsCommit() throws Exception
    {
        JODBSessionContainer client = new JODBSessionContainer(uri);
        client.set(new Person("Max", 25));
        client.commit();
        // The query is built once and run again after the second client's commit, so it must not
        // keep its first empty result.
        Query query = client.query();
        query.constrain(Person.class);
        query.constrain(new QueryTest.OlderThanThirty());
        assertEquals(0, query.execute().size());
        assertEquals(0, client.query(new NativeQueryTest.Seniors()).size());

        JODBSessionContainer second = new JODBSessionContainer(uri);
        Person max = (Person) second.query(Person.class).get(0);
        max.age = 41;
        second.set(max);
        second.commit();
        assertEquals(Arrays.asList("Max"), sortedNames(query.execute()));
        assertEquals(Arrays.asList("Max"), sortedNames(client.query(new NativeQueryTest.Seniors())));
        second.close();
        client.close();
    }

    @Test
    public void stopFreesThePortsForAnotherServer() throws Exception
    {
        JODBSessionContainer client = new JODBSessionContainer(uri);
        client.set(new Person("Ann", 31));
        client.commit();
        client.getIoBase().getDatabaseStatistics(true);
        client.close();
        server.stop();
        awaitFree(1099);
        assertTrue(isFree(1099));
        // The same name on a new file; reassigning the field makes the @After hook stop this
        // server rather than the one already stopped.
        server = new JODBSessionContainer(new File(folder.getRoot(), "other.jodb")).startServer("test");
        client = new JODBSessionContainer(uri);
        client.set(new Person("Eve", 20));
        client.commit();
        // One Person, not two: the new server serves other.jodb, which holds only Eve.
        assertEquals(1, client.query(Person.class).size());
        client.close();
    }

    private static long openFiles()
    {
        // Counts the descriptors of this JVM process; the cast needs a Unix JVM.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    // RMI's accepting thread lets go of the port a moment after the last object on it is unexported.
    private static void awaitFree(int port) throws InterruptedException
    {
        // Polls every 10 ms for at most 500 tries, about five seconds, and returns quietly if the
        // port stays busy, which is why the port test checks isFree afterwards.
        for(int wait = 0; wait < 500 && !isFree(port); wait++)
            Thread.sleep(10);
    }

    private static boolean isFree(int port)
    {
        try
        {
            // Binding succeeds only while no socket holds the port, and closing at once releases
            // it again.
            new ServerSocket(port).close();
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }
}
