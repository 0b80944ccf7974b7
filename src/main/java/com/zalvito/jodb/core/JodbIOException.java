package com.zalvito.jodb.core;

import java.io.IOException;

/**
 * IO failure of the database: storage, format or remote transfer errors.
 */
public class JodbIOException extends IOException
{
    private static final long serialVersionUID = 1L;

    public JodbIOException()
    {
    }

    public JodbIOException(String message)
    {
        super(message);
    }

    public JodbIOException(Throwable cause)
    {
        super(cause);
    }
}
