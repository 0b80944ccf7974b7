package com.zalvito.jodb.core.query;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The rewritten bytecode of a native query: each subject class by name, and the predicate.
 */
public class QueryBytecode implements Serializable
{
    private static final long serialVersionUID = 1L;
    public HashMap<String, byte[]> _subjectBytecode;
    public byte[] _predicateBytecode;
}
