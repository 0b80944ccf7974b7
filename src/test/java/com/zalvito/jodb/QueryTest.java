/*
 * Tests the SODA query API and query by example against Ann 31 RED, Bob 25 BLUE, Cid 31 RED, Dan
 * 40 BLUE, Eve 25 RED and the Employee Fay 50 with no color. It covers greater, smaller, not and
 * equal on a descended field, exclusion of a subclass, constraints linked by and and or, an
 * Evaluation callback, ordering by two fields with the sort cache on and off, and wrapper,
 * substring and reference constraints. The last test adds more people and nested friends, and
 * expects them to be matched by value, by identity and through a chain of examples.
 */
package com.zalvito.jodb;

import com.zalvito.jodb.Model.Color;
import com.zalvito.jodb.Model.Employee;
import com.zalvito.jodb.Model.Person;
import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.soda.api.Candidate;
import com.zalvito.jodb.soda.api.Constraint;
import com.zalvito.jodb.soda.api.Evaluation;
import com.zalvito.jodb.soda.api.Query;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

import static com.zalvito.jodb.Model.names;
import static com.zalvito.jodb.Model.sortedNames;
import static org.junit.Assert.*;

public class QueryTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JODBSessionContainer container;

    @Before
    public void store() throws Exception
    {
        container = new JODBSessionContainer(new File(folder.getRoot(), "db.jodb"));
        String[] names = {"Ann", "Bob", "Cid", "Dan", "Eve"};
        int[] ages = {31, 25, 31, 40, 25};
        for(int i = 0; i < names.length; i++)
        {
            Person person = new Person(names[i], ages[i]);
            // Even indices get RED: Ann, Cid and Eve are RED, while Bob and Dan are BLUE.
            person.color = i % 2 == 0 ? Color.RED : Color.BLUE;
            container.set(person);
        }
        container.set(new Employee("Fay", 50, "Acme"));
        container.commit();
    }

    @After
    public void close() throws Exception
    {
        // The sort cache setting is static, and one test leaves it off, so it is set back to true
        // before the next test.
        JODBConfig.setUseCacheOnSortOperations(true);
        container.close();
    }

    @Test
    public void queryByExampleMatchesTheSetFieldsAndTheClass() throws Exception
    {
        // Only age is set in the sample; the null name and zero-valued fields are expected not to
        // constrain, which leaves Ann and Cid at 31.
        Person sample = new Person(null, 31);
        assertEquals(Arrays.asList("Ann", "Cid"), sortedNames(container.get(sample)));
        sample.name = "Cid";
        assertEquals(Arrays.asList("Cid"), sortedNames(container.get(sample)));
        // The Employee sample has age 0 and null strings, so only its class narrows the result,
        // down to Fay.
        assertEquals(Arrays.asList("Fay"), sortedNames(container.get(new Employee(null, 0, null))));
    }

    @Test
    public void sodaOperatorsOnADescendedField() throws Exception
    {
        Query query = container.query();
        query.constrain(Person.class);
        // Strict comparison: 31 itself is excluded, leaving Dan 40 and Fay 50, with the Employee
        // included as a Person.
        query.descend("age").constrain(31).greater();
        assertEquals(Arrays.asList("Dan", "Fay"), sortedNames(query.execute()));

        query = container.query();
        query.constrain(Person.class);
        query.descend("age").constrain(31).smaller();
        assertEquals(Arrays.asList("Bob", "Eve"), sortedNames(query.execute()));

        query = container.query();
        query.constrain(Person.class);
        query.descend("name").constrain("Bob").not();
        assertEquals(Arrays.asList("Ann", "Cid", "Dan", "Eve", "Fay"), sortedNames(query.execute()));

        query = container.query();
        query.constrain(Person.class);
        // Fay's color is null, so she is not among the RED matches.
        query.descend("color").constrain(Color.RED).equal();
        assertEquals(Arrays.asList("Ann", "Cid", "Eve"), sortedNames(query.execute()));

        query = container.query();
        query.constrain(Person.class);
        // Negating a constraint on the subclass removes Fay while the other Persons remain.
        query.constrain(Employee.class).not();
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dan", "Eve"), sortedNames(query.execute()));

        query = container.query();
        query.constrain(Person.class);
        query.descend("age").constrain(31);
        // constraints() returns the constraint already placed on age, and negating it turns
        // "equals 31" into "is not 31", which drops Ann and Cid.
        query.descend("age").constraints().not();
        assertEquals(Arrays.asList("Bob", "Dan", "Eve", "Fay"), sortedNames(query.execute()));
    }

    @Test
    public void andOrLinkConstraints() throws Exception
    {
        Query query = container.query();
        query.constrain(Person.class);
        Constraint age = query.descend("age").constrain(25);
        // Dan by name, or Bob and Eve by age 25.
        query.descend("name").constrain("Dan").or(age);
        assertEquals(Arrays.asList("Bob", "Dan", "Eve"), sortedNames(query.execute()));

        query = container.query();
        query.constrain(Person.class);
        age = query.descend("age").constrain(25);
        // Both must hold, so of the two aged 25 only Eve is left.
        query.descend("name").constrain("Eve").and(age);
        assertEquals(Arrays.asList("Eve"), sortedNames(query.execute()));
    }

    public static class OlderThanThirty implements Evaluation
    {
        public void evaluate(Candidate candidate)
        {
            // every stored object is offered, whatever the other constraints decide
            candidate.include(candidate.getObject() instanceof Person && ((Person) candidate.getObject()).age > 30);
        }

        public int getActivationDepth()
        {
            return -1;
        }
    }

    @Test
    public void evaluationIncludesOrExcludesCandidates() throws Exception
    {
        Query query = container.query();
        query.constrain(Person.class);
        // Admits ages over 30: Ann 31, Cid 31, Dan 40, Fay 50.
        query.constrain(new OlderThanThirty());
        assertEquals(Arrays.asList("Ann", "Cid", "Dan", "Fay"), sortedNames(query.execute()));
    }

    @Test
    public void ordersByTwoFieldsWithAndWithoutTheSortCache() throws Exception
    {
        for(boolean cache : new boolean[] {true, false})
        {
            JODBConfig.setUseCacheOnSortOperations(cache);
            Query query = container.query();
            query.constrain(Person.class);
            // Fay 50, then Dan 40, then the tie at 31 broken by name (Ann, Cid), then the tie at
            // 25 (Bob, Eve).
            query.descend("age").orderDescending();
            query.descend("name").orderAscending();
            assertEquals(Arrays.asList("Fay", "Dan", "Ann", "Cid", "Bob", "Eve"), names(query.execute()));
            query = container.query();
            query.constrain(Person.class);
            // Fay's null color comes first, then RED (Eve, Cid, Ann, by descending name), then
            // BLUE (Dan, Bob), following the enum's declaration order.
            query.descend("color").orderAscending();
            query.descend("name").orderDescending();
            assertEquals(Arrays.asList("Fay", "Eve", "Cid", "Ann", "Dan", "Bob"), names(query.execute()));
        }
    }

    @Test
    public void wrapperSubstringAndReferenceConstraints() throws Exception
    {
        Person gus = new Person("Gus", 60);
        gus.score = 10;
        // Each friend is a separate new "Ann" aged 0, so after commit three stored Persons are
        // named Ann.
        gus.friend = new Person("Ann", 0);
        Person hal = new Person("Hal", 61);
        hal.score = 12;
        hal.friend = new Person("Ann", 0);
        container.set(gus);
        container.set(hal);
        container.commit();
        Person sample = new Person();
        sample.score = 10;
        // Only Gus has score 10; the objects whose score is null do not match the sample.
        assertEquals(Arrays.asList("Gus"), names(container.get(sample)));
        Query query = container.query();
        // No class constraint; Hal's 12 is the only score above 10, and null scores are not
        // matched.
        query.descend("score").constrain(10).greater();
        assertEquals(Arrays.asList("Hal"), names(query.execute()));
        query = container.query();
        // Case-sensitive: Dan, Fay and Hal contain a lower-case "a", while Ann starts with an
        // upper-case A.
        query.descend("name").constrain("a").contains();
        assertEquals(Arrays.asList("Dan", "Fay", "Hal"), sortedNames(query.execute()));

        sample = new Person();
        sample.friend = new Person("Ann", 0);
        // The nested sample is compared by value, so both Gus and Hal match, each through a
        // different Ann.
        assertEquals(Arrays.asList("Gus", "Hal"), sortedNames(container.get(sample)));
        query = container.query();
        // Everyone whose friend is not such an Ann: the six original Persons and the two friend
        // Anns, whose own friend is null; only Gus and Hal are dropped.
        query.descend("friend").constrain(new Person("Ann", 0)).not();
        assertEquals(Arrays.asList("Ann", "Ann", "Ann", "Bob", "Cid", "Dan", "Eve", "Fay"), sortedNames(query.execute()));
        query = container.query();
        // identity() requires the very stored object, so Hal's separate, equal-valued Ann does not
        // match.
        query.descend("friend").constrain(gus.friend).identity();
        assertEquals(Arrays.asList("Gus"), names(query.execute()));

        // Kim and Lee follow Jon, who matched, and have a null where the example has Ivy
        Person jon = new Person("Jon", 62);
        jon.friend = new Person("Kim", 0);
        jon.friend.friend = new Person("Ivy", 0);
        Person lee = new Person("Lee", 63);
        lee.friend = new Person("Kim", 0);
        container.set(jon);
        container.set(lee);
        container.commit();
        sample = new Person();
        sample.friend = new Person();
        sample.friend.friend = new Person("Ivy", 0);
        assertEquals(Arrays.asList("Jon"), names(container.get(sample)));
    }
}
