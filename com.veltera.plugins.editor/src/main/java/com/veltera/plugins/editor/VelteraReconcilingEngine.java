/*
 * Analyzes a COBOL source with the project's compiler and turns the result into a tree of
 * IsFragment nodes for the editor. reconcile builds the option array and resolves the source path,
 * then runs the analyzer, under the given class loader when there is one. It then handles one of
 * three shapes: a plain program, a class with factory and object parts, or a possible copybook,
 * for which no tree is returned. The load and add methods descend divisions, sections, paragraphs
 * and variables, creating children through createFragment. createFragment shifts lines by
 * positionShift and appends a document Position to the shared positions list. The outline flag
 * chooses between a detailed structure with a call list and a lighter tree of entry points and
 * service-bridge nodes; setProject should run before reconcile so the compiler matches the
 * project.
 */
package com.veltera.plugins.editor;

import com.veltera.interfaces.compiler.ICall;
import com.veltera.interfaces.compiler.ICobolMethod;
import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IConfigurationSection;
import com.veltera.interfaces.compiler.IDataDivision;
import com.veltera.interfaces.compiler.IDataDivisionExtension;
import com.veltera.interfaces.compiler.IDataDivisionExtension2;
import com.veltera.interfaces.compiler.IDataSection;
import com.veltera.interfaces.compiler.IEntry;
import com.veltera.interfaces.compiler.IEnvironmentDivision;
import com.veltera.interfaces.compiler.IError;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IFileDescriptor;
import com.veltera.interfaces.compiler.IFileDescriptorList;
import com.veltera.interfaces.compiler.IFileSection;
import com.veltera.interfaces.compiler.IIdentificationDivision;
import com.veltera.interfaces.compiler.IInputOutputSection;
import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;
import com.veltera.interfaces.compiler.IParagraph;
import com.veltera.interfaces.compiler.IParagraphExtension;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IPccExtension3;
import com.veltera.interfaces.compiler.IPreProcessor;
import com.veltera.interfaces.compiler.IProcedureDivision;
import com.veltera.interfaces.compiler.IRepository;
import com.veltera.interfaces.compiler.ISection;
import com.veltera.interfaces.compiler.ISelect;
import com.veltera.interfaces.compiler.ISelectList;
import com.veltera.interfaces.compiler.ISpecialNames;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.IVariableDeclaration;
import com.veltera.interfaces.compiler.IVariableDeclarationList;
import com.veltera.interfaces.compiler.IVariableDeclarationScreen;
import com.veltera.interfaces.compiler.IVariableName;
import com.veltera.interfaces.compiler.IVerb;
import com.veltera.interfaces.compiler.VerbNotifierExt;
import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.plugins.editor.util.CallFragment;
import com.veltera.plugins.editor.util.CopyFileName;
import com.veltera.plugins.editor.util.CopyFragment;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.ParagraphFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProgramFragment;
import com.veltera.plugins.editor.util.ProjectClassLoader;
import com.veltera.plugins.editor.util.ProjectFileFinder;
import com.veltera.plugins.editor.util.PropertyManager;
import com.veltera.plugins.editor.util.Service;
import com.veltera.plugins.editor.util.VarDecl;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;

/**
 * Each reconcile call overwrites pcc, errors, copyFileNames and format, and may replace fileFinder
 * and filename, so the getters report the state left by the last call and return null or 0 before
 * the first one.
 */
public class VelteraReconcilingEngine {
    /**
     * Source text consumed by the analyzer; in the copybook case reconcile replaces it with a
     * reader over the document text and closes that reader afterwards.
     */
    private Reader reader;
    /**
     * reconcile reads this while building the options and swaps it for the workspace file's
     * absolute location when a file is set; addVarAnnotation compares declaration file names
     * against its base name to tell main-file declarations from copybook ones.
     */
    private File filename;
    /**
     * Extra compiler options placed between the fixed leading option and the source path; null
     * means none.
     */
    private String compOpts[];
    private IPcc pcc;
    private IErrors errors;
    private CopyFileName copyFileNames[];
    /**
     * When non-null, installed as the thread context class loader only for the duration of the
     * analysis call.
     */
    private ClassLoader cLoader;
    private IDocument document;
    /**
     * Receives a Position for every fragment createFragment can map onto the document; a null list
     * makes the add throw inside createFragment's catch, which then falls back to a line-based
     * node.
     */
    private List<Position> positions;
    private int positionShift;
    private IFile file;
    /**
     * Built only when a workspace file is set; otherwise it stays null and the analyzer receives a
     * null finder.
     */
    private ProjectFileFinder fileFinder;
    /**
     * Editor format code chosen in reconcile from the first preprocessor's format;
     * addVarAnnotation uses it to adjust variable offsets.
     */
    private int format=0;
    /**
     * True builds the detailed outline with divisions, sections, variables, paragraphs and calls;
     * false builds the entry-point and service-bridge tree and collects service properties.
     */
    private boolean outline;
    private IProject project;
    /**
     * Filled only in non-outline mode: service defaults first, then the service properties
     * reported by the runtime while analysis runs.
     */
    private Properties serviceProps;
    /**
     * These three start as the factory's project-less instances; setProject replaces all of them.
     */
    private ICompiler compiler = Factory.getCompiler(null);
    private IRuntime runtime = Factory.getRuntime(null);
    private CompilerTokens tokNums = Factory.getCompilerTokens(null);
    
    /*
     * Create the VelteraReconcilingEngine instance.
     * 
     * @param input the source
     * @param pathZero the source file name
     * @param options the options for the veltera compiler
     * @param cLoader the classloader
     */
    public VelteraReconcilingEngine( Reader input , String pathZero , String options[] , 
                                ClassLoader cLoader , IDocument inputDoc , List<Position> positions , int positionShift ) {
    	// Delegates with outline set to true, so this form always produces the detailed outline.
    	this(input , pathZero , options , cLoader , inputDoc , positions , positionShift , true);
    }
    
    /*
     * Create the VelteraReconcilingEngine instance.
     * 
     * @param input the source
     * @param pathZero the source file name
     * @param compOpts the options for the veltera compiler
     * @param cLoader the classloader
     */
    public VelteraReconcilingEngine( Reader input , String pathZero , String compOpts[] , 
                                ClassLoader cLoader , IDocument inputDoc , List<Position> positions , 
                                int positionShift , boolean outline ){
        // Only stores the arguments; no analysis happens until reconcile, which needs pathZero to
        // be non-null because it reads filename while building the options.
        this.outline = outline;
        reader = input;
        filename = pathZero != null ? new File( pathZero ) : null;
        this.compOpts = compOpts;
        this.cLoader = cLoader;
        document = inputDoc;
        this.positions = positions;
        this.positionShift = positionShift;
    }
    
	/**
	 * Return the IsFragment tree of a cobol file
	 */
	public static IsFragment getProgramTree(IFile file) throws Exception {
		// The stream is opened here and closed in the finally block whatever reconcile does; close
		// failures are ignored so they cannot replace the analysis result or its exception.
		InputStream is = null;
		try {
			is = file.getContents();
			String mode = PluginUtilities.getCurrentSettingMode(file
					.getProject());
			Reader reader = new InputStreamReader(is);
			String fileName = file.getName();
			String options[] = PluginUtilities.getSyntaxCheckingOptions(file,
					null, null, Factory.getCompiler(file.getProject()));
			// The project's current setting mode selects the class loader that is active during
			// the analysis.
			ProjectClassLoader cLoader = PluginUtilities
					.getClassLoader(file.getProject(), mode);
			// No document and no positions list are passed, so fragments stay line-based; outline
			// false gives the entry-point and service-bridge tree, and because setFile is never
			// called, no file finder is built and only the bare file name is used.
			VelteraReconcilingEngine cte = new VelteraReconcilingEngine(
					reader, fileName, options, cLoader, null, null, 0, false);
			// Must run before reconcile so that the compiler, runtime and token numbers come from
			// the file's project.
			cte.setProject(file.getProject());
			return cte.reconcile();

		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
		}
	}
    
    /**
     * Also rebinds the project-specific compiler, runtime and tokens through setProject; a null
     * file leaves the project unchanged.
     */
    public void setFile( IFile file ){
        this.file = file;
        if( this.file != null )
            setProject(this.file.getProject());
    }

    public IFile getFile() {
        return file;
    }
    
    /**
     * Returns 0 until reconcile has classified the source format.
     */
    public int getFormat() {
        return format;
    }
    
    public ProjectFileFinder getFileFinder() {
        return fileFinder;
    }
    
    /**
     * Null in outline mode and before reconcile.
     */
    public Properties getServiceProperties() {
        return serviceProps;
    }
    /**
     * Analyze the cobol source and return the analyzed data to an object of the tree structure ProgramFragment.
     *  
     * @return the analyzed data 
     * @throws Exception
     */
    public ProgramFragment reconcile() throws Exception {
        // In non-outline mode the defaults seed serviceProps, so property events during analysis
        // only override them.
        Service service = new Service(runtime, compiler);
        if (!outline) {
            serviceProps = new Properties();
            service.initializeDefaults(serviceProps);
        } else {
            serviceProps = null;
        }
        PropertyChangeListener listener = null;
        /* options array */
        int dim = 2;
        // The option array is "-jj", then every compOpts entry, then the source path; for example
        // compOpts {"-a","-b"} with path src/p.cbl gives dim 4 and {"-jj","-a","-b","src/p.cbl"}.
        if( compOpts != null )
            dim += compOpts.length;
        String options[] = new String[ dim ];
        int i = 0;
        options[i++] = "-jj" ;
        if( compOpts != null )
            for( int j = 0 ; j < compOpts.length ; j++ )
                options[i++] = compOpts[j];
        // filename must be non-null at this point.
        options[i++] = filename.getPath();
        /* option list for code analyser */
        IOptionListForCodeAnalyzer options2 = compiler.newOptionListForCodeAnalyzer( options );
        // The lambda needs effectively final captures, and the one-element array lets the listener
        // refer to itself so it can unregister itself.
        final IOptionListForCodeAnalyzer ol = options2; // For lambda expression
        final PropertyChangeListener array[] = new PropertyChangeListener[1]; // For lambda expression
        if (!outline) {
            // While analysis runs, each runtime property event whose name the service recognizes
            // is copied into serviceProps; once the option list reports its properties restored,
            // the listener removes itself and later events no longer change serviceProps.
            array[0] = (PropertyChangeEvent e) -> {
                if (ol.isPropertiesRestored()) {
                    runtime.removePropertyChangeListener(array[0]);
                } else if (service.isProperty(e.getPropertyName())) {
                    PropertyManager.setProperty(serviceProps, e.getPropertyName(), (String) e.getNewValue());
                }
            };
            runtime.addPropertyChangeListener(array[0]);
        }
        // resolve the source path (-sp=) from the options or from the persistent properties
        String sourcePath = options2.getOption( "-sp=" );
        // With a file set, persistent properties replace the -sp= option: first the file's own
        // value for its setting mode, then the project's value for that mode, or the project's
        // value for the project's mode when the file has none.
        if (file != null) {
            String currentSettingMode = PluginUtilities.getCurrentSettingMode(file);
            if (currentSettingMode != null) {
                sourcePath = PluginUtilities.getPersistentProperty(file, currentSettingMode, "-sp=", true);
                if (sourcePath == null)
                    sourcePath = PluginUtilities.getPersistentProperty(file.getProject(), currentSettingMode, "-sp=", true);
            } else
                sourcePath = PluginUtilities.getPersistentProperty(file.getProject(), PluginUtilities.getCurrentSettingMode(file.getProject()), "-sp=", true);
            // A non-empty source path gets the file's parent folder appended; for example "copy"
            // for a file in folder src becomes "copy" plus the path separator plus "src", and a
            // file at the project root appends "/".
            if (sourcePath != null && sourcePath.length() > 0) {
            String fileLoc = file.getParent().getProjectRelativePath().toOSString();
            if (fileLoc.length() == 0)
                fileLoc = "/";
            sourcePath += File.pathSeparator + fileLoc;
            }
            // The finder gets the resolved source path and the value of the -ce= option.
            fileFinder = new ProjectFileFinder(file.getProject(), sourcePath, options2.getOption("-ce="));
        }
        // From here on filename is the file's absolute local location, which the analyzer, the
        // copybook pass and the matching in addVarAnnotation all use.
        if (file != null)
            filename = file.getLocation().toFile();
        /* parser */
        errors = compiler.newErrorsForCodeAnalyzer(true);
        // Keeps first-seen order for the outline call list; a later CALL to the same uppercased
        // name replaces the stored ICall but keeps the original place in the order, so that name's
        // node points at the later call.
        Map<String, ICall> callList = new LinkedHashMap<>();
        VerbNotifierExt vn = null;
        // Only outline mode installs a verb notifier, and the notifier records CALL statements
        // only.
        if (outline)
            vn = new VerbNotifierExt() {

                @Override
                public boolean foundVerb(IToken thisverb, IToken nextverb, IToken cdverb) {
                    return true;
                }

                @Override
                public boolean foundVerb(IVerb verb) {
                    if (verb instanceof ICall) {
                        ICall call = (ICall) verb;
                        String callName;
                        if (call.getNameToken() != null) {
                            callName = call.getNameToken().getWord();
                            // A literal name drops its first and last characters and is
                            // uppercased, so "myprog" in quotes becomes MYPROG; a call through a
                            // variable uses the variable name uppercased.
                            callName = callName.substring(1, callName.length() - 1);
                            callName = callName.toUpperCase();
                        } else
                            callName = call.getNameVar().getName().toUpperCase();
                        callList.put(callName, call);
                    }
                    return false;
                }
            };
        IPcc pcc;
        /* analyse and verify the source */
        try {
        // The context loader is swapped only around the analysis call and restored in the inner
        // finally, even when the analysis throws.
        if( cLoader != null ) {
            Thread thisThread = Thread.currentThread();
            ClassLoader saveLoader = thisThread.getContextClassLoader();
            try {
            thisThread.setContextClassLoader( cLoader );                    
            pcc = PluginUtilities.pccAnalyze( filename.getPath() , options2 , sourcePath , errors , reader , 
                                                project , null , vn, fileFinder );
            } finally {
            thisThread.setContextClassLoader( saveLoader );
            }
        }
        else {
            pcc = PluginUtilities.pccAnalyze( filename.getPath() , options2 , sourcePath , errors , reader , 
                                                project , null , vn, fileFinder );
        }
        } finally {
        // Removal here runs in every non-outline case, whether or not the listener already removed
        // itself, so the listener never outlives this call.
        if (!outline)
            runtime.removePropertyChangeListener(array[0]);
        }
        // A null analysis result stops here with no tree, and the pcc field keeps the value from
        // any earlier call.
        if( pcc == null )
            return null;
        
        this.pcc = pcc;

        // Maps the first preprocessor's format code to the editor's code: 1, 2 and 3 keep their
        // values, 4 becomes 5, 5 becomes 6, and any other value becomes 0.
        switch (pcc.getTokenManager().getAllPreProcessors().get(0).getFormat()) {
        case 1:
            format = 1;
            break;
        case 2:
            format = 2;
            break;
        case 3:
            format = 3;
            break;
        case 4:
            format = 5;
            break;
        case 5:
            format = 6;
            break;
        default:
            format = 0;
            break;
        }
        
        
        // An empty class name falls back to one derived from the source path, and only its last
        // path component names the root fragment.
        String className = pcc.getClassName();
        if( className == null || className.length() == 0 )
            className = PluginUtilities.getVelteraClassName( filename.getPath() );
        ProgramFragment programFragment = new ProgramFragment( new File( className ).getName() );
        // Must be set before addCopyBookListItems and addVarAnnotation, which both read
        // copyFileNames.
        copyFileNames = PluginUtilities.getCopyFileNames( pcc.getCopyFilesNames() );
        // A plain program is handled first; a class with factory or object parts comes next;
        // anything else is treated as a possible copybook.
        if( pcc.getCobolProgram() != null ) {
            // Outline mode walks the whole program with -1 as the last line, so the procedure
            // division runs to the document's last line when a document exists.
            if (outline)
                addProgramPartInternalAnnotations( pcc.getCobolProgram() , programFragment , -1 );
            else {
                addEntryPointsAnnotations(pcc.getCobolProgram(), programFragment);
                // The service-bridge subtree is built only when this boolean property is set; SOAP
                // is the default type, REST replaces it, and any other value keeps SOAP without a
                // suffix on the label.
                if (service.getBooleanProperty(serviceProps, "veltera.compiler.servicebridge")) {
                    String label = IsresourceBundle.getString("service_bridge_lbl");
                    int type = IsFragment.SERVICE_SOAP_PROCEDURE;
                    String bridgeType = service.getProperty(serviceProps, "veltera.compiler.servicebridge.type");
                    if ("REST".equalsIgnoreCase(bridgeType)) {
                        label += " (REST)";
                        type = IsFragment.SERVICE_REST_PROCEDURE;
                    } else if ("SOAP".equalsIgnoreCase(bridgeType)) {
                        label += " (SOAP)";
                    }
                    // The bridge node has an empty Position at offset 0 and takes the program's
                    // file name.
                    IsFragment serviceBridge = new IsFragment(programFragment, IsFragment.SERVICE, label, new Position(0,0), 0);
                    serviceBridge.setFilename( programFragment.getFilename() );
                    IProcedureDivision procdiv = pcc.getCobolProgram().getProcedureDivision();
                    if (procdiv != null) {
                        // The procedure node sits on the first line of the procedure division and
                        // is named by the declared operation, or by the program name when none is
                        // declared.
                        int line = procdiv.getFirstToken().getFLN()-1;
                        String name = procdiv.getServiceBridgeOperation();
                        if (name != null && name.length() > 0) {
                            if (name.startsWith("\"") || name.startsWith("'")) {
                                // Once the name starts with a quote, one character is cut from
                                // each end; for example 'getData' in single quotes becomes
                                // getData.
                                name = name.substring(1, name.length() - 1);
                            }
                        } else {
                            name = programFragment.getName();
                        }
                        IsFragment f = new IsFragment(serviceBridge, type, name, line, line, procdiv.getFirstToken().getFileIndex());
                        f.setFilename(procdiv.getFirstToken().getFileName());
                    }
                    // Entry points take the entry-point type that matches the chosen procedure
                    // type.
                    if (type == IsFragment.SERVICE_SOAP_PROCEDURE) {
                        type = IsFragment.SERVICE_SOAP_ENTRY_POINT;
                    } else {
                        type = IsFragment.SERVICE_REST_ENTRY_POINT;
                    }
                    addServiceEntryPointsAnnotations(pcc.getCobolProgram(), serviceBridge, type);
                }
            }
            addCopyBookListItems( programFragment );
            if (outline)
                addCallListItems( programFragment , callList );
        }
        else if( pcc.getFactoryPart() != null || pcc.getObjectPart() != null ) {
            // The class environment division is loaded only in outline mode; with IPccExtension3
            // the identification division supplies the class id and name, which head the
            // repository node.
            if( outline ) {
                if( pcc instanceof IPccExtension3 ) {
                    IIdentificationDivision idDivision = ((IPccExtension3)pcc).getIdentificationDivision(); 
                    loadEnvironmentDivision( pcc , programFragment ,
                                             idDivision.getClassId() , idDivision.getClassName() );
                }
                else
                    loadEnvironmentDivision( pcc , programFragment , null , null );
            }
            // The root is retyped as a class before the factory and object parts are attached
            // beneath it.
            programFragment.setType( IsFragment.CLASS );
            if( pcc.getFactoryPart() != null ) {
                addProgramPartAnnotations( pcc.getFactoryPart() , pcc.getFactoryPart().getAllMethods() , 
                                           programFragment , IsFragment.FACTORY_PART );
            }
            if( pcc.getObjectPart() != null ) {
                addProgramPartAnnotations( pcc.getObjectPart() , pcc.getObjectPart().getAllMethods() 
                                           , programFragment , IsFragment.OBJECT_PART );
            }
            addCopyBookListItems( programFragment );
            if (outline)
                addCallListItems( programFragment , callList );
        }
        else {
            // Reached when there is neither a program nor class parts; when a document and file
            // are present and error number 86 is among the messages, a preprocessor-only pass
            // collects the copy files.
            if( document != null && file != null && mayBeCopyBook( pcc ) ) {
                /* analyse the copybook */
                IPreProcessor preProc = compiler.newPreProcessor( filename.getPath() , null , options2 , compiler.newErrorsForCodeAnalyzer(true) , fileFinder );
                PrintStream savedErr = System.err;
                // System.err goes to a discarding stream during the pass and is restored in the
                // finally block.
                System.setErr( new PrintStream( PluginUtilities.dummyOutputStream ) );
                // The analysis already consumed the original reader, so a fresh reader over the
                // document text is used and closed afterwards.
                reader = getNewReader();
                try {
                    preProc.start( reader , null , false, null );
                    // getLine is called until it returns a negative value, which runs the
                    // preprocessor through the whole text and builds its tree of copy children.
                    for( ;; ) {
                        if( preProc.getLine( null ) < 0 )
                            break;
                    }
                    /* get the list of copy files */
                    copyFileNames = getCopyFileNames( preProc );
                }
                finally {
                    System.setErr( savedErr );
                    reader.close();
                }
            }
            // copyFileNames may have been updated above, but the caller still gets null because no
            // fragment tree applies.
            return null;
        }
        return programFragment;
    }
    
    /**
     * Adds an "Entry points" list node on the first entry's line, with one child per entry named
     * by its name token without its first and last characters; nothing is added when there are no
     * entries, and all nodes are line-based.
     */
    private void addEntryPointsAnnotations( IPcc pcc , IsFragment parentSynNode ) {
        IEntry entries[] = pcc.getEntryPoints();
        if( entries.length > 0 ) {
            IToken name = entries[0].getNameToken();
            IsFragment entriesPointSynNode = 
            new IsFragment( parentSynNode , IsFragment.ENTRY_POINT_LIST , "Entry points" , name.getFLN()-1 , name.getFLN()-1 , name.getFileIndex() );
            entriesPointSynNode.setFilename( name.getFileName() );
            for( IEntry entry : entries ) {
                name = entry.getNameToken();
                IsFragment sn = 
                new IsFragment( entriesPointSynNode , IsFragment.ENTRY_POINT , name.getWord().substring( 1 , name.getWord().length()-1 ) , 
                                name.getFLN()-1 , name.getFLN()-1 , name.getFileIndex() );
                sn.setFilename( name.getFileName() );
            }
        }
    }
    
    /**
     * Adds one node per entry directly under the given parent, named by the entry's declared
     * service operation with quotes removed, or by the entry name when no operation is declared;
     * no list node is created here.
     */
    private void addServiceEntryPointsAnnotations( IPcc pcc , IsFragment parentSynNode , int type) {
        IEntry entries[] = pcc.getEntryPoints();
        if( entries.length > 0 ) {
            for( IEntry entry : entries ) {
                IToken name = entry.getNameToken();
                String entryName = name.getWord().substring( 1 , name.getWord().length()-1 );
                String entryServiceName = entry.getServiceBridgeOperation();
                if (entryServiceName != null && entryServiceName.length() > 0) {
                    if (entryServiceName.startsWith("\"") || entryServiceName.startsWith("'")) {
                        entryServiceName = entryServiceName.substring(1, entryServiceName.length() - 1);
                    }
                } else {
                    entryServiceName = entryName;
                }
                IsFragment sn = 
                        new IsFragment( parentSynNode , type , entryServiceName , 
                                        name.getFLN()-1 , name.getFLN()-1 , name.getFileIndex() );
                sn.setFilename( name.getFileName() );
            }
        }
    }
    /*
     * @return a new Reader instance starting to read from the beginning of the document 
     */
    private Reader getNewReader(){
        // Reads the whole current document text, so the second pass starts from the beginning.
        String text = document.get();
        return new StringReader( text );
    }

    /**
     * True when any collected message has error number 86; every message is scanned, and an empty
     * list gives false.
     */
    private boolean mayBeCopyBook( IPcc pcc ) {
        Vector v = pcc.getErrors().getAllMessages();
        for( int i = 0 ; i < v.size() ; i++ )
            if( ((IError)v.elementAt(i)).getErrorNumber() == 86 )
                return true;
        return false;
    }
    
    /**
     * The root preprocessor itself is not recorded, only its descendants in depth-first pre-order,
     * so a nested copy follows the copy that includes it.
     */
    private CopyFileName[] getCopyFileNames( IPreProcessor rootFile ) {
        Vector v = new Vector();
        for( Enumeration e = rootFile.getChildren().elements() ; e.hasMoreElements() ; ) 
            getCopyFilesRecur( (IPreProcessor) e.nextElement() , v );
        CopyFileName copyFileNames[] = new CopyFileName[ v.size() ];
        v.toArray( copyFileNames );
        return copyFileNames;
    }
    
    private void getCopyFilesRecur( IPreProcessor preProc , Vector v ) {
        // Each entry holds the including file, the line of the copy statement in that file and the
        // copied file's name.
        v.addElement( new CopyFileName( preProc.getParent().getFileName() , preProc.getCopyLineNumber() , 
                                        preProc.getFileName() ) );
        for( Enumeration e = preProc.getChildren().elements() ; e.hasMoreElements() ; ) 
            getCopyFilesRecur( (IPreProcessor) e.nextElement() , v );
    }

    /**
     * Creates one FILE_DESCRIPTOR node per FD and loads its record description beneath it; all FDs
     * share one copybook stack and one current-file holder.
     */
    private void loadVariables( IsFragment parentSynNode , IFileDescriptorList fds , int lastLine ) {
        Stack copyFiles = new Stack(); // stack of IsFragment
        File cf[] = new File[] { filename }; // for the current file name
        for( IFileDescriptor fd = fds.getFirst() ; fd != null ; fd = fds.getNext() ) {
            int fln;
            int end;
            fln = fd.getNameToken().getFLN()-1;
            // Peeks at the next descriptor and steps back with getPrevious so the loop's own
            // getNext still lands on it; the current FD ends on that next FD's line.
            IFileDescriptor fdn = fds.getNext();
            if( fdn != null ) {
                end = fdn.getNameToken().getFLN()-1;
                fds.getPrevious();
            }
            else { // this is the last file descriptor so we can use the last token of the whole file section
                // The last FD ends at the file section's last line when that is known, otherwise
                // on its own line when there is no document, otherwise at the document's last
                // line.
                if( lastLine >= 0 )
                    end = lastLine;
                else if( document == null )
                    end = fln;
                else
                    end = document.getNumberOfLines() -1;
            }
            loadVariables( createFragment( parentSynNode , fd.getNameToken().getOriginalWord() , IsFragment.FILE_DESCRIPTOR , fln , end , fd.getNameToken().getFileName(), fd.getNameToken().getFileIndex() ) , 
                           fd.getRecordDescription(),
                           copyFiles,cf );
        }
    }
    
    /**
     * Walks one level of declarations in list order and recurses into each one's children, so
     * every node sits under its group item; copyFiles and cf are passed down so copybook grouping
     * carries across levels.
     */
    private void loadVariables( IsFragment parentSynNode , 
                                IVariableDeclarationList varDeclList ,
                                Stack copyFiles , File cf[] ) {
        for( IVariableDeclaration varDecl = varDeclList.getFirst() ; varDecl != null ; varDecl = varDeclList.getNext() ) {
            IsFragment vdSynNode = 
            addVarAnnotation( parentSynNode , 
                              varDecl.getNameToken().getFLN()-1 , varDecl.getNameToken().getFileIndex() , varDecl , 
                              copyFiles , cf );
            IVariableDeclarationList chlds;
            // Recursion happens only when the children list has a first element, so elementary
            // items get no empty subtree.
            if( (chlds = varDecl.getChildren()).getFirst() != null ) {
                loadVariables( vdSynNode , chlds , copyFiles , cf );
            }
        }
    }

    private IsFragment addProgramPartAnnotations( IPcc pcc , ICobolMethod methods[] , IsFragment parentSynNode ,
                                                  int type ) {
        /* add the main synode */
        String name = type == IsFragment.FACTORY_PART ? "Factory" : "Object";
        IsFragment programPartSynNode = null;
        IToken lastTok;
        if( (lastTok = pcc.getLastToken()) != null ) {
            programPartSynNode = 
            createFragment( parentSynNode , name , type , pcc.getFirstToken().getFLN()-1 , 
                            lastTok.getFLN() , pcc.getFirstToken().getFileName(), 0 );
        }        
        // The part's data division is loaded only in outline mode.
        if( outline ) {
            loadDataDivision( pcc, programPartSynNode );
        }
        IsFragment methodSynNodes[] = new IsFragment[ methods.length ];
        for( int i = 0 ; i < methods.length ; i++ ) {
            IToken firstTok = methods[i].getFirstToken();
            lastTok = null;
            methodSynNodes[i] = null;
            // A method without a last token gets no method node; in outline mode its contents are
            // still loaded, with -1 as the last line and a null parent.
            if( (lastTok = methods[i].getLastToken()) != null ) {
                methodSynNodes[i] = 
                createFragment( programPartSynNode , methods[i].getMethodName() , IsFragment.METHOD_PART ,  
                                firstTok.getFLN()-1 , lastTok.getFLN() , firstTok.getFileName(), firstTok.getFileIndex() );
            }            
            if( outline ) {
                // Consider even the case when there's no end method
                addProgramPartInternalAnnotations( methods[i] , methodSynNodes[i] , 
                                                   lastTok != null ? lastTok.getFLN()-1 : -1 );
            }
        }
        return programPartSynNode;
    }

    private void addCopyBookListItems( ProgramFragment programFragment ) {

        // In outline mode the list node has no parent and is attached as additional info, outside
        // the structural tree; otherwise it is a child of the root. Each copy child sits on its
        // copy statement's line, uses file index -1 and takes the including file as its file name.
        if( copyFileNames.length > 0 ) {
            /* create item node for copy books */
            IsFragment synNode = 
            new IsFragment( outline ? null : programFragment , IsFragment.COPY_BOOK_LIST , IsresourceBundle.getString("list_of_copy_lbl") , 0 , 0 , 0 );
            if (outline)
                programFragment.addAdditionalInfo(synNode);
            synNode.setFilename( filename.getPath() );
            for( int i = 0 ; i < copyFileNames.length ; i++ ) {
                /* create the node for each copy */
                CopyFragment cfsn = new CopyFragment( synNode , new File( copyFileNames[i].getCopy() ).getName() , 
                                                      copyFileNames[i].getLineNumber()-1 , copyFileNames[i].getLineNumber()-1 , -1 , copyFileNames[i].getCopy() );
                cfsn.setFilename( copyFileNames[i].getParentFile() );
            }
        }
    }

    private void addCallListItems( ProgramFragment programFragment , Map<String, ICall> callList ) {
        // Nothing is added for an empty map; otherwise one CallFragment per distinct name is
        // created, in first-seen order, under a list attached to the root as additional info.
        if (!callList.isEmpty()) {
            IsFragment synNode = new IsFragment( null , IsFragment.CALL_LIST , IsresourceBundle.getString("list_of_call_lbl") , 0 , 0 , 0 );
            programFragment.addAdditionalInfo(synNode);
            synNode.setFilename( filename.getPath() );
            for (String callName : callList.keySet()) {
                ICall call = callList.get(callName);
                /* create the node for each call */
                int type;
                // A literal call gets 1 when a class with that name loads from com.veltera.lib or
                // com.veltera.lib_n, and 0 otherwise. A call through a variable gets 2. Throwable
                // is caught, so any loading failure counts as not found.
                if (call.getNameToken() != null) {
                    try {
                        Factory.loadClass(project, "com.veltera.lib." + callName, false);
                        type = CallFragment.LIBRARY_ROUTINE;
                    } catch (Throwable e) {
                        try {
                            Factory.loadClass(project, "com.veltera.lib_n." + callName, false);
                            type = CallFragment.LIBRARY_ROUTINE;
                        } catch (Throwable e1) {
                            type = CallFragment.PROGRAM;
                        }
                    }
                } else {
                    type = CallFragment.VARIABLE_NAME;
                }
                // The node sits on the CALL keyword's line and file, taken from the last ICall
                // stored for that name.
                CallFragment cfsn = new CallFragment( synNode , callName , 
                        call.getKeyWord().getFLN()-1 , call.getKeyWord().getFLN()-1 , call.getKeyWord().getFileIndex() , callName , type);
                cfsn.setFilename( call.getKeyWord().getFileName() );
            }
        }
    }

    private void loadEnvironmentDivision( IPcc pcc , IsFragment parentSynNode , 
                                          IToken classId , String justVar ) {
        IEnvironmentDivision envDivision;
        if( (envDivision = pcc.getEnvironmentDivision()) != null ) {
            int lastLine = -1;
            if( pcc.getDataDivision() != null )
                lastLine = pcc.getDataDivision().getFirstToken().getFLN()-1;
            else if( pcc.getFactoryPart() != null || pcc.getObjectPart() != null ) {
                lastLine = Math.min( pcc.getFactoryPart() != null ? pcc.getFactoryPart().getFirstToken().getFLN()-1 : Integer.MAX_VALUE , 
                                     pcc.getObjectPart() != null ? pcc.getObjectPart().getFirstToken().getFLN()-1 : Integer.MAX_VALUE );
            }
            else if( pcc.getProcedureDivision() != null )
                lastLine = pcc.getProcedureDivision().getFirstToken().getFLN()-1;
            else if( document != null )
                lastLine = document.getNumberOfLines() -1;
            IsFragment divisionSynNode;
            // When the division's first token has the DIVISION token number, the node spans to the
            // computed end; otherwise it is a single-line node created without a Position.
            if( envDivision.getFirstToken().getToknum() == tokNums.DIVISION ) {
                divisionSynNode = 
                createFragment( parentSynNode , "Environment Division" , IsFragment.ENVIRONMENT_DIV , 
                                envDivision.getFirstToken().getFLN()-1 , lastLine , envDivision.getFirstToken().getFileName(), envDivision.getFirstToken().getFileIndex() );
            }
            else {
                divisionSynNode = 
                createFragment( parentSynNode , "Environment Division" , IsFragment.ENVIRONMENT_DIV , 
                                envDivision.getFirstToken().getFLN()-1 , envDivision.getFirstToken().getFLN()-1 , envDivision.getFirstToken().getFileName(), false, envDivision.getFirstToken().getFileIndex() );
            }
            // Both sections receive the division end, so their last child can stop there.
            loadConfigurationSection( envDivision , divisionSynNode , lastLine , classId , justVar );
            loadInputOutputSection( envDivision , divisionSynNode , lastLine );
        }
    }
    
    private void loadConfigurationSection( IEnvironmentDivision envDivision , 
                                           IsFragment parentSynNode , int lastLine , 
                                           IToken classId , String justVar ) {
        IConfigurationSection configSect;
        // The configuration section ends where the input-output section starts, or at the division
        // end.
        if( (configSect = envDivision.getConfigurationSection()) != null ) {
            int line = 0;
            if( envDivision.getInputOutputSection() != null )
                line = envDivision.getInputOutputSection().getFirstToken().getFLN()-1;
            else
                line = lastLine;
            IsFragment configSectSynNode = 
            createFragment( parentSynNode , "Configuration Section" , IsFragment.CONFIGURATION_SECTION , 
                            configSect.getFirstToken().getFLN()-1 , line , configSect.getFirstToken().getFileName(), configSect.getFirstToken().getFileIndex() );
            // Special-names and repository both receive the section end line as their fallback
            // end.
            loadSpecialNames( configSect , configSectSynNode , line );
            loadRepository( configSect , configSectSynNode , line , classId , justVar );
        }
    }

    private void loadInputOutputSection( IEnvironmentDivision envDivision , 
                                         IsFragment parentSynNode , int lastLine ) {
        IInputOutputSection ioSect;
        if( (ioSect = envDivision.getInputOutputSection()) != null ) {
            IsFragment ioSectSynNode = 
            createFragment( parentSynNode , "Input-Output Section" , IsFragment.INPUT_OUTPUT_SECTION , 
                            ioSect.getFirstToken().getFLN()-1 , lastLine , ioSect.getFirstToken().getFileName(), ioSect.getFirstToken().getFileIndex() );
            // File control and its selects use the section's end line as their own end.
            loadFileControl( ioSect , ioSectSynNode , lastLine );
        }
    }
    
    private void loadFileControl( IInputOutputSection ioSect , 
                                  IsFragment parentSynNode , int lastLine ) {
        IToken first;
        if( (first = ioSect.getFileControlFirstToken()) != null ) {
            IsFragment fileConSynNode = 
            createFragment( parentSynNode , "File Control" , IsFragment.FILE_CONTROL , 
                            first.getFLN()-1 , lastLine , first.getFileName(), first.getFileIndex() );
            ISelectList slist = ioSect.getSelectList();
            int line = 0;
            // Each SELECT ends on the next SELECT keyword's line; peeking with getNext and
            // stepping back with getPrevious leaves the loop cursor in place, and the last SELECT
            // ends at lastLine.
            for( ISelect select = slist.getFirst() ; select != null ; select = slist.getNext() ) {
                ISelect next;
                if( (next = slist.getNext()) != null ) {
                    line = next.getKeyWord().getFLN()-1;
                    slist.getPrevious();
                }
                else
                    line = lastLine;
                createFragment( fileConSynNode , "Select " + select.getFileName().getOriginalWord() , IsFragment.SELECT , 
                                select.getKeyWord().getFLN()-1 , line , select.getKeyWord().getFileName(), select.getKeyWord().getFileIndex() );
            }
        }
    }

    private void loadSpecialNames( IConfigurationSection configSect , 
                                   IsFragment parentSynNode , int lastLine ) {
        ISpecialNames specNames;
        if( (specNames = configSect.getSpecialNames()) != null ) {
            int line = 0;
            // Special-names ends where the repository starts, otherwise at the configuration
            // section end.
            if( configSect.getRepository() != null ) {
                line = configSect.getRepository().getFirstToken().getFLN()-1;
            }
            else
                line = lastLine;
            createFragment( parentSynNode , "Special-Names" , IsFragment.SPECIAL_NAMES , 
                            specNames.getFirstToken().getFLN()-1 , line , specNames.getFirstToken().getFileName(), specNames.getFirstToken().getFileIndex() );
        }
    }

    private void loadRepository( IConfigurationSection configSect , 
                                 IsFragment parentSynNode , int lastLine ,
                                 IToken classId , String justVar ) {
        IRepository repos;
        if( (repos = configSect.getRepository()) != null ) {
            IsFragment reposSynNode = 
            createFragment( parentSynNode , "Repository" , IsFragment.REPOSITORY , 
                            repos.getFirstToken().getFLN()-1 , lastLine , repos.getFirstToken().getFileName(), repos.getFirstToken().getFileIndex() );
            // For a class, its own class id comes first, with its class name as the type; every
            // repository class follows with its declared type name.
            if( classId != null )
                VarDecl.getClassVarDecl( reposSynNode , classId.getOriginalWord() , justVar , classId.getFLN()-1 , classId.getFileName(),classId.getFileIndex() );
            IVariableDeclarationList classList = repos.getAllClasses();
            for( IVariableDeclaration vd = classList.getFirst() ; vd != null ; vd = classList.getNext() ) {
                VarDecl.getClassVarDecl( reposSynNode , vd.getNameToken().getOriginalWord() , vd.getTypeName() , 
                                         vd.getNameToken().getFLN()-1 , vd.getNameToken().getFileName(), vd.getNameToken().getFileIndex() );
            }
        }
    }

    /**
     * Environment, data and procedure divisions are added in source order. A lastLine of -1 means
     * there is no end line, and it is replaced by the document's last line when a document exists.
     */
    private void addProgramPartInternalAnnotations( IPcc programPart , IsFragment mainSynNode , int lastLine ) {
        loadEnvironmentDivision( programPart , mainSynNode , 
                                 null , null );
        loadDataDivision( programPart , mainSynNode );
        IProcedureDivision procedureDivision;
        if( (procedureDivision = programPart.getProcedureDivision()) != null ) {  
            if( lastLine == -1 && document != null )
                lastLine = document.getNumberOfLines()-1;
            IsFragment procedureDivSynNode = 
            createFragment( mainSynNode , "Procedure Division" , IsFragment.PROCEDURE_DIVISION , 
                            procedureDivision.getFirstToken().getFLN()-1 , lastLine , procedureDivision.getFirstToken().getFileName(), procedureDivision.getFirstToken().getFileIndex() );
            addEntryPointsAnnotations( programPart , procedureDivSynNode );
            // Declaratives run from their start line to the END DECLARATIVES line inclusive, and
            // their paragraphs stop on the line before that end.
            if( procedureDivision.getDeclarativesStart() != null ) {
                IsFragment declarativesSynNode = 
                createFragment( procedureDivSynNode , "Declaratives" , IsFragment.DECLARATIVES , 
                                procedureDivision.getDeclarativesStart().getFLN()-1 , procedureDivision.getDeclarativesEnd().getFLN() , 
                                procedureDivision.getDeclarativesStart().getFileName(), procedureDivision.getDeclarativesStart().getFileIndex() );
                loadParagraphs( procedureDivision.getParagraphs(true) , declarativesSynNode , 
                                procedureDivision.getDeclarativesEnd().getFLN()-1 , procedureDivision.getFirstToken().getFileName() );
            }
            // Main paragraphs end at the part's last token line, else at the document's line
            // count, which createFragment clamps to the document end, else at -1, which makes the
            // last paragraph single-line.
            IParagraph paragraphs[] = procedureDivision.getParagraphs( false );
            int pLastLine;
            if( programPart.getLastToken() != null )
                pLastLine = programPart.getLastToken().getFLN();
            else if( document != null )
                pLastLine = document.getNumberOfLines();
            else
                pLastLine = -1;
            loadParagraphs( paragraphs , procedureDivSynNode , 
                            pLastLine , procedureDivision.getFirstToken().getFileName() );
        }
    }

    private void loadParagraphs( IParagraph paragraphs[] , IsFragment parentSynNode ,
                                 int firstEndLine , String divisionFile ) {
        ParagraphFragment pSn[] = new ParagraphFragment[paragraphs.length];
        for( int i = 0 ; i < paragraphs.length ; i++ ) {
            IToken pName = paragraphs[i].getNameToken();
            int fln = pName.getFLN()-1;
            int end;
            String file = pName.getFileName();
            // File names are compared with ==, so a match needs both tokens to hold the same
            // String instance.
            if (file == divisionFile) {
                IParagraph next = getNextParSameFile( paragraphs , i+1 , file );
                if( next != null )
                    end = next.getNameToken().getFLN()-1;
                else
                    if( firstEndLine == -1 )
                        end = fln;
                    else
                        end = firstEndLine;
                // The cast holds because createFragment builds a ParagraphFragment for the
                // PARAGRAPH type in both of its branches.
                pSn[i] = (ParagraphFragment) createFragment( parentSynNode , pName.getOriginalWord() , IsFragment.PARAGRAPH , fln ,
                           end , pName.getFileName(), pName.getFileIndex() );
            } else {
                pSn[i] = (ParagraphFragment) createFragment( parentSynNode , pName.getOriginalWord() , IsFragment.PARAGRAPH , fln ,
                        fln , pName.getFileName(), false, pName.getFileIndex() );
            }
            if (paragraphs[i] instanceof IParagraphExtension) {
                ISection parentSection = ((IParagraphExtension)paragraphs[i]).getSection();
                if( parentSection != null )
                    pSn[i].setSectionName( parentSection.getName() );
            }
        }
    }
    
    /**
     * Each section ends on its last token's line minus one, or at -1 without a last token, which
     * createFragment extends to the document end. All sections share the cf holder; each section
     * gets its own copybook stack, except that the thread-local items added to working-storage
     * share its stack.
     */
    private void loadDataDivision( IPcc programPart , IsFragment parentSynNode ) {
        IDataDivision dataDivision = programPart.getDataDivision();
        IToken last;
        if( dataDivision != null ) {
            last = dataDivision.getLastToken();                
            IsFragment dataDivSynNode = 
            createFragment( parentSynNode , "Data Division" , IsFragment.DATA_DIVISION , 
                            dataDivision.getFirstToken().getFLN()-1 , last != null ? last.getFLN()-1 : -1 , dataDivision.getFirstToken().getFileName(), dataDivision.getFirstToken().getFileIndex() );
            IFileSection fileSection;
            if( (fileSection = dataDivision.getFileSection()) != null ) {
                IToken lastTok = fileSection.getLastToken();
                loadVariables( createFragment( dataDivSynNode , "File Section" , IsFragment.FILE_SECTION , 
                                               fileSection.getFirstToken().getFLN()-1 , lastTok != null ? lastTok.getFLN()-1 : -1 , 
                                               fileSection.getFirstToken().getFileName(), fileSection.getFirstToken().getFileIndex() ) ,
                               fileSection.getFileDescriptorList() , lastTok != null ? lastTok.getFLN()-1 : -1 );
            }
            // copyFiles stays null when there is no working-storage section.
            Stack copyFiles = null;
            File cf[] = new File[] { filename };
            IDataSection wss;
            IsFragment wssNode = null;
            if( (wss = dataDivision.getWorkingStorageSection()) != null ) {
                IToken lastTok = wss.getLastToken();
                copyFiles = new Stack();
                wssNode = 
                createFragment( dataDivSynNode , "Working-Storage Section" , IsFragment.WORKING_STORAGE_SECTION , 
                                wss.getFirstToken().getFLN()-1 , lastTok != null ? lastTok.getFLN()-1 : -1 , wss.getFirstToken().getFileName(), wss.getFirstToken().getFileIndex() );
                loadVariables( wssNode , 
                               wss.getVariableDeclarationList() , copyFiles,cf );
            }
            IDataSection tlss;
            tlss = null;
            if( dataDivision instanceof IDataDivisionExtension2 ) {
                tlss = ((IDataDivisionExtension2)dataDivision).getThreadLocalStorageSection();
            }
            // add thread-local elements to working storage section anyway
            if( tlss != null )
            {
                IVariableDeclarationList decls = tlss.getVariableDeclarationList();
                for( IVariableDeclaration varDecl = decls.getFirst() ; varDecl != null ; 
                     varDecl = decls.getNext() )
                {
                    // Only declarations accepted by Factory.isThreadLocal go under the
                    // working-storage node here; the thread-local section below skips exactly
                    // those, so each declaration lands in one of the two.
                    if( !Factory.isThreadLocal(varDecl) )
                        continue;
                    IsFragment vdSynNode = 
                    addVarAnnotation( wssNode , 
                                     varDecl.getNameToken().getFLN()-1 , varDecl.getNameToken().getFileIndex() , varDecl , 
                                     copyFiles , cf );
                    IVariableDeclarationList chlds;
                    if( (chlds = varDecl.getChildren()).getFirst() != null )
                        loadVariables( vdSynNode , chlds , copyFiles , cf );
                }
            }
            IDataSection lss = null;
            if( dataDivision instanceof IDataDivisionExtension ) {
                lss = ((IDataDivisionExtension)dataDivision).getLocalStorageSection();
            }
            if( lss != null ) {
            	IToken lastTok = lss.getLastToken();
            	Stack copyFiles2 = new Stack();
                loadVariables( createFragment( dataDivSynNode , "Local-Storage Section" , IsFragment.LOCAL_STORAGE_SECTION , 
                        lss.getFirstToken().getFLN()-1 , lastTok != null ? lastTok.getFLN()-1 : -1 , lss.getFirstToken().getFileName(),
                        lss.getFirstToken().getFileIndex() ) , lss.getVariableDeclarationList() , copyFiles2,cf );
                
            }
            if( tlss != null ) {
            	IToken lastTok = tlss.getLastToken();
            	Stack copyFiles2 = new Stack();
            	IsFragment tlssNode = 
                createFragment( dataDivSynNode , "Thread-Local-Storage Section" , IsFragment.THREAD_LOCAL_STORAGE_SECTION , 
                        tlss.getFirstToken().getFLN()-1 , lastTok != null ? lastTok.getFLN()-1 : -1 , tlss.getFirstToken().getFileName(),
                        tlss.getFirstToken().getFileIndex() );
                IVariableDeclarationList decls = tlss.getVariableDeclarationList();
                for( IVariableDeclaration varDecl = decls.getFirst() ; varDecl != null ; 
                	 varDecl = decls.getNext() )
                {
                	// This filter is the complement of the working-storage one: declarations
                	// accepted by Factory.isThreadLocal are already placed, so only the rest land
                	// here.
                	if( Factory.isThreadLocal(varDecl) )
                		continue;
                	IsFragment vdSynNode = 
                    addVarAnnotation( tlssNode , 
                                     varDecl.getNameToken().getFLN()-1 , varDecl.getNameToken().getFileIndex() , varDecl , 
                                     copyFiles2 , cf );
                    IVariableDeclarationList chlds;
                    if( (chlds = varDecl.getChildren()).getFirst() != null )
                        loadVariables( vdSynNode , chlds , copyFiles2 , cf );
                }
            }
            IDataSection lss2;
            if( (lss2 = dataDivision.getLinkageSection()) != null ) {
                IToken lastTok = lss2.getLastToken();
                Stack copyFiles2 = new Stack();
                loadVariables( createFragment( dataDivSynNode , "Linkage Section" , IsFragment.LINKAGE_SEC , 
                                               lss2.getFirstToken().getFLN()-1 , lastTok != null ? lastTok.getFLN()-1 : -1 , lss2.getFirstToken().getFileName(),  
                                               lss2.getFirstToken().getFileIndex()) ,
                               lss2.getVariableDeclarationList() , copyFiles2,cf );                
            }
            IDataSection ss;
            if( (ss = dataDivision.getScreenSection()) != null ) {
                IToken lastTok = ss.getLastToken();
                Stack copyFiles2 = new Stack();
                loadVariables( createFragment( dataDivSynNode , "Screen Section" , IsFragment.SCREEN_SECTION , 
                                               ss.getFirstToken().getFLN()-1 , lastTok != null ? lastTok.getFLN()-1 : -1 , ss.getFirstToken().getFileName() , 
                                               ss.getFirstToken().getFileIndex()) ,
                               ss.getVariableDeclarationList() , copyFiles2,cf );
                
            }
        }
    }
    
    /**
     * Returns the first paragraph at or after startIndex whose name token holds the same file
     * String reference, or null when none remains.
     */
    private static IParagraph getNextParSameFile( IParagraph paragraphs[] , int startIndex , String file ) {
        for( int i = startIndex ; i < paragraphs.length ; i++ )
            if( paragraphs[i].getNameToken().getFileName() == file )
                return paragraphs[i];
        return null;
    }

    /**
     * Creates the node for one declaration and chooses its parent: a declaration from a copybook
     * goes under a COPY_BOOK node that is created the first time that copybook is seen and kept on
     * the copyFiles stack, so later declarations from the same copybook reuse it. currFile is a
     * one-element holder that remembers the previous declaration's file across calls and
     * recursion.
     */
    private IsFragment addVarAnnotation( IsFragment parentSynNode ,
                                 int fln , int fileIndex , IVariableDeclaration varDecl ,
                                 Stack copyFiles , File currFile[] ) {
        VarDecl vSynNode;
        // Document line of the declaration; it is replaced by the copy statement's line when a new
        // copybook node is created.
        int actualStartLine = fln - positionShift;
        String paragraph = null;
        boolean filler = varDecl.isFiller();
        if( !filler ) {
	        // For a non-filler item with a positive getProg value, paragraph holds the ancestor
	        // names, skipping redefinitions, nearest first: an item in GROUP-B inside GROUP-A
	        // gives "GROUP-B - GROUP-A", and an item without ancestors gives an empty string.
	        if( varDecl.getProg() > 0 )
	            {
	                StringBuilder sb = new StringBuilder();
	                IVariableDeclaration parent = varDecl.getParentNoRedefines();
	                if( parent != null ) {
	                    sb.append( parent.getName() );
	                    parent = parent.getParentNoRedefines();
	                    for( ; parent != null ; parent = parent.getParentNoRedefines() ) {
	                        sb.append( " - " ).append( parent.getName() );
	                    }
	                }
	                paragraph = sb.toString();
	            }
        }
        String varName = varDecl.getNameToken().getOriginalWord();
        File file = new File( varDecl.getNameToken().getFileName() );
        int index = 0;
        // Back in the main file, the copybook stack is emptied so the next copybook declaration
        // starts a fresh node.
        if( file.getName().equals( filename.getName() ) ) {
            copyFiles.clear();
        } else if( file.getName().equals( currFile[0].getName() ) ) {
            // Same file as the previous declaration: when the given parent belongs to another
            // file, the innermost open copybook node becomes the parent instead.
            if( !new File( parentSynNode.getFilename() ).equals( file ) )
                if( !copyFiles.isEmpty() )
                    parentSynNode = (IsFragment)copyFiles.peek();
        }
        else { // var coming from copy file
            // A different copybook: the stack is searched from the innermost node outward for a
            // node whose file matches.
            for( index = copyFiles.size()-1; index >= 0 ; index-- )
                if( new File( ((IsFragment)copyFiles.elementAt(index)).getFilename() ).equals( file ) ) {
                    parentSynNode = (IsFragment)copyFiles.elementAt(index);
                    break;
                }
            // When the copybook is found, nodes above the match are popped so it is on top; when
            // it is not found, a new node is created below.
            if( index < 0 ) {
                /* look for the corresponding copy in the original file */
                CopyFileName copyName = null;
                // Copy statements are matched by base name only, and the first match wins; its
                // line and including file place the new node, otherwise the declaration's own line
                // and the main file are used.
                for( int i = 0 ; i < copyFileNames.length ; i++ )
                    if( new File( copyFileNames[i].getCopy() ).getName().equals( file.getName() ) ) {
                        copyName = copyFileNames[i];
                        break;
                    }
                String copyFile;
                if( copyName != null ) {
                    actualStartLine = copyName.getLineNumber()-1 - positionShift;
                    copyFile = copyName.getParentFile();
                }
                else
                    copyFile = filename.getPath();
                // The new node becomes the parent and is pushed, so a nested copybook stacks on
                // top of the copybook that includes it.
                IsFragment cfsn = new IsFragment( parentSynNode , IsFragment.COPY_BOOK , "Copy file " + 
                                                  file.getName() , actualStartLine , actualStartLine ,
                                                  fileIndex);
                cfsn.setFilename( copyFile );
                parentSynNode = cfsn;
                copyFiles.push( parentSynNode );
            }
            else
                while( copyFiles.size() > index+1 ) // pop if not in the correct level.
                    copyFiles.pop();
        }
        // Level 78 gives a constant node with its value and level 88 a condition node with its
        // values; every other level builds a screen node or a data node.
        switch( varDecl.getLevel() ) {
        case 78:
            vSynNode = VarDecl.get78VarDecl( parentSynNode , varName , actualStartLine , varDecl.getValue(),fileIndex);
            break;
        case 88:
            vSynNode = VarDecl.get88VarDecl( parentSynNode , varName , actualStartLine , paragraph ,
                                             varDecl.getLevel() , varDecl.getValues(), filler, fileIndex );
            break;
        default:
            if (varDecl instanceof IVariableDeclarationScreen) {
                int graphicControlType = ((IVariableDeclarationScreen) varDecl).getGuiControl().getGraphicControlType();
                // Negative control types are clamped to 0 for screen items.
                if (graphicControlType < 0) {
                    graphicControlType = 0;
                };
                vSynNode = VarDecl.getScreenVarDecl(parentSynNode, varName, actualStartLine, paragraph,
                        varDecl.getLevel(), graphicControlType, filler, fileIndex);
            } else {
                String usage = varDecl.getUsage();
                // The usage test ignores case, but suffixes are added to the usage as declared:
                // usage HANDLE with handle type 16 and control 7 gives "HANDLE of list-box" and
                // graphic control type -3.
                String usageLower = usage != null ? usage.toLowerCase() : null;
                // Stays -1 by default; handle type 2 sets -2, and handle type 16 with a listed
                // control sets -3, while an unlisted control resets it to -1.
                int graphicControlType = -1;
                if ("handle".equals(usageLower)) {
                    switch( varDecl.getHandleType() ) {
                    case 2:
                        graphicControlType = -2;
                        usage += " of window";
                        break;
                    case 3:
                        usage += " of subwindow";
                        break;
                    case 4:
                        usage += " of font";
                        break;
                    case 5:
                        usage += " of menu";
                        break;
                    case 6:
                        usage += " of thread";
                        break;
                    case 16:
                        graphicControlType = -3;
                        switch (varDecl.getControlHandle()) {
                        case 1:
                            usage += " of label";
                            break;
                        case 2:
                            usage += " of entry-field";
                            break;
                        case 3:
                            usage += " of push-button";
                            break;
                        case 4:
                            usage += " of check-box";
                            break;
                        case 5:
                            usage += " of radio-button";
                            break;
                        case 6:
                            usage += " of scroll-bar";
                            break;
                        case 7:
                            usage += " of list-box";
                            break;
                        case 8:
                            usage += " of combo-box";
                            break;
                        case 9:
                            usage += " of frame";
                            break;
                        case 10:
                            usage += " of tab-control";
                            break;
                        case 11:
                            usage += " of bar";
                            break;
                        case 12:
                            usage += " of grid";
                            break;
                        case 13:
                            usage += " of bitmap";
                            break;
                        case 14:
                            usage += " of tree-view";
                            break;
                        case 15:
                            usage += " of web-browser";
                            break;
                        case 17:
                            usage += " of status-bar";
                            break;
                        case 18:
                            usage += " of tree-view";
                            break;
                        case 19:
                            usage += " of java-bean";
                            break;
                        case 20:
                            usage += " of date-entry";
                            break;
                        default:
                            // unknown control kind: no graphic control marker
                            graphicControlType = -1;
                            break;
                        }
                        break;
                    case 17:
                        usage += " of layout-manager";
                        break;
                    }
                } else if ("object".equals(usageLower)) {
                    // An object usage is replaced by a reference text that names the declared
                    // class.
                    usage = "OBJECT REFERENCE \"" + varDecl.getClassName() + "\"";
                }
                String picture = varDecl.getPicture();
                // The any-length marker is added only when a picture exists.
                if (picture != null && varDecl.isAnyLength()) {
                    picture += " any length";
                }
                vSynNode = new VarDecl( parentSynNode , varName , actualStartLine , paragraph ,
                        varDecl.getLevel() , varDecl.getTypeName() , picture , usage ,
                        varDecl.getValue(), filler, varDecl.isObjectReference(), fileIndex);
                vSynNode.setGraphicControlType(graphicControlType);
                // A capacity variable becomes a level-1 child node named by its token and placed
                // on its own shifted line.
                IVariableName capacity = varDecl.getCapacity();
                if (capacity != null) {
                    int fln2 = capacity.getNameToken().getFLN()-1 - positionShift;
                    new VarDecl( vSynNode , capacity.getNameToken().getOriginalWord() , fln2 , capacity.getName() , 1 , null , null , 
                            null, null, false, false, fileIndex );
                }
            }
        }
        // The offset is the name token's offset, plus 7 for the fixed, variable and long-line
        // formats.
        int startPos = varDecl.getNameToken().getOffset();
        if( PluginUtilities.isAnsiFixedFormat(format) || PluginUtilities.isVariableFormat(format) ||
            PluginUtilities.isLongLineFormat(format) ) 
        {
            startPos += 7;
        }
        vSynNode.setOffset( startPos );
        // The node carries the declaration's file, and currFile is updated so the next declaration
        // can tell whether it stays in the same file.
        vSynNode.setFilename( file.getPath() );
        currFile[0] = file;
        return vSynNode;
    }
    
    /**
     * Convenience overload that always requests a document Position.
     */
    private IsFragment createFragment( IsFragment parentSynNode , String name , int type , int startLine , int endLine , String filename, int fileIndex ){
        return createFragment( parentSynNode , name , type , startLine , endLine , filename, true, fileIndex );
    }
    
    private IsFragment createFragment( IsFragment parentSynNode , String name , int type , int startLine , int endLine , String filename , boolean setPosition, int fileIndex ){
        IRegion reg = null , regEnd = null;
        IsFragment fragment = null;
        if( document != null ) {
            int totLines = document.getNumberOfLines();
            try {
                startLine -= positionShift;
                if( startLine >= 0 && startLine < totLines )
                    reg = document.getLineInformation( startLine );
                endLine -= positionShift;
                if( endLine >= 0 && endLine < totLines )
                    regEnd = document.getLineInformation( endLine );
                else {// end line out of range: extend to the end of the document
                    if (reg != null)
                    {
                        endLine = totLines;
                        regEnd = document.getLineInformation( totLines - 1 );
                    }
                }
                Position pos = null;
                // A Position is made and recorded only when it is requested and both regions
                // exist; otherwise the node has a null Position but keeps its shifted lines.
                if( setPosition && reg != null && regEnd != null ) {
                    pos = new Position( reg.getOffset() , regEnd.getOffset()-reg.getOffset() );
                    positions.add( pos );
                }
                fragment = createFragment( parentSynNode , type , name , pos, fileIndex );
                fragment.setStartLine(startLine);
                fragment.setEndLine(endLine);
            } catch (Exception e) {}
        }
        // Without a document, or after a caught exception, the node is line-based; its lines are
        // shifted only if the document branch got that far before failing.
        if( fragment == null )
            fragment = createFragment( parentSynNode , type , name , startLine , endLine , fileIndex );
        fragment.setFilename( filename );
        return fragment;
    }

    /**
     * The PARAGRAPH type gets a ParagraphFragment so loadParagraphs can cast it and set the
     * section name; every other type gets a plain IsFragment.
     */
    private IsFragment createFragment( IsFragment parentSynNode , int type , String name , Position pos , int fileIndex ) {
        if( type == IsFragment.PARAGRAPH )
            return new ParagraphFragment( parentSynNode , name , pos, fileIndex );
        else
            return new IsFragment( parentSynNode , type , name , pos, fileIndex );
    }
    
    /**
     * Same type split as the Position overload, for nodes that carry only start and end lines.
     */
    private IsFragment createFragment( IsFragment parentSynNode , int type , String name , int startLine , int endLine,
    		int fileIndex) {
        if( type == IsFragment.PARAGRAPH )
            return new ParagraphFragment( parentSynNode , name , startLine , endLine, fileIndex );
        else
            return new IsFragment( parentSynNode , type , name , startLine , endLine, fileIndex );
    }
    
    /**
     * Return the IPcc object produced by the last analysis
     * @return the IPcc object
     */
    public IPcc getPcc() {
        // Keeps the previous result when the last analysis returned null.
        return pcc;
    }
    
    /**
     * Return the IErrors object created during the analysis of the current cobol program
     * @return the IErrors object
     */
    public IErrors getErrors() {
        // A new collector is created on every reconcile call, even when the analysis then returns
        // null.
        return errors;
    }
    
    /**
     * Return all the CopyFileName objects 
     * @return the array of CopyFileName objects
     */
    public CopyFileName[] getCopyFileNames() {
        // Null before the first successful analysis; in the copybook case it holds the files found
        // by the preprocessor pass.
        return copyFileNames;
    }
    
    /**
     * Set the project and reload the compiler, runtime and compiler tokens for it
     * @param project the project
     */
    public void setProject(IProject project) {
        // Replaces all three project-bound services; getProgramTree and setFile call this so
        // reconcile uses the project's compiler.
        this.project = project;
        compiler = Factory.getCompiler(project);
        runtime = Factory.getRuntime(project);
        tokNums = Factory.getCompilerTokens(project);
    }
}
