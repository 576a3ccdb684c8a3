/*
 * Bean holding only a Respuesta, which is set and read without checks, null included.
 */
package ar.com.brarono.patagoniaapi.io;

import ar.com.brarono.patagoniaapi.model.Respuesta;

public class EmpresaArchivoResponse {
  private Respuesta respuesta;

  public Respuesta getRespuesta() {
    return respuesta;
  }

  public void setRespuesta(Respuesta respuesta) {
    this.respuesta = respuesta;
  }
}
