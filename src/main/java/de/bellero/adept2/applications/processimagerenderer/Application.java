/*
 * Exports a fixed list of process templates as JPEG files, one file per template ID. start checks
 * the Java runtime, builds the platform, gets a session and the renderer service, then fetches and
 * writes each image in turn. The finally block terminates the platform whether the loop ends
 * normally or throws.
 */
package de.bellero.adept2.applications.processimagerenderer;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.graphical.ProcessImageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * ProcessImageRenderer RCP console application class.
 * 
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws AbortServiceException {
		ConsoleTools.printProductInformation("ProcessImageRenderer", Application.class);

		// Any non-null result ends the run before a platform is created, and the exit code is
		// still EXIT_OK.
		if (ConsoleTools.checkJava("Process Image Renderer") != null) {
			return IApplication.EXIT_OK;
		}

		BelleRoPlatform platform = new BelleRoPlatform();

		try {
			ModellingClientService service = (ModellingClientService) platform.getClientService();
			SessionToken session = service.getSessionToken();
			// The renderer is looked up through ADEPT2ClientService, so the modelling service
			// object must also be of that type or this cast throws ClassCastException.
			ProcessImageRenderer irService = ((ADEPT2ClientService) service).getServiceOfType(session, "ProcessImageRenderer", ProcessImageRenderer.class);

			int[] templIDs = new int[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 29, 30 };

			for (int i = 0; i < templIDs.length; i++) {
				// The integer becomes the high 64 bits and the low bits are zero, so ID 4 gives
				// 00000000-0000-0004-0000-000000000000.
				UUID templateID = new UUID(templIDs[i], 0L);
				ProcessImageData templateImage = irService.getTemplate(service.getSessionToken(), templateID, null);

				File file = new File(String.format("E:\\TR\\%s.jpg", templIDs[i]));

				try (OutputStream fos = new FileOutputStream(file)) {
					fos.write(templateImage.getImage());
					fos.flush();
					System.out.println("Exported to " + file.getAbsolutePath());
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		} finally {
			platform.terminate();
			System.out.println("Have a nice day.");
		}

		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
		// Nothing to do here
	}
}
