/*
 * A splash handler that starts the platform on a background thread while the splash shows its
 * progress, then finishes client setup and shows licence details. init() first builds the splash:
 * a window image taken from the product's "windowImages" property, an indeterminate progress bar,
 * a status label, a cancel button and a licence strip. It then pumps the SWT event loop until the
 * boot thread reports a result through single-element arrays. On failure or cancellation it
 * cancels application startup. On success it asks the subclass for client session factories,
 * registers the platform and fills in the licence strip. The progressBar and progressLabel fields
 * are shared with the monitor from getBundleProgressMonitor(), which updates them through syncExec
 * from any thread.
 */
package de.bellero.adept2.ui;

import de.bellero.adept2.BelleRoApplication;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.ui.login.Activator;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;
import nl.LoginDialogueMessagesLoader;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.AbstractSplashHandler;
import org.osgi.framework.Bundle;

/**
 * Splash screen that starts and connects the platform while showing the progress and the licence information.
 */
abstract public class AbstractConnectSplashScreen extends AbstractSplashHandler {
	protected final Logger logger = LoggerTools.getLogger(this);
	/**
	 * Package-visible widgets shared with the progress monitor; progressBar is replaced by a
	 * determinate bar once the connection succeeds.
	 */
	Messages messages;
	Label progressLabel;
	ProgressBar progressBar;

	/**
	 * The internal name of this application.
	 */
	protected String internalAppName;
	/**
	 * The visual name of this application.
	 */
	protected String productName;

	@Override
	public void init(final Shell splash) {
		// Must run first: the rest of init and the boot thread reach the shell through
		// getSplash().
		super.init(splash);

		messages = LoginDialogueMessagesLoader.forLocale(Locale.getDefault());

		IProduct product = Platform.getProduct();
		String app = product.getApplication();
		if (app != null) {
			// Keeps the application id up to its last dot, e.g. "a.b.app" gives "a.b";
			// internalAppName stays null if there is no dot or no application.
			int pos = app.lastIndexOf('.');
			if (-1 < pos) {
				internalAppName = app.substring(0, pos);
			}
		}
		productName = product.getName();
		splash.setText(productName + "...");

		Bundle definingBundle = product.getDefiningBundle();
		String symbolicName = definingBundle.getSymbolicName();

		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		// Looks only at extensions contributed by the product's defining bundle, and uses only the
		// first "windowImages" property found.
		IExtensionPoint extPoint = extReg.getExtensionPoint("org.eclipse.core.runtime.products");
		if (extPoint != null) {
			loop: for (IExtension extension : extPoint.getExtensions()) {
				String namespaceIdentifier = extension.getNamespaceIdentifier();
				if (symbolicName.equals(namespaceIdentifier)) {
					for (IConfigurationElement ce : extension.getConfigurationElements()) {
						IConfigurationElement[] properties = ce.getChildren("property");
						if (properties != null) {
							for (IConfigurationElement ice : properties) {
								if ("windowImages".equals(ice.getAttribute("name"))) {
									String imagePathString = ice.getAttribute("value");
									// The value is a comma-separated list; blank entries are
									// skipped and the first path that yields an image ends every
									// loop.
									for (String imagePath : imagePathString.split(",")) {
										if (!StringTools.hasValue(imagePath)) {
											continue;
										}
										try {
											URL resource;
											// Paths starting with "platform" are taken as absolute
											// URLs; all other paths are resolved inside the
											// defining bundle.
											if (imagePath.startsWith("platform")) {
												resource = new URL(imagePath);
											} else {
												resource = definingBundle.getResource(imagePath);
											}
											if (resource == null) {
												continue;
											}
											// Try-with-resources closes the stream once the image
											// is built; any failure is logged at INFO and the next
											// path is tried.
											try (InputStream is = resource.openStream()) {
												if (is == null) {
													continue;
												}
												// This image is owned by the splash and freed in
												// dispose().
												Image img = new Image(splash.getDisplay(), is);
												splash.setImage(img);
												break loop;
											} catch (IOException ioe) {
												String msg = "Could not open stream to '%s'. Ignoring this image path.";
												msg = String.format(msg, resource);
												logger.log(Level.INFO, msg, ioe);
											} catch (SWTException swte) {
												String msg = "Could not load image from '%s'. Ignoring this image path.";
												msg = String.format(msg, resource);
												logger.log(Level.INFO, msg, swte);
											} catch (SWTError swte) {
												String msg = "Could not load image from '%s'. Ignoring this image path.";
												msg = String.format(msg, resource);
												logger.log(Level.INFO, msg, swte);
											}
										} catch (MalformedURLException mue) {
											String msg = "'%s' is not a valid URL to load an image from. Ignoring this image path.";
											msg = String.format(msg, imagePath);
											logger.log(Level.INFO, msg, mue);
										}
									}
									// only the first image property is considered
									break loop;
								}
							}
						}
					}
				}
			}
		}

		splash.setLayout(new FillLayout());
		splash.setBackgroundMode(SWT.INHERIT_FORCE);

		Composite infoArea;
		infoArea = new Composite(splash, SWT.NONE);
		infoArea.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
		infoArea.setBackgroundMode(SWT.INHERIT_FORCE);

		// The empty label grabs all spare space, so the progress area and the licence strip sit at
		// the bottom of the splash.
		Label fillLabel = new Label(infoArea, SWT.NONE);
		fillLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		Composite progressInfoArea;
		progressInfoArea = new Composite(infoArea, SWT.NONE);
		progressInfoArea.setLayoutData(GridDataFactory.fillDefaults().create());
		progressInfoArea.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).margins(5, 3).spacing(0, 4).create());
		progressInfoArea.setBackgroundMode(SWT.INHERIT_FORCE);

		Composite progressBarContainer;
		progressBarContainer = new Composite(progressInfoArea, SWT.NONE);
		progressBarContainer
				.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).hint(SWT.DEFAULT, 15).grab(true, false).create());
		progressBarContainer.setLayout(new FillLayout());
		progressBarContainer.setBackgroundMode(SWT.INHERIT_FORCE);

		// Indeterminate while connecting, because the duration of platform construction is
		// unknown.
		progressBar = new ProgressBar(progressBarContainer, SWT.INDETERMINATE);

		progressLabel = new Label(progressInfoArea, SWT.NONE);
		progressLabel.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		// One-element arrays let the anonymous thread hand results to the UI thread; connected
		// stays null until the thread finishes, then holds TRUE or FALSE.
		final BelleRoPlatform[] platform = new BelleRoPlatform[1];
		final Boolean[] connected = new Boolean[1];
		final Throwable[] connectProblem = new Throwable[1];

		Thread bootThread = new Thread() {
			// Unlike the thread's interrupt status, which blocking calls inside platform
			// construction can clear, this flag stays set once interrupt() is called.
			private boolean interrupted;

			@Override
			public void interrupt() {
				interrupted = true;
				super.interrupt();
			}

			@Override
			public void run() {
				try {
					long start = System.nanoTime();
					platform[0] = new BelleRoPlatform();
					// A cancel during construction yields FALSE even though a platform exists;
					// that platform is then terminated in the finally block if the splash is gone.
					connected[0] = !interrupted;
					String clustName = platform[0].getRegistry().getClusterName();
					String instName = platform[0].getRegistry().getInstanceName();
					if (instName.startsWith("/")) {
						instName = instName.substring(1);
					}

					String msg = "%s '/%s/%s' started in %,.3f seconds.";
					// Elapsed nanoseconds are converted to seconds, e.g. 2500000000 ns prints as
					// "2.500 seconds".
					msg = String.format(msg, productName, clustName, instName, (System.nanoTime() - start) / 1000000000f);
					System.out.println(msg);
				} catch (Throwable thrw) {
					connected[0] = Boolean.FALSE;
					// Only unrequested failures are stored, so a cancellation aborts startup
					// without an error dialogue.
					if (!interrupted) {
						connectProblem[0] = thrw;
					}
				}
				// Wakes the UI thread, which may be blocked in disp.sleep(), so that the loop
				// re-checks connected.
				getSplash().getDisplay().wake();
			}
		};

		final Button cancelButton = new Button(progressInfoArea, SWT.FLAT);
		cancelButton.setLayoutData(GridDataFactory.fillDefaults().create());
		cancelButton.setText(messages.getString("CancelBtn"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The interrupt only requests cancellation; the outcome is handled once the boot
				// thread finishes.
				bootThread.interrupt();
				progressLabel.setText(messages.getString("AFCSSCancelling"));
			}
		});

		splash.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ESC) {
					bootThread.interrupt();
					progressLabel.setText(messages.getString("AFCSSCancelling"));
				}
			}
		});

		Composite licenceInfoArea;
		licenceInfoArea = new Composite(infoArea, SWT.NONE);
		licenceInfoArea.setLayoutData(GridDataFactory.fillDefaults().create());
		licenceInfoArea.setBackground(splash.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		licenceInfoArea.setLayout(GridLayoutFactory.fillDefaults().margins(1, 1).create());

		CLabel licencedTo;
		licencedTo = new CLabel(licenceInfoArea, SWT.CENTER | SWT.SHADOW_IN);
		licencedTo.setLayoutData(GridDataFactory.fillDefaults().hint(0, SWT.DEFAULT).grab(true, true)
				.align(SWT.FILL, SWT.CENTER).create());
		licencedTo.setBackground(licencedTo.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		FontTools.changeFont(licencedTo, -1, -1);

		Rectangle bounds = splash.getBounds();
		// Grows the splash by the strip's height so that the strip does not cut into the image
		// area.
		bounds.height += licencedTo.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		splash.setBounds(bounds);

		String cn = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName");
		String label = String.format(messages.getString("AFCSSConnecting"), cn);
		progressLabel.setText(label);

		try {
			bootThread.start();

			// Keeps the splash responsive so the cancel button and ESC work while the platform
			// starts.
			while (connected[0] == null) {
				Display disp = getSplash().getDisplay();
				if (disp.readAndDispatch()) {
					continue;
				}
				// Re-checks after the queue is empty so the loop never sleeps when the result
				// arrived together with the wake() call.
				if (connected[0] != null) {
					break;
				}
				disp.sleep();
			}
			try {
				// Joining also makes every write of the boot thread to the arrays visible to this
				// thread.
				bootThread.join();
			} catch (@SuppressWarnings("unused") InterruptedException ie) {
				// the boot thread has already signalled its result
			}
			progressBar.dispose();
			// Entered only when connected is FALSE, which covers both failure and cancellation.
			if (!(connected[0] == null || connected[0])) {
				if (connectProblem[0] != null) {
					String msg = String.format(messages.getString("AFCSSConFailedMsg"), cn);
					WhiteErrorDialogue.openError(getSplash(), messages.getString("AFCSSConFailedTtl"), msg, connectProblem[0]);
				}
				cancelStartup(connectProblem[0]);
				return;
			} else {
				// A determinate bar for the bundle progress monitor; cancelling is no longer
				// offered from here on.
				progressBar = new ProgressBar(progressBarContainer, SWT.NONE);
				progressBarContainer.layout();
				cancelButton.setEnabled(false);
				cancelButton.setVisible(false);
			}

			if (platform[0] == null) {
				return;
			}

			try {
				ClientService service = platform[0].getClientService();
				Authentication authentication = service.getAuthentication();
				ClientSessionFactory[] clientSessionFactories = getClientSessionFactories(authentication);
				// A null result from the subclass aborts startup without a cause.
				if (clientSessionFactories == null) {
					cancelStartup(null);
					return;
				}
				service.setAuthenticatedAgents(clientSessionFactories);
				Activator.registerPlatform(platform[0], service);

				String licensee = "N/A";
				String licenceType = "N/A";
				try {
					LicenceManager licMan = service.getLicenceManager();
					LicenceInformation licInf;
					// If the no-argument call throws UndeclaredThrowableException, the call is
					// retried with the current session token.
					try {
						licInf = licMan.getLicenceInformation();
					} catch (UndeclaredThrowableException ute) {
						if (logger.isLoggable(Level.INFO)) {
							String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
							logger.log(Level.INFO, msg);
						}
						SessionToken session = service.getSessionToken();
						licInf = licMan.getLicenceInformation(session);
					}
					licensee = licInf.getLicensee();
					licenceType = licInf.getLicenceType();
					// Capitalises the first letter, e.g. "trial" becomes "Trial".
					if (!Character.isUpperCase(licenceType.charAt(0))) {
						licenceType = licenceType.substring(0, 1).toUpperCase() + licenceType.substring(1);
					}

					// The server's release and build timestamp are published as system properties
					// for the rest of the client.
					Pair<String, String> release = licMan.getRelease();
					System.setProperty("de.bellero.adept2.applications.server.buildRelease", release.getFirst());
					System.setProperty("de.bellero.adept2.applications.server.buildTimestamp", release.getSecond());

					String symbRelease = service.getLicenceManager().getSymbolicReleaseName();
					System.setProperty("de.bellero.symbolicReleaseName", symbRelease);
				} catch (@SuppressWarnings("unused") ServiceNotKnownException snke) {
					// no licence information available, keep the defaults
				} catch (@SuppressWarnings("unused") RuntimeException rte) {
					// no licence information available, keep the defaults
				}

				String msg = String.format(messages.getString("AFCSSLicence"), licenceType, licensee);
				// Ampersands are doubled so the label shows them literally instead of treating
				// them as mnemonics.
				licencedTo.setText(msg.replace("&", "&&"));
			} catch (AbortServiceException ase) {
				// An abort during client setup, subclass factories or platform registration shows
				// an error and cancels startup.
				WhiteErrorDialogue.openError(getSplash(), messages.getString("AFCSSInitFailedTtl"),
						messages.getString("AFCSSInitFailedMsg"), ase);
				cancelStartup(ase);
			}

		} finally {
			// Runs on every exit path; a created platform is terminated only when getSplash()
			// returns null by then, so a successful startup keeps it running.
			if (getSplash() == null && platform[0] != null) {
				try {
					platform[0].terminate();
				} catch (Throwable t) {
					String msg = "An exception occurred when shutting down the platform after aborting the logon. Usually this exception can be ignored.";
					logger.log(Level.WARNING, msg, t);
				}
			}
		}
	}

	/**
	 * The splash is disposed before the application is told to cancel, which also frees the window
	 * image.
	 */
	private void cancelStartup(Throwable cause) {
		dispose();
		BelleRoApplication.cancelStartup(cause);
	}

	@Override
	public void dispose() {
		Shell splash = getSplash();
		if (splash != null) {
			Image image = splash.getImage();
			if (image != null) {
				image.dispose();
			}
		}
		super.dispose();
	}

	/**
	 * Retrieves and creates the client session factories to initialize the ClientService.
	 *
	 * @param authentication
	 *            The authentication information
	 * @return The initialized client session factories
	 */
	protected abstract ClientSessionFactory[] getClientSessionFactories(Authentication authentication);

	/**
	 * @return A progress monitor showing the progress on this splash screen or null if the splash screen is not
	 *         available.
	 */
	public IProgressMonitor getBundleProgressMonitor() {
		// Returns null when the splash or its display is gone; otherwise every monitor call runs
		// its widget updates synchronously on the display thread.
		final Shell shell = getSplash();
		Display display;
		if (shell == null || shell.isDisposed()) {
			display = null;
		} else {
			display = shell.getDisplay();
		}

		IProgressMonitor ret = null;
		if (display != null && !display.isDisposed()) {
			ret = new IProgressMonitor() {
				// Starts at 1, and beginTask sets the maximum to totalWork + 1, so the bar shows a
				// sliver before any work: with totalWork 10 the maximum is 11, and worked(5)
				// selects 6.
				int worked = 1;
				{
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							// The splash may already be closed while bundles still report
							// progress, so each update checks for disposal first.
							if (progressBar.isDisposed()) {
								return;
							}
							progressBar.setSelection(worked);
						}
					});
				}

				@Override
				public void beginTask(final String name, final int totalWork) {
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							if (progressBar.isDisposed()) {
								return;
							}
							// Also replaces the status text with the task name and repaints it at
							// once, as the UI thread may be busy.
							progressBar.setMaximum(totalWork + 1);
							progressLabel.setText(name);
							progressLabel.update();
						}
					});
				}

				@Override
				public void done() {
					// ignore
				}

				@Override
				public void internalWorked(double work) {
					// ignore
				}

				// Cancellation is not supported once bundle loading reports progress.
				@Override
				public boolean isCanceled() {
					// we cannot cancel so never
					return false;
				}

				@Override
				public void setCanceled(boolean value) {
					// ignore
				}

				@Override
				public void setTaskName(final String name) {
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							if (progressLabel.isDisposed()) {
								return;
							}
							progressLabel.setText(name);
							progressLabel.update();
						}
					});
				}

				@Override
				public void subTask(final String name) {
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							if (progressLabel.isDisposed()) {
								return;
							}
							progressLabel.setText(name);
							progressLabel.update();
						}
					});
				}

				@Override
				public void worked(int work) {
					// The counter is updated on the calling thread; syncExec blocks until the
					// display thread has applied the new selection.
					worked += work;
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							if (progressBar.isDisposed()) {
								return;
							}
							progressBar.setSelection(worked);
						}
					});
				}
			};
		}

		return ret;
	}
}
