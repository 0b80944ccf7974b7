/*
 * Exercises extension and inspection points of the database. A transaction listener records the
 * order of set and commit events. PointProcessor is registered in the singleton plugin registry to
 * store Point values as text, rebuild them on load, and compare a query value against stored
 * records. Another test reads database and object statistics, prints the file map and checks
 * change detection against a hash and version counter. The registry is process-wide, so each test
 * that registers PointProcessor removes it again in a finally block; otherwise later tests would
 * keep storing Point through it.
 */
package com.zalvito.jodb;

import com.zalvito.jodb.Model.Person;
import com.zalvito.jodb.core.IDatabaseStatistics;
import com.zalvito.jodb.core.IPersistentObjectStatistics;
import com.zalvito.jodb.core.JODBConstants.COMPARE_RESULT;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.plugin.IClassProcessor;
import com.zalvito.jodb.core.plugin.JODBPluginRegistry;
import com.zalvito.jodb.core.transaction.ITransactionListener;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.soda.api.ObjectSet;
import com.zalvito.jodb.soda.api.Query;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class ListenerPluginStatisticsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listenerHearsSetAndBothEndsOfTheCommit() throws Exception
    {
        JODBSessionContainer container = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
        final List<String> events = new ArrayList<String>();
        // The anonymous listener writes one line per event into the final list it captures, so the
        // order of callbacks can be asserted as a whole.
        container.addTransactionListener(new ITransactionListener()
        {
            public void onSet(Object object, JODBSession session)
            {
                events.add("set " + ((Person) object).name + " " + (session != null));
            }

            public void onCommitStarted(Object object, JODBSession session)
            {
                events.add("started " + ((Person) object).name + " " + (session.getHandleForActiveObject(object) != null));
            }

            public void onCommitFinished(Object object, JODBSession session)
            {
                events.add("finished " + ((Person) object).name + " " + (session.getHandleForActiveObject(object) != null));
            }
        });
        container.set(new Person("Ann", 1));
        container.set(new Person("Bob", 2));
        container.commit();
        // Each set raises onSet at once, while commit raises every onCommitStarted before any
        // onCommitFinished. The handle is absent during the started phase and present during the
        // finished phase, so the test expects objects to get their handle between the two phases.
        assertEquals(Arrays.asList("set Ann true", "set Bob true", "started Ann false", "started Bob false", "finished Ann true", "finished Bob true"), events);
        container.close();
    }

    /**
     * A value type with two public ints, handled by PointProcessor while that processor is
     * registered.
     */
    public static class Point
    {
        public int x;
        public int y;

        public Point(int x, int y)
        {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Holds a Point in a field, so the processor is reached through a reference from an ordinary
     * stored object.
     */
    public static class Shape
    {
        public Point origin;
    }

    /** Stores a Point as the text "x,y". */
    public static class PointProcessor implements IClassProcessor<Point, byte[]>
    {
        /**
         * Counts calls to composeInstance; after a reopen and one load, the test expects exactly
         * one call.
         */
        int composed;

        public byte[] translate(Point point)
        {
            // Point(3, -4) becomes the bytes of "3,-4" in the platform default charset, four bytes
            // for these characters.
            return (point.x + "," + point.y).getBytes();
        }

        public Point composeInstance(Class type, ObjectDataContainer container, JODBSession session) throws IOException
        {
            // Each step of the iterator loads one entry into the record cache, and only byte 0 of
            // its primitive buffer is kept as a char. The collected characters are then joined, so
            // this rebuilds text whose characters each fit in one byte, such as digits, commas and
            // minus signs.
            ObjectDataContainer.FieldsIterator fields = container.getActiveFieldsIterator();
            StringBuilder text = new StringBuilder();
            while(fields.hasNext())
            {
                fields.next(container.getRecordCache(), session.getBase(), false);
                text.append((char) container.getRecordCache()._primitiveRawDataBuffer.get(0));
            }
            composed++;
            // "3,-4" splits into "3" and "-4", and parseInt accepts the leading minus.
            String[] parts = text.toString().split(",");
            return new Point(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }

        /**
         * Does nothing, because composeInstance already returns a complete Point with no
         * references to fill in.
         */
        public void activate(Point point, ObjectDataContainer container, JODBSession session, int depth, boolean delayed)
        {
        }

        /**
         * Gives no ordering, only EQUAL or UNKNOWN, so Points can be matched but not sorted
         * through this processor.
         */
        public COMPARE_RESULT compare(Point point1, Point point2, JODBOperationContext context, Field[] ignore)
        {
            return equals(point1, point2, context, ignore) ? COMPARE_RESULT.EQUAL : COMPARE_RESULT.UNKNOWN;
        }

        public boolean equals(Point point1, Point point2, JODBOperationContext context, Field[] ignore)
        {
            return point1.x == point2.x && point1.y == point2.y;
        }

        public COMPARE_RESULT compare(byte[] value, ObjectDataContainer container, JODBOperationContext context, Field[] ignore, Class type) throws IOException
        {
            return equals(value, container, context, ignore) ? COMPARE_RESULT.EQUAL : COMPARE_RESULT.UNKNOWN;
        }

        /**
         * Rebuilds the stored Point and translates it back to bytes for the comparison, which also
         * raises composed as a side effect.
         */
        public boolean equals(byte[] value, ObjectDataContainer container, JODBOperationContext context, Field[] ignore) throws IOException
        {
            return Arrays.equals(value, translate(composeInstance(Point.class, container, context.getSession())));
        }

        /**
         * Exact class match, so a subclass of Point would not be handled by this processor.
         */
        public boolean acceptType(Class type)
        {
            return type == Point.class;
        }

        public Class<Point> getType()
        {
            return Point.class;
        }
    }

    @Test
    public void registeredProcessorStoresAndRebuildsItsType() throws Exception
    {
        PointProcessor processor = new PointProcessor();
        JODBPluginRegistry.getInstance().register(processor);
        try
        {
            File file = new File(folder.getRoot(), "db.jodb");
            JODBSessionContainer container = new JODBSessionContainer(file);
            Shape shape = new Shape();
            shape.origin = new Point(3, -4);
            container.set(shape);
            container.commit();
            // The Point's own entry offset is taken before closing, so its statistics can be
            // looked up by id after the reopen.
            long pointId = container.getSession().getHandleForActiveObject(shape.origin).getObjectEntryOffset();
            container.close();

            container = new JODBSessionContainer(file);
            // Loading the Shape composes its origin through the processor, which accounts for the
            // single call counted below.
            Shape loaded = container.query(Shape.class).get(0);
            assertEquals(3, loaded.origin.x);
            assertEquals(-4, loaded.origin.y);
            assertEquals(1, processor.composed);
            IPersistentObjectStatistics statistics = container.getIoBase().getPersistenceStatistics(pointId, container.getSession());
            // Fixed parts of 3, 2, 4, 4 and 1 bytes (14 in all) plus the four bytes of "3,-4" give
            // an expected total of 18.
            assertEquals(3 + 2 + 4 + 4 + 1 + "3,-4".length(), statistics.getTotalLength());
            container.close();
        }
        finally
        {
            JODBPluginRegistry.getInstance().unregister(processor);
        }
    }

    @Test
    public void aValueOfARegisteredProcessorIsComparedThroughIt() throws Exception
    {
        PointProcessor processor = new PointProcessor();
        JODBPluginRegistry.getInstance().register(processor);
        try
        {
            JODBSessionContainer container = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
            // Stores two shapes with origins (1,1) and (2,2).
            for(int x = 1; x <= 2; x++)
            {
                Shape shape = new Shape();
                shape.origin = new Point(x, x);
                container.set(shape);
            }
            container.commit();
            Query query = container.query();
            // The constraint value is a Point, so matching goes through the processor's equals on
            // stored bytes and selects only the (2,2) shape.
            query.descend("origin").constrain(new Point(2, 2));
            ObjectSet<Shape> shapes = query.execute();
            assertEquals(1, shapes.size());
            assertEquals(2, shapes.get(0).origin.y);
            container.close();
        }
        finally
        {
            JODBPluginRegistry.getInstance().unregister(processor);
        }
    }

    @Test
    public void statisticsFileMapAndChangeCheckReadTheStoredRecords() throws Exception
    {
        JODBSessionContainer container = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
        IOBase base = container.getIoBase();
        IDatabaseStatistics before = base.getDatabaseStatistics(false);
        // Index 0 is the table that shrinks when a class is registered; storing Person should
        // lower its free size while its maximum stays the same.
        long classTableFree = before.literalSubstFreeSize(0);
        int entries = before.totalDataEntries();
        long start = System.currentTimeMillis();
        Person person = new Person("Ann", 31);
        container.set(person);
        container.commit();
        IDatabaseStatistics after = base.getDatabaseStatistics(false);
        assertTrue(after.literalSubstFreeSize(0) < classTableFree);
        assertEquals(before.literalSubstMaxSize(0), after.literalSubstMaxSize(0));
        // The test expects one stored Person with a name to add exactly two data entries.
        assertEquals(entries + 2, after.totalDataEntries());

        long id = container.getSession().getHandleForActiveObject(person).getObjectEntryOffset();
        IPersistentObjectStatistics statistics = base.getPersistenceStatistics(id, container.getSession());
        assertTrue(statistics.getTotalLength() > 0);
        // An object stored without a UID is expected to report -1.
        assertEquals(-1, statistics.getUID());
        // start is taken before the set, so the creation stamp must not be earlier than it.
        assertTrue(statistics.getCreationTimeStamp() >= start);
        assertTrue(statistics.getModificationTimeStamp() >= statistics.getCreationTimeStamp());

        ByteArrayOutputStream map = new ByteArrayOutputStream();
        base.printFileMap(container.getSession(), new PrintStream(map, true));
        // The trailing space keeps an id such as 12 from also matching a line for offset 123.
        assertTrue(map.toString().contains("Offset =" + id + " "));
        assertTrue(map.toString().contains("value=31"));

        // A zero hash and version counter are reported as changed. The identity returned carries
        // the current hash and counter, and passing those back is reported as unchanged until the
        // object is stored again.
        IOBase.ObjectIdentity identity = base.checkObjectChanged(id, 0, (byte) 0);
        assertTrue(identity.isChanged());
        assertFalse(base.checkObjectChanged(id, identity.getHash(), identity.getVersionCounter()).isChanged());
        person.age = 32;
        container.set(person);
        container.commit();
        // After age becomes 32 and is committed, the earlier hash and counter no longer match, so
        // the same check now reports a change.
        assertTrue(base.checkObjectChanged(id, identity.getHash(), identity.getVersionCounter()).isChanged());
        container.close();
    }
}
