package de.bellero.adept2.core.orgmodelmanager.password;

import com.nulabinc.zxcvbn.io.Resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads zxcvbn data through Class.getResourceAsStream. A relative name is resolved against the
 * client class's package, and a name starting with '/' is resolved from the class loader root.
 */
public class ZxcvbnResource implements Resource {

	protected final Class baseClass;
	protected final String resName;


	/**
	 * Creates a resource depicting the given file located relative to the client class (resource should be located using the
	 * class loader which loaded the client class)
	 *
	 * @param clientClass the client class
	 * @param filename the name of the resource file (relative to the client class)
	 */
	public ZxcvbnResource(Class clientClass, String filename) {
		this.baseClass = clientClass;
		this.resName = filename;
	}


	/**
	 * creates an input stream for the file represented by this instance
	 *
	 * @see com.nulabinc.zxcvbn.io.Resource#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// Yields null rather than throwing when the resource does not exist.
		return this.baseClass.getResourceAsStream(this.resName);
	}
}
