/*
 * Adapts a DataContext to the InputDataContext read interface. isNull and each retrieve method
 * pass the parameter name to the matching call on the wrapped context (ignoredValue or a
 * stored...ParameterValue method), returning its result and letting its exceptions through
 * unchanged. subEquals and subHashCode give the wrapper value semantics built from its runtime
 * class and the wrapped context.
 */
package de.bellero.adept2.extensions.generatedforms2;

import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.HashCalc;

import java.net.URI;
import java.util.Date;

/**
 * A wrapper for a {@link DataContext} to access only the values written during this
 * execution.
 */
@SuppressWarnings("serial")
public class WrittenDataContextWrapper extends DefaultPluginDataContainer implements
    InputDataContext {

  /**
   * The data context, containing the values written during this execution.
   */
  protected DataContext storedValues;

  /**
   * Creates a new DataContextWrapper.
   *
   * @param writtenValues
   *          the context containing the written values.
   */
  public WrittenDataContextWrapper(DataContext writtenValues) {
    // The context is kept by reference, not copied, so later writes to it show through this
    // wrapper; a null argument is accepted here and surfaces only as a NullPointerException on the
    // first read.
    this.storedValues = writtenValues;
  }

  @Override
  public boolean isNull(String parameterName) throws NoSuchParameterException {
    // Nullness comes from the wrapped context's ignoredValue result, not from a separate null
    // check.
    return this.storedValues.ignoredValue(parameterName);
  }

  @Override
  public long retrieveIntegerParameterValue(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException {
    return this.storedValues.storedIntegerParameterValue(parameterName);
  }

  @Override
  public double retrieveFloatParameterValue(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException {
    return this.storedValues.storedFloatParameterValue(parameterName);
  }

  @Override
  public boolean retrieveBooleanParameterValue(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException {
    return this.storedValues.storedBooleanParameterValue(parameterName);
  }

  @Override
  public String retrieveStringParameterValue(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException {
    return this.storedValues.storedStringParameterValue(parameterName);
  }

  @Override
  public Date retrieveDateParameterValue(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException {
    return this.storedValues.storedDateParameterValue(parameterName);
  }

  @Override
  public URI retrieveURIParameterValue(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException {
    return this.storedValues.storedURIParameterValue(parameterName);
  }

  @Override
  public UDTValue retrieveUDTParameterValue(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException {
    return this.storedValues.storedUDTParameterValue(parameterName);
  }

  /**
   * Returns true only when obj is non-null, has exactly the same runtime class (a subclass
   * instance never matches) and wraps a context that is equal by that context's own equals.
   */
  public boolean subEquals(Object obj) {
    // check overriding class
    boolean ret = obj != null && this.getClass().equals(obj.getClass());

    // compare members only if not yet proven to be different
    if (ret) {
      // The cast cannot fail because the exact class check above has already passed.
      WrittenDataContextWrapper other = (WrittenDataContextWrapper) obj;

      ret = this.storedValues.equals(other.storedValues);
    }

    return ret;
  }

  public int subHashCode() {
    // Feeds in the same two inputs that subEquals compares, the runtime class and the wrapped
    // context.
    HashCalc hash = new HashCalc(this.getClass());

    hash.feed(this.storedValues);

    return hash.hashCode();
  }

}
