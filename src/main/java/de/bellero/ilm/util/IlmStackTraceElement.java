/*
 * Copies a StackTraceElement into plain final fields that can be serialised and validated, and
 * converts whole traces into unmodifiable lists.
 */
package de.bellero.ilm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;

public class IlmStackTraceElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final String classLoaderName;
	public final String moduleName;
	public final String moduleVersion;
	public final @NotNull @XmlElement(required = true) String methodName;
	public final String fileName;
	public final Integer lineNumber;
	public final @NotNull @XmlElement(required = true) String className;
	public final @NotNull @XmlElement(required = true) Boolean nativeMethod;

	public IlmStackTraceElement(StackTraceElement ste)
	{
		classLoaderName = ste.getClassLoaderName();
		moduleName = ste.getModuleName();
		moduleVersion = ste.getModuleVersion();
		methodName = ste.getMethodName();
		fileName = ste.getFileName();
		int line = ste.getLineNumber();
		// StackTraceElement reports a negative number when the line is unknown, such as -1, or -2
		// for a native method. These become null, so only real line numbers are kept.
		lineNumber = line < 0 ? null : line;
		className = ste.getClassName();
		nativeMethod = ste.isNativeMethod();
	}

	public static List<IlmStackTraceElement> from(StackTraceElement[] stackTrace)
	{
		List<IlmStackTraceElement> ret;

		// Null and empty input both give the shared immutable empty list, so callers never receive
		// null.
		if (stackTrace == null || stackTrace.length <= 0)
			ret = Collections.emptyList();
		else
		{
			ret = new ArrayList<>(stackTrace.length);

			for (StackTraceElement ste : stackTrace)
				ret.add(new IlmStackTraceElement(ste));

			ret = Collections.unmodifiableList(ret);
		}

		return ret;
	}
}
