package de.bellero.adept2.extensions.scripting.ui.wizard;

import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.presentation.IPresentationReconciler;

/**
 * For support of syntax colouring, scripting engine implementations should provide classes
 * implementing this interface that can setup syntax colouring. Syntax colouring of the script area
 * on the main page of the wizard is optional.
 *
 */
public interface SyntaxColouringSupport {

	/**
	 * Return a document partitioner for use in the script area.
	 *
	 * @return document partitioner.
	 */
	public IDocumentPartitioner getDocumentPartitioner();

	/**
	 * Return a presentation reconciler that provides automatic syntax colouring rules.
	 *
	 * @return presentation reconciler
	 */
	public IPresentationReconciler getPresentationReconciler();
}
