/*
 * Extends the compiler option list for editor use. It pulls two extra option values out of the
 * argument list before the base class sees it, and watches property settings as they happen. Each
 * setProperty call records its last tokens and source format, forwards to the base class, and
 * raises a property change event if a listener is set. restoreProperties marks that restoration
 * ran, which isPropertiesRestored reports.
 */
package com.veltera.plugins.editor.util;

import com.veltera.compiler.OptionList;
import com.veltera.compiler.Token;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OptionListExt extends OptionList {

    private String cOpt;
    private String conlyOpt;
    private Token lastPropName;
    private Token lastPropValue;
    private int lastSourceFormat;
    private PropertyChangeListener listener;
    private boolean propertiesRestored;

    private OptionListExt(String[] options, String cOpt, String conlyOpt) {
        super(options);
        this.cOpt = cOpt;
        this.conlyOpt = conlyOpt;
    }
    
    /**
     * Example: {"-C=foo", "-x"} yields c "foo" and base options {"-x"}. The prefix match ignores
     * case, the value keeps its case, and a later duplicate replaces an earlier one.
     */
    public static OptionListExt newInstance(String[] options){
        List tmpOpt = new ArrayList();
        String c = null;
        String conly = null;
        for (String option : options) {
            String lower = option.toLowerCase();
            if (lower.startsWith("-c=")) {
                c = option.substring("-c=".length());
            } else if (lower.startsWith("-conly=")) {
                conly = option.substring("-conly=".length());
            } else {
                tmpOpt.add(option);
            }
        }
        // The remaining options keep their original order.
        return new OptionListExt((String[]) tmpOpt.toArray(new String[tmpOpt
                .size()]), c, conly);
    }
    
    public String getC(){
        return cOpt;
    }
    
    public String getCONLY(){
        return conlyOpt;
    }
    
    protected void restoreProperties(){
        // The flag is set before the base call, so it stays true even if the base method throws.
        propertiesRestored = true;
        super.restoreProperties();
    }
    
    public boolean isPropertiesRestored(){
        return propertiesRestored;
    }
    
    public Token getLastPropertyName(){
        return lastPropName;
    }
    
    public Token getLastPropertyValue(){
        return lastPropValue;
    }
    
    public int getLastSourceFormat(){
        return lastSourceFormat;
    }

    protected void setProperty(Token tokenPropName, Token tokenPropValue, int sourceFormat) {
        // The tokens are recorded before delegating, so the getters reflect this call even if the
        // base method throws.
        lastPropName = tokenPropName;
        lastPropValue = tokenPropValue;
        lastSourceFormat = sourceFormat;
        super.setProperty(tokenPropName, tokenPropValue, sourceFormat);
        if (listener != null) {
            String propertyName = tokenPropName.getOriginalWord();
            // literal tokens lose their surrounding quotes
            if (tokenPropName.getToknum() == 10001){
                propertyName = propertyName.substring(1,propertyName.length()-1);
            }
            // Stays null when the property has no value token.
            String propertyValue = null;
            if (tokenPropValue != null){
                propertyValue = tokenPropValue.getOriginalWord();
                if (tokenPropValue.getToknum() == 10001){
                    propertyValue = propertyValue.substring(1,propertyValue.length()-1);
                }
            }
            // Locale.US keeps the lower-casing the same under any default locale. For example,
            // "MaxErrors" gives "veltera.compiler.maxerrors". The event's old value is always
            // null.
            String evName = "veltera.compiler." + propertyName.toLowerCase(Locale.US);
            listener.propertyChange(new PropertyChangeEvent(this, evName, null,
                    propertyValue));
        }
    }

    /**
     * Only one listener is kept. A new call replaces it, and null turns events off.
     */
    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }
}
