/*
 * Holds the fixture classes that the tests store and query, and helpers that reduce query results
 * to lists of names. Person carries one field of each kind of stored value: primitives, String, an
 * enum, a wrapper, arrays and a reference to another Person. Employee extends Person with a
 * company field.
 */
package com.zalvito.jodb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Classes the tests store.
 */
public class Model
{
    public enum Color {RED, GREEN, BLUE}

    public static class Person
    {
        public String name;
        public int age;
        public double weight;
        public boolean active;
        public char initial;
        public long code;
        public Color color;
        public Integer score;
        public int[] numbers;
        public String[] tags;
        public Person friend;

        /**
         * Leaves every field at its default, which makes an empty sample for query by example.
         */
        public Person()
        {
        }

        public Person(String name, int age)
        {
            this.name = name;
            this.age = age;
        }

        public int getAge()
        {
            return age;
        }

        public String getName()
        {
            return name;
        }

        public Color getColor()
        {
            return color;
        }

        /**
         * Inclusive at 40, so ages 40 and 45 count as senior and 39 does not.
         */
        public boolean isSenior()
        {
            return age >= 40;
        }
    }

    public static class Employee extends Person
    {
        public String company;

        public Employee(String name, int age, String company)
        {
            super(name, age);
            this.company = company;
        }

        public String getCompany()
        {
            return company;
        }
    }

    /**
     * The names of a result of Persons, in the result's order.
     */
    public static List<String> names(Iterable<?> result)
    {
        List<String> names = new ArrayList<String>();
        for(Object person : result)
            names.add(((Person) person).name);
        return names;
    }

    /**
     * For results whose order is not under test; names are sorted in natural String order and
     * duplicates are kept.
     */
    public static List<String> sortedNames(Iterable<?> result)
    {
        List<String> names = names(result);
        Collections.sort(names);
        return names;
    }
}
