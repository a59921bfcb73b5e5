/*
 * Runs RMockMojo end to end inside a temporary folder. setUp builds a MavenProject whose build
 * directories sit under target and whose only artifact is the renderer jar named by the
 * renderer.jar system property. It then configures one docbook page through reflection. Each test
 * calls execute and checks either the files written or the MojoExecutionException message and the
 * files left unwritten.
 */
package com.mivetec.rmock.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RMockMojoTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File target;
    private File template;
    private RMockMojo mojo;

    @Before
    public void setUp() throws Exception
    {
        target = new File( folder.getRoot(), "target" );
        template = new File( folder.getRoot(), "page.xml" );
        // The single para text is what the HTML assertion later looks for as a p element.
        Files.write( template.toPath(), "<article><title>Test page</title><para>Rendered text</para></article>".getBytes( "UTF-8" ) );

        final MavenProject project = new MavenProject();
        project.getBuild().setDirectory( target.getPath() );
        project.getBuild().setOutputDirectory( new File( target, "classes" ).getPath() );
        project.getBuild().setTestOutputDirectory( new File( target, "test-classes" ).getPath() );
        final DefaultArtifact renderer = new DefaultArtifact( "com.mivetec.rdoc", "tddoc-renderer-stub", "1.0-SNAPSHOT", "test", "jar", null, new DefaultArtifactHandler( "jar" ) );
        // The renderer.jar system property must be set when the tests run, since new File(null)
        // throws NullPointerException.
        renderer.setFile( new File( System.getProperty( "renderer.jar" ) ) );
        project.setArtifacts( Collections.singleton( renderer ) );

        mojo = new RMockMojo();
        // The field is assigned directly because the test shares the mojo's package.
        mojo.project = project;
        set( "formatters", new String[] { "docbook" } );
        set( "postProcessorTemplates", new String[] { template.getPath() } );
        set( "postProcessorTargets", new String[] { new File( target, "rmock/docbook/page.xml" ).getPath() } );
        final Map docbook = new HashMap();
        // This value must come back as href="page.css" in the generated page.html.
        docbook.put( "html.stylesheet", "page.css" );
        set( "docbook", docbook );
        set( "generatedResourcesSource", new File( target, "rmock/html" ).getPath() );
        set( "generatedResourcesTargets", new String[] { new File( folder.getRoot(), "site" ).getPath() } );
    }

    /** Sets a field by name, the way Maven hands configuration to a mojo. */
    private void set( String name, Object value ) throws Exception
    {
        // getDeclaredField finds only fields declared on RMockMojo itself, and setAccessible lets
        // private ones be written.
        final Field field = RMockMojo.class.getDeclaredField( name );
        field.setAccessible( true );
        field.set( mojo, value );
    }

    private String read( File file ) throws IOException
    {
        return new String( Files.readAllBytes( file.toPath() ), "UTF-8" );
    }

    @Test
    public void rendersGeneratesHtmlAndCopiesIt() throws Exception
    {
        mojo.execute();

        // The docbook target must match the template byte for byte.
        assertEquals( read( template ), read( new File( target, "rmock/docbook/page.xml" ) ) );
        final String html = read( new File( target, "rmock/html/page.html" ) );
        // The page text is passed as the failure message, so a failing assertion prints the whole
        // HTML.
        assertTrue( html, html.indexOf( "<p>Rendered text</p>" ) != -1 );
        assertTrue( html, html.indexOf( "href=\"page.css\"" ) != -1 );
        // The copy under site must be identical to the HTML generated under rmock/html.
        assertEquals( html, read( new File( folder.getRoot(), "site/page.html" ) ) );
    }

    @Test
    public void formatterCountMismatchFailsBeforeRendering() throws Exception
    {
        set( "postProcessorTargets", new String[] { "a.xml", "b.xml" } );
        try
        {
            mojo.execute();
            fail();
        }
        catch( MojoExecutionException e )
        {
            // Two targets against one formatter must be rejected, and the message reports both
            // counts.
            assertEquals( "There are 2 postProcessorTargets but 1 formatters.", e.getMessage() );
        }
        // renderInfo.txt is absent, so the count check runs before that file is written.
        assertFalse( new File( target, "rmock/tmp/renderInfo.txt" ).exists() );
    }

    @Test
    public void runsWithNoPagesConfigured() throws Exception
    {
        final MavenProject project = mojo.project;
        // A fresh mojo keeps the project but none of the page settings.
        mojo = new RMockMojo();
        mojo.project = project;
        mojo.execute();

        // With no pages configured, renderInfo.txt is still written, but it holds no lines.
        assertEquals( "", read( new File( target, "rmock/tmp/renderInfo.txt" ) ) );
    }

    @Test
    public void copyRefusesAFileSourceAndASourceThatIsTheTarget() throws Exception
    {
        set( "generatedResourcesSource", template.getPath() );
        try
        {
            mojo.execute();
            fail();
        }
        catch( MojoExecutionException e )
        {
            // Concatenating a File uses its path, so the message ends with the template path.
            assertEquals( "generatedResourcesSource is not a directory. Value: " + template, e.getMessage() );
        }

        // The source and the only target are the same directory.
        final String html = new File( target, "rmock/html" ).getPath();
        set( "generatedResourcesSource", html );
        set( "generatedResourcesTargets", new String[] { html } );
        try
        {
            mojo.execute();
            fail();
        }
        catch( MojoExecutionException e )
        {
            assertEquals( "generatedResourcesSource cannot be same as generatedResourcesTarget", e.getMessage() );
        }
    }
}
