/*
 * Holds a Respuesta plus a list of Archivo objects. The setter keeps the caller's list reference,
 * and both fields stay null until set.
 */
package ar.com.brarono.patagoniaapi.io;

import ar.com.brarono.patagoniaapi.model.Archivo;
import ar.com.brarono.patagoniaapi.model.Respuesta;

import java.util.List;

public class EmpresaPagosHistoricosResponse {
  private Respuesta respuesta;
  private List<Archivo> archivos;

  public Respuesta getRespuesta() {
    return respuesta;
  }

  public void setRespuesta(Respuesta respuesta) {
    this.respuesta = respuesta;
  }

  public List<Archivo> getArchivos() {
    return archivos;
  }

  public void setArchivos(List<Archivo> archivos) {
    this.archivos = archivos;
  }
}
