/* Build tool (pom.xml, "widgetset"): the sun.misc.BASE64Encoder that GWT 2.4's resource generator calls and Java 17 no longer has; compiled and run with --patch-module jdk.unsupported. */
package sun.misc;

public class BASE64Encoder
{
	public String encode(byte[] data)
	{
		// The MIME encoder breaks its output into lines of at most 76 characters separated by
		// CRLF.
		return java.util.Base64.getMimeEncoder().encodeToString(data);
	}
}
