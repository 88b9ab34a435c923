/*
 * Supplies an AWT Frame embedded inside an SWT composite, so AWT user interfaces can be shown
 * inside the window held by an SWTContext. getParentFrame gets the composite from the SWTContext
 * the first time it is needed. It then runs on the SWT display thread, where it sets a fill
 * layout, adds an embedded child composite and bridges that child to a new AWT Frame. Later calls
 * return the cached frame. Frame access is allowed only from the control thread given to the
 * constructor, and close drops the cached composite and frame and closes the wrapped SWTContext.
 */
package de.bellero.adept2.ui.awtgui;

import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.ui.swtgui.SWTContext;

import java.awt.Frame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * A GUIContext which is used to render AWT-UIs within SWT frames.
 */
public class SWTEmbeddedAWTContext implements AWTContext {

	/**
	 * The SWTContext the AWT components should be embedded in.
	 */
	protected SWTContext swtContext = null;

	/**
	 * The Composite the AWT components should be embedded in.
	 */
	protected Composite parentComposite = null;

	/**
	 * The Frame the AWT components should be embedded in.
	 */
	protected Frame parentFrame;

	/**
	 * Constructor for creating an SWTEmbeddedAWTContext.
	 *
	 * @param controlThread
	 *          The thread the engine code runs in. This is used to prevent code
	 *          from being executed in an invalid thread context.
	 * @param swtContext
	 *          The SWTContext the AWT component should be embedded in.
	 */
	public SWTEmbeddedAWTContext(Thread controlThread, SWTContext swtContext) {
		this.swtContext = swtContext;
		this.controlThread = controlThread;
	}

	/**
	 * Compared by identity in checkForValidExecutorThread; a null value makes every getParentFrame
	 * call throw.
	 */
	protected Thread controlThread = null;

	@Override
	public Frame getParentFrame() {
		// Only the control thread passes this check, so the lazy creation below is never entered
		// by two threads at once.
		checkForValidExecutorThread();

		if (parentFrame == null) {
			if (parentComposite == null) {
				initParentComposite();
			}

			// syncExec blocks until the runnable has run on the display thread, so parentFrame is
			// already assigned when it is returned below.
			parentComposite.getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					Layout layout = new FillLayout();
					parentComposite.setLayout(layout);

					// The FillLayout set above makes this single embedded child fill the whole
					// parent composite.
					Composite embeddableComposite = new Composite(parentComposite, SWT.EMBEDDED);
					parentFrame = SWT_AWT.new_Frame(embeddableComposite);

					parentComposite.update();
					parentComposite.layout();
				}
			});
		}
		return parentFrame;
	}

	private void initParentComposite() {
		this.parentComposite = swtContext.getParentComposite();
	}

	@Override
	public void close() {
		this.parentComposite = null;
		this.parentFrame = null;

		if (swtContext != null) {
			swtContext.close();
			// Clearing the field makes a second close skip closing the SWTContext again.
			swtContext = null;
		}
	}

	private void checkForValidExecutorThread() throws InvalidExecutorThreadException {
		if (!Thread.currentThread().equals(controlThread)) {
			throw new InvalidExecutorThreadException();
		}
	}
}
