package com.zalvito.jodb.core;

/**
 * A class the session cannot describe or store. Unchecked, because class descriptors are asked
 * for on paths that declare no exception.
 */
public class IllegalClassTypeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public IllegalClassTypeException(String message)
    {
        super(message);
    }
}
