package com.veltera.plugins.editor.util;
import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenList;
import com.veltera.plugins.editor.handlers.ChangeCurrentSettingModeHandler;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.views.IVelteraNavigator;
import com.veltera.plugins.editor.wizards.AbstractImportWizard;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

public class PluginUtilities {
  /**
   * True only for names starting with N", NX", X", H" or R", in either letter case. Names shorter
   * than 2 characters are never special.
   */
  public static boolean isSpecialString(String name) {
    if (name.length() <= 1) {
      return false;
    }
    switch (name.charAt(0)) {
    case 'n':
    case 'N':
      switch(name.charAt(1)) {
      case '"':
        return true;
      case 'x':
      case 'X':
        return (name.length() > 2 && name.charAt(2) == '"');
      }
      break;
    case 'x':
    case 'X':
    case 'h':
    case 'H':
    case 'r':
    case 'R':
      return (name.charAt(1) == '"');
    }
    return false;
  }

  /**
   * Unless doubleQuote is set, a value over 2 characters that starts and ends with the same quote
   * keeps that quote as its delimiter and only its inside is escaped. For example, 'a'b' gives
   * 'a''b'. Anything else is escaped as a whole against '"'.
   */
  public static StringBuilder escapeCobolString(String value, boolean doubleQuote, 
      StringBuilder sb) {
    if (doubleQuote) {
      escapeCobolString(value, '"', sb);
    } else if (value.length() > 2) {
      char delim = value.charAt(0);
      if (delim != value.charAt(value.length() - 1)
          || (delim != '\'' && delim != '"')) {
        escapeCobolString(value, '"', sb);
      } else {
        sb.append(delim);
        escapeCobolString(value.substring(1, value.length() - 1), delim, sb);
        sb.append(delim);
      }
    } else {
      escapeCobolString(value, '"', sb);
    }
    return sb;
  }

  /**
   * Doubles every delim, but an already doubled pair is kept as one pair. With '"': a"b gives
   * a""b, and a""b stays a""b.
   */
  public static StringBuilder escapeCobolString(String value, char delim, 
      StringBuilder sb) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      sb.append(c);
      if (c == delim) {
        sb.append(delim);
        if (i < value.length() - 1 && value.charAt(i + 1) == delim) {
          i++;
        }
      }
    }
    return sb;
  }

  public static Object[] getExecutableExtensions(String pointId, 
      String element) {
    return getExecutableExtensions(pointId, null, element);
  }

  /**
   * A null extensionId matches all extensions. Any exception ends the scan, and what was collected
   * so far is returned, so this never throws.
   */
  public static Object[] getExecutableExtensions(String pointId, 
      String extensionId, String element) {
    List ret = new ArrayList();
    try {
      IExtensionPoint pingxpt = Platform.getExtensionRegistry().
          getExtensionPoint(pointId);
      if (pingxpt != null) {
        IExtension[] pings = pingxpt.getExtensions();
        if (pings != null) {
          for (int i = 0; i < pings.length; i++) {
            if (extensionId == null 
                || extensionId.equals(pings[i].getUniqueIdentifier())) {
              IConfigurationElement[] pingelems = 
                  pings[i].getConfigurationElements();
              for (int j = 0; j < pingelems.length; j++) {
                if (pingelems[j].getName().equals(element)) {
                  ret.add(pingelems[j].createExecutableExtension("class"));
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret.toArray();
  }

  /**
   * Does nothing during an import. The refresh is queued on the UI thread, so any thread may call
   * this.
   */
  public static void refreshStructuralNavigator(final Object element) {
    if (AbstractImportWizard.isImporting()) {
      return;
    }
    // If the navigator is not found, refresh is ignored
    final IVelteraNavigator nav = findStructuralNavigator();
    if (nav != null) {
      Display.getDefault().asyncExec(() -> nav.refresh(element));
    }
  }
  
  public static void refreshDataNavigator(final Object element) {
    if (AbstractImportWizard.isImporting()) {
      return;
    }
    // If the navigator is not found, refresh is ignored
    final IVelteraNavigator nav = findDataNavigator();
    if (nav != null) {
      Display.getDefault().asyncExec(() -> nav.refresh(element));
    }
  }
  
  public static String getClassName(ICompiler compiler, CompilerTokens keys, 
      InputStream is) {
    BufferedReader b = null;
    try {
      b = new BufferedReader(new InputStreamReader(is));
      ITokenList list = compiler.newTokenList();
      IToken t = getNextToken(compiler, b, list);
      while (t != null) {
        // A class id must be followed by a 10006 token and then a 10009 token, otherwise null is
        // returned.
        if (t.getToknum() == keys.CLASS_ID) {
          t = getNextToken(compiler, b, list);
          if (t == null || t.getToknum() != 10006) {
            return null;
          }
          t = getNextToken(compiler, b, list);
          if (t == null || t.getToknum() != 10009) {
            return null;
          }
          IToken classIdToken = t;
          String ret = classIdToken.getWord();
          t = getNextToken(compiler, b, list);
          // With an AS clause, the first and last characters of the id word are dropped, and a
          // following 10001 token replaces the name entirely.
          if (t != null && t.getToknum() == keys.AS) {
            t = getNextToken(compiler, b, list);
            ret = ret.substring(1, ret.length() - 1);
            if (t != null && t.getToknum() == 10001) {
              ret = t.getOriginalWord();
            }
          }
          // The result is adjusted so it can serve as a Java identifier: "1-ABC" becomes "_1_ABC".
          ret = ret.replace('-', '_');
          if (Character.isDigit(ret.charAt(0))) {
            ret = "_" + ret;
          }
          return ret;
        } else {
          t = getNextToken(compiler, b, list);
        }
      }
      return null;
    } catch (IOException e) {
      return null;
    } finally {
      // Closing the reader also closes the caller's stream.
      if (b != null) {
        try {
          b.close();
        } catch (IOException e) {
        }
      }
    }
  }
  
  /**
   * Returns the next buffered token. When the buffer is exhausted, it reads lines until one yields
   * tokens, skipping lines that yield none, appends them, and returns the first new one at the old
   * count n. Returns null at end of input.
   */
  private static IToken getNextToken(ICompiler compiler, BufferedReader b, 
      ITokenList list) throws IOException {
    IToken t = list.getNext();
    if (t != null) {
      return t; 
    }
    int n = list.getItemNum();
    String l;
    ITokenList tmplist = null;
    while (tmplist == null || tmplist.getItemNum() == 0) {
      l = b.readLine();
      if (l == null) {
        return null;
      }
      tmplist = compiler.tokenizer(new StringBuffer(l), '.', true);
    }
    t = tmplist.getFirst();
    while(t != null) {
      list.addToken(t);
      t = tmplist.getNext();
    }
    return list.getAt(n);
  }

  /**
   * Set of fixed compiler options.
   */
  public static final Set<String> FIXED_COMP_OPTS = new HashSet<>(); 

  /**
   * Returns an empty array for a null resource. Otherwise the stored options come first, then one
   * format option, and always "-sp=..." followed by "-jj" last.
   */
  public static String[] getSyntaxCheckingOptions(IResource resource, String sourcefmt, 
      String absoluteSourcePath, ICompiler compiler) {
    if (resource == null) {
      return new String[0];
    }
    Vector ret = new Vector();
    IProject project = resource.getProject();
    String mode = getCurrentSettingMode(project);
    String subMode = null;
    // A resource other than the project uses its own setting mode. Values are looked up on the
    // resource first, then on the project under that same mode.
    if (project != resource) {
      subMode = getCurrentSettingMode(resource);
    }
    for (String o : FIXED_COMP_OPTS) {
      boolean hasValue = compiler.optionHasValue(o);
      String v = null;
      if (subMode != null) {
        v = getPersistentProperty(resource, subMode, o, hasValue);
        if (v == null) {
          v = getPersistentProperty(project, subMode, o, hasValue);
        }        
      } else {
        v = getPersistentProperty(project, mode, o, hasValue);
      }
      if (v == null || v.equals("___veltera.option.false")) {
        continue;
      }
      if (hasValue) {
        if (project != null) {
          String projectPath = project.getLocation().toOSString();
          if (compiler.optionValueIsPath(o)) {
            StringBuilder sb = new StringBuilder();
            // Each relative entry becomes an existing project folder's location, or else the
            // project location joined with the entry. On Linux with the project at /ws/p,
            // "src:/lib" gives "/ws/p/src:/lib".
            for (String p : PluginUtilities.getPathIterable(v)) {
              if (sb.length() > 0) {
                sb.append(File.pathSeparator);
              }
              File f = new File(p);
              if (f.isAbsolute()) {
                sb.append(p);
              } else {
                IFolder folder = project.getFolder(new Path(p));
                if (folder.exists()) {
                  sb.append(folder.getLocation().toOSString());
                } else {
                  sb.append(projectPath).
                  append(File.separator).append(p);
                }
              }
            }
            v = sb.toString();
          } else if (compiler.optionValueIsDirectory(o)) {
            File f = new File(v);
            if (!f.isAbsolute()) {
              IFolder folder = project.getFolder(new Path(v));
              if (folder.exists()) {
                v = folder.getLocation().toOSString();
              } else {
                v = projectPath + File.separator + v;
              }
            }
          } else if (compiler.optionValueIsFile(o)) {
            File f = new File(v);
            if (!f.isAbsolute()) {
              IFile file = project.getFile(new Path(v));
              if (file.exists()) {
                v = file.getLocation().toOSString();
              } else {
                v = projectPath + File.separator + v;
              }
            }
          }
        }
        // The value is appended directly, with no separator added.
        ret.addElement(o + v);
      } else {
        // A format option supplied by the caller takes precedence over stored format options, and
        // among stored ones only the first is taken.
        if (PluginUtilities.isSourceFormat(o)) {
          if (sourcefmt == null) {
            sourcefmt = o;
            ret.addElement(o);
          }
        } else {
          ret.addElement(o);
        }
      }
    }
    if (sourcefmt == null) {
      if (subMode != null) {
        sourcefmt = getFormatOption(resource, subMode);
      } else {
        sourcefmt = getFormatOption(project, mode);
      }
    }
    if (sourcefmt != null && sourcefmt.length() > 0) {
      ret.addElement(sourcefmt);
    }
    if (absoluteSourcePath != null) {
      ret.addElement("-sp=" + absoluteSourcePath);
    } else {
      ret.addElement("-sp=" + getAbsoluteSourcePath(resource, mode));
    }
    ret.addElement("-jj");

    String[] ar = new String[ret.size()];
    ret.toArray(ar);
    return ar;
  }

  
  /**
   * Depth-first and first match wins. A subfolder's matches beat later files in the same folder.
   * Only files whose "classFile" property is longer than 6 characters can match.
   */
  public static IFile findSourceFileForClassName(IContainer con, 
      String classFqn) throws CoreException {
    IResource[] members = con.members();
    for (IResource resource : members) {
      if (resource.getType() == IResource.FOLDER) {
        IFile ret = findSourceFileForClassName((IFolder) resource, classFqn);
        if (ret != null) {
          return ret;
        }
      } else if (resource.getType() == IResource.FILE) {
        IFile file = (IFile) resource;
        String pojoClassNameFqn = getResourcePersistentProperty(file, "classFile");
        // strip the 6 character ".class" extension
        if (pojoClassNameFqn != null && pojoClassNameFqn.length() > 6) {
          pojoClassNameFqn = pojoClassNameFqn.substring(0, 
              pojoClassNameFqn.length() - 6);
          if (pojoClassNameFqn.equals(classFqn)) {
            return file;
          }
        }
      }
    }
    return null;
  }
  
  public static void updateStatusLine(IWorkbenchPart part, IProject prj) {
    IStatusLineManager status = null;
    try {
      // Only projects with this nature get the item. A CoreException leaves status null, so
      // nothing is shown.
      if (prj.hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")) {
        if (part instanceof IViewPart) {
          status = ((IViewPart) part).getViewSite().getActionBars().
              getStatusLineManager();  
        } else if (part instanceof IEditorPart) {
          status = ((IEditorPart) part).getEditorSite().
              getActionBars().getStatusLineManager();
        }
      }
    } catch (CoreException e) {
    }
    if (status != null) {
      String contributionId = "com.veltera.editor.projectsettingmode";
      // The old item is removed and disposed first, so the status line never holds two items with
      // this id.
      IContributionItem item = status.find(contributionId);
      if (item != null) {
        status.remove(contributionId);
        item.dispose();
      }
      String cs = getCurrentSettingMode(prj, false);
      String rs = getCurrentSettingMode(prj, true);
      String msg = "Compiler mode: '" + cs + "', Runtime mode: '" + rs + "'"; 
      class MyItem extends ControlContribution implements Listener {
        Label label;
        final String text;
        final IProject project;
        MyItem(String id, String text, IProject project) {
          super(id);
          this.text = text;
          this.project = project;
        }
        
        @Override
        protected Control createControl(Composite parent) {
          label = new Label(parent, SWT.NONE);
          label.setText(text);
          label.addListener(SWT.MouseDoubleClick, this);
          return label;
        }
        
        public void dispose() {
          if (label != null) {
            label.dispose();
          }
        }
        
        /**
         * A double click on the label opens the mode dialog for this project only.
         */
        public void handleEvent(Event event) {
          ChangeCurrentSettingModeHandler.openDialog(label.getShell(), 
              new IProject[] { project });
        } 
      }
      status.add(new MyItem(contributionId, msg, prj));
      status.update(true);
    }
  }

  /**
   * Properties that follows "veltera.conf.copy" entries into further files. Missing or unreadable
   * files are silently ignored.
   */
  private static class ConfigLoader extends Properties {
    private TreeSet<String> confFiles;
    private String parentDir;
    
    ConfigLoader(String confFile) throws IOException {
      confFiles = new TreeSet<>();
      parentDir = new File(confFile).getParent();
      intLoad(confFile);
    }

    private void intLoad(String confFile) throws IOException {
      File cp = new File(confFile);
      // Relative include paths resolve against the directory of the first file given to the
      // constructor, not the file that contains the include.
      if (!cp.isAbsolute() && parentDir != null) {
        cp = new File(parentDir + "/" + confFile);
      }              
      if (cp.exists() && cp.isFile() && cp.canRead()) {
        String absoluteConfPath = cp.getAbsolutePath();
        // Each absolute path is loaded at most once, which stops include cycles from recursing
        // forever.
        if (!confFiles.contains(absoluteConfPath)) {
          confFiles.add(absoluteConfPath);
          try {
            FileInputStream fin = new FileInputStream(absoluteConfPath);
            InputStreamReader reader = new InputStreamReader(fin);
            load(reader);
            reader.close();
          } catch (IOException e) {
            // Forgetting the path lets a later include retry it. The error propagates, and put
            // wraps it unchecked because Properties.put cannot throw IOException.
            confFiles.remove(absoluteConfPath);
            throw e;
          }
        }
      }
    }

    /**
     * The include key is never stored. Its value is loaded in place, while the enclosing file is
     * still being parsed, so for duplicate keys whichever definition is read last wins.
     */
    public final Object put(Object key, Object value) {
      if ("veltera.conf.copy".equals(key)) {
        if (value instanceof String) {
          try {
            intLoad((String) value);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        return null;
      }
      return super.put(key, value);
    }
  }
  
  public static Iterable<String> getPathIterable(String path) {
    String delims = ";";
    // ';' always separates entries. ':' separates them too except on Windows, so drive letters
    // like C: stay intact there. Empty entries are dropped.
    if (!Platform.getOS().equals(Platform.OS_WIN32)) {
      delims += ":";
    }
    // All iterators share this one tokenizer, so the Iterable can be traversed only once.
    final StringTokenizer stn = new StringTokenizer(path, delims); 
    return new Iterable<String>() {
      public Iterator<String> iterator() {
        return new Iterator<String>() {
          @Override
          public boolean hasNext() {
            return stn.hasMoreTokens();
          }
          
          @Override
          public String next() {
            return stn.nextToken();
          }
        };
      };
    };
  }

  public static String[] getPathList(String path) {
    String delims = ";";
    if (!Platform.getOS().equals(Platform.OS_WIN32)) {
      delims += ":";
    }
    StringTokenizer stn = new StringTokenizer(path, delims);
    String[] ret = new String[stn.countTokens()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = stn.nextToken();
    }
    return ret;
  }

  /**
   * Expects "${name}" or "${name:arg}". A value variable wins over a dynamic one, and an unknown
   * name returns the input unchanged. A null value or a CoreException yields "".
   */
  public static String resolveDynamicVariable(String variable) {
    String ret = variable;
    String var = variable.substring(2, variable.length() - 1);
    int i = var.indexOf(':');
    String arg = null;
    // A colon as the last character gives no argument, and the colon stays part of the name.
    if (i >= 0 && i < var.length() - 1) {
      arg = var.substring(i + 1);
      var = var.substring(0, i);
    }  
    IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
    IValueVariable vv = manager.getValueVariable(var);

    if (vv != null) {
      ret = vv.getValue();
    } else {
      IDynamicVariable v = manager.getDynamicVariable(var);
      if (v != null) {
        try {
          ret = v.getValue(arg);
        } catch (CoreException e) {
          e.printStackTrace();
          ret = "";
        }
      }
    }
    if (ret == null) {
      ret = "";
    }
    return ret;
  }
  
  /**
   * Each "${" is matched with the next '}', so nesting is not supported. An unterminated "${" and
   * everything after it is copied literally. "x${v}y" becomes "x" + value of v + "y".
   */
  public static String resolveDynamicVariables(String value) {
    int i, ii = -1;
    StringBuilder s = new StringBuilder();
    while (true) {
      i = ii + 1;
      ii = value.indexOf("${", i); //$NON-NLS-1$
      if (ii >= 0) {
        int ii2 = value.indexOf('}', ii + 2);
        if (ii2 >= 0) {
          s.append(value.substring(i, ii));
          s.append(resolveDynamicVariable(value.substring(ii, ii2 + 1)));
          ii = ii2;
        } else {
          s.append(value.substring(i));
          break;
        }
      } else {
        s.append(value.substring(i));
        break;
      }
    }
    return s.toString();
  }
  
  /**
   * Dynamic variables ending in "_prompt" are hidden. The chosen expression is inserted at the
   * caret, and the method returns true only if an expression was inserted.
   */
  public static boolean showStringVariableSelectionDialog(Shell shell, Text field) {
    StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(shell);
    dialog.addVariableFilter(new StringVariableSelectionDialog.VariableFilter() {
          @Override
          public boolean isFiltered(IDynamicVariable variable) {
            return variable.getName().endsWith("_prompt");
          }
        });
    dialog.open();
    String variableExpression = dialog.getVariableExpression();
    if (variableExpression != null) {
      String text = field.getText();
      int pos = field.getCaretPosition();
      field.setText(new StringBuilder(text).insert(pos, variableExpression).toString());
      return true;
    }
    return false;
  }

  /**
   * Return true if value contains a ${} variable. 
   */
  public static boolean containsDynamicVariables(String value) {
    // At least one character is needed between the braces, so "${}" is false. Only the first "${"
    // is examined.
    if (value != null && value.length() > 3) {
      int ii = value.indexOf("${"); //$NON-NLS-1$
      if (ii >= 0) {
        int ii2 = value.indexOf('}', ii + 2);
        if (ii2 > ii + 2) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds click events from raw mouse events. A single click is delivered only after the
   * double-click time passes with no double click, with count 1; a double click is delivered at
   * once with count 2.
   */
  public static abstract class ExtendedMouseListener implements MouseListener {
    private boolean armed;
    private int clickCount = 1;
    private MouseEvent clickEvent;
      
    public final void mouseDoubleClick(MouseEvent e) {
      // Disarming stops the mouseUp that follows a double click from scheduling another single
      // click. Raising clickCount above 1 cancels the pending one.
      armed = false;
      clickCount++;
      e.count = clickCount;
      mouseClicked(e);
    }

    public abstract void mousePressed(MouseEvent e);
    public abstract void mouseReleased(MouseEvent e);
      
    public final void mouseDown(MouseEvent e) {
      // Only button 1 can produce a click, but every press is still forwarded.
      if (e.button == 1) {
        armed = true;
      }
      mousePressed(e);
    }

    public final void mouseUp(final MouseEvent e) {
      if (armed && inRange(e)) {
        clickCount = 1;
        clickEvent = e;
        Display.getDefault().timerExec
        (Display.getDefault().getDoubleClickTime(),
         () -> {
          if (clickCount == 1) {
            clickEvent.count = 1;
            mouseClicked(clickEvent);
          }
        });
      }
      armed = false;
      mouseReleased(e);
    }

    /**
     * Assumes the listener is attached to a Control. The bounds include the right and bottom
     * edges.
     */
    private boolean inRange(MouseEvent e) {
      Point size = ((Control) e.widget).getSize();
      return e.x >= 0 && e.x <= size.x && e.y >= 0 && e.y <= size.y;
    }

    public abstract void mouseClicked(MouseEvent e);
  }

  /**
   * True only when the first character is 1-9, Y or T in either case. Empty, "0" and anything else
   * are false.
   */
  public static boolean isTrue(String s) {
    if (s.length() > 0) {
      switch (s.charAt(0)) { 
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
      case 'Y':
      case 'y':
      case 'T':
      case 't':
        return true;
      }
    }
    return false;
  }

  /**
   * One-shot delayed action. execute runs on the timer's background thread, not the UI thread. The
   * no-argument java.util.Timer constructor starts a non-daemon thread.
   */
  public static abstract class Timer extends java.util.Timer {
    private int delay;
    private TimerTask task;
    
    public Timer(int delay) {
      this.delay = delay;
    }
    
    public int getDelay() {
      return delay;
    }
    
    /**
     * A new delay applies only from the next start.
     */
    public void setDelay(int delay) {
      this.delay = delay;
    }    

    public abstract void execute();
    
    /**
     * A task still pending is not cancelled here, so start twice runs execute twice. Use restart
     * to replace it.
     */
    public synchronized void start() {
      purge();
      schedule(task = new TimerTask() {
            public void run() {
              Timer.this.execute();
              cancel();
            } 
        }, delay);
    }
    
    public synchronized void restart() {
      stop();
      start();
    }
    
    public synchronized void stop() {
      if (task != null) {
        task.cancel();
        task = null;
      }
    }
  }
}
