package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.DependencyProvider;
import de.bellero.adept2.ui.systemdata.MessageChangeListener;
import de.bellero.adept2.ui.systemdata.ParameterBindingsUIComponent;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog utility to modify the string of a system data consumer and its parameter
 * bindings.
 */
public class SystemDataConsumerDialogue {

  /** the actual dialogue window */
  private SystemDataConsumerDialogueImpl dialogueWindow;

  /**
   * @param parentShell
   *        the parent shell of the dialogue
   */
  public SystemDataConsumerDialogue(Shell parentShell) {
    dialogueWindow = new SystemDataConsumerDialogueImpl(parentShell);
  }

  /**
   * @param parentShell
   *        the parent shell of the dialogue
   * @param title
   *        used as window title and as title inside the dialogue
   */
  public SystemDataConsumerDialogue(Shell parentShell, String title) {
    dialogueWindow = new SystemDataConsumerDialogueImpl(parentShell);
    // The title doubles as window caption and inner title; the null message selects the default
    // message.
    setTitleAndMessage(title, title, null);
  }

  /**
   * Opens and handles the dialogue. After this method returns, inspect {@link #getConsumerString()} and/or the
   * {@link ParameterBindingsUIComponent}, if {@link SystemDataConsumerDialogue#wasConsumerStringOrBindingsChanged()
   * wasConsumerStringOrBindingsChanged()}
   *
   * @param consumerString
   *        the old string of the system data consumer; must not be <code>null</code>
   * @param dependencyProvider
   *        The dependency provider providing dependencies for editor input parameters. This provider is itself
   *        responsible for the information about the activities and the data elements within the current context (ie.
   *        the <em> source</em> and <em>target</em> data elements of the current editor).
   * @return <code>true</code>, iff the settings have been modified,<br>
   *         <code>false</code>, iff the dialog was aborted
   * @throws NullPointerException
   *         iff one of the arguments consumerString or dependencyProvider is <code>null</code>
   */
  @Deprecated(since = "14.1.0", forRemoval = true)
  public boolean open(String consumerString, DependencyProvider dependencyProvider) {
    // Single-line input without additional validation.
    return open(consumerString, false, dependencyProvider, null);
  }

  /**
   * @param consumerString
   *        consumerString the old string of the system data consumer
   * @param multiline
   *        whether the consumer string consists of multiple lines
   * @param dependencyProvider
   *        The dependency provider providing dependencies for editor input parameters. This provider is itself
   *        responsible for the information about the activities and the data elements within the current context (ie.
   *        the <em> source</em> and <em>target</em> data elements of the current editor).
   * @return <code>true</code>, iff the settings have been modified,<br>
   *         <code>false</code>, iff the dialog was aborted
   * @see #open(String, DependencyProvider)
   * @throws NullPointerException
   *         iff one of the arguments consumerString or dependencyProvider is <code>null</code>
   */
  @Deprecated(since = "14.1.0", forRemoval = true)
  public boolean open(String consumerString, boolean multiline, DependencyProvider dependencyProvider) {
    return open(consumerString, multiline, dependencyProvider, null);
  }

  /**
   * @param consumerString
   *        consumerString the old string of the system data consumer
   * @param multiline
   *        whether the consumer string consists of multiple lines
   * @param depProvider
   *        The dependency provider providing dependencies for editor input parameters. This provider is itself
   *        responsible for the information about the activities and the data elements within the current context (ie.
   *        the <em> source</em> and <em>target</em> data elements of the current editor).
   * @param validation
   *        an additional validation function, which checks the given consumer string and bindings if valid. If valid
   *        the return value will be null, else it contains an error text describing the violation.
   * @return <code>true</code>, iff the settings have been modified,<br>
   *         <code>false</code>, iff the dialog was aborted
   * @see #open(String, DependencyProvider)
   * @throws NullPointerException
   *         iff one of the arguments consumerString or dependencyProvider is <code>null</code>
   */
  public boolean open(String consumerString, boolean multiline, DependencyProvider depProvider, BiFunction<String, Map<String, Dependency>, String> validation) {
    // Checked here because initWidgetContent calls consumerString.length() while the dialogue
    // opens.
    ArgChecks.notNull(consumerString, "consumerString");
    ArgChecks.notNull(depProvider, "dependencyProvider");

    // These fields must be set before dialogueWindow.open(), since building the dialogue area
    // reads multiline and dependencyProvider, and initWidgetContent reads consumerString.
    this.consumerString = consumerString;
    this.multiline = multiline;
    this.dependencyProvider = depProvider;
    this.validation = validation;

    // Pressing OK without editing the text or the bindings also returns false.
    if (dialogueWindow.open() == Window.OK) {
      if(wasConsumerStringOrBindingsChanged()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Implementation of the simple properties dialogue to adjust the string of a system data consuming service and its
   * parameter references.
   */
  private class SystemDataConsumerDialogueImpl extends TitleAreaDialog {

    /** the text widget to {@code consumerString} */
    private Text area_stringInput_text;
    ParameterBindingsUIComponent bindingsUI;

    /**
     * @param parentShell
     *        the shell which will be the parent of the popped up dialog
     */
    public SystemDataConsumerDialogueImpl(Shell parentShell) {
      super(parentShell);
      // Resizable, so the fill layouts below can hand extra space to the text and binding areas.
      setShellStyle(getShellStyle() + SWT.RESIZE);
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      if (windowTitle != null) {
        shell.setText(windowTitle);
      } else {
        shell.setText("System Data Consumer Dialogue");
      }
    }

    @Override
    public void setErrorMessage(String newErrorMessage) {
      // OK stays enabled only while no error message is shown.
      super.setErrorMessage(newErrorMessage);
      if (newErrorMessage == null) {
        this.getButton(Window.OK).setEnabled(true);
      } else {
        this.getButton(Window.OK).setEnabled(false);
      }
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
      // Read before super.okPressed(), which closes the dialogue and disposes the text widget. On
      // cancel, consumerString keeps the old value.
      consumerString = area_stringInput_text.getText();
      super.okPressed();
    }

    /** {@inheritDoc} */
    @Override
    public boolean close() {
      return super.close();
    }

    /** {@inheritDoc} */
    @Override
    protected Control createContents(Composite parent) {
      // The title area exists only after super.createContents, so titles and the initial text are
      // set here. Setting the text also fires the modify listener, which fills the bindings
      // component from the initial string.
      Control control = super.createContents(parent);
      initWidgetContent();
      return control;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      Composite area_dialogue = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      // used as preference-size only:
      layoutData.widthHint = convertHorizontalDLUsToPixels(450);
      area_dialogue.setLayoutData(layoutData);
      GridLayout layout = new GridLayout(1, false);
      area_dialogue.setLayout(layout);

      Composite area_textBox = createArea_stringInput(area_dialogue);

      // Only a multi-line text area grabs extra vertical space.
      if (multiline) {
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      } else {
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
      }
      area_textBox.setLayoutData(layoutData);

      bindingsUI = new ParameterBindingsUIComponent(area_dialogue, dependencyProvider);
      // Captured before initWidgetContent sets the text, so it holds the component's bindings
      // before any references from the initial string are applied.
      originalBindings = bindingsUI.getParameterBindings();
      layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      bindingsUI.getControl().setLayoutData(layoutData);

      bindingsUI.addMessageChangeListener(new MessageChangeListener() {

        @Override
        public void messageChanged(int messageType, String message) {
          // The additional validation runs only when the bindings component reports no message. A
          // non-null result from it is shown as an error.
          if (message == null) {
            message = validate();
            if (message != null) {
              messageType = IMessageProvider.ERROR;
            }
          }
          // Errors go through setErrorMessage, which also disables OK. Any other message clears
          // the error and re-enables OK.
          if (messageType == IMessageProvider.ERROR) {
            setErrorMessage(message);
          } else {
            setErrorMessage(null);
            setMessage(message, messageType);
          }
        }
      });

      // Must run after both the text widget and bindingsUI exist, since the listener updates
      // bindingsUI.
      initWidgetWiring();
      return area_dialogue;
    }

    private Composite createArea_stringInput(Composite parent) {
      Composite area = new Composite(parent, SWT.NONE);
      area.setLayout(new GridLayout(1, false));

      GridData layoutData;
      if (multiline) {
        area_stringInput_text = new Text(area, SWT.BORDER | SWT.MULTI);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Preferred height of five text lines.
        layoutData.heightHint = area_stringInput_text.getLineHeight() * 5;
      } else {
        area_stringInput_text = new Text(area, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
      }
      area_stringInput_text.setLayoutData(layoutData);
      return area;
    }

    private void initWidgetWiring() {
      area_stringInput_text.addModifyListener(new ModifyListener() {
        @Override
        public void modifyText(ModifyEvent e) {
          consumerStringChanged();
        }
      });

    }

    /** initialize the dialogue's widgets */
    private void initWidgetContent() {
      area_stringInput_text.setText(consumerString);
      // Places the caret at the end of the text.
      area_stringInput_text.setSelection(consumerString.length());

      // Reset after setText above, whose modify listener has already set this flag to true.
      // Without the reset, every OK would count as a change.
      wasConsumerStringChanged = false;

      if (title != null) {
        setTitle(title);
      } else {
        setTitle("System Data Consumer String");
      }
      if (message != null) {
        setMessage(message);
      } else {
        setMessage("Enter the new string and assign dependencies to the contained parameter references.");
      }

    }

    void consumerStringChanged() {
      wasConsumerStringChanged = true;
      updateParameters();
    }

    void updateParameters() {
      // The whole text is parsed again on every modification, and the parameter reference list is
      // replaced.
      String consumerString = area_stringInput_text.getText();
      ParameterRef[] referencedParameters = SystemDataTools.findParameterReferences(consumerString);
      bindingsUI.setParameterReferences(referencedParameters);
    }

  }

  /**
   * @param windowTitle
   *        text in the window caption -- see {@link Shell#setText(String)}
   * @param title
   *        bold title text inside the dialogue -- see {@link TitleAreaDialog#setTitle(String)}
   * @param message
   *        text message around the dialogue's major content -- see {@link TitleAreaDialog#setMessage(String)}
   */
  public void setTitleAndMessage(String windowTitle, String title, String message) {
    // Only takes effect if called before open(), as configureShell and initWidgetContent read
    // these fields while the dialogue is built. Null values fall back to default texts.
    this.windowTitle = windowTitle;
    this.title = title;
    this.message = message;
  }

  String windowTitle;

  /** bold title text inside the dialogue -- see {@link TitleAreaDialog#setTitle(String)} */
  String title;

  /** text message around the dialogue's major content -- see {@link TitleAreaDialog#setMessage(String)} */
  String message;

  /** the old string of the system data consumer */
  String consumerString;

  /** the original bindings, with which the parameter bindings component was initialised */
  Map<String, Dependency> originalBindings;
  /** whether the {@link #consumerString} consists of multiple lines. */
  boolean multiline;

  /**
   * A validation function, which checks the given consumer string and bindings if valid. If valid the return value will
   * be null, else it contains an error text describing the validation error.
   */
  protected BiFunction<String, Map<String, Dependency>, String> validation;

  /**
   * the dependency provider providing dependencies for editor input parameters. This provider is itself responsible for
   * the information about the actions and the data elements within the current context (ie. the <em> source</em> and
   * <em>target</em> data elements of the current editor).
   */
  DependencyProvider dependencyProvider;

  /** whether the {@link #consumerString} was manually modified in the text area */
  boolean wasConsumerStringChanged;

  /**
   * @return <code>true</code>, iff the {@link #consumerString} has been changed or the parameter bindings differ from
   *         the original ones.
   */
  public boolean wasConsumerStringOrBindingsChanged() {
    // originalBindings and bindingsUI are set only once the dialogue area has been created, so
    // calling this before open() throws a NullPointerException. Editing the text back to its
    // original value still counts as changed.
    if (wasConsumerStringChanged || !originalBindings.equals(getParameterBindings())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Runs the additional validation function against the current consumer string and bindings.
   *
   * @return The error text or null, if the values are valid.
   */
  protected String validate() {
    String ret = null;
    if (validation != null) {
      // Uses the live text, not consumerString, which is only updated when OK is pressed.
      ret = validation.apply(dialogueWindow.area_stringInput_text.getText(), getParameterBindings());
    }
    return ret;
  }

  /**
   * @return the {@link #consumerString}
   */
  public String getConsumerString() {
    return consumerString;
  }

  /**
   * @return the {@link Dependency} objects for the parameters specified by the {@link #getConsumerString()}.
   */
  public Map<String, Dependency> getParameterBindings() {
    // bindingsUI exists only after the dialogue has been opened.
    return dialogueWindow.bindingsUI.getParameterBindings();
  }

  /**
   * @param collection
   *        the collection whose first element is returned; may be <code>null</code>
   * @return the first element, or <code>null</code> if the collection is <code>null</code> or has no elements.
   */
  <T> T getFirstElement(Collection<T> collection) {
    // Yields null both for a null collection and for an empty one.
    return Optional.ofNullable(collection) //
        .map(c -> c.iterator()) //
        .filter(i -> i.hasNext()) //
        .map(i -> i.next()) //
        .orElse(null);
  }

  /**
   * @param originalFont
   *        the font from which the style is derived
   * @param style
   *        one of the style flags described in {@link FontData#getStyle()}
   * @return a newly created font, if possible with different style, e.g. bold
   */
  static Font deriveFontStyle(Font originalFont, int style) {
    // The style is set on the FontData array before the new Font is created from it. The caller
    // owns the returned font and must dispose it.
    FontData[] fontData = originalFont.getFontData();
    for (FontData fontDataElement : fontData) {
      fontDataElement.setStyle(style);
    }
    Font derivedFont = new Font(originalFont.getDevice(), fontData);
    return derivedFont;
  }

  /**
   * @param refs
   *        the parameter references
   * @return a map that contains the parameter references keyed by name, in the order of the given array
   */
  static Map<String, ParameterRef> toMap(ParameterRef[] refs) {
    // LinkedHashMap keeps array order. On duplicate names the later reference replaces the value,
    // but the key keeps its first position: refs a, b, a2 with a2 also named "a" give keys a, b,
    // with a mapped to a2.
    Map<String, ParameterRef> map = new LinkedHashMap<>();

    for (ParameterRef ref : refs) {
      map.put(ref.getName(), ref);
    }
    return map;
  }

}
