package com.mivetec.rmock.maven;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts with no URLs and has the system class loader as its parent, so the plugin's own realm
 * (Ant, Maven) does not leak onto the project's class path.
 */
public class IsolatedClassLoader extends URLClassLoader
{
    public IsolatedClassLoader()
    {
        super( new URL[0], ClassLoader.getSystemClassLoader() );
    }

    /**
     * Made public so callers can add class path entries after construction.
     */
    public void addURL( URL url )
    {
        super.addURL( url );
    }
}
