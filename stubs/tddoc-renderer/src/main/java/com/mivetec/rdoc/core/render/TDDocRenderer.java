/*
 * Stand-in for the user's TDDoc renderer, which belongs to the user's project and is not rebuilt
 * here. It only copies each template to its target; the formatter is not applied.
 */
package com.mivetec.rdoc.core.render;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class TDDocRenderer
{
    /**
     * Reads renderInfo.txt through the context class loader, in the default charset that the mojo
     * writes it with. Each line, ended by "\r", holds the formatter, template and target separated by
     * tabs.
     */
    public void doRender() throws IOException
    {
        final InputStream info = Thread.currentThread().getContextClassLoader().getResourceAsStream( "renderInfo.txt" );
        if( info == null )
            throw new IOException( "renderInfo.txt is not on the class path" );
        final BufferedReader reader = new BufferedReader( new InputStreamReader( info ) );
        try
        {
            String line;
            while( ( line = reader.readLine() ) != null )
            {
                final String[] fields = line.split( "\t" );
                copy( new File( fields[1] ), new File( fields[2] ) );
            }
        }
        finally
        {
            reader.close();
        }
    }

    private void copy( File template, File target ) throws IOException
    {
        target.getAbsoluteFile().getParentFile().mkdirs();
        final InputStream in = new FileInputStream( template );
        final OutputStream out = new FileOutputStream( target );
        try
        {
            final byte[] buffer = new byte[4096];
            int count;
            while( ( count = in.read( buffer ) ) != -1 )
            {
                out.write( buffer, 0, count );
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
