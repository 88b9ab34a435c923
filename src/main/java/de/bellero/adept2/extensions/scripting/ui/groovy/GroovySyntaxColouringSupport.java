/*
 * Provides Groovy syntax colouring in two parts: a partitioner that splits a document into content
 * types with GroovyPartitionScanner, and a presentation reconciler that colours each content type
 * with its own scanner. Both the scanners and the colour manager read their colours from this
 * plug-in's preference store.
 */
package de.bellero.adept2.extensions.scripting.ui.groovy;

import de.bellero.adept2.extensions.scripting.ui.wizard.SyntaxColouringSupport;

import org.codehaus.groovy.eclipse.editor.GroovyColorManager;
import org.codehaus.groovy.eclipse.editor.GroovyPartitionScanner;
import org.codehaus.groovy.eclipse.editor.GroovyTagScanner;
import org.codehaus.groovy.eclipse.editor.GroovyTextTools;
import org.eclipse.jdt.internal.ui.text.JavaCommentScanner;
import org.eclipse.jdt.internal.ui.text.JavaPresentationReconciler;
import org.eclipse.jdt.internal.ui.text.SingleTokenJavaScanner;
import org.eclipse.jdt.internal.ui.text.javadoc.JavaDocScanner;
import org.eclipse.jdt.ui.text.IJavaPartitions;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.FastPartitioner;

/**
 * Support for Groovy syntax colouring.
 * 
 */
public class GroovySyntaxColouringSupport implements SyntaxColouringSupport {

    /**
     * Each call returns a new partitioner, so documents share no partitioning state.
     */
    @Override
    public IDocumentPartitioner getDocumentPartitioner() {
        return new FastPartitioner(new GroovyPartitionScanner(), GroovyPartitionScanner.LEGAL_CONTENT_TYPES);
    }

    @Override
    public IPresentationReconciler getPresentationReconciler() {
        // The JDT scanners below look up their colour and style keys in this plug-in's store, not
        // in JDT's own store.
        IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
        GroovyTextTools textTools = new GroovyTextTools();
        GroovyColorManager colorManager = textTools.getColorManager();

        PresentationReconciler reconciler = new JavaPresentationReconciler();
        DefaultDamagerRepairer dr;

        // Text outside comments and strings falls into the default content type and is coloured by
        // the Groovy tag scanner; for each type, one object serves as both damager and repairer.
        dr = new DefaultDamagerRepairer(new GroovyTagScanner(colorManager, null, null, null));
        reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

        dr = new DefaultDamagerRepairer(new JavaDocScanner(colorManager, prefStore));
        reconciler.setDamager(dr, IJavaPartitions.JAVA_DOC);
        reconciler.setRepairer(dr, IJavaPartitions.JAVA_DOC);

        dr = new DefaultDamagerRepairer(new JavaCommentScanner(colorManager, prefStore, "java_multi_line_comment"));
        reconciler.setDamager(dr, IJavaPartitions.JAVA_MULTI_LINE_COMMENT);
        reconciler.setRepairer(dr, IJavaPartitions.JAVA_MULTI_LINE_COMMENT);

        dr = new DefaultDamagerRepairer(new JavaCommentScanner(colorManager, prefStore, "java_single_line_comment"));
        reconciler.setDamager(dr, IJavaPartitions.JAVA_SINGLE_LINE_COMMENT);
        reconciler.setRepairer(dr, IJavaPartitions.JAVA_SINGLE_LINE_COMMENT);

        // One scanner instance backs three partition types (strings, characters and Groovy
        // multi-line strings), so all three take the "java_string" colour; each type still gets
        // its own damager-repairer wrapper.
        SingleTokenJavaScanner stringScanner = new SingleTokenJavaScanner(colorManager, prefStore, "java_string");
        dr = new DefaultDamagerRepairer(stringScanner);
        reconciler.setDamager(dr, IJavaPartitions.JAVA_STRING);
        reconciler.setRepairer(dr, IJavaPartitions.JAVA_STRING);

        dr = new DefaultDamagerRepairer(stringScanner);
        reconciler.setDamager(dr, IJavaPartitions.JAVA_CHARACTER);
        reconciler.setRepairer(dr, IJavaPartitions.JAVA_CHARACTER);

        dr = new DefaultDamagerRepairer(stringScanner);
        reconciler.setDamager(dr, "__groovy_multiline_string");
        reconciler.setRepairer(dr, "__groovy_multiline_string");

        return reconciler;
    }

}
