/*
 * Mutable bean of four strings (token, userId, fileName and file), each null until set, with no
 * validation or encoding done here.
 */
package ar.com.brarono.patagoniaapi.io;

public class EmpresaArchivoRequest {
  private String token;
  private String userId;
  private String fileName;
  private String file;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    this.file = file;
  }
}
