/*
 * Provides a wizard page where the user enters SQL statements for the executeStatements operation
 * and chooses whether the result set is serialised to a UDT. loadData copies the SQLStatements and
 * SerialiseResultSet configuration entries into the text box and check box. saveData writes them
 * back, skipping any entry marked fixed. Edits are reported through the inherited auto-commit
 * listeners. testStatements borrows a connection from the wizard's connection page and only
 * prepares each statement to check it, without running it.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverNotFoundException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.extensions.sqlsupport.common.DatabaseAccessTools;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.paramref.IOParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.statushandling.ErrorDialogue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DACExecuteStatementsPage extends ExecutableComponentWizardPage
{
    /**
     * Passed to the superclass as this page's name.
     */
    public static final String PAGE_NAME = "de.bellero.db.SQL#executeStatements";

    /**
     * Raw SQL text, possibly several statements with parameter references, stored under the
     * SQLStatements key.
     */
    Text txtStatements;
    /**
     * Its selection maps to the SerialiseResultSet key; see saveData for how an unchecked box is
     * stored.
     */
    Button checkBoxSerialiseResultSet;

    public DACExecuteStatementsPage(ExecutableComponentWizard pageSet, String title)
    {
        super(pageSet, PAGE_NAME);
        setTitle(title);
        setDescription("Specify your SQL statements here");
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout containerLayout = new GridLayout(1, false);
        container.setLayout(containerLayout);

        txtStatements = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
        // Grabs spare space in both directions. The width hint of 400 with a height of -1 leaves
        // the height to the layout.
        txtStatements.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(400, -1).create());
        txtStatements.addModifyListener(getAutoCommitModifyListener());

        Button testStatements = new Button(container, SWT.PUSH);
        testStatements.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, true, false));
        testStatements.setText("Test Statements");
        testStatements.setToolTipText("Connects to the database to prepare the statements. They are not executed!");
        testStatements.addSelectionListener(new SelectionAdapter()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                testStatements();
            }
        });

        Label notice = new Label(container, SWT.WRAP);
        // The small width hint keeps the long wrapping note from widening the page, while
        // fillDefaults lets it stretch to the column width.
        notice.setLayoutData(GridDataFactory.fillDefaults().hint(100, -1).create());
        notice.setText("Note: For stored procedure calls the JDBC escape syntax for function calls must be used. Examples: {? = call proc_name(?,...)} "
                        + "or {call proc_name(?,...)} where ? represents a parameter reference.");

        Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        checkBoxSerialiseResultSet = new Button(container, SWT.CHECK);
        checkBoxSerialiseResultSet.setText("Serialise the ResultSet to a UDT");
        checkBoxSerialiseResultSet.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        checkBoxSerialiseResultSet.addSelectionListener(getAutoCommitSelectionListener());

        setControl(container);
        // Runs after setControl, once every widget exists.
        refresh();
    }

    /**
     * Splits the text into statements and turns each parameter reference into a JDBC ?
     * placeholder. It then prepares each statement on a connection from the connection page, so
     * the driver can reject bad SQL without anything being executed. Each failing statement gets
     * its own error dialog, and testing continues with the next one. The success message appears
     * only if none failed. Driver, naming, service or connection failures end the test with a
     * single error dialog.
     */
    public void testStatements()
    {
        Connection con = null;
        PreparedStatement stmt = null;
        try
        {
            // Get the statements
            String rawStatementsString = txtStatements.getText();
            List<String> rawStatements = DatabaseAccessTools.parseSQLStringToStatements(rawStatementsString, null);

            // Establish connection
            con = ((DatabaseAccessComponentWizard) getECWizard()).connPage.getConnection();
            boolean successful = true;
            for (String rawStatement : rawStatements)
            {
                IOParameterRefReplacer replacer = ParameterRefTools.getIOReplacer(rawStatement, null);
                // Example: a statement with two parameter references ends up with two ? markers,
                // the form prepareStatement expects.
                while (replacer.findNext())
                {
                    replacer.replaceWith("?");
                }
                String sql = replacer.getProcessedString();

                try
                {
                    stmt = con.prepareStatement(sql);
                }
                catch (SQLException ex)
                {
                    // Recorded rather than thrown, so the remaining statements are still tested.
                    successful = false;
                    String msg = "The following SQL statement contained errors:\n" + sql;
                    ErrorDialogue.openError(getControl().getShell(), "Error in SQL statements", msg, ex);
                }
                // Each prepared statement is closed before the next one is prepared, so at most
                // one is open at a time.
                stmt = JDBCTools.close(stmt);
            }

            // If no statements were parsed, the loop is skipped and success is still reported.
            if (successful)
            {
                // Give feedback
                String msg = "The statements were tested without errors. Please be aware that this tests can be more or less reliable, based on the database and JDBC driver in use.";
                MessageDialog.openInformation(getControl().getShell(), "Success", msg);
            }
            con = JDBCTools.close(con);
        }
        catch (DriverNotFoundException ex)
        {
            String msg = "Unable to load the specified JDBC-driver.";
            ErrorDialogue.openError(getControl().getShell(), "Error", msg, ex);
        }
        catch (NamingException ex)
        {
            String msg = "Unable to establish a connection to the database.";
            ErrorDialogue.openError(getControl().getShell(), "Error", msg, ex);
        }
        catch (ServiceNotKnownException serviceEx)
        {
            String msg = "Unable to establish the connection, the service cannot be found at the BelleRo platform.";
            ErrorDialogue.openError(getControl().getShell(), "Error", msg, serviceEx);
        }
        catch (SQLException ex)
        {
            String msg = "Unable to establish a connection to the database.";
            ErrorDialogue.openError(getControl().getShell(), "Error", msg, ex);
        }
        finally
        {
            // Covers the paths where an exception skipped the explicit closes above.
            JDBCTools.closeQuietly(con, stmt);
        }
    }

    @Override
    protected void loadData()
    {
        ChangeableActivityConfiguration conf = getData().getConfiguration();
        // A missing entry shows as an empty box rather than null text.
        if (conf.getString("SQLStatements") == null)
        {
            txtStatements.setText("");
        }
        else
        {
            txtStatements.setText(conf.getString("SQLStatements"));
        }
        // Fixed entries are shown but cannot be edited.
        txtStatements.setEditable(!conf.isFixed("SQLStatements"));

        // parseBoolean yields false for a missing entry or for any text other than true, ignoring
        // case.
        if (Boolean.parseBoolean(conf.getString("SerialiseResultSet")))
        {
            checkBoxSerialiseResultSet.setSelection(true);
        }
        else
        {
            checkBoxSerialiseResultSet.setSelection(false);
        }
        checkBoxSerialiseResultSet.setEnabled(!conf.isFixed("SerialiseResultSet"));
    }

    @Override
    protected void saveData()
    {
        ChangeableActivityConfiguration conf = getData().getConfiguration();
        // Fixed entries are never overwritten.
        if (!conf.isFixed("SQLStatements"))
        {
            conf.setString("SQLStatements", txtStatements.getText());
        }

        if (!conf.isFixed("SerialiseResultSet"))
        {
            if (checkBoxSerialiseResultSet.getSelection())
            {
                conf.setString("SerialiseResultSet", "true");
            }
            else
            {
                // An unchecked box removes the key instead of storing false; loadData reads the
                // missing key as false.
                conf.remove("SerialiseResultSet");
            }
        }
    }
}
