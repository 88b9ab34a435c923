/*
 * Holds a table of serializable values in memory with fixed column labels and types. Rows are kept
 * in a synchronized list, and every added or replaced row must have exactly one value per column.
 * A cleanup task, registered at construction and again after deserialization, closes the stored
 * values when close() is called. Replacing a row closes the values it drops.
 */
package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.model.common.MemoryResultSet;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class MemoryResultSetImpl implements MemoryResultSet
{

  private static final long serialVersionUID = -87727027791446553L;

  /**
   * Name under which each instance registers its cleanup.
   */
  protected static final String CLEANUP_NAME = "MemoryResultSetValuesClosing";

  /**
   * Transient, so readObject must create it again.
   */
  protected transient Cleanup<IOException> cleanup;

  protected transient Logger logger;

  protected final String[] columnLabels;

  protected final ProcessConstants.AdeptDataType[] columnTypes;

  protected final List<Serializable[]> values;

  /**
   * @deprecated Use {@link #MemoryResultSetImpl(String[], ProcessConstants.AdeptDataType[], Logger)} instead.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public MemoryResultSetImpl(String[] columnLabels, ProcessConstants.AdeptDataType[] columnTypes)
  {
    // The arrays are cloned, so later changes by the caller do not alter the columns. The swapped
    // argument order selects the protected constructor, which takes types first.
    this(columnTypes.clone(), columnLabels.clone(), null);
  }

  public MemoryResultSetImpl(String[] columnLabels, ProcessConstants.AdeptDataType[] columnTypes, Logger logger)
  {
    this(columnTypes.clone(), columnLabels.clone(), logger);
  }

  /**
   * @deprecated Use {@link #MemoryResultSetImpl(List, List, Logger)} instead.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public MemoryResultSetImpl(List<String> columnLabels, List<ProcessConstants.AdeptDataType> columnTypes)
  {
    // List arguments are copied into new arrays, so the caller may change the lists afterwards.
    this(columnTypes.toArray(new ProcessConstants.AdeptDataType[columnTypes.size()]),
        columnLabels.toArray(new String[columnLabels.size()]), null);
  }

  public MemoryResultSetImpl(List<String> columnLabels, List<ProcessConstants.AdeptDataType> columnTypes,
      Logger logger)
  {
    this(columnTypes.toArray(new ProcessConstants.AdeptDataType[columnTypes.size()]),
        columnLabels.toArray(new String[columnLabels.size()]), logger);
  }

  /**
   * @deprecated Use {@link #MemoryResultSetImpl(ProcessConstants.AdeptDataType[], String[], Logger)} instead.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  protected MemoryResultSetImpl(ProcessConstants.AdeptDataType[] columnTypes, String[] columnLabels)
  {
    this(columnTypes, columnLabels, null);
  }

  /**
   * Stores the arrays without copying them. Both arrays must be free of nulls and of equal length,
   * e.g. three labels need three types.
   */
  protected MemoryResultSetImpl(ProcessConstants.AdeptDataType[] columnTypes, String[] columnLabels, Logger logger)
  {
    ArgChecks.noNulls(columnLabels, "columnLabels");
    ArgChecks.noNulls(columnTypes, "columnTypes");
    ArgChecks.length(columnTypes, columnLabels.length, "columnTypes");

    this.logger = logger != null ? logger : LoggerTools.getLogger(this);
    this.columnLabels = columnLabels;
    this.columnTypes = columnTypes;
    this.values = Collections.synchronizedList(new ArrayList<Serializable[]>());
    // The task receives the values list, not this instance.
    this.cleanup = Cleanup.register(this, CLEANUP_NAME, IOException.class).addTask(new MrsiCleanup(this));
  }

  public void addValues(Serializable[] row)
  {
    // Rows must hold exactly one value per column. The index variants insert at that position and
    // shift the following rows down.
    ArgChecks.length(row, this.columnLabels.length, "row");
    values.add(row);
  }

  public void addValues(int index, Serializable[] row)
  {
    ArgChecks.length(row, this.columnLabels.length, "row");
    values.add(index, row);
  }

  public void setValues(int index, Serializable[] row)
  {
    ArgChecks.length(row, this.columnLabels.length, "row");
    // Only the replaced row's values are closed, through IoTools.closeLogged. The new row stays
    // open.
    Serializable[] prev = values.set(index, row);
    // be sure to close old data
    if (prev != null && prev.length > 0)
      IoTools.closeLogged(logger, Arrays.asList(prev));
  }

  public void addValues(List<Serializable> row)
  {
    ArgChecks.size(row, this.columnLabels.length, "row");
    values.add(row.toArray(new Serializable[row.size()]));
  }

  public void addValues(int index, List<Serializable> row)
  {
    ArgChecks.size(row, this.columnLabels.length, "row");
    values.add(index, row.toArray(new Serializable[row.size()]));
  }

  public void setValues(int index, List<Serializable> row)
  {
    ArgChecks.size(row, this.columnLabels.length, "row");
    Serializable[] prev = values.set(index, row.toArray(new Serializable[row.size()]));
    // be sure to close old data
    if (prev != null && prev.length > 0)
      IoTools.closeLogged(logger, Arrays.asList(prev));
  }

  @Override
  public int getColumnCount()
  {
    return this.columnLabels.length;
  }

  @Override
  public int getRowCount()
  {
    return this.values.size();
  }

  @Override
  public String getColumnLabel(int column)
  {
    // Column indices are zero-based; an index outside the range throws from the array access.
    return this.columnLabels[column];
  }

  @Override
  public ProcessConstants.AdeptDataType getColumnType(int column)
  {
    return this.columnTypes[column];
  }

  @Override
  public Serializable[] getValues(int row)
  {
    return this.values.get(row);
  }

  @Override
  public void close() throws IOException
  {
    // Runs the registered task, which closes all values and empties the list.
    this.cleanup.clean();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Restores the final fields. The logger and cleanup are then created again, since
    // deserialization leaves those transient fields null.
    in.defaultReadObject();

    this.logger = LoggerTools.getLogger(this);
    this.cleanup = Cleanup.register(this, CLEANUP_NAME, IOException.class).addTask(new MrsiCleanup(this));
  }

  /**
   * Static and holding only the values list, so the task keeps no reference to the owning result
   * set object.
   */
  protected static final class MrsiCleanup extends CleanupTask.AbstractCleanupTask<IOException>
  {
    protected final List<Serializable[]> values;

    protected MrsiCleanup(MemoryResultSetImpl obj)
    {
      super("DataContainerInParamValuesClosing", obj.logger);
      this.values = obj.values;
    }

    @Override
    public void cleanup(boolean explicit) throws IOException
    {
      // When closing is skipped globally, the rows stay in the list untouched.
      if (StreamTools.skipClosing())
        return;

      // An IOException from closing a row propagates, and the list is then not cleared.
      for (Serializable[] v : this.values)
        IoTools.close(Arrays.asList(v));
      this.values.clear();
    }
  }
}
