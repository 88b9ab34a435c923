package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.dialogues.SimpleBrowserDialogue;
import de.bellero.adept2.ui.swtgui.SWTBrowserContext;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.CloseablePair;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import lombok.SneakyThrows;

import org.apache.commons.io.input.WindowsLineEndingInputStream;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class GraphicalFileStoredUserdefinedParameter extends GraphicalTextButtonParameter<UDTValue>
{

  /**
   * Button observable which deploys the content of the UDT value for download and shows it in a browser dialogue.
   * 
   */
  public static class FileSaveUDTDialogue extends ButtonObservable<UDTValue>
  {

    protected final Shell             parent;

    protected final boolean           charContent;
    protected final SWTBrowserContext browserContext;
    protected final Parameter         parameter;

    private String                    udtName;

    /**
     * Creates a new observable.
     * 
     * @param parent
     *        The shell, in which the dialogue shall appear.
     * @param initialValue
     *        The UDT value, which will be offered for download (possibly {@code null}).
     * @param charContent
     *        {@code true} if the value is character content, whose line endings are converted for Windows clients, and {@code false} if the value is
     *        binary content.
     * @param browserContext
     *        The browser context, which shall be used to deploy files for download.
     * @param param
     *        The parameter, for which the files have to be saved.
     */
    public FileSaveUDTDialogue(Shell parent, UDTValue initialValue, boolean charContent,
        SWTBrowserContext browserContext, Parameter param)
    {
      super(UDTValue.class, initialValue);
      this.parent = parent;
      this.charContent = charContent;
      this.browserContext = browserContext;
      this.parameter = param;
    }

    /**
     * @param name
     *        The name of the UDT type of the edited UDT value.
     */
    public void setUdtName(String name)
    {
      this.udtName = name;

    }

    @Override
    @SneakyThrows
    @SuppressWarnings("resource")
    public void widgetSelected(SelectionEvent e)
    {

      // Locals captured by the anonymous Runnable must be effectively final, so the value is
      // passed out through a one-element array. It is read inside the observable's realm.
      final UDTValue[] udtValue = new UDTValue[1];
      this.getRealm().exec(new Runnable() {
        public void run()
        {
          udtValue[0] = (UDTValue) FileSaveUDTDialogue.this.getValue();
        }
      });
      String fileName = null;
      String fileType = this.udtName;

      // For a null value nothing is deployed and no dialogue opens.
      if (udtValue[0] != null)
      {
        try
        {
          try (CloseablePair<FileUDT, InputStream> pair = getContent(udtValue[0]))
          {
            FileUDT fileUdt = pair.getFirst();
            InputStream content = pair.getSecond();
            // Only "File"/"FileUDT" values yield a FileUDT with its own name. Other values get a
            // name built from parameter and UDT name, e.g. "order" and "Report" give
            // "order_Report".
            fileName = (fileUdt != null) ? fileUdt.getFileName()
                : this.parameter.getName() + "_" + this.parameter.getUDTName();

            URL url = this.browserContext.deployForDownload(content, fileName, "");
            SimpleBrowserDialogue browserDialogue =
                new SimpleBrowserDialogue(this.parent.getShell(), url.toExternalForm());
            browserDialogue.open();
          }
        }
        catch (IOException ioe)
        {
          // %1$s is the file name and %2$s the UDT type. If reading the content failed before a
          // name was set, the file name shows as "null".
          String msg = "An error occurred while trying to write the UDT value to the %2$s file '%1$s'!";
          msg = String.format(msg, fileName, fileType);

          IStatus status = new Status(IStatus.ERROR, "FormEnvironmentPlugin", ioe.getMessage(),
              ioe);
          ErrorDialog.openError(this.parent, "Error while saving!", msg, status);
        }

      }

    }

    @SuppressWarnings("resource")
    private CloseablePair<FileUDT, InputStream> getContent(UDTValue udtValue) throws IOException
    {
      FileUDT ret1 = null;
      InputStream inputStream;
      // Only these two type names are wrapped in a FileUDT. Every other UDT value is streamed as
      // it is.
      if ("File".equals(this.udtName) || "FileUDT".equals(this.udtName))
      {
        ret1 = new FileUDT(udtValue, new boolean[] { true });
        inputStream = ret1.getInputStream();
      }
      else
      {
        inputStream = udtValue.getInputStream();
      }

      if (this.charContent == true)
      {
        // Without a User-Agent header no conversion happens.
        String userAgent = RWT.getRequest().getHeader("User-Agent");
        boolean isWindowsSystem = userAgent != null && userAgent.toLowerCase().contains("windows");
        if (isWindowsSystem)
        {
          // Converts line endings to CRLF. false means no line break is appended at the end of the
          // stream.
          inputStream = new WindowsLineEndingInputStream(inputStream, false);
        }
      }

      return new CloseablePair<FileUDT, InputStream>(ret1, inputStream);
    }

  }

  /**
   * Creates a new graphical parameter, which presents the {@code initialValue} in a text field.
   * 
   * @param initialValue
   *        The initial value of the parameter's editor.
   * @param parent
   *        The parent composite, which will be used as the shell of the editor.
   * @param browserContext
   *        The browser context, which shall be used to deploy files for download.
   * @throws IOException
   *         if the text cannot be extracted from the UDT value
   */
  public GraphicalFileStoredUserdefinedParameter(UDTValue initialValue, Composite parent,
      SWTBrowserContext browserContext, Parameter param) throws IOException
  {
    // The text field shows the content decoded as UTF-8, or an empty string for null. The dialogue
    // is built with charContent false, so no line-ending conversion is applied here.
    super(
        (initialValue != null) ? StreamTools.readUtf8String(initialValue.getInputStream()) : "",
        new FileSaveUDTDialogue(parent.getShell(), initialValue, false, browserContext, param));
  }

  @Override
  public void createUIElements(ProcessModelParameter parameter, String initialValue,
      boolean isNull, boolean editable, Composite parent)
  {
    super.createUIElements(parameter, initialValue, isNull, editable, parent);

    // Must follow super.createUIElements, which creates the type label that is relabelled here.
    String udtName = parameter.getUDTName();
    this.type.setText(CommonTools.getTypeAsString(parameter.getDataType(), udtName));

    ((FileSaveUDTDialogue) this.buttonInteractionValue).setUdtName(udtName);
  }

  /**
   * Enables/disables the value control and the edit button.
   * 
   * @param enabled
   *        Indicates if the button shall be enabled.
   */
  @Override
  protected void enableValueControl(boolean enabled)
  {
    super.enableValueControl(enabled);
    // Runs after super so it can only narrow its result. The button stays disabled while the null
    // check box is selected.
    this.button.setEnabled(this.button.getEnabled() && !this.isNull.getSelection());
  }
}
