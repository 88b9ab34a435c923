package de.bellero.adept2.app.activityrepositoryeditor.tools.bundle;

/**
 * An exception for cases when no format of the executable component bundle can be recognized.
 */
public class BundleFormatException extends Exception {
	/**
	 * Serial version UID of this exception.
	 */
	private static final long	serialVersionUID	= 2625653186194363494L;

	public BundleFormatException(){
		super();
	}
	
	public BundleFormatException(String message){
		super(message);
	}
	
	/**
	 * The import uses this to wrap ZipException and XMLFormatException, keeping the original
	 * exception as the cause.
	 */
	public BundleFormatException(Throwable cause){
		super(cause);
	}
	
	public BundleFormatException(String message, Throwable cause){
		super(message, cause);
	}
}
