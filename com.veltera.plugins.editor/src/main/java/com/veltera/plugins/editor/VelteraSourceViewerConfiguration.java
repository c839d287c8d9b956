package com.veltera.plugins.editor;

import com.veltera.plugins.editor.annotations.CopyAnnotation;
import com.veltera.plugins.editor.annotations.ProblemAnnotation;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

/**
 * VelteraSourceViewerConfiguration
 */
public class VelteraSourceViewerConfiguration extends SourceViewerConfiguration {

    protected VelteraEditor editor;

    private MonoReconciler reconciler;
    private IAnnotationHover annotationHover;
    private VelteraCompletionProcessor velteraCompletionProcessor;

    /**
     * Costruttore senza editor.
     */
    public VelteraSourceViewerConfiguration() {
    }

    /**
     * @param editor
     *            l'editor in uso
     */
    public VelteraSourceViewerConfiguration(VelteraEditor editor) {
        this.editor = editor;
    }

    /**
     * Disposes only the cached processor from getVelteraCompletionProcessor.
     */
    public void dispose() {
        if (velteraCompletionProcessor != null) {
            velteraCompletionProcessor.dispose();
        }
    }

    /**
     * Restituisce il quick assist assistant.
     * 
     * @param sourceViewer il viewer del testo
     * @return <code>null</code>
     */
    public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
        // Returning null leaves quick assist off.
        return null;
    }

    /**
     * @return l'editore corrente
     */
    public VelteraEditor getEditor() {
        return editor;
    }

    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getAutoEditStrategies(org.eclipse.jface.text.source.ISourceViewer, java.lang.String)
     */
    public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
        return new IAutoEditStrategy[] { new VelteraAutoEditStrategy(this) };
    }

    /**
     * Collects annotations whose position overlaps the given line. An invalid line or a missing
     * model gives an empty array.
     */
    private Annotation[] findAnnotations(ISourceViewer sourceViewer, int lineNumber) {
        try {
            IDocument doc = sourceViewer.getDocument();
            IRegion region = doc.getLineInformation(lineNumber);

            IAnnotationModel model = sourceViewer.getAnnotationModel();
            
            if (model != null) {
                Iterator<?> ite = model.getAnnotationIterator();                
                Vector<Annotation> vect = new Vector<>(2);       
                
                while (ite.hasNext()) {
                    Annotation object = (Annotation) ite.next();
                    Position pos = model.getPosition(object);
                    
                    if (pos != null && pos.overlapsWith(region.getOffset(), region.getLength())) {
                        vect.addElement(object);
                    }
                }       
                
                // Each copy annotation from index 1 onward is swapped into slot pos, which then
                // advances. The other annotations do not keep their order.
                Annotation[] ret = new Annotation[vect.size()];
                vect.toArray(ret);
                // Ordina gli elementi nell'array facendo in modo che 
				// i copy annotation compaiano prima degli altri.
                for (int i = 1, pos = 0; i < ret.length; i++) {
                    if (ret[i] instanceof CopyAnnotation 
                        && pos < i) {
                        Annotation tmp = ret[i];
                        ret[i] = ret[pos];
                        ret[pos++] = tmp;
                    }
                }
                return ret;
            } else {
                return new Annotation[0];
            }
        } catch (BadLocationException ble) {
            return new Annotation[0];
        }
    }

    /**
     * {@inheritDoc}
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getAnnotationHover(org.eclipse.jface.text.source.ISourceViewer)
     */
    public IAnnotationHover getAnnotationHover(final ISourceViewer sourceViewer) {

        // Created once and reused. The lambda uses its own viewer argument, not the captured
        // sourceViewer.
        if (annotationHover == null) {
            annotationHover = (viewer, line) -> {
                // Cerca le annotazioni presenti nel punto in cui e' posizionato il mouse
                Annotation[] ann = findAnnotations(viewer, line);
                // The first annotation that yields text wins. Because copy annotations are moved
                // to the front, a copy preview takes precedence over a problem message on the same
                // line.
                for (int i = 0; i < ann.length; i++) {
                    if (ann[i] instanceof CopyAnnotation) {
                        // E' un'annotazione di copy: si mostra l'inizio del file.
                        CopyAnnotation annotation = (CopyAnnotation) ann[i];
						String file;
						// Workspace copies use their file location, others the stored file name.
						// The preview is limited to 1024, and any failure shows no hover.
						if (annotation.getFile() != null) {
                            file = annotation.getFile().getLocation().toString();
                        } else {
                            file = annotation.getFilename();
                        }
                        try {
							return PluginUtilities.getFileContents(file, 1024);
						} catch (Exception e) {
							return null;
						}
					} else {
                        // A marker without a message falls through to the next annotation.
                        if (ann[i] instanceof SimpleMarkerAnnotation) {
                            String message =
                               ((SimpleMarkerAnnotation) ann[i]).getMarker().getAttribute(IMarker.MESSAGE, (String) null);
                            if (message != null) {
                                 return "______STANDARD_CONTENT_TYPE" + message;
                            }
                        } else {
                                if (ann[i] instanceof ProblemAnnotation) {
                                        return "______STANDARD_CONTENT_TYPE" + ((ProblemAnnotation) ann[i]).getText();
                                }
                        }
                    }
                }
                return null;
            };
        }
        return annotationHover;
    }

	/**
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getConfiguredDocumentPartitioning(org.eclipse.jface.text.source.ISourceViewer)
	 * @param sourceViewer
	 * @return il document partitioning 
     */
    public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
        return "__veltera_partitioning";
    }

	/**
	 * Da utilizzare con il document partition. 
	 * 
	 * @param sourceViewer
	 *            il visore del sorgente
	 * @return un array di tipi di contenuto definiti all'interno del 
	 *         documento partitioning.
	 */
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        // The first type must match the one used by the assistant, the damager/repairer and
        // getDefaultPrefix.
        return new String[] { "__dftl_partition_content_type", "", "" };
    }

    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
        ContentAssistant assistant = new ContentAssistant();
        assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
        // The processor created here is separate from the cached one, so dispose does not reach
        // it.
        assistant.setContentAssistProcessor(createVelteraCompletionProcessor(), "__dftl_partition_content_type");
        assistant.enableAutoActivation(true);
        // Auto-activation fires after 500 ms.
        assistant.setAutoActivationDelay(500);
        assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
        assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
        assistant.setContextInformationPopupBackground(VelteraEditorPlugin.getDefault().getColorProvider()
            .getColor(new RGB(150, 150, 0)));
        assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
        return assistant;
    }

    /**
     * Restituisce l'information control creator. 
     * 
     * @param sourceViewer il viewer del sorgente
     * @return un information control creator gia' istanziato
     */
    public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
        // A new control is made for each request.
        return shell -> new VelteraInformationControl(shell);
    }

    /**
     * Imposta il prefisso dei commenti per le righe selezionate.
     * 
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getDefaultPrefix(org.eclipse.jface.text.source.ISourceViewer,
     *      java.lang.String)
     */
    public String getDefaultPrefix(ISourceViewer sourceViewer, String contentType) {
        // Only the default partition type gets the "//" prefix, and every other type gets null.
        return "__dftl_partition_content_type".equals(contentType) 
                ? "//" : null;
    }

    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration
     *      #getDoubleClickStrategy(org.eclipse.jface.text.source.ISourceViewer, java.lang.String)
     */
    public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
        return new VelteraDoubleClickSelector();
    }

	/**
	 * Restituisce i prefissi di default usati dall'editore.
	 * 
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getIndentPrefixes(org.eclipse.jface.text.source.ISourceViewer,
	 *      java.lang.String)
	 * @param sourceViewer
	 *            il viewer del sorgente
	 * @param contentType
	 *            il tipo di contenuto
	 * @return un array con la stringa di indentazione dell'editor
	 */
	public String[] getIndentPrefixes(ISourceViewer sourceViewer,
			String contentType) {

        // A single indent prefix taken from the editor's tab setting.
        return new String[] { editor.getTabSpaces() };
    }

    /**
     * Ritorna l'oggetto di presentation reconciler
     * per colorare il codice.
     * 
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getPresentationReconciler(org.eclipse.jface.text.source.ISourceViewer)
     */
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {

        PresentationReconciler reconciler = new PresentationReconciler();
        reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

        // One damager/repairer, built on the plugin-wide code scanner, serves both roles.
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(VelteraEditorPlugin.getDefault().getVelteraCodeScanner());
        reconciler.setDamager(dr, "__dftl_partition_content_type");
        reconciler.setRepairer(dr, "__dftl_partition_content_type");

        return reconciler;
    }

    /**
     * Function <code>getTabWidth</code> returns the tab width of the editor.
     * 
     * @param sourceViewer
     *            The source viewer.
     * @return The tab width for this editor.
     */
    public int getTabWidth(ISourceViewer sourceViewer) {
        return editor.getTabWidth();
    }

    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getTextHover(org.eclipse.jface.text.source.ISourceViewer, java.lang.String)
     */
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
        return new DisplayCobolElementTextHover(editor);
    }

    /**
     * @return un oggetto <code>VelteraReconcilingStrategy</code> da utilizzare per istanziare il reconciler 
     */
    protected VelteraReconcilingStrategy getVelteraStrategy() {
        return new VelteraReconcilingStrategy();
    }

    /**
     * Crea un nuovo VelteraCompletionProcessor appropriato al tipo di editor.
     * 
     * @return un completion processor
     */
    protected VelteraCompletionProcessor createVelteraCompletionProcessor() {
        return new VelteraCompletionProcessor(editor);                  
    }

    /**
     * @return il completion processor
     */
    public VelteraCompletionProcessor getVelteraCompletionProcessor() {
        // Created lazily once and released by dispose.
        if (velteraCompletionProcessor == null) {
            velteraCompletionProcessor = createVelteraCompletionProcessor();
        }
        return velteraCompletionProcessor;
    }

    /**
     * Restituisce un reconciler di tipo MonoReconciler.
     * 
     * @param sourceViewer il viewer del sorgente
     */
    public IReconciler getReconciler(ISourceViewer sourceViewer) {

        // The reconciler and its strategy are built once per configuration.
        if (reconciler != null) {
                        return reconciler;
        }

        VelteraReconcilingStrategy strategy = getVelteraStrategy();
        // A subclass can return null from getVelteraStrategy to turn reconciling off.
        if (strategy == null) {
            return null;
        }

        strategy.setEditor(editor);        
        // Non-incremental, so the strategy always receives the whole document.
        reconciler = new MonoReconciler(strategy, false);

        // Reconciling waits 1000 ms after the last edit.
        reconciler.setDelay(1000);

        return reconciler;
    }

    /**
     * @param sourceViewer la source viewer
     * @return un TextViewerUndoManager
     */
    public IUndoManager getUndoManager(ISourceViewer sourceViewer) {
        // 200 is used only when there is no editor or no preference store.
        int undoHistorySize = 200;
        if (editor != null) {
            IPreferenceStore preferences = editor.getEditorPreferences();
            if (preferences != null) {
                // Taken as is, so an unset key yields the store's default of 0.
                undoHistorySize = preferences.getInt("undoHistorySize");
            }
        }
        return new TextViewerUndoManager(undoHistorySize);
    }

    static class SingleTokenScanner extends BufferedRuleBasedScanner {

        public SingleTokenScanner(TextAttribute attribute) {
            // Every range scanned gets this same token.
            setDefaultReturnToken(new Token(attribute));
        }
    }
}
