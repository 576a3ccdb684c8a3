/*
 * Bean carrying one token string, which is stored and returned exactly as given.
 */
package ar.com.brarono.patagoniaapi.io;

public class EmpresaCobroArchivoEstadoRequest {
  private String token;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
