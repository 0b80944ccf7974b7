package com.zalvito.jodb.core;

public class JODBConstants
{
    /**
     * Result of comparing a constraint or live value with another value. UNKNOWN means the two
     * cannot be ordered.
     */
    public enum COMPARE_RESULT {EQUAL, SMALLER, GREATER, UNKNOWN}
}
