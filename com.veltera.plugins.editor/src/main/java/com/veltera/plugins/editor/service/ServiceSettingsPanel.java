/*
 * Builds an SWT settings section for a service bridge and reports each edit as a property change
 * keyed by a compiler property name. Callers build the widgets with createPartControl (and
 * optionally createEnableServiceButton), then fill them from a Properties object with initFields,
 * then call addListeners. Because SWT modify listeners also fire on setText, that order stops the
 * loaded values from being sent back out. A type combo drives a StackLayout that shows either the
 * SOAP group or the REST group. The enable box and the Java-Bean box decide which fields are
 * enabled.
 */
package com.veltera.plugins.editor.service;

import com.veltera.plugins.editor.util.Service;
import com.veltera.plugins.editor.util.intf.Factory;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ServiceSettingsPanel {
	/**
	 * addPropertyChangeListener skips a listener that is already registered, so each one is
	 * notified once per event.
	 */
	private Vector<IPropertyChangeListener> listeners=new Vector<IPropertyChangeListener>();
	private Button enableSrvBtn,generateBeanBtn;
	private Label beanPrefixLbl;
	private Text beanPrefixTxt;
	private Label beanPackageLbl;
	private Text beanPackageTxt;
	private Label beanUrlLbl;
	private Text beanUrlTxt;
	private Label serviceTypeLbl;
	private Combo serviceTypeCmb;
	private Composite settingsCmp;
	private StackLayout settingsLayout;
	private Group soapGrp;
	private Label soapStyleLbl;
	private Combo soapStyleCmb;
	private Label soapPrefixLbl;
	private Text soapPrefixTxt;
	private Label soapUrlLbl;
	private Text soapUrlTxt;
	private Label soapNsLbl;
	private Text soapNsTxt;
	private Label soapNsSfxLbl;
	private Text soapNsSfxTxt;
	private Label soapCsLbl;
	private Text soapCsTxt;
	private Group restGrp;
	private Label restPrefixLbl;
	private Text restPrefixTxt;
	/**
	 * Used here only to read string and boolean values out of the Properties passed to initFields.
	 */
	private Service srv=new Service(Factory.getRuntime(null), Factory.getCompiler(null));


	public ServiceSettingsPanel() {
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		if (!listeners.contains(listener)){
			listeners.addElement(listener);
		}
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		listeners.removeElement(listener);
	}
	private void firePropertyChange(String proName,Object value) {
		// The old value is always null, so listeners get only the new value. The enable flag
		// arrives as a boxed Boolean.
		PropertyChangeEvent pce=new PropertyChangeEvent(this, proName, null, value);
		Iterator<IPropertyChangeListener> iterator=listeners.iterator();
		while (iterator.hasNext()) {
			iterator.next().propertyChange(pce);
		}
	}

	public void initFields(Properties properties) {
		boolean enabled = srv.getBooleanProperty(properties, "veltera.compiler.servicebridge");
		// This uses enableSrvBtn directly, so createEnableServiceButton must have run before
		// initFields.
		enableSrvBtn.setSelection(enabled);

		String command=srv.getProperty(properties, "veltera.compiler.servicebridge.type");
		// Matching ignores case. If nothing matches, the selection falls back to index 0, which is
		// SOAP.
		for (int j = 0; j < serviceTypeCmb.getItemCount(); j++) {
			if (serviceTypeCmb.getItem(j).equalsIgnoreCase(command)){
				serviceTypeCmb.select(j);
				break;
			}
		}
		if (serviceTypeCmb.getSelectionIndex()<0){
			serviceTypeCmb.select(0);
		}

		String bean = srv.getProperty(properties, "veltera.compiler.servicebridge.bean");
		// The bean property stores a type name. The box is ticked only when that name equals the
		// selected type, ignoring case. For example, "rest" with REST selected ticks it, while
		// "SOAP" with REST selected leaves it unticked.
		boolean b = serviceTypeCmb.getText().equalsIgnoreCase(bean);
		generateBeanBtn.setSelection(b);
		// setEnabledAll at the end of this method resets these fields again, now also taking the
		// enable box into account.
		setBEANEnabledAll(b);
		
		beanPrefixTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.bean.prefix"));
		beanUrlTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.bean.url"));
		beanPackageTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.bean.package"));
		
		command=srv.getProperty(properties, "veltera.compiler.servicebridge.soap.style");
		for (int j = 0; j < soapStyleCmb.getItemCount(); j++) {
			if (soapStyleCmb.getItem(j).equalsIgnoreCase(command)){
				soapStyleCmb.select(j);
				break;
			}
		}
		if (soapStyleCmb.getSelectionIndex()<0){
			soapStyleCmb.select(0);
		}
		soapPrefixTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.soap.prefix"));
		soapUrlTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.soap.url"));
		soapNsTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.soap.namespace"));
		soapNsSfxTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.soap.namespace_suffix"));
		soapCsTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.soap.charset"));
		
		restPrefixTxt.setText(srv.getProperty(properties, "veltera.compiler.servicebridge.rest.prefix"));
		
		// The final enabled state is applied last, and only then is the matching group brought to
		// the top.
		setEnabledAll(enableSrvBtn.getSelection());
		showSettingsPanel();
	}
	

	private void setBEANEnabledAll(boolean enabled) {
		beanPrefixLbl.setEnabled(enabled);
		beanPrefixTxt.setEnabled(enabled);
		beanUrlLbl.setEnabled(enabled);
		beanUrlTxt.setEnabled(enabled);
		beanPackageLbl.setEnabled(enabled);
		beanPackageTxt.setEnabled(enabled);
	}

	/**
	 * Each create helper falls back to plain SWT widgets when no toolkit is given, so the panel
	 * works both in a form and in an ordinary composite.
	 */
	private Label createLabel(FormToolkit toolkit,Composite parent,String text){
		Label label;
		if (toolkit!=null){
			label=toolkit.createLabel(parent, text);
		}else{
			label=new Label(parent, SWT.NONE);
			label.setText(text);
		}
		return label;
	}
	private Text createText(FormToolkit toolkit,Composite parent,String text, int style){
		Text text2;
		if (toolkit!=null){
			text2=toolkit.createText(parent, text, style);
		}else{
			text2=new Text(parent, style);
			text2.setText(text);
		}
		return text2;
	}
	private Button createButton(FormToolkit toolkit,Composite parent,String text, int style){
		Button btn;
		if (toolkit!=null){
			btn=toolkit.createButton(parent, text, style);
		}else{
			btn=new Button(parent, style);
			btn.setText(text);
		}
		return btn;
	}
	private Composite createComposite(FormToolkit toolkit,Composite parent){
		Composite cmp;
		if (toolkit!=null){
			cmp=toolkit.createComposite(parent);
		}else{
			cmp=new Composite(parent, SWT.NONE);
		}
		return cmp;
	}
	private Group createGroup(FormToolkit toolkit,Composite parent,String text){
		// A group is always made directly; a toolkit only adapts its colours and borders.
		Group grp=new Group(parent, SWT.NONE);
		if (toolkit!=null){
			toolkit.adapt(grp);
		}
		grp.setText(text);
		return grp;
	}

	/**
	 * The given layout data is applied only to the type combo. The settings stack and the bean
	 * section are added to parent as siblings of body.
	 */
	public void createPartControl(Composite parent,GridData data, FormToolkit toolkit) {


		Composite body=createComposite(toolkit, parent);
			GridLayout layout=new GridLayout();
			layout.numColumns=2;
			body.setLayout(layout);
			GridData gd=new GridData();
			gd.horizontalSpan=2;
			body.setLayoutData(gd);
		
			// Service type
			serviceTypeLbl=createLabel(toolkit, body, "Type:");
			// The combos are always created directly, even when a toolkit is given.
			serviceTypeCmb=new Combo(body, SWT.BORDER | SWT.READ_ONLY);
			serviceTypeCmb.setLayoutData(data);
			// The item order is relied on elsewhere: index 0 means SOAP and index 1 means REST in
			// showSettingsPanel and setEnabledAll.
			serviceTypeCmb.add("SOAP");
			serviceTypeCmb.add("REST");

			settingsCmp = createComposite(toolkit, parent);
			gd=new GridData( GridData.FILL_HORIZONTAL);
			gd.horizontalSpan=2;
			settingsCmp.setLayoutData(gd);
			// A StackLayout shows only its topControl, so this area stays blank until
			// showSettingsPanel picks a group.
			settingsLayout=new StackLayout();
			settingsCmp.setLayout(settingsLayout);
		
			{		
				//SOAP settings
				gd=new GridData(GridData.FILL_HORIZONTAL);
				soapGrp= createGroup(toolkit, settingsCmp, "Settings");
				layout=new GridLayout();
				layout.numColumns=2;
				soapGrp.setLayout(layout);
				soapGrp.setLayoutData(gd);
				
				soapStyleLbl=createLabel(toolkit, soapGrp, "Style:");
				soapStyleCmb=new Combo(soapGrp, SWT.BORDER | SWT.READ_ONLY);
				soapStyleCmb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				soapStyleCmb.add("RPC");
				soapStyleCmb.add("Document");
	
				soapPrefixLbl=createLabel(toolkit, soapGrp, "Prefix:");
				soapPrefixTxt=createText(toolkit, soapGrp, "", SWT.BORDER);
				soapPrefixTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				soapUrlLbl=createLabel(toolkit, soapGrp, "URL:");
				soapUrlTxt=createText(toolkit, soapGrp, "", SWT.BORDER);
				soapUrlTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				soapNsLbl=createLabel(toolkit, soapGrp, "Namespace:");
				soapNsTxt=createText(toolkit, soapGrp, "", SWT.BORDER);
				soapNsTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				soapNsSfxLbl=createLabel(toolkit, soapGrp, "Namespace suffix:");
				soapNsSfxTxt=createText(toolkit, soapGrp, "", SWT.BORDER);
				soapNsSfxTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				soapCsLbl=createLabel(toolkit, soapGrp, "Charset:");
				soapCsTxt=createText(toolkit, soapGrp, "", SWT.BORDER);
				soapCsTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
			
			{
				// REST only
				restGrp= createGroup(toolkit, settingsCmp, "Settings");
				layout=new GridLayout();
				layout.numColumns=2;
				restGrp.setLayout(layout);
				restGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

				restPrefixLbl=createLabel(toolkit, restGrp, "Prefix:");
				restPrefixTxt=createText(toolkit, restGrp, "", SWT.BORDER);
				restPrefixTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
			

			body=createComposite(toolkit, parent);
			layout=new GridLayout();
			layout.numColumns=2;
			body.setLayout(layout);
			gd=new GridData( GridData.FILL_HORIZONTAL);
			gd.horizontalSpan=2;
			body.setLayoutData(gd);
			
			// The checkbox has no text of its own; the group beside it carries the caption.
			generateBeanBtn=createButton(toolkit, body, "", SWT.CHECK);
			gd=new GridData();
			gd.verticalAlignment=SWT.TOP;
			gd.verticalIndent=2;
			generateBeanBtn.setLayoutData(gd);

			{
			Group grp=createGroup(toolkit, body, "Generate Java-Bean");
			layout=new GridLayout();
			layout.numColumns=2;
			grp.setLayout(layout);
			gd=new GridData( GridData.FILL_HORIZONTAL);
			grp.setLayoutData(gd);
			
			beanPrefixLbl=createLabel(toolkit, grp, "Prefix:");
			beanPrefixTxt=createText(toolkit, grp, "", SWT.BORDER);

			beanUrlLbl=createLabel(toolkit, grp, "URL:");
			beanUrlTxt=createText(toolkit, grp, "", SWT.BORDER);

			beanPackageLbl=createLabel(toolkit, grp, "Package:");
			beanPackageTxt=createText(toolkit, grp, "", SWT.BORDER);
			
			beanPrefixTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			beanUrlTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			beanPackageTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	}
	
	/**
	 * This is optional. Without it, enableSrvBtn stays null, which isServiceEnabled, addListeners
	 * and setFocus allow for.
	 */
	public void createEnableServiceButton(Composite parent,FormToolkit toolkit) {
		enableSrvBtn=createButton(toolkit, parent, "Enable Service", SWT.CHECK);
	}

	/**
	 * When the bean box is ticked, the bean property is sent again with the new type name, so its
	 * value keeps matching the selected type.
	 */
	private void serviceTypeChanged(){
		showSettingsPanel();
		firePropertyChange("veltera.compiler.servicebridge.type", serviceTypeCmb.getText());
		if (generateBeanBtn.getSelection()){
			firePropertyChange("veltera.compiler.servicebridge.bean", serviceTypeCmb.getText());
		}
	}

	private boolean isServiceEnabled(){
		// A missing enable button counts as enabled.
		return enableSrvBtn==null || enableSrvBtn.getSelection();
	}

	private void restPrefixChanged(){
		firePropertyChange("veltera.compiler.servicebridge.rest.prefix", restPrefixTxt.getText());
	}
	
	private void soapNsChanged(){
		firePropertyChange("veltera.compiler.servicebridge.soap.namespace", soapNsTxt.getText());
	}
	
	private void soapNsSfxChanged(){
		firePropertyChange("veltera.compiler.servicebridge.soap.namespace_suffix", soapNsSfxTxt.getText());
	}

	private void soapCsChanged(){
		firePropertyChange("veltera.compiler.servicebridge.soap.charset", soapCsTxt.getText());
	}
	
	private void soapPrefixChanged(){
		firePropertyChange("veltera.compiler.servicebridge.soap.prefix", soapPrefixTxt.getText());
	}
	
	private void soapUrlChanged(){
		firePropertyChange("veltera.compiler.servicebridge.soap.url", soapUrlTxt.getText());
	}
	
	private void soapStyleChanged(){
		firePropertyChange("veltera.compiler.servicebridge.soap.style", soapStyleCmb.getText());
	}
	
	private void showSettingsPanel() {
		// With no selection (-1), nothing is changed apart from the relayout.
		switch (serviceTypeCmb.getSelectionIndex()) {
			case 0:
				setSOAPEnabledAll(isServiceEnabled());
				setRESTEnabledAll(false);
				settingsLayout.topControl=soapGrp;
				break;
	
			case 1:
				setSOAPEnabledAll(false);
				setRESTEnabledAll(isServiceEnabled());
				settingsLayout.topControl=restGrp;
				break;
				
			default:
				break;
		}
		// Needed so the StackLayout actually shows the new topControl.
		settingsCmp.layout();
	}

	
	private void setSOAPEnabledAll(boolean bool) {
		soapGrp.setEnabled(bool);
		soapStyleLbl.setEnabled(bool);
		soapStyleCmb.setEnabled(bool);
		soapUrlLbl.setEnabled(bool);
		soapUrlTxt.setEnabled(bool);
		soapNsLbl.setEnabled(bool);
		soapNsTxt.setEnabled(bool);
		soapNsSfxLbl.setEnabled(bool);
		soapNsSfxTxt.setEnabled(bool);
		soapCsLbl.setEnabled(bool);
		soapCsTxt.setEnabled(bool);
		soapPrefixLbl.setEnabled(bool);
		soapPrefixTxt.setEnabled(bool);
		
	}


	private void setRESTEnabledAll(boolean bool) {
		restGrp.setEnabled(bool);
		restPrefixLbl.setEnabled(bool);
		restPrefixTxt.setEnabled(bool);
	}

	
	private void serviceEnableChanged(){
		setEnabledAll(enableSrvBtn.getSelection());
		firePropertyChange("veltera.compiler.servicebridge", enableSrvBtn.getSelection());
	}
	private void setEnabledAll(boolean bool) {
		// setSOAPEnabledAll below sets soapGrp again, so its final state also depends on the
		// selected type.
		soapGrp.setEnabled(bool);
		serviceTypeLbl.setEnabled(bool);
		serviceTypeCmb.setEnabled(bool);

		generateBeanBtn.setEnabled(bool);
		// The bean fields are enabled only when the service is enabled and the bean box is ticked.
		setBEANEnabledAll(bool && generateBeanBtn.getSelection());
		
		// Only the group that matches the selected type is enabled, and only when the service is
		// enabled.
		setSOAPEnabledAll(bool && serviceTypeCmb.getSelectionIndex()==0);
		setRESTEnabledAll(bool && serviceTypeCmb.getSelectionIndex()==1);
	}
	/**
	 * Call this once, after the widgets exist; each extra call registers every handler again, so
	 * each edit would be reported more than once.
	 */
	public void addListeners() {
		if (enableSrvBtn!=null){
			enableSrvBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((t)->serviceEnableChanged()));
		}

		serviceTypeCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter((t)->serviceTypeChanged()));
		
		generateBeanBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((t)->generateBeanChanged()));
		// Modify listeners fire on every keystroke, so listeners receive each intermediate value
		// of these text fields.
		beanPrefixTxt.addModifyListener((t)->beanPrefixChanged());
		beanUrlTxt.addModifyListener((t)->beanUrlChanged());
		beanPackageTxt.addModifyListener((t)->beanPackageChanged());

		soapStyleCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter((t)->soapStyleChanged()));
		soapUrlTxt.addModifyListener((t)->soapUrlChanged());
		soapPrefixTxt.addModifyListener((t)->soapPrefixChanged());
		soapNsTxt.addModifyListener((t)->soapNsChanged());
		soapNsSfxTxt.addModifyListener((t)->soapNsSfxChanged());
		soapCsTxt.addModifyListener((t)->soapCsChanged());

		restPrefixTxt.addModifyListener((t)->restPrefixChanged());
	}
	private void beanUrlChanged() {
		firePropertyChange("veltera.compiler.servicebridge.bean.url", beanUrlTxt.getText());
	}
	private void beanPackageChanged() {
		firePropertyChange("veltera.compiler.servicebridge.bean.package", beanPackageTxt.getText());
	}
	private void beanPrefixChanged() {
		firePropertyChange("veltera.compiler.servicebridge.bean.prefix", beanPrefixTxt.getText());
	}
	private void generateBeanChanged() {
		// Writes the current type name when ticked and an empty string otherwise. A later type
		// change also rewrites this one while the box is ticked.
		firePropertyChange("veltera.compiler.servicebridge.bean", generateBeanBtn.getSelection()? serviceTypeCmb.getText(): "");
		// When the box is unticked, the bean fields are disabled but their text is kept.
		setBEANEnabledAll(generateBeanBtn.getSelection());
	}

	public void setFocus() {
		// Focus goes to the enable box when it exists, and otherwise to the type combo.
		if (enableSrvBtn!=null){
			enableSrvBtn.setFocus();
		}else{
			serviceTypeCmb.setFocus();
		}
	}
}
