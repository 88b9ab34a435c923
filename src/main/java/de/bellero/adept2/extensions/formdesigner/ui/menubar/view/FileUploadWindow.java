/*
 * Offers a modal window whose Upload component streams the selected file into a temporary file
 * through the nested receiver, and the window closes itself when the upload succeeds. Callers
 * reach the receiver through getUploadReciever to read the file, name and MIME type. Those fields
 * are set only when receiveUpload runs, so they are meaningful only after an upload has started.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.view;

import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileUploadWindow extends Window {

    private UploadFileReciever uploadReciever;
    private Upload upload;

    public FileUploadWindow() {

        super("File upload");

        this.setWidth(500.0f, 0);

        this.center();
        this.setModal(true);

        // Casts the window's default content, so this relies on that default being a
        // VerticalLayout.
        VerticalLayout layout = (VerticalLayout) this.getContent();
        layout.setSizeFull();
        layout.setMargin(true);
        layout.setSpacing(true);

        uploadReciever = new UploadFileReciever();
        upload = new Upload("Please select a file", uploadReciever);
        upload.setSizeFull();

        upload.addListener(new Upload.SucceededListener() {

            public void uploadSucceeded(Upload.SucceededEvent event) {
                FileUploadWindow.this.close();
            }
        });

        upload.addListener(new Upload.FailedListener() {

            public void uploadFailed(Upload.FailedEvent event) {
            }
        });

        layout.addComponent(upload);
    }

    public UploadFileReciever getUploadReciever() {
        return uploadReciever;
    }

    public Upload getUpload() {
        return upload;
    }

    public static class UploadFileReciever implements Upload.Receiver {

        /**
         * These three fields are overwritten by each upload; file keeps its old value if creating
         * the temp file fails.
         */
        private File file;
        private String fileName;
        private String mtype;

        public File getFile() {
            return file;
        }

        @Override
        public OutputStream receiveUpload(String filename, String MIMEType) {

            this.fileName = filename;
            this.mtype = MIMEType;
            FileOutputStream fos = null; // Output stream to write to

            try {
                file = File.createTempFile(filename, "tmp");
                fos = new FileOutputStream(file);
            } catch (Exception e) {
                return null;
            }

            return fos;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMimeType() {
            return mtype;
        }
    }
}
