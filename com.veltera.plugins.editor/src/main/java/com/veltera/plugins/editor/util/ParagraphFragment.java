/*
 * A PARAGRAPH fragment that is built from a line range or a Position. It shows a fixed icon and
 * can carry an optional section name that extends the inherited path.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Image;

public class ParagraphFragment extends IsFragment implements Comparable
{
    private String sectionName;

    public ParagraphFragment(IsFragment parent, String name, int startLine, int endLine, int fileIndex) {
        super(parent, PARAGRAPH, name, startLine, endLine, fileIndex);
    }
    
    public ParagraphFragment(IsFragment parent, String name, Position position, int fileIndex) {
        super(parent, PARAGRAPH, name, position, fileIndex);
    }
 	
	public Image getImage() 
	{
		return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/paragraph.gif");
	}

    /**
     * Each non-null call appends ':' and the name to path, so a second call appends again, while
     * null only clears the field.
     */
    public void setSectionName(String sectionName)
    {
        this.sectionName = sectionName;
        if( this.sectionName != null )
            path += ':' + this.sectionName;
    }
    
    public String getSectionName()
    {
        return sectionName;
    }
}
