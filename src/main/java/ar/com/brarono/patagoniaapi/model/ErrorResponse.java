/*
 * Bean holding only a Respuesta; the connectors test reads codigo ERROR from one after a 401
 * answer.
 */
package ar.com.brarono.patagoniaapi.model;

public class ErrorResponse {
  private Respuesta respuesta;

  public Respuesta getRespuesta() {
    return respuesta;
  }

  public void setRespuesta(Respuesta respuesta) {
    this.respuesta = respuesta;
  }
}
