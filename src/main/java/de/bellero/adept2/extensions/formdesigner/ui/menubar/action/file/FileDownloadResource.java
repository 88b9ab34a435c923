/*
 * Adds an attachment Content-Disposition header, carrying the file name, to the stream of a Vaadin
 * file resource.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.file;

import com.vaadin.Application;
import com.vaadin.terminal.DownloadStream;
import com.vaadin.terminal.FileResource;

import java.io.File;

/**
 * File resource that the browser saves as a download (under the file's name) instead of showing
 * it.
 */
public class FileDownloadResource extends FileResource {

	public FileDownloadResource(File sourceFile, Application application) {
		super(sourceFile, application);
	}

	@Override
	public DownloadStream getStream() {
		DownloadStream stream = super.getStream();
		// A null stream is returned unchanged, since there is no header to set on it.
		if (stream != null) {
			stream.setParameter("Content-Disposition", "attachment; filename=\"" + getFilename() + "\"");
		}
		return stream;
	}
}
