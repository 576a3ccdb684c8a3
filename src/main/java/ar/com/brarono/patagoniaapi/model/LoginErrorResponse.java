/*
 * Bean holding only a Respuesta: the same shape as ErrorResponse, under another type.
 */
package ar.com.brarono.patagoniaapi.model;

public class LoginErrorResponse {
  private Respuesta respuesta;

  public Respuesta getRespuesta() {
    return respuesta;
  }

  public void setRespuesta(Respuesta respuesta) {
    this.respuesta = respuesta;
  }
}
