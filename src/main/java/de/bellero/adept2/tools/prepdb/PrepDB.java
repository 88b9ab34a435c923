/*
 * A desktop SWT/JFace window that gathers JDBC data source settings, lists SQL scripts grouped
 * from *.ssc collection files, and runs the checked scripts against the database. create() queues
 * init(), which reads the collection files into the groups map (group, then unit, then script
 * files), feeds that map to the tree and restores the last used settings from prepdb.properties.
 * Picking a unit in the tree fills the checkbox table with its files, all checked, and the execute
 * button's label and enabled state follow the number of checked files. executeScripts builds a
 * configuration from the text fields, starts a BasicJDBCDataSource and passes the checked files to
 * runScripts, whose listener writes each statement and result to the log and progress bar.
 * Settings are written back to prepdb.properties after a successful Load, when the option checkbox
 * is toggled and before each run.
 */
package de.bellero.adept2.tools.prepdb;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.defaultimplementation.BasicJDBCDataSource;
import de.bellero.adept2.tools.prepdb.icons.Icon;
import de.bellero.adept2.ui.statushandling.ErrorDialogue;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The widgets are fields so that the listeners and the load, save and execute methods can read and
 * write them. They stay null until createContents has run.
 */
public class PrepDB extends ApplicationWindow {
	/**
	 * Keyed by group name, which is the part of an .ssc key before the first dot. The tree's
	 * content provider and readScriptCollections both use this map. The tree's input is this map,
	 * but getElements reads the field directly rather than its argument.
	 */
	final Map<String, ScriptGroup> groups = new LinkedHashMap<String, ScriptGroup>();
	
	Text text_driver;
	Text text_accessProvider;
	Text text_connectionUrl;
	Text text_userName;
	Text text_password;
	Text text_confPrefix;
	/**
	 * Its entries are saved as one comma-separated value in prepdb.properties and read back by
	 * loadConfiguration.
	 */
	HistoryCombo combo_configFile;
	private TreeViewer viewer_unitSelection;
	/**
	 * Its elements are the File objects of the selected unit. Only the checked ones are run.
	 */
	CheckboxTableViewer viewer_scriptSelection;
	private Button button_execute;
	ProgressBar progress_execution;
	private Button checkbox_continueOnException;
	/**
	 * Read-only. It is cleared at the start of each run, and the progress listener then appends to
	 * it.
	 */
	Text text_log;
	
	public PrepDB() {
		super(null);
		
		// The handler is set statically for all JFace windows. Any exception that reaches the
		// event loop is shown in an error dialog. getShell() is evaluated when the exception
		// happens, so it refers to the shell created later.
		Window.setExceptionHandler(new Window.IExceptionHandler() {
			@Override
			public void handleException(Throwable t) {
				ErrorDialogue.openError(getShell(), null, null, t);
			}
		});
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("PrepDB");
	}
	
	@Override
	public void create() {
		super.create();
		
		getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				init();
			}
		});
	}
	
	@Override
	protected Control createContents(Composite root) {
		// One column holds the sections stacked vertically: manual settings, file loading, script
		// selection, options and log, with separators between them.
		Composite area_contents = new Composite(root, SWT.NONE);
		area_contents.setLayout(new GridLayout(1, false));
		
		// DB-Configuration
		Composite area_dataSourceConfigManual = new Composite(area_contents, SWT.NONE);
		// Two columns: each label sits next to its stretching text field.
		area_dataSourceConfigManual.setLayout(new GridLayout(2, false));
			Label label = new Label(area_dataSourceConfigManual, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.horizontalSpan = 2;
			label.setLayoutData(layoutData);
			label.setText("Enter the JDBCDataSource configuration:");
			
			label = new Label(area_dataSourceConfigManual, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			label.setLayoutData(layoutData);
			layoutData.verticalAlignment = SWT.CENTER;
			label.setText("Driver: ");
			
			text_driver = new Text(area_dataSourceConfigManual, SWT.BORDER);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			text_driver.setLayoutData(layoutData);
			
			label = new Label(area_dataSourceConfigManual, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.verticalAlignment = SWT.CENTER;
			label.setLayoutData(layoutData);
			label.setText("DBAccessProvider: ");
			
			text_accessProvider = new Text(area_dataSourceConfigManual, SWT.BORDER);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			text_accessProvider.setLayoutData(layoutData);
			
			label = new Label(area_dataSourceConfigManual, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.verticalAlignment = SWT.CENTER;
			label.setLayoutData(layoutData);
			label.setText("ConnectionURL: ");
			
			text_connectionUrl = new Text(area_dataSourceConfigManual, SWT.BORDER);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			text_connectionUrl.setLayoutData(layoutData);
			
			label = new Label(area_dataSourceConfigManual, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.verticalAlignment = SWT.CENTER;
			label.setLayoutData(layoutData);
			label.setText("UserName: ");
			
			text_userName = new Text(area_dataSourceConfigManual, SWT.BORDER);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			text_userName.setLayoutData(layoutData);
			
			label = new Label(area_dataSourceConfigManual, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.verticalAlignment = SWT.CENTER;
			label.setLayoutData(layoutData);
			label.setText("Password: ");
			
			// This is the only connection field that saveConfiguration does not write to
			// prepdb.properties, so it is never restored on the next start.
			text_password = new Text(area_dataSourceConfigManual, SWT.BORDER | SWT.PASSWORD);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			text_password.setLayoutData(layoutData);
			
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_dataSourceConfigManual.setLayoutData(layoutData);
			
			Composite area_dataSourceConfigFile = new Composite(area_contents, SWT.NONE);
			// The description spans all four columns. The next row holds the file combo, the
			// Browse button, the prefix field and the Load button.
			area_dataSourceConfigFile.setLayout(new GridLayout(4, false));
				Label descriptionLabel = new Label(area_dataSourceConfigFile, SWT.WRAP);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				layoutData.horizontalSpan = 4;
				// The width hint keeps the long wrapping text from widening the window to its full
				// length.
				layoutData.widthHint = 350;
				descriptionLabel.setLayoutData(layoutData);
				descriptionLabel.setText("Or load the configuration from a configuration file" +
						" (*.properties) or a configuration plugin (*.jar) with an optional configuration entry prefix " +
						"(without .), e. g. 'DefaultDataSource'):");
				
				combo_configFile = new HistoryCombo(area_dataSourceConfigFile, SWT.NONE);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				layoutData.verticalAlignment = SWT.CENTER;
				combo_configFile.setLayoutData(layoutData);
				
				Button browseButton = new Button(area_dataSourceConfigFile, SWT.NONE);
				layoutData = new GridData(SWT.NONE, SWT.FILL, false, false);
				layoutData.verticalAlignment = SWT.CENTER;
				browseButton.setLayoutData(layoutData);
				browseButton.setText("Browse...");
				browseButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(org.eclipse.swt.events.SelectionEvent arg0){
						FileDialog dialogue = new FileDialog(getShell(), SWT.OPEN);
						dialogue.setFilterExtensions(new String[] {"*.properties","*.jar", "*.*"});
						String filePath = dialogue.open();
						// Cancelling the dialog returns null, so the combo keeps whatever it
						// already holds.
						if(filePath == null){
							return;
						}
						combo_configFile.setText(filePath);
					};
				});
				
				text_confPrefix = new Text(area_dataSourceConfigFile, SWT.BORDER);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				layoutData.verticalAlignment = SWT.CENTER;
				text_confPrefix.setLayoutData(layoutData);
				
				Button loadButton = new Button(area_dataSourceConfigFile, SWT.NONE);
				layoutData = new GridData(SWT.NONE, SWT.FILL, false, false);
				layoutData.verticalAlignment = SWT.CENTER;
				loadButton.setLayoutData(layoutData);
				loadButton.setText("Load");
				loadButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(org.eclipse.swt.events.SelectionEvent e){
						try {
							boolean isJar = false;
							Configuration config = null;
							// The path is whatever the combo shows, whether it was typed in or
							// chosen through Browse.
							File file = new File(combo_configFile.getText());
							// Opening the file as a JarFile only succeeds for zip-format files. A
							// plain .properties file makes it throw IOException, isJar stays
							// false, and the file is read as properties below. If the jar opens
							// but reading its entry fails, isJar is already true, so config stays
							// null.
							try(JarFile jar = new JarFile(file)){
								isJar = true;
								// ADEPT2.properties is expected to be in conf-directory inside of jar-file
								ZipEntry entry = jar.getEntry("conf/ADEPT2.properties");
								if(null != entry){
									try(InputStream is = jar.getInputStream(entry)){
										if(null != is){
											config = ConfigurationTools.newPropertiesConfiguration(is);
										}
									}
								}
							} catch (IOException e1) {
								// ignore -> check if properties file can be read
							}
							
							// This branch only runs when the file could not be opened as a jar.
							if(!isJar){
								config = ConfigurationTools.newPropertiesConfiguration(file);
							}
							
							// safety net. Replace null configuration with an empty configuration.
							if(null == config){
								config = ConfigurationTools.newPropertiesConfiguration();
							}
							
							// select (optional) subset for configuration prefix
							if(StringTools.hasValue(text_confPrefix.getText())){
								config = config.subset(text_confPrefix.getText());
							}
							
							// Validation runs before any field is written, so if it throws, every
							// text field keeps its previous value.
							ConfigurationDescriptionTools.validateConfiguration(config, BasicJDBCDataSource.class, "PrepDB");
							
							text_driver.setText(config.getString("Driver"));
							text_accessProvider.setText(config.getString("DBAccessProvider", ""));
							String connectionURL = config.getString("ConnectionURL", "");
							// The placeholder is replaced with the relative path ../data, which
							// resolves against the working directory when the URL is used.
							connectionURL = connectionURL.replace("${arflow:arflow.datadir}", "../data");
							text_connectionUrl.setText(connectionURL);
							text_userName.setText(config.getString("UserName"));
							text_password.setText(ConfigurationTools.parsePasswordTolerant(config, "Password"));
							// The history and prepdb.properties are only updated after the whole
							// load has succeeded.
							combo_configFile.addToHistory();
							saveConfiguration();
						} catch (ConfigurationException ce) {
							ErrorDialogue.openError(getShell(), null, null, ce);
						} catch (de.bellero.adept2.base.configuration.ConfigurationException ce) {
							ErrorDialogue.openError(getShell(), null, null, ce);
						}
					}
				});
				
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_dataSourceConfigFile.setLayoutData(layoutData);
		
		Label separator = new Label(area_contents, SWT.HORIZONTAL | SWT.SEPARATOR);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		separator.setLayoutData(layoutData);
		
		// Select script unit
		Composite area_scriptSelection = new Composite(area_contents, SWT.NONE);
		area_scriptSelection.setLayout(new GridLayout(2, false));
			Label scriptSelectionLabel = new Label(area_scriptSelection, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			layoutData.horizontalSpan = 2;
			scriptSelectionLabel.setLayoutData(layoutData);
			scriptSelectionLabel.setText("Select the SQL scripts to execute:");
			
			Tree scriptUnitTree = new Tree(area_scriptSelection, SWT.BORDER);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			layoutData.widthHint = 200;
			layoutData.heightHint = 150;
			// The tree spans three rows of the two-column grid, so the table, execute button and
			// progress bar stack in the column to its right.
			layoutData.verticalSpan = 3;
			scriptUnitTree.setLayoutData(layoutData);
			viewer_unitSelection = new TreeViewer(scriptUnitTree);
			// Level 2 shows every group already expanded to its units.
			viewer_unitSelection.setAutoExpandLevel(2);
				viewer_unitSelection.setContentProvider(new ITreeContentProvider() {
					@Override
					public Object[] getElements(Object inputElement) {
						// The viewer's input is ignored; all groups come from the field, so
						// setInput(groups) in init just triggers the refresh.
						return groups.values().toArray(new ScriptGroup[groups.size()]);
					}
					
					@Override
					public boolean hasChildren(Object parentElement) {
						if(parentElement instanceof ScriptGroup){
							return ((ScriptGroup)parentElement).getUnitCount() > 0;
						}else{
							return false;
						}
					}
					
					@Override
					public Object[] getChildren(Object parentElement) {
						if(parentElement instanceof ScriptGroup){
							return ((ScriptGroup)parentElement).getUnits();
						}else{
							return new Object[0];
						}
					}
					
					@Override
					public Object getParent(Object element) {
						if(element instanceof ScriptUnit){
							ScriptUnit unit = (ScriptUnit) element;
							
							for(ScriptGroup group: groups.values()){
								if(group.hasUnit(unit.getName())){
									return group;
								}
							}
						}
						
						return null;
					}
					
					@Override
					public void dispose() {}
					
					@Override
					public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
				});
				viewer_unitSelection.setComparator(new ViewerComparator(){
					@Override
					public int compare(Viewer viewer, Object e1, Object e2) {
						// Top-level groups are sorted by name, ignoring case.
						if(e1 instanceof ScriptGroup){
							ScriptGroup s1 = (ScriptGroup) e1;
							ScriptGroup s2 = (ScriptGroup) e2;
							return s1.getName().compareToIgnoreCase(s2.getName());
						}else if(e2 instanceof ScriptUnit){
							return -1;
						}else{
							return super.compare(viewer, e1, e2);
						}
					}
				});
			viewer_unitSelection.setLabelProvider(new LabelProvider(){
				// Filled in the initializer below with one descriptor per Icon value, keyed by its
				// toString. getImage looks images up by the same keys.
				private ImageRegistry imreg = new ImageRegistry(root.getDisplay());
				
				{
					for(Icon icon: Icon.values()){
						imreg.put(icon.toString(), icon.createDescriptor(getShell().getDisplay()));
					}
				}
				
				@Override
				public String getText(Object element) {
					if(element instanceof ScriptGroup){
						return ((ScriptGroup)element).getName();
					}else if(element instanceof ScriptUnit){
						return ((ScriptUnit)element).getName();
					}else{
						return element.toString();
					}
				}
				
				@Override
				public Image getImage(Object element) {
					if(element instanceof ScriptGroup){
						return imreg.get(Icon.GROUP.toString());
					}else if(element instanceof ScriptUnit){
						ScriptUnit unit = (ScriptUnit) element;
						// The units named Create and Drop get their own icons. The name Drop also
						// triggers the confirmation in executeScripts.
						if(unit.getName().equals("Create")){
							return imreg.get(Icon.UNIT_CREATE.toString());
						}else if(unit.getName().equals("Drop")){
							return imreg.get(Icon.UNIT_DROP.toString());
						}else{
							return imreg.get(Icon.UNIT.toString());
						}
					}else{
						return null;
					}
				}
			});
			
			Table scriptSelection = new Table(area_scriptSelection, SWT.BORDER | SWT.CHECK);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			layoutData.widthHint = 300;
			layoutData.heightHint = 150;
			scriptSelection.setLayoutData(layoutData);
			viewer_scriptSelection = new CheckboxTableViewer(scriptSelection);
			viewer_scriptSelection.setContentProvider(new ArrayContentProvider());
			viewer_scriptSelection.setLabelProvider(new LabelProvider(){
				@Override
				public String getText(Object element) {
					File file = (File) element;
					// For example, a file /opt/s/create.sql is listed as "create.sql (in /opt/s)",
					// which tells apart same-named files from different directories.
					return file.getName() + " (in " + file.getParent() + ")";
				}
			});
			viewer_scriptSelection.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					updateExecuteButton();
				}
			});
			
			viewer_unitSelection.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					StructuredSelection selection = (StructuredSelection) event.getSelection();
					// Selecting a unit replaces the table input with its script list and checks
					// every file, so a fresh selection runs the whole unit unless files are
					// unchecked. A group or an empty selection clears the table.
					if(selection.getFirstElement() instanceof ScriptUnit){
						ScriptUnit unit = (ScriptUnit) selection.getFirstElement();
						viewer_scriptSelection.setInput(unit.getScriptFiles());
						viewer_scriptSelection.setAllChecked(true);
					}else{
						viewer_scriptSelection.setInput(null);
					}
					
					// After the table input changes, the button is recomputed from the new set of
					// checked files.
					updateExecuteButton();
				}
			});
			
			button_execute = new Button(area_scriptSelection, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			button_execute.setLayoutData(layoutData);
			button_execute.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
					executeScripts();
				}
			});
			
			progress_execution = new ProgressBar(area_scriptSelection, SWT.HORIZONTAL);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			progress_execution.setLayoutData(layoutData);
			
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		area_scriptSelection.setLayoutData(layoutData);
		separator = new Label(area_contents, SWT.HORIZONTAL | SWT.SEPARATOR);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		separator.setLayoutData(layoutData);
		
		// Options
		Composite area_options = new Composite(area_contents, SWT.NONE);
		area_options.setLayout(new GridLayout(2, false));
			Label optionsLabel = new Label(area_options, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.horizontalSpan = 2;
			optionsLabel.setLayoutData(layoutData);
			optionsLabel.setText("Options:");
			
			checkbox_continueOnException = new Button(area_options, SWT.CHECK);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.horizontalIndent = 10;
			layoutData.verticalIndent = 5;
			checkbox_continueOnException.setLayoutData(layoutData);
			checkbox_continueOnException.setText("Continue on SQLExceptions");
			// True is only the start value. loadConfiguration overrides it from the
			// ContinueOnException entry when prepdb.properties exists.
			checkbox_continueOnException.setSelection(true);
			// Toggling the option persists it at once.
			checkbox_continueOnException.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
					saveConfiguration();
				}
			});
			
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_options.setLayoutData(layoutData);
			separator = new Label(area_contents, SWT.HORIZONTAL | SWT.SEPARATOR);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			separator.setLayoutData(layoutData);
			
			Composite area_log = new Composite(area_contents, SWT.NONE);
			area_log.setLayout(new GridLayout(1, false));
				Label logLabel = new Label(area_log, SWT.NONE);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				logLabel.setLayoutData(layoutData);
				logLabel.setText("Log:");
				
				text_log = new Text(area_log, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				layoutData.heightHint = 100;
				text_log.setLayoutData(layoutData);
			
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_log.setLayoutData(layoutData);
		
			// Nothing is selected yet, so the count is 0: the button starts disabled and reads
			// "Execute 0 SQL scripts".
			updateExecuteButton();
			
			// Packing sizes the window from the preferred sizes, including the width and height
			// hints set above.
			root.pack();
		
		return area_contents;
	}
	
	private ScriptUnit getSelectedScriptUnit(){
		StructuredSelection selection = (StructuredSelection) viewer_unitSelection.getSelection();
		
		// Only the first selected element is considered. A group or an empty selection gives null.
		if(selection.getFirstElement() instanceof ScriptUnit){
			return (ScriptUnit) selection.getFirstElement();
		}else{
			return null;
		}
	}
	
	private File[] getSelectedScriptFiles(){
		List<File> selectedScripts = new ArrayList<File>();
		// getCheckedElements returns the checked items in table order, which is the order of the
		// unit's script list. runScripts parses files in this array order, so it is also the order
		// of execution.
		for(Object obj: viewer_scriptSelection.getCheckedElements()){
			selectedScripts.add((File) obj);
		}
		
		return selectedScripts.toArray(new File[selectedScripts.size()]);
	}
	
	void updateExecuteButton(){
		// Worked values: 0 files disables the button with "Execute 0 SQL scripts"; 1 gives
		// "Execute 1 SQL script"; 3 gives "Execute 3 SQL scripts".
		int selectedScriptCount = getSelectedScriptFiles().length;
		if(selectedScriptCount == 0){
			button_execute.setEnabled(false);
		}else{
			button_execute.setEnabled(true);
		}
		
		if(selectedScriptCount == 1){
			String text = "Execute 1 SQL script";
			button_execute.setText(String.format(text, selectedScriptCount));
		}else{
			String text = "Execute %d SQL scripts";
			button_execute.setText(String.format(text, selectedScriptCount));
		}
	}
	
	void init(){
		try {
			// Load ssc-files (sql script collection)
			String scriptDirPath = System.getProperty("scriptDir");
			if(scriptDirPath == null){
				scriptDirPath = "./tools/prepdb/";
			}
			readScriptCollections(new File(scriptDirPath));
			
			// If reading the collections throws, this line is skipped and the tree gets no input,
			// but saved settings are still loaded below.
			viewer_unitSelection.setInput(groups);
		} catch (IOException e) {
			ErrorDialogue.openError(getShell(), null, null, e);
		}
		
		loadConfiguration();
		
		// The combo shows its first history entry at start.
		combo_configFile.select(0);
	}
	
	/**
	 * Reads every *.ssc file (SQL script collection) of the script directory into {@link #groups}.
	 */
	void readScriptCollections(File scriptRoot) throws IOException {
		// Only plain files whose extension is ssc, in any letter case, directly inside the
		// directory are accepted. Subdirectories are not searched.
		File[] scriptCollectionFiles = scriptRoot.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(!pathname.isFile()){
					return false;
				}
				
				return FileTools.getExtension(pathname.getName()).equalsIgnoreCase("ssc");
			}
		});
		
		// listFiles returns null when the path is not a directory or cannot be listed.
		if(scriptCollectionFiles == null){
			throw new IOException("Script directory not readable: " + scriptRoot.getPath());
		}
		
		for(File scf: scriptCollectionFiles){
			Properties scriptCollDesc = new Properties();
			// Each .ssc file is a properties file whose keys are group.unit and whose values are
			// comma-separated script paths.
			scriptCollDesc.load(new FileInputStream(scf));
			
			Enumeration<?> enu = scriptCollDesc.propertyNames();
			while(enu.hasMoreElements()){
				String key = (String) enu.nextElement();
				// The split uses limit 2, so only the first dot divides the key. For example,
				// Core.Create gives group Core and unit Create, Core.Create.Extra gives unit
				// Create.Extra, and a key without a dot is skipped.
				String[] tokens = key.split("\\.", 2);
				if(tokens.length != 2){
					continue;
				}
				
				String groupName = tokens[0];
				String unitName = tokens[1];
				
				// Groups and units are shared across all .ssc files, so the same key in two files
				// adds both files' scripts to one unit.
				ScriptGroup group = groups.get(groupName);
				if(group == null){
					group = new ScriptGroup(groupName);
					groups.put(groupName, group);
				}
				
				ScriptUnit unit = group.getUnit(unitName);
				if(unit == null){
					unit = new ScriptUnit(unitName);
					group.addUnit(unit);
				}
				
				// The split removes whitespace around commas. For example, "a.sql , sub/b.sql"
				// gives the two names a.sql and sub/b.sql.
				for(String scriptName: scriptCollDesc.getProperty(key).split("\\s*,\\s*")){
					File scriptFile = new File(scriptName);
					if(scriptFile.isAbsolute()){
						// nothing to do
					}else{
						// Relative names resolve against the script directory, not the working
						// directory.
						scriptFile = new File(scriptRoot.getPath() + File.separator + scriptName);
					}
					try {
						// The canonical form resolves segments such as ".." so that the table
						// shows a normalized parent. A path that fails here shows an error and is
						// skipped, while the remaining scripts are still added.
						scriptFile = scriptFile.getCanonicalFile();
						unit.getScriptFiles().add(scriptFile);
					} catch (IOException e) {
						ErrorDialogue.openError(getShell(), null, null, e);
					}
				}
			}
		}
		
	}
	
	private void loadConfiguration(){
		try {
			File propFile = new File("prepdb.properties");
			// With no settings file, nothing is loaded and the widgets keep their start values.
			if(!propFile.exists()){
				return;
			}
			
			Properties props = new Properties();
			props.load(new FileInputStream(propFile));
			
			String dsch = props.getProperty("DataSourceConfigFileHistory", "");
			// An empty history value leaves the combo's history untouched.
			if(dsch.length() > 0){
				String[] entries = dsch.split("\\s*,\\s*");
				combo_configFile.setHistory(entries);
			}
			
			// A missing entry counts as true, matching the checkbox's start value.
			checkbox_continueOnException.setSelection(Boolean.parseBoolean(props.getProperty("ContinueOnException", "true")));
			
			// Missing entries become empty strings. The password is never read here because it is
			// never saved.
			text_driver.setText(props.getProperty("LUDriver", ""));
			text_accessProvider.setText(props.getProperty("LUDBAccessProvider", ""));
			text_connectionUrl.setText(props.getProperty("LUConnectionURL", ""));
			text_userName.setText(props.getProperty("LUUserName", ""));
			text_confPrefix.setText(props.getProperty("LUConfPrefix", ""));
		} catch (IOException ex) {
			ErrorDialogue.openError(getShell(), null, null, ex);
		}
	}
	
	void saveConfiguration(){
		// The file is rewritten from scratch on every call, so only the values built below
		// survive.
		File propFile = new File("prepdb.properties");
		Properties props = new Properties();
		
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// The items are joined with ", ", the form that loadConfiguration splits again with its
		// whitespace-tolerant comma pattern.
		for(String confFile: combo_configFile.getItems()){
			if(first){
				first = false;
			}else{
				sb.append(", ");
			}
			
			sb.append(confFile);
		}
		props.setProperty("DataSourceConfigFileHistory", sb.toString());
		props.setProperty("ContinueOnException", Boolean.toString(checkbox_continueOnException.getSelection()));
		
		String propValue = text_driver.getText();
		// Empty fields are left out of the file. On the next load they come back as empty strings
		// through the defaults in loadConfiguration.
		if(StringTools.hasValue(propValue)){
			props.setProperty("LUDriver", propValue);
		}
		
		propValue = text_accessProvider.getText();
		if(StringTools.hasValue(propValue)){
			props.setProperty("LUDBAccessProvider", propValue);
		}
		
		propValue = text_connectionUrl.getText();
		if(StringTools.hasValue(propValue)){
			props.setProperty("LUConnectionURL", propValue);
		}
		
		propValue = text_userName.getText();
		if(StringTools.hasValue(propValue)){
			props.setProperty("LUUserName", propValue);
		}
		
		propValue = text_confPrefix.getText();
		if(StringTools.hasValue(propValue)){
			props.setProperty("LUConfPrefix", propValue);
		}
		
		try (OutputStream os = new FileOutputStream(propFile)) {
			props.store(os , null);
			os.flush();
		} catch (IOException ex) {
			ErrorDialogue.openError(getShell(), null, null, ex);
		}
	}
	
	void executeScripts(){
		// Runs of a unit named Drop need an explicit yes. A no returns before any connection is
		// made.
		if(getSelectedScriptUnit() != null && getSelectedScriptUnit().getName().equals("Drop")){
			boolean doIt = MessageDialog.openQuestion(getShell(), "Are you sure?", "Are you really sure that you want to drop tables? The data will be permanently lost.");
			if(!doIt){
				return;
			}
		}
			
		try {
			// Only non-empty fields are set, so an empty field is absent from the configuration
			// rather than an empty value when validation checks it.
			Configuration configuration = ConfigurationTools.newMapConfiguration(null);
			String propValue = text_driver.getText();
			if(StringTools.hasValue(propValue)){
				configuration.setProperty("Driver", propValue);
			}
			propValue = text_accessProvider.getText();
			if(StringTools.hasValue(propValue)){
				configuration.setProperty("DBAccessProvider", propValue);
			}
			propValue = text_connectionUrl.getText();
			if(StringTools.hasValue(propValue)){
				configuration.setProperty("ConnectionURL", propValue);
			}
			propValue = text_userName.getText();
			if(StringTools.hasValue(propValue)){
				configuration.setProperty("UserName", propValue);
			}
			// the configuration expects the password in encrypted form
			String password = text_password.getText();
			// A null result from encryption is turned into a GeneralSecurityException, so the user
			// sees the "password could not be encrypted" message and nothing is run.
			password = ConfigurationTools.encryptPassword(password);
			if(null == password){
				throw new GeneralSecurityException();
			}
			configuration.setProperty("Password", password);
			ConfigurationDescriptionTools.validateConfiguration(configuration, BasicJDBCDataSource.class, "PredDB");
			
			// The data source is built, initialised with empty URI arrays and started in that
			// order. An AbortServiceException from here is reported as a configuration problem.
			BasicJDBCDataSource dataSource = new BasicJDBCDataSource(configuration, null);
			dataSource.init(new URI[0], new URI[0]);
			dataSource.start();
			
			ExtendedConnection conn = null;
			try {
				conn = dataSource.getConnection(false);
				
				// With auto-commit on, each statement commits as it runs, so statements that
				// succeeded stay committed even if a later one fails.
				conn.setAutoCommit(true);
				
				final boolean continueOnException = checkbox_continueOnException.getSelection();
				
				// The log is cleared and the settings are saved before any statement runs, so the
				// settings are stored even when the run fails.
				text_log.setText("");
				saveConfiguration();
				
				SQLTools.ProgressListener listener = new SQLTools.ProgressListener() {
					// These count the results of this run only; a new listener is created for each
					// execution.
					private int successful;
					private int failed;
					@Override
					public void executing(String statement, int current, int total) {
						// Each statement is echoed before it runs. executed then ends the line,
						// adds the error message if there is one, and adds a blank line as a
						// separator.
						text_log.append(statement);
					}

					@Override
					public void executed(String statement, int current, int total, SQLException ex) {
						// The maximum is total-1. For example, with 4 statements the bar spans 0
						// to 3 and current is shown against that range.
						progress_execution.setMaximum(total-1);
						progress_execution.setSelection(current);

						if(ex == null){
							successful++;
						}else{
							failed++;
						}

						text_log.append("\n");
						if(ex != null){
							text_log.append(ex.getMessage());
							text_log.append("\n");
						}
						text_log.append("\n");
					}

					@Override
					public void done() {
						String msg = "%d successful, %d failed";
						// The summary goes to the log after the statements. For example: "5
						// successful, 1 failed".
						text_log.append(String.format(msg, successful, failed));
					}
				};

				runScripts(conn, getSelectedScriptFiles(), continueOnException, listener);
				// On the normal path the connection is closed here and the returned value replaces
				// conn. If anything above throws, the closeQuietly call in the finally block
				// releases the connection instead.
				conn = JDBCTools.close(conn);
			} finally {
				JDBCTools.closeQuietly(conn);
			}
		} catch (GeneralSecurityException ex) {
			ErrorDialogue.openError(getShell(), null, "The password could not be encrypted.", ex);
		} catch (AbortServiceException ase) {
			String msg = "Could not start JDBC service. This should be a problem of the configuration.";
			ErrorDialogue.openError(getShell(), null, msg, ase);
		} catch (SQLException ex) {
			// An SQLException or IOException that reaches this point, from parsing or execution,
			// ends in an error dialog with a generic message. The log keeps what ran up to then.
			String msg = "Not all statements could be executed successfully.";
			ErrorDialogue.openError(getShell(), null, msg, ex);
		} catch (IOException ex) {
			String msg = "Not all statements could be executed successfully.";
			ErrorDialogue.openError(getShell(), null, msg, ex);
		}
	}
	
	/**
	 * Runs the given scripts on the connection, reporting every statement to the listener.
	 */
	static void runScripts(ExtendedConnection conn, File[] scriptFiles, boolean continueOnException, SQLTools.ProgressListener listener) throws IOException, SQLException{
		List<String> statements = new ArrayList<String>();
		// Every file is parsed into one list, in the given order, before anything runs. An
		// IOException from any file means no statement is executed.
		for(File scriptFile: scriptFiles){
			SQLTools.parseSQLScriptToStatements(new FileInputStream(scriptFile), statements);
		}
		
		// The escape pass runs over the whole parsed list on the same connection, with the same
		// continue flag, before execution starts.
		SQLTools.processEscapes(conn, statements, continueOnException);
		// With continueOnException true, a failing statement is reported through the listener
		// instead of stopping the run.
		SQLTools.executeSQLStatements(conn, statements, continueOnException, listener);
	}
	
	public static void main(String[] args){
		PrepDB pd = new PrepDB();
		// With blockOnOpen set, open() runs the event loop and only returns when the window
		// closes. Then the display created for the window is disposed.
		pd.setBlockOnOpen(true);
		pd.open();
		Display.getCurrent().dispose();
	}
}
