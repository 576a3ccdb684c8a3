/*
 * Pairs a Respuesta with a single Archivo; with only the default constructor and no checks, both
 * fields stay null until their setters run.
 */
package ar.com.brarono.patagoniaapi.io;

import ar.com.brarono.patagoniaapi.model.Archivo;
import ar.com.brarono.patagoniaapi.model.Respuesta;

public class EmpresaArchivoByIdResponse {
  private Respuesta respuesta;
  private Archivo archivo;

  public Respuesta getRespuesta() {
    return respuesta;
  }

  public void setRespuesta(Respuesta respuesta) {
    this.respuesta = respuesta;
  }

  public Archivo getArchivo() {
    return archivo;
  }

  public void setArchivo(Archivo archivo) {
    this.archivo = archivo;
  }
}
