package de.bellero.adept2.extensions.xorsupport.model.meta;

import java.util.List;
import java.util.Map;

/**
 * @comment Interface for user object data types, i.e., data types that provide a set of methods.
 */
public interface UserObjectDataType {
	
	/**
	 * Maps each method name to its signatures; a list allows overloads.
	 */
	public Map<String, List<FunctionSignature>> getMethods();

}
