package com.veltera.plugins.editor.debug.instrument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The agent's answer to a ReloadClassCommand: the class names and, at the same index, the error
 * message of each reload, null when it succeeded. On the stream: the number of names, then each
 * name followed by whether a message follows and the message.
 */
public class ReloadClassResponse
{
  private String[] classNames;
  private String[] reloadingResults;

  public ReloadClassResponse()
  {
  }

  public ReloadClassResponse(String[] classNames, String[] reloadingResults)
  {
    this.classNames = classNames;
    this.reloadingResults = reloadingResults;
  }

  public String[] getClassNames()
  {
    return classNames;
  }

  public String[] getReloadingResults()
  {
    return reloadingResults;
  }

  public void writeData(DataOutputStream out) throws IOException
  {
    out.writeInt(classNames.length);
    for (int i = 0; i < classNames.length; i++)
    {
      out.writeUTF(classNames[i]);
      out.writeBoolean(reloadingResults[i] != null);
      if (reloadingResults[i] != null)
      {
        out.writeUTF(reloadingResults[i]);
      }
    }
    out.flush();
  }

  public void readData(DataInputStream in) throws IOException
  {
    classNames = new String[in.readInt()];
    reloadingResults = new String[classNames.length];
    for (int i = 0; i < classNames.length; i++)
    {
      classNames[i] = in.readUTF();
      reloadingResults[i] = in.readBoolean() ? in.readUTF() : null;
    }
  }
}
