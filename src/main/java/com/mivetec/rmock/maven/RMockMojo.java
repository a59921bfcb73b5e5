/*
 * Maven goal that renders documentation, builds DocBook output through Ant, then copies generated
 * files. execute runs five steps in a fixed order. First it checks that the three post-processor
 * arrays match in length. Next it writes renderInfo.txt and calls TDDocRenderer.doRender
 * reflectively, inside a classloader built from the project's classes and resolved artifacts. It
 * then fills an Ant build-file template into target/rmock/tmp/docbook.xml, which generateDocBooks
 * parses and runs. Last, it copies the generated-resources directory tree to each configured
 * target directory.
 */
package com.mivetec.rmock.maven;

import com.mivetec.rdoc.util.Read;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * @goal run
 * @requiresDependencyResolution test
 */
public class RMockMojo extends AbstractMojo
{
    /** @parameter */
    private String generatedResourcesSource;

    /** @parameter */
    private String[] generatedResourcesTargets;
    
    /** @parameter */
    private String[] postProcessorTemplates = new String[0];
    /** @parameter */
    private String[] postProcessorTargets = new String[0];
    /** @parameter */
    private String[] formatters = new String[0];
    
    /** @parameter */
    private Map docbook = new HashMap();

    /** @parameter expression="${project}"  */
    protected MavenProject project;
    
    public void setGeneratedResourcesSource( String generatedResourcesSource )
    {
        this.generatedResourcesSource = generatedResourcesSource;
    }
    public void setGeneratedResourcesTarget( String[] generatedResourcesTargets )
    {
        this.generatedResourcesTargets = generatedResourcesTargets;
    }

    /**
     * The order matters: writeInfoToFile indexes all three arrays by the formatter index, so the
     * length check must come first. generateDocBooks also parses the file that copyAntFile has
     * just written.
     */
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        System.out.println( project.getName() );
        
        checkFormattersLength();
        renderTdDocPages();
        copyAntFile();
        generateDocBooks();
        copyResources();
    }

    private void copyResources() throws MojoExecutionException
    {
        // Copying is optional: if the source or targets are not configured, or the targets array
        // is empty, the method returns without doing anything or raising an error.
        if( generatedResourcesSource == null || generatedResourcesTargets == null || generatedResourcesTargets.length == 0 )
            return;
        
        final File generatedResourcesSourceDir = new File(generatedResourcesSource);
        for( int i = 0; i < generatedResourcesTargets.length ; i++ )
        {
            final File generatedResourcesTargetDir = new File(generatedResourcesTargets[i] );
            // If the source path does not exist, every target is skipped without error. If it
            // exists but is a plain file, checkDirectory in copyFiles throws instead.
            if( generatedResourcesSourceDir.exists() )
            {
                getLog().info("Copying generated files to "+generatedResourcesTargetDir );
                copyFiles(generatedResourcesSourceDir,generatedResourcesTargetDir);
            }
        }
    }

    private void copyAntFile() throws MojoExecutionException
    {
        String fileAsString = null;
        
        FileOutputStream outputStream = null;
        try
        {
            // The template text comes from Read.read, given this class, the resource name and
            // UTF-8. The placeholder replaced below must appear in it for any parameters to take
            // effect.
            fileAsString = Read.read( getClass(), "docbook.xml", "UTF-8" );

            final StringBuffer parameters = new StringBuffer();
            Iterator iter = docbook.keySet().iterator();
            while( iter.hasNext() )
            {
                String key = (String) iter.next();
                // Each docbook map entry becomes one Ant param element. For example, key foo with
                // value bar yields <param name="foo" expression="bar"/>. Keys are cast to String,
                // values are appended through their string form without escaping, and HashMap
                // gives no fixed order.
                parameters.append( "<param name=\"" ).append( key ).append( "\" expression=\"" ).append( docbook.get( key ) ).append( "\"/>\n" );
            }
            
            // Inject the configured docbook parameters into the ant file template
            fileAsString = fileAsString.replace( "#parametersFromTDDocUsingProjectConfiguration#", parameters );
            // generateDocBooks reads this same path, so the two must stay in step.
            final File file = new File(this.project.getBuild().getDirectory(),"rmock/tmp/docbook.xml");
            file.getParentFile().mkdirs();
            outputStream = new FileOutputStream( file );
            outputStream.write( fileAsString.getBytes( "UTF-8" ) );
            outputStream.flush();
            // The finally block closes the stream a second time. A second close of an already
            // closed stream has no effect.
            outputStream.close();
        }
        catch( FileNotFoundException e )
        {
            throw new MojoExecutionException( "",  e );
        }
        catch( IOException e )
        {
            throw new MojoExecutionException( "",  e );
        }
        finally
        {
            try
            {
                if( outputStream != null )
                {
                    outputStream.close();
                }
            }
            catch( IOException e )
            {
                throw new MojoExecutionException( "", e );
            }
        }
    }
    private void generateDocBooks()
    {
        // This path must match the one copyAntFile writes to.
        final File buildFile = new File( this.project.getBuild().getDirectory(),"rmock/tmp/docbook.xml" );
        final Project antProject = new Project();
        antProject.init();
        // The ant.file user property points at the build file's absolute path, so the build file
        // can refer to its own location.
        antProject.setUserProperty("ant.file" , buildFile.getAbsolutePath() );
        File docBookDir = new File( this.project.getBuild().getDirectory(),"rmock/docbook" );
        docBookDir.mkdirs();
        // Relative paths in the build file resolve against target/rmock/docbook, which is created
        // beforehand.
        antProject.setBaseDir( docBookDir );
        
        ProjectHelper helper = ProjectHelper.getProjectHelper();
        // The helper is registered under ant.projectHelper before parsing, so that parts of the
        // build that look it up find this instance.
        antProject.addReference("ant.projectHelper", helper);
        helper.parse(antProject, buildFile);
        
        // Only the build file's default target is run; other targets run only if it depends on
        // them.
        antProject.executeTarget(antProject.getDefaultTarget());
    }
    
    private void checkFormattersLength() throws MojoExecutionException
    {
        // All three arrays default to empty, so an unconfigured plugin passes this check and
        // writes an empty info file. For example, 2 formatters with 1 target fails with "There are
        // 1 postProcessorTargets but 2 formatters."
        int length = formatters.length;
        if( length != postProcessorTargets.length )
            throw new MojoExecutionException( "There are "+postProcessorTargets.length+" postProcessorTargets but "+length+" formatters." );
        if( length != postProcessorTemplates.length )
            throw new MojoExecutionException( "There are "+postProcessorTemplates.length+" postProcessorTemplates but "+length+" formatters." );
    }
    private URL writeInfoToFile() throws MojoExecutionException
    {
        // Each formatter gets one line: formatter, TAB, template, TAB, target, ended by a carriage
        // return only.
        final File renderInfoFile = new File( this.project.getBuild().getDirectory(), "rmock/tmp/renderInfo.txt" );
        renderInfoFile.getParentFile().mkdirs();
        Writer writer = null;
        URL url = null;
        try
        {
            // The returned URL is the tmp directory, not the file itself. renderTdDocPages adds it
            // to the classloader, so renderInfo.txt can be found there by name.
            url = renderInfoFile.getParentFile().toURL();
            writer = new FileWriter(renderInfoFile);
            // This relies on checkFormattersLength having already equalised the array lengths;
            // otherwise the shorter arrays would be indexed out of range.
            for( int i = 0 ; i < formatters.length ; i++ )
            {
                writer.append( formatters[i] );
                writer.append( "\t" );
                writer.append( postProcessorTemplates[i] );
                writer.append( "\t" );
                writer.append( postProcessorTargets[i] );
                writer.append( "\r" );
            }
        }
        catch( FileNotFoundException e )
        {
            throw new MojoExecutionException( "File not found", e );            
        }
        catch( IOException e )
        {
            throw new MojoExecutionException( "IOException", e );            
        }
        finally
        {
            try
            {
                if( writer != null )
                {
                    writer.close();
                }
            }
            catch( IOException e )
            {
                throw new MojoExecutionException( "Could not close writer", e );
            }
        }
        return url;
    }

    protected IsolatedClassLoader getClassLoader() throws MojoExecutionException
    {
        IsolatedClassLoader appClassloader;
        try
        {
            // The URLs come back as a set, so duplicates collapse, and they are added in the set's
            // iteration order rather than discovery order.
            final Set urls = getClassPathUrls();
            appClassloader = new IsolatedClassLoader();
            for( Iterator iterator = urls.iterator(); iterator.hasNext(); )
            {
                URL url = (URL) iterator.next();
                appClassloader.addURL( url );
            }
        }
        catch( MalformedURLException e )
        {
            throw new MojoExecutionException( "Error during setting up classpath", e );
        }
        return appClassloader;
    }

    private Set getClassPathUrls() throws MalformedURLException
    {

        final Set urls = new HashSet();

        // The main output directory, the test output directory and every resolved artifact are
        // gathered. With test-scope resolution requested, this includes test dependencies.
        URL mainClasses = new File( this.project.getBuild().getOutputDirectory() ).toURL();
        getLog().warn( "Adding to classpath : " + mainClasses );
        urls.add( mainClasses );

        URL testClasses = new File( this.project.getBuild().getTestOutputDirectory() ).toURL();
        getLog().warn( "Adding to classpath : " + testClasses );
        urls.add( testClasses );

        // Get dependency artifacts
        Set dependencies = this.project.getArtifacts();

        for( Iterator iter = dependencies.iterator(); iter.hasNext(); )
        {
            Artifact classPathElement = (Artifact) iter.next();

            URL artifactUrl = classPathElement.getFile().toURL();

            getLog().warn( "Adding artifact: " + artifactUrl + " to classpath" );

            urls.add( artifactUrl );
        }
        return urls;
    }
    
    private void renderTdDocPages() throws MojoExecutionException
    {
        // The current context loader is saved so that the finally block can restore it, whether
        // rendering succeeds or fails.
        ClassLoader originalContextClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            final URL fileInfoUrl = writeInfoToFile();
            final IsolatedClassLoader classLoader = getClassLoader();
            // The renderer and any code it calls that uses the context loader will see the
            // project's classes.
            Thread.currentThread().setContextClassLoader( classLoader );
            
            // The info directory is added after the classpath URLs, so renderInfo.txt is reachable
            // through the same loader.
            classLoader.addURL( fileInfoUrl );
            
            // The renderer is loaded reflectively so it runs against the project's classpath
            final Class tddocRendererClass = classLoader.loadClass( "com.mivetec.rdoc.core.render.TDDocRenderer" );
            
            // The renderer class needs an accessible no-argument constructor.
            final Object tddocRenderer = tddocRendererClass.newInstance();

            // A null parameter-type array is treated as empty, so this finds the no-argument
            // doRender.
            final Method doRenderMethod = tddocRendererClass.getMethod( "doRender", null );
           
            doRenderMethod.invoke( tddocRenderer, (Object[]) null );
        }
        catch( RuntimeException e )
        {
            // Runtime exceptions pass through unwrapped. Checked ones, including a failure thrown
            // inside doRender itself, are reported as "Could not load classes".
            throw e;
        }
        catch( Exception e )
        {
            throw new MojoExecutionException( "Could not load classes", e );
        }
        finally
        {
            Thread.currentThread().setContextClassLoader( originalContextClassLoader );
        }
        
    }
    
    
    private void copyFiles( File from, File to ) throws MojoExecutionException
    {
        // The source must be an existing directory. The target must not equal the source, judged
        // by File.equals on the given paths.
        checkDirectory( from, "generatedResourcesSource" );
        checkNotEqual( from, to, "generatedResourcesSource cannot be same as generatedResourcesTarget" );
        
        // mkdirs also creates any missing parent directories of the target.
        if( !to.exists() )
            to.mkdirs();
        
        copyFilesRecursive( from, to );
    }
    private void copyFilesRecursive(File from, File to) throws MojoExecutionException
    {
        {
            // Subdirectories are handled first, depth-first, and then the plain files at the
            // current level are copied.
            final File [] directories = from.listFiles( new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory();
                }
            } );
            
            for( int i = 0 ; i < directories.length ; i++ )
            {
                final File nextFrom = directories[i];
                final File newTo = new File(to,nextFrom.getName() );
                // The mkdir result is ignored, so a directory that already exists is reused and
                // the files in it are overwritten.
                newTo.mkdir();
                getLog().info( "Wrote dir: " + newTo );
                copyFilesRecursive(nextFrom,newTo);
            }
        }
        
        {
            final File [] files = from.listFiles( new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    return !pathname.isDirectory();
                }
            } );
            
            for( int i = 0 ; i < files.length ; i++ )
            {
                writeFile( files[i], to );
            }
        }        
    }
    private void writeFile(File file, File toDirectory) throws MojoExecutionException
    {
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;
        try
        {
            // The target keeps the source file's name. An existing file with that name is
            // truncated and replaced.
            final File target = new File( toDirectory,file.getName() );
            outputStream = new FileOutputStream( target );
            inputStream = new FileInputStream(file);
            int value = -1;
            // Bytes are copied one read call at a time until read returns -1 at end of stream.
            while( ( value = inputStream.read() ) != -1 )
            {
                outputStream.write(value);
            }
            
            getLog().info( "Wrote file: " + target );            
        }
        catch( IOException e )
        {
            // The message names both the source file and the target directory.
            throw new MojoExecutionException( "Could not write\n" + file + "\nto\n" + toDirectory );
        }
        finally
        {
            // The output stream is closed before the input stream. Each close is done separately,
            // so one failure does not stop the other.
            closeStream(outputStream);
            closeStream(inputStream);
        }
    }
    /**
     * A failure to close is ignored, so it cannot replace an exception already thrown from the try
     * block.
     */
    private void closeStream(InputStream inputStream)
    {
        if( inputStream != null )
            try
            {
                inputStream.close();
            }
            catch( IOException e )
            {
            }
    }
    /**
     * The stream is flushed before closing, and any IOException from either step is ignored.
     */
    private void closeStream(OutputStream outputStream)
    {
        if( outputStream != null )
            try
            {
                outputStream.flush();
                outputStream.close();
            }
            catch( IOException e )
            {
            }
    }
    private void checkNotEqual(Object from, Object to, String message) throws MojoExecutionException {
        // For File arguments, this compares the paths as given, so two different spellings of the
        // same directory pass.
        if( from.equals( to) )
            throw new MojoExecutionException( message);
    }
    private void checkDirectory(File file, String configurationVariableName) throws MojoExecutionException {
        if( !file.isDirectory() )
            throw new MojoExecutionException( configurationVariableName+" is not a directory. Value: " + file );
    }


}
