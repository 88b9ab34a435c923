/*
 * One-page wizard that turns a WSDL file into activity template definitions and stores them on a
 * branch of the activity repository. The page collects the WSDL location, the jar directory and
 * the unwrap and keep-sources options. performFinish runs the whole import under a busy cursor. It
 * builds a WSDLBundleCreator and creates the definitions. It stores each one on the given branch,
 * cleans up the creator and then refreshes the browser.
 */
package de.bellero.adept2.extensions.wssupport.ui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.extensions.wssupport.WSDLBundleCreator;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

import javax.wsdl.WSDLException;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Wizard for importing a WSDL file and storing the resulting activity templates in the
 * activity repository.
 * 
 */
public class WSDLImportWizard extends Wizard {

  private final WSDLImportWizardPage wsdlImportWizardPage;

  private final Operation wsOperation;

  private final ConfigurationSet configurationSet;

  private long branchID;

  private final RepositoryBrowser browser;

  /**
   * Creates a new instance.
   * 
   * @param wsOperation The operation to add a new implementation.
   * @param configurationSet The optional configuration set.
   * @param branchID The id of the current branch.
   * @param browser The browser.
   */
  public WSDLImportWizard(Operation wsOperation, ConfigurationSet configurationSet, long branchID,
      RepositoryBrowser browser) {
    super();
    this.wsOperation = wsOperation;
    this.configurationSet = configurationSet;
    this.branchID = branchID;
    this.browser = browser;
    // The page is created eagerly so performFinish can read its widgets; addPages is what
    // registers it with the wizard.
    this.wsdlImportWizardPage = new WSDLImportWizardPage();
    setWindowTitle("Import a WSDL file to the activity repository");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPages() {
    super.addPages();
    addPage(wsdlImportWizardPage);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean performFinish() {
    // BusyIndicator.showWhile runs this on the calling UI thread, so the page's SWT widgets can be
    // read inside it.
    Runnable r = new Runnable() {

      @Override
      public void run() {
        ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
        SessionToken session = amService.getSessionToken();
        String wsdlFile = wsdlImportWizardPage.getWSDLFileName();
        String jarDirName = wsdlImportWizardPage.getJarDirectory();

        ActivityRepository ar = amService.getActivityRepository();
        ActivityModelFactory amf = amService.getActivityModelFactory();

        try {
          WSDLBundleCreator creator = new WSDLBundleCreator(
              amf, ar, browser, wsOperation, configurationSet, wsdlFile, wsdlImportWizardPage.unwrap());
          // The inner finally calls cleanup whether creation or storing fails. Storing stops at
          // the first failing definition, and any stored before it remain in the repository.
          try {
            Set<ActivityTemplateDefinition> atds = creator
                .createActivityTemplateDefinitions(session, jarDirName, wsdlImportWizardPage.keepSources());
            for (ActivityTemplateDefinition atd : atds) {
              // Every definition goes to branchID, the working branch captured when the action
              // opened the wizard.
              ar.getATDManager().storeDevelopmentATD(session, atd.getStorageATD(), branchID);
            }
          } finally {
            creator.cleanup();
          }
          // Refresh the browser
          browser.refreshFromRepository();
        } catch (WSDLException wsdle) {
          // Runnable.run cannot throw checked exceptions, so each one is wrapped. The
          // RuntimeException propagates out of showWhile and out of performFinish.
          throw new RuntimeException(wsdle);
        } catch (XMLFormatException xmlfe) {
          throw new RuntimeException(xmlfe);
        } catch (IOException ioe) {
          throw new RuntimeException(ioe);
        } catch (ClassNotFoundException cnfe) {
          throw new RuntimeException(cnfe);
        } catch (GeneralSecurityException gse) {
          throw new RuntimeException(gse);
        }
      }
    };
    BusyIndicator.showWhile(getShell().getDisplay(), r);
    // This line is reached only when the import completed without an exception.
    return true;
  }
}
