/*
 * Both callbacks print the same console line through print and differ only in the state word. E.g.
 * a service going down prints "<date>: The server (<simple name> [<uris>]) is NOT available.",
 * with the timestamp in the default locale's date and time style.
 */
package de.bellero.adept2.applications;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.core.client.ClientService.ServiceStateListener;

import java.net.URI;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Console listener for the availability of a server's service: prints to the standard output when the server
 * becomes unavailable and when it is available again.
 */
public class ServerStates implements ServiceStateListener
{
	@Override
	public void isAvailable(Class<? extends ADEPT2Service> api, URI[] resource, ADEPT2Service service, long timeStamp)
	{
		print("available", api, resource, timeStamp);
	}

	@Override
	public void isUnavailable(Class<? extends ADEPT2Service> api, URI[] resource, ADEPT2Service service, long timeStamp)
	{
		print("NOT available", api, resource, timeStamp);
	}

	private static void print(String state, Class<? extends ADEPT2Service> api, URI[] resource, long timeStamp)
	{
		String when = DateFormat.getDateTimeInstance().format(new Date(timeStamp));
		// A null resource array leaves the place empty rather than printing "null".
		String where = (resource != null) ? Arrays.toString(resource) : "";
		System.out.println(String.format("%s: The server (%s %s) is %s.", when, api.getSimpleName(), where, state));
	}
}
