package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.model.datamanagement.UDTValue;

import java.io.Serializable;
import java.net.URI;

/**
 * This interface provides methods to created several implementations
 * of the abstract {@link ADEPTValue} class. Implementations can return
 * strongly typed instances corresponding to the specified ADEPT data
 * type.
 * 
 * <p>All create methods must be called inside the realm that the created
 * model object later is associated with.
 */
public interface ParameterFactory {
	
	/**
	 * Creates a new boolean value.
	 * 
	 * @param initialValue	The initial {@code null} or {@link Boolean} value to wrap.
	 * @param isNull			Whether the wrapped value is {@code null} or not. If this is
	 * 						set to {@code true} the specified initialValue is ignored.
	 * @param nullAllowed	Whether the wrapped value is optional in GUI elements.
	 * 
	 * @return	the {@link ADEPTValue} subclass instance.
	 */
	public ADEPTValue<? extends Serializable> createBooleanValue(Boolean initialValue, boolean isNull, boolean nullAllowed);

	/**
	 * Creates a new integer value.
	 * 
	 * @param initialValue	The initial {@code null} or {@link Long} value to wrap.
	 * @param isNull			Whether the wrapped value is {@code null} or not. If this is
	 * 						set to {@code true} the specified initialValue is ignored.
	 * @param nullAllowed	Whether the wrapped value is optional in GUI elements.
	 * 
	 * @return	the {@link ADEPTValue} subclass instance.
	 */
	public ADEPTValue<? extends Serializable> createIntegerValue(Long initialValue, boolean isNull, boolean nullAllowed);
	
	/**
	 * Creates a new float value.
	 * 
	 * @param initialValue	The initial {@code null} or {@link Double} value to wrap.
	 * @param isNull			Whether the wrapped value is {@code null} or not. If this is
	 * 						set to {@code true} the specified initialValue is ignored.
	 * @param nullAllowed	Whether the wrapped value is optional in GUI elements.
	 * 
	 * @return	the {@link ADEPTValue} subclass instance.
	 */
	public ADEPTValue<? extends Serializable> createFloatValue(Double initialValue, boolean isNull, boolean nullAllowed);
	
	/**
	 * Creates a new string value.
	 * 
	 * @param initialValue	The initial {@code null} or {@link String} value to wrap.
	 * @param isNull			Whether the wrapped value is {@code null} or not. If this is
	 * 						set to {@code true} the specified initialValue is ignored.
	 * @param nullAllowed	Whether the wrapped value is optional in GUI elements.
	 * 
	 * @return	the {@link ADEPTValue} subclass instance.
	 */
	public ADEPTValue<? extends Serializable> createStringValue(String initialValue, boolean isNull, boolean nullAllowed);
	
	/**
	 * Creates a new date value.
	 * 
	 * @param initialValue	The initial {@code null} or {@link Long} value to wrap.
	 * @param isNull			Whether the wrapped value is {@code null} or not. If this is
	 * 						set to {@code true} the specified initialValue is ignored.
	 * @param nullAllowed	Whether the wrapped value is optional in GUI elements.
	 * 
	 * @return	the {@link ADEPTValue} subclass instance.
	 */
	public ADEPTValue<? extends Serializable> createDateValue(Long initialValue, boolean isNull, boolean nullAllowed);
	
	/**
	 * Creates a new URI value.
	 * 
	 * @param initialValue	The initial {@code null} or {@link URI} value to wrap.
	 * @param isNull			Whether the wrapped value is {@code null} or not. If this is
	 * 						set to {@code true} the specified initialValue is ignored.
	 * @param nullAllowed	Whether the wrapped value is optional in GUI elements.
	 * 
	 * @return	the {@link ADEPTValue} subclass instance.
	 */
	public ADEPTValue<? extends Serializable> createURIValue(URI initialValue, boolean isNull, boolean nullAllowed);
	
	/**
	 * Creates a new user-defined value.
	 * 
	 * @param userDefinedTypeName	The name of the user-defined data type the wrapped value belongs to.
	 * @param initialValue				The initial {@code null} or {@link UDTValue} value to wrap.
	 * @param isNull						Whether the wrapped value is {@code null} or not. If this is
	 * 									set to {@code true} the specified initialValue is ignored.
	 * @param nullAllowed				Whether the wrapped value is optional in GUI elements.
	 * 
	 * @return	the {@link ADEPTValue} subclass instance.
	 */
	public ADEPTValue<? extends Serializable> createUDTValue(String userDefinedTypeName, UDTValue initialValue, boolean isNull, boolean nullAllowed);
}
