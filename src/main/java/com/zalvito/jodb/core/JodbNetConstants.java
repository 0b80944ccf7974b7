package com.zalvito.jodb.core;

import java.rmi.registry.Registry;

/**
 * Ports and time-outs of the database server. Times are in milliseconds.
 */
public class JodbNetConstants
{
    /**
     * The registry's port; java.rmi.Naming names without a port reach it, and the server's remote
     * objects are exported on it too.
     */
    public static final int DEFAULT_RMI_PORT = Registry.REGISTRY_PORT;
    public static final int DEFAULT_DATA_STREAM_PORT = 10990;
    public static final int FILE_TRANSFER_MAX_WAIT = 30000;
    public static final int DEFAULT_TRANSACTION_LOCK_WAIT_TIMEOUT = 30000;
    public static final int FILE_TRANSFER_SOCKET_TIMEOUT = 30000;
}
