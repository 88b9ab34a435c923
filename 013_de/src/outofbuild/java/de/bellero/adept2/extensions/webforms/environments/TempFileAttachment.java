package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * An attachment which stores the data on the disk temporarily.
 */
public class TempFileAttachment {

  protected final String contentType;
  protected final long size;
  protected final String fileName;
  protected final Map<String, String> headerData;
  protected final File tempFile;

  /**
   * Create from an <code>Attachment</code>. The InputStream is copied to the
   * file.
   * @param attachment Attachment to copy
   */
  public TempFileAttachment(HTMLContext.Attachment attachment) {
    this.contentType = attachment.getContentType();
    // Size comes from the attachment metadata, not from the bytes actually copied.
    this.size = attachment.getSize();
    this.fileName = attachment.getFileName();
    this.headerData = attachment.getHeaderData();
    try {
      // The file name only serves as the prefix, and the null suffix gives ".tmp". createTempFile
      // needs a prefix of at least three characters; a shorter name falls back to the default.
      String tempFileName = Optional.ofNullable(this.fileName).filter(n -> n.length() >= 3).orElse("attachment");
      this.tempFile = File.createTempFile(tempFileName, null);
    }
    catch (IOException e) {
      throw new IllegalStateException("Unable to create temporary file", e);
    }
    // Transfer the attachment data to the file.
    try (FileOutputStream fos = new FileOutputStream(this.tempFile);
        InputStream in = attachment.getInputStream()) {
      // Reads the attachment to its end; both streams are closed even if the copy fails, and the
      // partly written file is then deleted.
      in.transferTo(fos);
    }
    catch (IOException e) {
      this.tempFile.delete();
      throw new IllegalStateException("Unable to copy data to temporary file", e);
    }
  }

  /**
   * Create from a <code>SerializableAttachment</code>. The InputStream is
   * copied to the file.
   * @param attachment Attachment to copy
   * @throws IOException when file writing failed
   */
  public TempFileAttachment(SerializableAttachment attachment) throws IOException {
    Logger logger = LoggerTools.getLogger(this);
    // The converted attachment is closed when this block ends. All fields must therefore be read
    // and the data copied inside it.
    try (IoTools.Quiet<HTMLContext.Attachment> q = IoTools.quiet(logger, attachment.toAttachment())) {
      HTMLContext.Attachment att = q.getWrapped();
      this.contentType = att.getContentType();
      this.size = att.getSize();
      this.fileName = att.getFileName();
      this.headerData = att.getHeaderData();
      try {
        String tempFileName = Optional.ofNullable(this.fileName).filter(n -> n.length() >= 3).orElse("attachment");
        this.tempFile = File.createTempFile(tempFileName, null);
      }
      catch (IOException e) {
        throw new IllegalStateException("Unable to create temporary file", e);
      }
      // Transfer the attachment data to the file.
      try (FileOutputStream fos = new FileOutputStream(this.tempFile);
          InputStream in = att.getInputStream()) {
        in.transferTo(fos);
      }
      catch (IOException e) {
        this.tempFile.delete();
        throw new IllegalStateException("Unable to copy data to temporary file", e);
      }
    }
  }

  public String getContentType() {
    return this.contentType;
  }

  public long getSize() {
    return this.size;
  }

  /**
   * Return a new InputStream reading the data of this attachment from the
   * temporary file. Throws an IllegalStateException when the temporary file
   * was removed.
   * @return an InputStream for the data of this attachment.
   */
  public InputStream getData() {
    try {
      // Each call opens a new stream that the caller has to close. The file can be read any number
      // of times.
      return new FileInputStream(this.tempFile);
    }
    catch (FileNotFoundException e) {
      throw new IllegalStateException("Tempfile was removed", e);
    }
  }

  /**
   * Delete the temporary file once this attachment is no longer used.
   * Afterwards getData throws an IllegalStateException.
   */
  public void delete() {
    this.tempFile.delete();
  }

  public String getFileName() {
    return fileName;
  }

  public Map<String, String> getHeaderData() {
    return headerData;
  }

}
