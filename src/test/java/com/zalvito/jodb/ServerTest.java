package com.zalvito.jodb;

import com.zalvito.jodb.Model.Person;
import com.zalvito.jodb.core.IDatabaseStatistics;
import com.zalvito.jodb.core.JODBServer;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.index.IndexDataIterator;
import com.zalvito.jodb.core.io.rmi.JODBIOBaseProxy;
import com.zalvito.jodb.soda.api.ObjectSet;
import com.zalvito.jodb.soda.api.Query;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URI;
import java.util.Arrays;

import static com.zalvito.jodb.Model.sortedNames;
import static org.junit.Assert.*;

public class ServerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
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
    }

    @Test
    public void clientsStoreAndQueryThroughTheServer() throws Exception
    {
        JODBSessionContainer client = new JODBSessionContainer(uri);
        Person ann = new Person("Ann", 31);
        ann.friend = new Person("Bob", 25);
        client.set(ann);
        client.set(new Person("Dan", 45));
        client.commit();
        ann.age = 32;
        client.set(ann);
        client.commit();

        JODBSessionContainer second = new JODBSessionContainer(uri);
        ObjectSet<Person> all = second.query(Person.class);
        assertEquals(Arrays.asList("Ann", "Bob", "Dan"), sortedNames(all));
        assertEquals(Arrays.asList("Ann"), sortedNames(second.get(new Person(null, 32))));
        assertEquals("Bob", ((Person) second.get(new Person(null, 32)).get(0)).friend.name);

        Query query = second.query();
        query.constrain(Person.class);
        query.descend("age").constrain(30).greater();
        assertEquals(Arrays.asList("Ann", "Dan"), sortedNames(query.execute()));
        assertEquals(Arrays.asList("Ann", "Dan"), sortedNames(second.query(new NativeQueryTest.OlderThanThirty())));
        IDatabaseStatistics statistics = second.getIoBase().getDatabaseStatistics(true);
        assertEquals(served.getIoBase().getDatabaseStatistics(false).totalDataEntries(), statistics.totalDataEntries());
        assertTrue(statistics.literalSubstFreeSize(0) < statistics.literalSubstMaxSize(0));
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
        long version = second.getSession().getIndexingRootAgent().getVersion();
        client.addIndex(Person.class, "age");
        second.set(new Person("Bob", 25));
        second.commit();
        assertTrue(second.getSession().getIndexingRootAgent().getVersion() > version + 1);

        JODBSessionContainer third = new JODBSessionContainer(uri);
        IndexDataIterator index = third.getSession().getIndexingRootAgent()
                .getIndexingAgent(Person.class.getField("age"), third.getIoBase()).getIndexIterator(false);
        assertEquals(2, index.length());
        Query query = third.query();
        query.constrain(Person.class);
        query.descend("age").orderDescending();
        ObjectSet<Person> result = query.execute();
        assertEquals("Ann", result.get(0).name);
        assertEquals("Bob", result.get(1).name);
        third.close();
        second.close();
        client.close();
    }

    @Test
    public void stopFreesThePortsForAnotherServer() throws Exception
    {
        server.stop();
        server = new JODBSessionContainer(new File(folder.getRoot(), "other.jodb")).startServer("test");
        JODBSessionContainer client = new JODBSessionContainer(uri);
        client.set(new Person("Eve", 20));
        client.commit();
        assertEquals(1, client.query(Person.class).size());
        client.close();
    }
}
