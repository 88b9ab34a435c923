/*
 * Builds the typed ADEPTValue wrappers for form parameters (boolean, integer, float, string, date,
 * URI and user-defined), each inside the Realm given at construction. Every create method follows
 * the same pattern. A one-element array receives the new value from an anonymous Runnable.
 * usedRealm.exec runs that Runnable, which in turn runs the value constructor under
 * Realm.runWithDefault, so usedRealm is also the default realm while the value is built. The
 * logger is passed on to every created value.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.model.datamanagement.UDTValue;

import java.io.Serializable;
import java.net.URI;
import java.util.logging.Logger;

import org.eclipse.core.databinding.observable.Realm;

/**
 * Implementation of {@link ParameterFactory} that always returns instances of
 * concrete {@link ADEPTValue} implementations for ADEPT's primitive data
 * types.
 */
public class DefaultParameterFactory implements ParameterFactory {
	
	/**
	 * Realm in which every value is created: exec runs on it, and it is the default realm while
	 * each constructor runs.
	 */
	protected final Realm usedRealm;
	/**
	 * Passed unchanged to every created value for its own logging.
	 */
	protected final Logger logger;
	
	/**
	 * Constructs a new DefaultParameterFactory object. The specified realm
	 * is used to create new model objects in its exec() method.
	 * 
	 * @param usedRealm	The realm that this object should use.
	 * @param logger		The logger that concrete {@link ADEPTValue} implementations
	 * 					can use for their logging purposes.  
	 */
	public DefaultParameterFactory(final Realm usedRealm, final Logger logger) {
		super();
		this.usedRealm = usedRealm;
		this.logger = logger;
	}
	
	/**
	 * Each create method below repeats this pattern and differs only in the value class it
	 * constructs and the arguments it forwards.
	 */
	@Override
	public ADEPTValue<? extends Serializable> createBooleanValue(final Boolean initialValue, final boolean isNull, final boolean nullAllowed) {
		// A one-element array lets the anonymous Runnable, which can only capture effectively
		// final locals, hand the new value back.
		final ADEPTValue<?>[] ret = new ADEPTValue[1];
			
		// Realm.exec runs the runnable at once when usedRealm is the current realm and otherwise
		// schedules it asynchronously, in which case ret[0] would still be empty at the return
		// below; this is why callers must already be inside the realm.
		this.usedRealm.exec(new Runnable() {
			
			@Override
			public void run() {
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						ret[0] = new BooleanValue(initialValue, isNull, nullAllowed, logger);
					}	
				};
				// Makes usedRealm the default realm only for the duration of the constructor, so
				// anything created there that asks Realm.getDefault() is bound to this realm.
				Realm.runWithDefault(usedRealm, r);
			}
		});
		
		// Holds the value only if the runnable has already run.
		return ret[0];
	}
		
	@Override
	public ADEPTValue<? extends Serializable> createIntegerValue(final Long initialValue, final boolean isNull, final boolean nullAllowed) {
		final ADEPTValue<?>[] ret = new ADEPTValue[1];
			
		this.usedRealm.exec(new Runnable() {
			
			@Override
			public void run() {
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						ret[0] = new IntegerValue(initialValue, isNull, nullAllowed, logger);
					}	
				};
				Realm.runWithDefault(usedRealm, r);
			}
		});
		
		return ret[0];
	}
	
	@Override
	public ADEPTValue<? extends Serializable> createFloatValue(final Double initialValue, final boolean isNull, final boolean nullAllowed) {
		final ADEPTValue<?>[] ret = new ADEPTValue[1];
			
		this.usedRealm.exec(new Runnable() {
			
			@Override
			public void run() {
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						ret[0] = new FloatValue(initialValue, isNull, nullAllowed, logger);
					}	
				};
				Realm.runWithDefault(usedRealm, r);
			}
		});
		
		return ret[0];
	}
	
	@Override
	public ADEPTValue<? extends Serializable> createStringValue(final String initialValue, final boolean isNull, final boolean nullAllowed) {
		final ADEPTValue<?>[] ret = new ADEPTValue[1];
			
		this.usedRealm.exec(new Runnable() {
			
			@Override
			public void run() {
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						ret[0] = new StringValue(initialValue, isNull, nullAllowed, logger);
					}	
				};
				Realm.runWithDefault(usedRealm, r);
			}
		});
		
		return ret[0];
	}
	
	@Override
	public ADEPTValue<? extends Serializable> createDateValue(final Long initialValue, final boolean isNull, final boolean nullAllowed) {
		final ADEPTValue<?>[] ret = new ADEPTValue[1];
			
		this.usedRealm.exec(new Runnable() {
			
			@Override
			public void run() {
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						ret[0] = new DateValue(initialValue, isNull, nullAllowed, logger);
					}	
				};
				Realm.runWithDefault(usedRealm, r);
			}
		});
		
		return ret[0];
	}
	
	@Override
	public ADEPTValue<? extends Serializable> createURIValue(final URI initialValue, final boolean isNull, final boolean nullAllowed) {
		final ADEPTValue<?>[] ret = new ADEPTValue[1];
			
		this.usedRealm.exec(new Runnable() {
			
			@Override
			public void run() {
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						ret[0] = new URIValue(initialValue, isNull, nullAllowed, logger);
					}	
				};
				Realm.runWithDefault(usedRealm, r);
			}
		});
		
		return ret[0];
	}
	
	/**
	 * Same pattern, also forwarding the type name so the value knows which user-defined type it
	 * wraps.
	 */
	@Override
	public ADEPTValue<? extends Serializable> createUDTValue(final String userDefinedTypeName, final UDTValue initialValue, final boolean isNull, final boolean nullAllowed) {
		final ADEPTValue<?>[] ret = new ADEPTValue[1];
			
		this.usedRealm.exec(new Runnable() {
			
			@Override
			public void run() {
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						ret[0] = new UserdefinedValue(userDefinedTypeName, initialValue, isNull, nullAllowed, logger);
					}	
				};
				Realm.runWithDefault(usedRealm, r);
			}
		});
		
		return ret[0];
	}
}
