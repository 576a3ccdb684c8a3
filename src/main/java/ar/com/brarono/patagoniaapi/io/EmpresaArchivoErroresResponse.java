/*
 * Holds a Respuesta plus a list of Registro entries named errores. The setter stores the caller's
 * list itself, so later changes to it show through the getter.
 */
package ar.com.brarono.patagoniaapi.io;

import ar.com.brarono.patagoniaapi.model.Registro;
import ar.com.brarono.patagoniaapi.model.Respuesta;

import java.util.List;

public class EmpresaArchivoErroresResponse {
  private Respuesta respuesta;
  private List<Registro> errores;

  public Respuesta getRespuesta() {
    return respuesta;
  }

  public void setRespuesta(Respuesta respuesta) {
    this.respuesta = respuesta;
  }

  public List<Registro> getErrores() {
    return errores;
  }

  public void setErrores(List<Registro> errores) {
    this.errores = errores;
  }
}
