/*
 * Holds one typed value whose type is fixed at construction and builds it through chained setters.
 * Each setter first checks that its type matches the fixed type and clears the null flag, while
 * getters return the stored field without any type check. A user-defined value sits in a Mutable
 * holder that a registered cleanup task closes. The constructor, readObject and clone each
 * register that task again for their own instance and holder.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.NameRules;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.logging.Logger;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Default implementation of the ValueBuilder. This implementation keeps all values without condensing or re-formating. 
 * 
 */
public class DefaultValue implements ValueBuilder {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so readObject sets a default logger rather than the one passed to the
	 * constructor.
	 */
	protected transient Logger logger;

	/** The AdeptDataType of this value. */
	protected final AdeptDataType type;
	/**
	 * Starts false, so a fresh value counts as non-null and its getters return field defaults (0,
	 * 0.0, false or null) until a setter or setNull runs.
	 */
	private boolean isNull;
	private long intValue;
	private double floatValue;
	private String stringValue;
	private boolean booleanValue;
	private ZonedDateTime dateValue;
	private URI uriValue;
	private String udtValueRef;
	private String udtName;
	/**
	 * The same holder object is kept for the instance's life, because the close task captures this
	 * reference; setUdt swaps only its contents.
	 */
	private Mutable<IdentifiedUdtValue> udtValue;
	
	/**
	 * Cleanup object which is registered with any instance and closes the udtValue.
	 * @see Cleanup
	 * @see CleanupTask.MutableCloseTask
	 */
	protected transient Cleanup<IOException> cleanup;
	
	/**
	 * Creates a new DefaultValue of the given AdeptDataType using the default logger. 
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DefaultValue(AdeptDataType type) {
		// A null logger makes the other constructor fall back to a default logger.
		this(type, null);
	}

	public DefaultValue(AdeptDataType type, Logger logger) {
		if (logger == null) {
			this.logger = LoggerTools.getLogger(this);
		} else {
			this.logger = logger;
		}
		this.type = type;
		
		// The holder must exist before the close task is created, since the task is handed this
		// exact holder.
		this.udtValue = new MutableObject<>();
		this.cleanup = Cleanup.register(this, IOException.class);
		this.cleanup.addTask(new CleanupTask.MutableCloseTask("DefaultValueUdtClosing", this.logger, this.udtValue));

	}

	@Override
	public AdeptDataType getType() {
		return type;
	}

	@Override
	public boolean isNull() {
		return isNull;
	}

	@Override
	public long getInteger() {
		return intValue;
	}

	@Override
	public double getFloat() {
		return floatValue;
	}

	@Override
	public String getString() {
		return stringValue;
	}

	@Override
	public boolean getBoolean() {
		return booleanValue;
	}

	@Override
	public ZonedDateTime getDate() {
		return dateValue;
	}

	@Override
	public URI getUri() {
		return uriValue;
	}

	@Override
	public Pair<String, String> getUdtRef() {
		// Builds a new pair on each call; both parts are null if no user-defined reference was
		// ever set.
		return new Pair<>(udtValueRef, udtName);
	}

	@Override
	public IdentifiedUdtValue getUdt() {
		// Null until setUdt has stored a value.
		return udtValue.getValue();
	}

	@Override
	public ValueBuilder setNull() {
		// Only raises the flag; stored fields keep their contents, and the next successful setter
		// clears the flag again.
		isNull = true;
		return this;
	}

	/**
	 * Compares enum constants by identity. For example, a FLOAT value given setInteger throws
	 * "Cannot set INTEGER value, value is of type FLOAT." and leaves the null flag unchanged.
	 */
	protected void checkTypeAndUnNull(AdeptDataType expType) {
		if (expType != type) {
			String msg = "Cannot set %s value, value is of type %s.";
			msg = String.format(msg, expType, type);
			throw new IllegalArgumentException(msg);
		}
		isNull = false;
	}

	@Override
	public ValueBuilder setInteger(long i) {
		checkTypeAndUnNull(AdeptDataType.INTEGER);
		intValue = i;
		return this;
	}

	@Override
	public ValueBuilder setFloat(double f) {
		checkTypeAndUnNull(AdeptDataType.FLOAT);
		floatValue = f;
		return this;
	}

	@Override
	public ValueBuilder setString(String s) {
		checkTypeAndUnNull(AdeptDataType.STRING);
		stringValue = s;
		return this;
	}

	@Override
	public ValueBuilder setBoolean(boolean b) {
		checkTypeAndUnNull(AdeptDataType.BOOLEAN);
		booleanValue = b;
		return this;
	}

	@Override
	public ValueBuilder setDate(ZonedDateTime d) {
		checkTypeAndUnNull(AdeptDataType.DATE);
		dateValue = d;
		return this;
	}

	@Override
	public ValueBuilder setUri(URI uri) {
		checkTypeAndUnNull(AdeptDataType.URI);
		uriValue = uri;
		return this;
	}

	@Override
	public ValueBuilder setUdtRef(String udtId, String udtName) {
		checkTypeAndUnNull(AdeptDataType.USERDEFINED);
		// The id must be non-null and pass the NCName rule, and the name must be non-null.
		udtValueRef = ArgChecks.testNn(udtId, "udtId", NameRules::isNCName, "XML Schema ID datatype");
		this.udtName = ArgChecks.notNull(udtName, "udtName");
		return this;
	}

	@Override
	public ValueBuilder setUdt(IdentifiedUdtValue identifiedUdtValue) {
		checkTypeAndUnNull(AdeptDataType.USERDEFINED);
		udtValueRef = ArgChecks.notNull(identifiedUdtValue, "identifiedUdtValue").getId();
		udtName = identifiedUdtValue.getUserDefinedType();
		// The previous value is closed before it is replaced, so one instance never leaves an
		// earlier value open.
		IdentifiedUdtValue oldValue = udtValue.getValue();
		if(oldValue != null){
			IoTools.closeLogged(logger, oldValue);
		}
		try {
			// Stores the result of clone() rather than the caller's object, so the cleanup task
			// closes only this instance's copy.
			udtValue.setValue(identifiedUdtValue.clone());
		} catch (CloneNotSupportedException cnse) {
			String msg = "An IdentifiedUdtValue needs to be Cloneable to be used as value.";
			throw new RuntimeException(msg, cnse);
		}
		return this;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restores the non-transient fields, including the holder, so the close task can then be
		// bound to the restored holder.
		in.defaultReadObject();
		logger = LoggerTools.getLogger(this);
		this.cleanup = Cleanup.register(this, IOException.class);
		this.cleanup.addTask(new CleanupTask.MutableCloseTask("DefaultValueUdtClosing", logger, this.udtValue));
	}
	
	@Override
	public DefaultValue clone() {
		try {
			// The shallow copy still shares this instance's holder; a new holder and a new cleanup
			// task stop the two instances from closing each other's value.
			DefaultValue ret = (DefaultValue) super.clone();
			IdentifiedUdtValue udt = ret.udtValue.getValue();
			if(udt != null){
				udt = udt.clone();
			}
			ret.udtValue = new MutableObject<>(udt);
			ret.cleanup = Cleanup.register(ret, IOException.class);
			ret.cleanup.addTask(new CleanupTask.MutableCloseTask("DefaultValueUdtClosing", ret.logger, ret.udtValue));
			return ret;
		} catch (CloneNotSupportedException cnse) {
			String msg = "A superclass threw a CloneNotSupportedException, however, cloning a DefaultValue is " +
					" legal. Something seems wrong with the JRE.";
			throw new RuntimeException(msg, cnse);
		}
		
	}
	
}
