/*
 * Builds one node in an outline tree of a COBOL program's structure, such as a division, section,
 * paragraph, file descriptor or entry point, identified by an int type code. A node is given
 * either a document Position or a start/end line range. Creating a node with a parent appends it
 * to that parent's child list and fixes a slash-separated path, and equals and hashCode use that
 * path. Sibling sorting ranks nodes by a priority taken from the type, then by name. Variable
 * lookups search the node's own case-insensitive table first and then move up the parent chain.
 * Paragraphs and file descriptors are found by going down through fixed division and section
 * children.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Image;

/**
 * This class represents an velteRa/Large Systemi Cobol code fragment
 * in the "velteRa program structure" view.
 */
public class IsFragment implements Comparable{
	
	// declaration types
	public static final int PROGRAM = 1;       			// 0
	public static final int FACTORY_PART = 2;  			// 0
	public static final int OBJECT_PART = 3;   			// 1
	public static final int METHOD_PART = 4;   			// 0
	public static final int PARAGRAPH = 5;     			// 2
	public static final int CLASS = 6;         			// 0
	public static final int PROCEDURE_DIVISION = 7;		// 2
	public static final int DATA_DIVISION = 8; 			// 1
	public static final int WORKING_STORAGE_SECTION = 9;// 1
	public static final int LINKAGE_SEC = 10;  			// 4
	public static final int SCREEN_SECTION = 11;       	// 5
	public static final int FILE_SECTION = 12; 			// 0
	public static final int VARIABLE = 13;     			// 0
	public static final int FILE_DESCRIPTOR = 14;      	// 0
	public static final int ENTRY_POINT_LIST = 15;     	// 0
	public static final int ENTRY_POINT = 16;  			// 0
	public static final int COPY_BOOK = 17;    			// 0
	public static final int COPY_BOOK_LIST = 18;       	// 2
	public static final int ENVIRONMENT_DIV = 19;		// 0
	public static final int CONFIGURATION_SECTION = 20; // 0
	public static final int INPUT_OUTPUT_SECTION = 21; 	// 1
	public static final int REPOSITORY = 22;			// 1
	public static final int SPECIAL_NAMES = 23;			// 0
	public static final int FILE_CONTROL = 24;			// 0
	public static final int SELECT = 25;				// 0
	public static final int CLASS_DECLARATION = 26;		// 0
	public static final int DECLARATIVES = 27;			// 1
	public static final int SERVICE = 28;               // 1
	public static final int SERVICE_SOAP_PROCEDURE = 29;// 0
	public static final int SERVICE_SOAP_ENTRY_POINT = 30;// 1
	public static final int SERVICE_REST_PROCEDURE = 31;// 0
	public static final int SERVICE_REST_ENTRY_POINT = 32;// 1
	public static final int CALL = 33;
	public static final int CALL_LIST = 34;

    public static final int LOCAL_STORAGE_SECTION = 35;     // 2
    public static final int THREAD_LOCAL_STORAGE_SECTION = 36;     // 3

	/**
	 * Filter modes handed to getVariables and passed on to VarDecl.addAll; getVariables() uses
	 * ALL_VARIABLES and getScreenNames uses SCREEN_NAMES.
	 */
	public static final int ALL_VARIABLES = 0;
	public static final int SCREEN_NAMES = 1;
	public static final int EXCLUDE_SCREEN_NAMES = 2;
    public static final int EXCLUDE_SCREEN_NAMES_AND_STATIC = 3;

	/**
	 * Public and changeable through setType, but priority is set only in the constructor, so
	 * changing the type later keeps the old sort rank.
	 */
	public int type;
    /**
     * Set only by the Position constructor; the line-range constructor leaves it null.
     */
    private Position position;
    private String name;
    private String filename;
    private IsFragment parent;
    /**
     * Created on the first addChild, so null means no child was ever added; getChildCount,
     * hasChildren and getChildren treat null as empty.
     */
    protected List<IsFragment> children;
	private int startLine;
	private int endLine;
	/**
	 * Set explicitly through setFile; when it is null, getFile asks the ancestors.
	 */
	private IFile file;
	private int fileIndex;
	/**
	 * Keyed by variable name with a case-insensitive comparator, created on the first putVarDecl;
	 * null means no variables are declared at this level.
	 */
	private Map<String,VarDecl> variableTable;
	/**
	 * The parent's path plus "/" plus this name, computed once in setParent; a later setName does
	 * not change it.
	 */
	protected String path;
	/**
	 * Sort rank used by compareTo; lower values sort first.
	 */
	private int priority;
 	private int offset;

	public IsFragment(IsFragment parent,int type, String name, Position position,
	        int fileIndex) {
	    this(parent, type, name, fileIndex);
	    this.position =position;
	}

	public IsFragment(IsFragment parent,int type, String name, int startLine, int endLine,
	        int fileIndex) {
	    this(parent, type, name, fileIndex);
	    this.startLine = startLine;
	    this.endLine = endLine;
	}
	    
	    
	/**
	 * The name must be assigned before setParent runs, because setParent builds the path from it.
	 * Any type without a case below keeps priority 0.
	 */
	private IsFragment(IsFragment parent, int type, String name, int fileIndex) {
		this.name = name;
		this.type = type;
		this.fileIndex = fileIndex;
	    // For example, DATA_DIVISION gets 1 and PROCEDURE_DIVISION gets 2, so a sorted child list
	    // puts the data division first whatever the names. The storage sections go working storage
	    // (1), local (2), thread-local (3), linkage (4), screen (5).
	    switch(type) {
	    case PROGRAM : priority = 0; break;            // 0
	    case FACTORY_PART : priority = 0; break;       // 0
	    case OBJECT_PART : priority = 1; break;        // 1
	    case METHOD_PART : priority = 0; break;        // 0
	    case PARAGRAPH : priority = 2; break;      // 2
	    case CLASS : priority = 0; break;          // 0
	    case PROCEDURE_DIVISION : priority = 2; break; // 2
	    case DATA_DIVISION : priority = 1; break;   // 1
	    case WORKING_STORAGE_SECTION : priority = 1; break; // 1
	    case LINKAGE_SEC : priority = 4; break;    // 4
	    case SCREEN_SECTION : priority = 5; break; // 5
	    case FILE_SECTION : priority = 0; break;  // 0
	    case VARIABLE : priority = 0; break;      // 0
	    case FILE_DESCRIPTOR : priority = 0; break;       // 0
	    case ENTRY_POINT_LIST : priority = 0; break;      // 0  
	    case ENTRY_POINT : priority = 0; break;   // 0
	    case COPY_BOOK : priority = 0; break;     // 0
	    case COPY_BOOK_LIST : priority = 2; break;        // node for copylist // 2
	    case ENVIRONMENT_DIV : priority = 0; break;       // 0
	    case CONFIGURATION_SECTION : priority = 0; break; // 0
	    case INPUT_OUTPUT_SECTION : priority = 1; break;  // 1
	    case REPOSITORY : priority = 1; break;   // 1 
	    case SPECIAL_NAMES : priority = 0; break; // 0
	    case FILE_CONTROL  : priority = 0; break;  // 0
	    case SELECT :  priority = 0; break;  // 0
	    case CLASS_DECLARATION : priority = 0; break; // 0
	    case DECLARATIVES : priority = 1; break; // 1
	    case SERVICE : priority = 1; break; // 1
	    case SERVICE_SOAP_PROCEDURE : priority = 0; break; // 0
	    case SERVICE_SOAP_ENTRY_POINT : priority = 1; break; // 1
	    case SERVICE_REST_PROCEDURE : priority = 0; break; // 0
	    case SERVICE_REST_ENTRY_POINT : priority = 1; break; // 1
	    case LOCAL_STORAGE_SECTION : priority = 2; break;
        case THREAD_LOCAL_STORAGE_SECTION : priority = 3; break;
	    }
	
		setParent(parent);
	}
	
	/**
	 * Only appends to the new parent's list; it does not take the node out of an earlier parent's
	 * list. removeChildAt removes the node from the list itself before calling this with null.
	 */
	public void setParent(IsFragment parent) {
		this.parent =  parent;
		if (parent != null) {
			// A parent with no path falls back to its name. For example, a parent with path "P/PD"
			// and a child named "X" give "P/PD/X".
			path = (parent.path != null ? parent.path : parent.name) + "/" + name;
			parent.addChild(this);
		}
		else {
			path = name;
		}
	}
	
	
	/**
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

	/**
     * @param offset the offset to set
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

	public int getFileIndex() {
		return fileIndex;
	}

	/**
	 * Only PROGRAM and CLASS count as roots, even though getPartRoot and containsVariables also
	 * stop at the factory, object and method parts.
	 */
	public boolean isRoot() {
		return type == PROGRAM || type == CLASS; 
	}

	public boolean isServicePart() {
		switch (getType()) {
		case SERVICE:
		case SERVICE_SOAP_PROCEDURE:
		case SERVICE_SOAP_ENTRY_POINT:
		case SERVICE_REST_PROCEDURE:
		case SERVICE_REST_ENTRY_POINT:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns this node or its nearest ancestor that is a program, factory, object or method part.
	 * It returns null when no such node is above, for example for a node hanging only under a
	 * CLASS.
	 */
	public IsFragment getPartRoot() {
		switch (type) {
		case PROGRAM :
		case FACTORY_PART :
		case OBJECT_PART :
		case METHOD_PART : 
			return this;
		default:
			if (parent != null) {
				return parent.getPartRoot();
			} else {
				return null;
			}
		}
	}
	
	/**
	 * True for the same four types at which getPartRoot stops.
	 */
	public boolean containsVariables() {
		switch (type) {
		case PROGRAM :
		case FACTORY_PART :
		case OBJECT_PART :
		case METHOD_PART : 
			return true;
		default:
			return false;
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return getName();
	}

	/**
	 * Every image comes from the plugin's image provider by path, and all section-like types share
	 * one icon.
	 */
	public Image getImage() {
		switch (type) {
		case PROGRAM : return VelteraEditorPlugin.getDefault().getImageProvider().
		                                    getImage("/program.gif");
		case FACTORY_PART : 
		case OBJECT_PART : 
			return VelteraEditorPlugin.getDefault().getImageProvider().
                                                getImage("/fact_obj.gif");
		case METHOD_PART : return VelteraEditorPlugin.getDefault().getImageProvider().
		                                    getImage("/method.gif");
		case PARAGRAPH : return VelteraEditorPlugin.getDefault().getImageProvider().
		                                    getImage("/paragraph.gif");
		case CLASS : return VelteraEditorPlugin.getDefault().getImageProvider().
		                                    getImage("/ooprogram.png");
		case PROCEDURE_DIVISION:
		case DATA_DIVISION :
		case FILE_SECTION :
		case WORKING_STORAGE_SECTION :  
		case FILE_DESCRIPTOR :
		case LINKAGE_SEC : 
		case SCREEN_SECTION : 
		case CONFIGURATION_SECTION : 
		case INPUT_OUTPUT_SECTION : 
		case ENVIRONMENT_DIV: 
		case DECLARATIVES: 
		case SPECIAL_NAMES:
		case REPOSITORY:
        case FILE_CONTROL:
        case SELECT:
        case CLASS_DECLARATION:
        case LOCAL_STORAGE_SECTION:
        case THREAD_LOCAL_STORAGE_SECTION:
		    return VelteraEditorPlugin.getDefault().getImageProvider().
                                        getImage("/cobolsec.gif");
		    
		case ENTRY_POINT_LIST : return VelteraEditorPlugin.getDefault().getImageProvider().
		                                    getImage("/entry-points.png");
		case ENTRY_POINT : return VelteraEditorPlugin.getDefault().getImageProvider().
		                                    getImage("/entrypnt.gif");
		case COPY_BOOK : return VelteraEditorPlugin.getDefault().getImageProvider().
		                                    getImage("/copy.gif");
		case COPY_BOOK_LIST : return VelteraEditorPlugin.getDefault().getImageProvider().
                                                getImage("/copylist.png");
		case SERVICE: return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/service_bridge.png");
		case SERVICE_SOAP_PROCEDURE:
		case SERVICE_SOAP_ENTRY_POINT:
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/soap.png");
		case SERVICE_REST_PROCEDURE:
		case SERVICE_REST_ENTRY_POINT:
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/rest.png");
		}
		// Reached for VARIABLE, CALL, CALL_LIST and any unknown type code, which have no icon.
		return null;
	}

    public Position getPosition() {
		return position;
	}

	public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public void setStartLine(int line) {
        startLine = line;
    }

	public void setEndLine(int line) {
		endLine = line;
	}

    /**
     * This method set the file corresponding to this fragment
     */
	public void setFile(IFile file) {
		this.file = file;
	}
	
	/**
	 * This method calculates the file corresponding to this fragment 
	 */
	public IFile getFile() {
	    // Walks up until it finds a node whose file was set explicitly, and returns null if none
	    // was.
	    if (file!= null) return file;
		return parent != null ? parent.getFile() : null;
	}
	
	public String getName() {
        return name;
    }

	public void setName(String name) {
        this.name = name;
    }

	public IsFragment getParent() {
		return parent;
	}

	public IsFragment[] getChildren() {
		return getChildren(true);
	}
	
	/**
	 * Copies the list into a new array before sorting, so sorting or changing the array leaves the
	 * child order untouched. Sorting uses compareTo, meaning priority first and then name.
	 */
	public IsFragment[] getChildren(boolean sort) {
	     if (children == null) return new IsFragment[0];
	     IsFragment[] ret = new IsFragment[children.size()];
	     children.toArray(ret);
	     if (sort) Arrays.sort(ret);
	     return ret;
		
	}

	public IsFragment getChildAt(int i) {
		return children.get(i);
	}
    
	/**
	 * Clears the removed child's parent and resets its path to its bare name, so it no longer
	 * equals the node it used to be.
	 */
	public IsFragment removeChildAt(int i) {
	    IsFragment f = children.remove(i);
	    if (f!= null) f.setParent(null);
	    return f;
	}
	
	public boolean hasChildren() {
		return children != null && !children.isEmpty(); 
	}

	/**
     * This method sets the filename, where the fragment is located in.
     * Never use a backslash char in the filename, use always the slash 
     * char instead. 
     */
	public void setFilename(String filename) {
		// For example, "src\\a\\b.cbl" is stored as "src/a/b.cbl"; null is stored as given.
		if (filename != null) filename = filename.replace('\\','/');
		this.filename = filename;
	}

    /**
     * It returns the filename, where the fragment is located in.
     */
    public String getFilename() {
        return filename;
    }

    private Map<String,VarDecl> createVariableTable() {
	    // Compares names ignoring case and sorts null before any name. So "WS-A" and "ws-a" map to
	    // the same entry, and the second one put becomes a duplicate.
	    return new TreeMap<String,VarDecl>(new Comparator<String>(){
            public int compare(String s1, String s2) {
                if (s1 != null) {
                    if (s2 != null) return s1.compareToIgnoreCase(s2);
                    else return 1;
                }
                else {
                    return (s2 != null ? -1 : 0);
                }
            }
        });
	}

	/**
	 * The first declaration of a name stays in the table. Later declarations with the same name,
	 * ignoring case, are handed to it through addDuplicateVar.
	 */
	public void putVarDecl(VarDecl d) {
		if (variableTable == null) variableTable = createVariableTable();
		VarDecl var = variableTable.get(d.getName());
		if (var != null) {
		    var.addDuplicateVar(d);
		    // Calculates the qualifiedName
		    if (var.getQualifiedName() == null) {
		        // Calculates the qualifiedName
                StringBuilder stringBuilder = new StringBuilder(); 
		        // Joins the stored variable's enclosing VarDecl names, innermost first, with " -
		        // ". For example, a field under group G under record R gets "G - R". When its
		        // parent is not a VarDecl, an empty string is stored, so the calculation is done
		        // only once.
		        IsFragment parent = var.getParent();
		        if (parent instanceof VarDecl) {
		            stringBuilder.append(parent.getName());
		            parent = parent.getParent();
		            while(parent instanceof VarDecl) {
		                stringBuilder.append(" - ");
		                stringBuilder.append(parent.getName());
		                parent = parent.getParent();
		            }
		        }
		        var.setQualifiedName(stringBuilder.toString());
		    }
		}
		else {
			variableTable.put(d.getName(), d);
		}
	}

	private static String []getGroupNames(String name) {
	    // Lowercases the name and splits it on " of ", " in " or ".". For example, "A OF B" and
	    // "a.b" both give ["a", "b"], and "X." gives ["x"] because the trailing empty part is
	    // dropped.
	    return name.toLowerCase().split("(\\s+(of|in)\\s+)|(\\.)");
	}
	
	/**
	 * Tries the exact name first. Only if that fails does it treat the name as qualified and check
	 * the chains of the first name's duplicates.
	 */
	public VarDecl getVarDecl(String name) {
	    VarDecl ret = getVarDecl0(name);
	    if (ret == null) {
	        String[] varNames = getGroupNames(name);
	        if (varNames.length > 1) {
	            VarDecl first = getVarDecl0(varNames[0]);
	            if (first != null) {
	                VarDecl[] duplicates = first.getDuplicatesVars();
	                // Returns the first duplicate whose ancestor chain holds the remaining names
	                // in order, and levels in between may be skipped. Names are compared with
	                // the lowercased parts ignoring case.
	                for (VarDecl d : duplicates) {
	                    VarDecl t = d;
	                    int namePos = 1;
	                    out_loop:
	                    while (namePos < varNames.length) {
	                        boolean found = false;
	                        IsFragment parent = t.getParent();
	                        while (parent instanceof VarDecl) {
	                            if (parent.getName().equalsIgnoreCase(varNames[namePos])) {
	                                t = (VarDecl) parent;
	                                found = true;
	                                break;
	                            }
	                            parent = parent.getParent();
	                        }
	                        if (!found) {
	                            break out_loop;
	                        }
	                        namePos++;
	                    }
	                    // All qualifiers matched. For example, for "a of b" the duplicate d has a
	                    // VarDecl ancestor named b, so namePos reached 2. When no duplicate
	                    // matches, the loop ends and null is returned.
	                    if (namePos == varNames.length) return d;
	                }
	            }
	        }
	        else {
	            // A single part after splitting, such as "ws-a." reduced to "ws-a", is looked up
	            // again without the separator.
	            return getVarDecl0(varNames[0]);
	        }
	    }
	    return ret;
	}
	
	/**
	 * Searches this node's table and then moves up through parent.getVarDecl, so each level can
	 * also resolve qualified names. A node with no parent ends the search with null.
	 */
	private VarDecl getVarDecl0(String name) {
		VarDecl ret = null;
		if (variableTable != null) ret = variableTable.get(name); 
		if (ret == null) {
			if (parent != null) {
				// An object part does not look at its parent's own table. It looks at the first
				// FACTORY_PART child of the same parent, and returns null when there is no such
				// child.
				if (type == OBJECT_PART) {
					IsFragment[] children = parent.getChildren();
					IsFragment workingSec = null;
					for (int i=0; i<children.length; i++) {
						if (children[i].type == FACTORY_PART) {
							workingSec = children[i];
							break;
						}
					}
					if ( workingSec != null) {
						return workingSec.getVarDecl(name);
					}
					else {
						return null;
					}
				}
				else {
					return parent.getVarDecl(name);
				}
			}
			else {
				return null;
			}
		}
		return ret;
	}
	
	public VarDecl []getVariables() {
		return getVariables(ALL_VARIABLES,false);
	}

	/**
	 * Each table entry is passed to VarDecl.addAll with the mode, which fills the list; sorting
	 * uses VarDecl's natural order. A node with no table gives an empty array.
	 */
	public VarDecl []getVariables(int mode,boolean sort) {
	    
		if (variableTable == null) return new VarDecl[0];
		List<VarDecl> list = new ArrayList<VarDecl>();
		for (VarDecl var : variableTable.values()) {
			VarDecl.addAll(var, list,mode);
		}
		if (sort) Collections.sort(list);
		VarDecl []ret = new VarDecl[list.size()];
		ret = list.toArray(ret);
		return ret;
	}
	
	public IsFragment[] getScreenNames() {
		return getVariables(SCREEN_NAMES,true);
	}
	
	public IsFragment[] getScreenNames(boolean sort) {
		return getVariables(SCREEN_NAMES,sort);
	}
	
	public int getChildCount() {
		return children == null ? 0 : children.size();
	}
	
	public IsFragment[] getFileDescriptors() {
		return getFileDescriptors(true);
	}
	
	/**
	 * Only programs and method parts are searched, following the first DATA_DIVISION child and
	 * then its first FILE_SECTION child. Every other case gives an empty array, never null.
	 */
	public IsFragment[] getFileDescriptors(boolean sort) {
		IsFragment []ret = null;
		if (type == IsFragment.PROGRAM || 
			type == IsFragment.METHOD_PART) {
			IsFragment dataSection = findChild(IsFragment.DATA_DIVISION);
			if (dataSection != null) {
				IsFragment fileSection = dataSection.findChild(IsFragment.FILE_SECTION);
				if (fileSection != null) {
					if (fileSection.children != null) {
						ret = new IsFragment[fileSection.children.size()];
						ret = fileSection.children.toArray(ret);
						if (sort) Arrays.sort(ret);
						return ret;
					}
				}
			}
		}
		return new IsFragment[0];
	}
	
	
	protected IsFragment findChild(int type) {
		if (children != null) {
			for (IsFragment f : children) {
				if ( f.type == type) return f;
			}
		}
		return null;
	}
	
	/**
	 * This method searches the requested paragraph, optionally qualified
	 * by its section name.
	 */
	public IsFragment getParagraph(String name) {
	    // For example, "P1 OF S1" matches a paragraph named p1 whose section name is s1, ignoring
	    // case. An unqualified name returns the first match in unsorted list order. Parts after
	    // the second are ignored.
	    String []names = getGroupNames(name);
	    IsFragment[] paragraphs = getParagraphs(false);
	    for (int i=0, max = paragraphs.length; i<max; i++) {
	        // Every entry that getParagraphs returns must be a ParagraphFragment, or this cast
	        // throws ClassCastException.
	        ParagraphFragment p = (ParagraphFragment) paragraphs[i];
	        if (p.getName().equalsIgnoreCase(names[0])) {
	            if (names.length == 1 ||
	                p.getSectionName() != null && 
	                p.getSectionName().equalsIgnoreCase(names[1])) {
	                return p;
	            }
	        }
	    }
	    return null;
	}

	public IsFragment[] getParagraphs() {
		return getParagraphs(true);
	}
	
	/**
	 * Collects the direct children of the first PROCEDURE_DIVISION, leaving out the entry-point
	 * list, for programs and method parts only.
	 */
	public IsFragment[] getParagraphs(boolean sort) {
	    if (!(type == IsFragment.PROGRAM || 
            type == IsFragment.METHOD_PART) || !hasChildren())
            return new IsFragment[0];
		IsFragment procedureDiv = findChild(IsFragment.PROCEDURE_DIVISION    );
		if (procedureDiv != null && procedureDiv.children != null) {
		    List<IsFragment> l = new ArrayList<IsFragment>();
		    for (IsFragment f : procedureDiv.children) {
		        if (f.type == IsFragment.ENTRY_POINT_LIST) continue;
		        // Declaratives are flattened one level, so their child paragraphs appear next to
		        // the ordinary ones and the declaratives node itself does not.
		        if (f.type == IsFragment.DECLARATIVES)  {
		            if (f.children != null) {
		                l.addAll(f.children);
		            }
		            continue;
		        }
		        l.add(f);
		    }
		    IsFragment []ret = new IsFragment[l.size()];
		    ret = l.toArray(ret);
			if (sort) Arrays.sort(ret);
			return ret;
		}
		return new IsFragment[0];
	}

	/**
	 * Two fragments are equal when their paths match. For example, two paragraphs with the same
	 * name under the same division path are equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof IsFragment)) return false;
		return path.equals(((IsFragment)o).path);
	}
	
	public int hashCode() {
		return path.hashCode();
	}
	
	private void addChild(IsFragment f) {
		if (children == null) children = new ArrayList<IsFragment>();
		children.add(f);
	}
	
	/**
	 * Priority first, then a case-sensitive name comparison. For example, a PARAGRAPH (2) named
	 * "A" sorts after a DATA_DIVISION (1) named "Z". Comparing with an object that is not an
	 * IsFragment throws ClassCastException.
	 */
	public int compareTo(Object o) throws ClassCastException{
		IsFragment d = (IsFragment) o;
		int ret = 0;
		if ( (ret = priority -d.priority) != 0) return ret;
		return name.compareTo(d.name);
	}
}
