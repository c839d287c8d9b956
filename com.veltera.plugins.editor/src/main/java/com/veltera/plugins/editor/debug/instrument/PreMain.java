/*
 * Runs as a Java agent that lets a local client hot-reload compiled classes into the running JVM.
 * premain stores the Instrumentation in a static field, registers a SimpleTransformer and starts a
 * daemon thread that serves one loopback connection. Each ReloadClassCommand received there
 * carries class file paths without extension; reloadClass redefines the matching class and its `$`
 * nested classes, and a ReloadClassResponse reports a message for each path that failed. premain
 * must run before reloadClass or getInstrumentation, since both use the stored Instrumentation.
 */
package com.veltera.plugins.editor.debug.instrument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PreMain 
{
  private static Instrumentation instrumentation;
  private static final boolean debug = false;
  
  public static void premain(String agentArgs, Instrumentation instrumentation)
  {
    PreMain.instrumentation = instrumentation;
    PreMain.instrumentation.addTransformer(new SimpleTransformer());
    // The default 7777 stays if the property is absent (parseInt(null) throws
    // NumberFormatException) or is not a number.
    int port = 7777;
    try
    {
      port = Integer.parseInt(System.getProperty("veltera.instrumentlistener.port"));
    }
    catch (Exception e)
    {
      //default port
    }
    createAndStartThread(port);
  }
  
  private static void createAndStartThread(final int port)
  {
    Thread thread = new Thread(() -> 
    {
      Socket clientSocket = null;
      ServerSocket serverSocket = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      try 
      {
        // Binding to the loopback address accepts only local clients. If the bind fails, the
        // thread ends, and the JVM runs on with no reload listener.
        serverSocket  = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
      } 
      catch (IOException e) 
      {
        e.printStackTrace();
        return;
      }
      try 
      {
        // accept is called once, so a single client session is served; after it ends, no new
        // connection is accepted.
        clientSocket = serverSocket.accept();
        input = new DataInputStream(clientSocket.getInputStream());
        output = new DataOutputStream(clientSocket.getOutputStream());
      } 
      catch (IOException e) 
      {
        e.printStackTrace();
        return;
      }
      try
      {
        while (true)
        {
          ReloadClassCommand reloadCmd = new ReloadClassCommand();
          reloadCmd.readData(input);
          String[] classNames = reloadCmd.getClassNames();
          // A null or empty class list is the client's signal to end the session.
          if (classNames == null || classNames.length == 0)
          {
            break;
          }
          // Runs parallel to classNames: entry i stays null when class i reloaded without error.
          String[] exceptionsMessage = new String[classNames.length];
          for (int i = 0; i < classNames.length; i++)
          {
            try
            {
              reloadClass(classNames[i]);
            }
            catch (Throwable t)
            {
              // Throwable is caught so that one failing class does not abort the rest of the
              // batch; its message goes back to the client.
              log(t);
              exceptionsMessage[i] = t.getMessage();
            }
          }
          new ReloadClassResponse(classNames,exceptionsMessage).writeData(output);
        }
      }
      catch (IOException e)
      {
        // Any read or write IOException, such as the client disconnecting, ends the command loop
        // and falls through to closing the sockets.
        log(e);
      }
      try 
      {
        serverSocket.close();
        input.close();
        output.close();
        clientSocket.close();
      } 
      catch (IOException e) 
      {
        log(e);
      }
    });
    // Daemon, so the listener never keeps the JVM alive on its own.
    thread.setDaemon(true);
    thread.start();
  }
  
  /**
   * fileName is a path without extension whose last segment is the class's base name. For example,
   * "out/pkg/Foo" searches folder "out/pkg" for "Foo.class" and "Foo$...class".
   */
  public static void reloadClass(String fileName) throws Throwable
  {
    log("reload " + fileName);
    File f = new File(fileName);
    File outputFolder = f.getParentFile();
    final String classFileEndWith = f.getName();
    if (!outputFolder.exists())
    {
      log("Output folder not found: " + outputFolder.getAbsolutePath());
      throw new FileNotFoundException("Output folder not found: " + 
                                      outputFolder.toString());
    }
    
    log("Output folder = " + outputFolder.getAbsolutePath());
    
    File[] classFiles = outputFolder.listFiles((File dir, String name) -> {
      // Accepts "Foo.class" and any "Foo$1.class" or "Foo$Inner.class", but not "FooBar.class".
      return name.equals(classFileEndWith + ".class") || 
             name.startsWith(classFileEndWith + "$") && 
             name.endsWith(".class");
    });
      
    for(int i = 0; i < classFiles.length; i++)
    {
      if (!classFiles[i].canRead())
      {
        log("class " + classFiles[i] + " cannot be read");
        throw new FileNotFoundException("Class file cannot be read: " + 
                                        classFiles[i]);
      }
      log ("start reloading " + classFiles[i]);
      
      //reload class
      FileInputStream fis = new FileInputStream(classFiles[i]);
      byte[] bytes = new byte[fis.available()];
      fis.read(bytes, 0, bytes.length);
      fis.close();
      String cls = classFiles[i].getName();
      // Drops the 6 characters of ".class": "Foo$1.class" becomes "Foo$1", which is the name
      // passed to Class.forName.
      cls = cls.substring(0, cls.length() - 6);
      Class<?> cl = Class.forName(cls);
      // Replaces the bytecode of the already loaded class in place; the JVM must support class
      // redefinition.
      instrumentation.redefineClasses(new ClassDefinition(cl, bytes));
      
      log("end reloading " + classFiles[i]);
    }
  }

  /**
   * Returns null until premain has run.
   */
  public static Instrumentation getInstrumentation() 
  {
    return instrumentation;
  }
  
  private static void log(String s) 
  {
    // Output is written only when the debug constant is true.
    if (debug)
    {
      System.out.println("[PreMain] " + s);
    }
  }
  
  private static void log(Throwable t)
  {
    if (debug)
    {
      t.printStackTrace();
    }
  }
}
