package de.bellero.adept2.model.runtimeenvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An {@link ObjectInputStream} for objects of executable components: classes are resolved by the context class loader of the
 * current thread (the class loader of the executing component), then as usual.
 */
public class ComponentObjectInputStream extends ObjectInputStream
{
	public ComponentObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader != null)
		{
			try
			{
				return Class.forName(desc.getName(), false, contextLoader);
			}
			catch (ClassNotFoundException cnfe)
			{
				// resolved as usual below
			}
		}
		return super.resolveClass(desc);
	}

	/**
	 * Reads one object from the stream and closes it.
	 */
	public static Object fromInputStream(InputStream in) throws IOException, ClassNotFoundException
	{
		try (ComponentObjectInputStream ois = new ComponentObjectInputStream(in))
		{
			return ois.readObject();
		}
	}
}
