package com.veltera.plugins.editor.debug.instrument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the agent (PreMain) to reload classes, given as class file paths without ".class". On the
 * stream: the number of names, then each name.
 */
public class ReloadClassCommand
{
  private String[] classNames;

  public ReloadClassCommand()
  {
  }

  public ReloadClassCommand(String[] classNames)
  {
    this.classNames = classNames;
  }

  public String[] getClassNames()
  {
    return classNames;
  }

  public void writeData(DataOutputStream out) throws IOException
  {
    out.writeInt(classNames.length);
    for (String name : classNames)
    {
      out.writeUTF(name);
    }
    out.flush();
  }

  public void readData(DataInputStream in) throws IOException
  {
    classNames = new String[in.readInt()];
    for (int i = 0; i < classNames.length; i++)
    {
      classNames[i] = in.readUTF();
    }
  }
}
