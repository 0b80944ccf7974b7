/*
 * Lazily creates this process's RMI registry and returns that same registry until it is shut down,
 * keeping it in one shared instance. Both methods are synchronized, so concurrent callers cannot
 * create two registries, and shutdown clears the field so a later createRegistry builds a fresh
 * one.
 */
package com.zalvito.jodb.util.rmi;

import com.zalvito.jodb.core.JodbNetConstants;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * The RMI registry of this process, on JodbNetConstants.DEFAULT_RMI_PORT.
 */
public class RegistryManager
{
    private static RegistryManager _instance = new RegistryManager();
    private Registry _registry;

    public static RegistryManager getInstance()
    {
        return _instance;
    }

    public synchronized Registry createRegistry() throws RemoteException
    {
        if(_registry == null)
        {
            _registry = LocateRegistry.createRegistry(JodbNetConstants.DEFAULT_RMI_PORT);
        }
        return _registry;
    }

    public synchronized void shutdownRegistry() throws RemoteException
    {
        if(_registry != null)
        {
            // Passing true unexports the registry even if remote calls are still in progress.
            UnicastRemoteObject.unexportObject(_registry, true);
            _registry = null;
        }
    }
}
