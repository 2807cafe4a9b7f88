/*
 * Answer to a task or tour file upload.
 */
package sh.locus.lotr.model;

public class FileUploadResponse {
  private StatusEnum status;

  public FileUploadResponse status(StatusEnum status) {
    this.status = status;
    return this;
  }

  public StatusEnum getStatus() {
    return status;
  }

  public enum StatusEnum {
    SUCCESS
  }
}
