/*
 * Loads a class-path resource that sits next to a given class into one string, reading it in
 * 4096-character chunks and closing the reader in a finally block even when a read fails.
 */
package com.mivetec.rdoc.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Read
{
    /**
     * Returns the whole text of the resource named relative to the given class, decoded with the
     * given encoding.
     */
    public static String read( Class clazz, String name, String encoding ) throws IOException
    {
        final InputStream inputStream = clazz.getResourceAsStream( name );
        // getResourceAsStream returns null instead of throwing for a missing resource, so the null
        // becomes a FileNotFoundException that names both the resource and the class.
        if( inputStream == null )
            throw new FileNotFoundException( "No resource " + name + " next to " + clazz.getName() );
        final Reader reader = new InputStreamReader( inputStream, encoding );
        try
        {
            final StringBuffer text = new StringBuffer();
            final char[] buffer = new char[4096];
            int count;
            while( ( count = reader.read( buffer ) ) != -1 )
            {
                text.append( buffer, 0, count );
            }
            return text.toString();
        }
        finally
        {
            reader.close();
        }
    }
}
