/*
 * Finds a javac executable and records its path, all in the constructor; on Windows it also
 * records the JDK version and home. On Windows it runs two registry queries through
 * executeCommand, and the second is keyed by the version the first returned. Elsewhere it only
 * checks bin/javac under the running JVM's java.home. executeCommand copies the child's standard
 * output through a StreamDreaner thread into memory and returns it as a string. Fields left unset
 * stay null, so callers must check what the getters return.
 */
package com.veltera.plugins.editor.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.eclipse.core.runtime.Platform;

public class JavacDetector
{
    
    private String javaCompilerVersion;
    private String javaHome;
    private String javaCompilerPath;
    
    public JavacDetector()
    {
        if (!Platform.getOS().equals("win32"))
        {
            // elsewhere the JDK running the IDE is asked for its javac
            File file = new File(System.getProperty("java.home"), "bin/javac");
            if (file.exists())
                javaCompilerPath = file.getAbsolutePath();
            // Returning here leaves version and home null on non-Windows systems, and the path is
            // null too when the file is absent.
            return;
        }
        // Any exception from running or parsing the queries is swallowed, leaving whatever fields
        // were not yet set as null.
        try
        {
            String result = executeCommand( "REG QUERY \"HKLM\\"
                    + "SOFTWARE\\JAVASOFT\\JAVA DEVELOPMENT KIT\" /V CURRENTVERSION");
            int pos;
            // The 6 characters of REG_SZ are skipped, so an output line like "CurrentVersion
            // REG_SZ 1.8" yields "1.8" after trim.
            if ((pos = result.indexOf("REG_SZ")) >= 0)
            {
                javaCompilerVersion = result.substring(pos + 6).trim();
                // This key is built from the version just parsed, so the query only runs after the
                // first one matched.
                result = executeCommand( "REG QUERY \"HKLM\\"
                        + "SOFTWARE\\JAVASOFT\\JAVA DEVELOPMENT KIT\\" 
                        + javaCompilerVersion + "\" /V JAVAHOME");
                if ((pos = result.indexOf("REG_SZ")) >= 0)
                {
                    javaHome  = result.substring(pos + 6).trim();
                    File file = new File( javaHome + "\\bin\\javac.exe");
                    if (file.exists())
                        javaCompilerPath = file.getAbsolutePath();
                }
            }
        }
        catch(Exception e)
        {
            // do nothing
        }        
    }

    
    /**
     * @return the javaCompilerVersion
     */
    public String getJavaCompilerVersion()
    {
        return javaCompilerVersion;
    }
    
    /**
     * @return the javaHome
     */
    public String getJavaHome()
    {
        return javaHome;
    }
    
    /**
     * @return the javaCompilerPath
     */
    public String getJavaCompilerPath()
    {
        return javaCompilerPath;
    }
    
    private static String executeCommand( String cmd ) throws Exception
    {
        Process proc = Runtime.getRuntime().exec( cmd );
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(bout);
            StreamDreaner reader = new StreamDreaner( proc.getInputStream(), out );
            reader.start();
            // Waiting for the reader before closing out makes sure every line is in bout before
            // its bytes are taken.
            reader.waitFor();
            out.close();
            proc.waitFor();
            return new String( bout.toByteArray() );
        }
        finally
        {
            // Runs whether reading succeeded or threw, so the process and its three streams are
            // released even if a wait is interrupted.
            proc.destroy();
            proc.getOutputStream().close();
            proc.getErrorStream().close();
            proc.getInputStream().close();
        }
    }
    
    private static class StreamDreaner extends Thread
    {
        
        InputStream input;
        PrintStream output;
        // set once the whole stream has been read
        private boolean done;
        
        StreamDreaner( InputStream in, PrintStream out )
        {
            this.input = in;
            this.output = out;
        }
        
        public void run() 
        {
            try 
            {
                BufferedReader err = new BufferedReader(new InputStreamReader(input));
                String line;
                for(line = err.readLine(); line != null; line = err.readLine())
                {
                    // Lines are rewritten with println, so the line endings in the returned string
                    // become the platform separator.
                    output.println(line);
                }
            } 
            catch (IOException e)
            {
                // ignore me
            }
            synchronized( this )
            {
                done = true;
                notifyAll();
            }
        }
        
        /**
         * done is read and written only under this object's lock, and the loop re-checks it so a
         * spurious wakeup cannot return early.
         */
        synchronized void waitFor() throws InterruptedException
        {
            while (!done)
                wait();
        }
    }

}
