/*
 * Holds a Respuesta plus a list of Registro entries named registros. The setter keeps the caller's
 * list rather than a copy, so edits to it remain visible.
 */
package ar.com.brarono.patagoniaapi.io;

import ar.com.brarono.patagoniaapi.model.Registro;
import ar.com.brarono.patagoniaapi.model.Respuesta;

import java.util.List;

public class EmpresaCobroChequesDetalleResponse {
  private Respuesta respuesta;
  private List<Registro> registros;

  public Respuesta getRespuesta() {
    return respuesta;
  }

  public void setRespuesta(Respuesta respuesta) {
    this.respuesta = respuesta;
  }

  public List<Registro> getRegistros() {
    return registros;
  }

  public void setRegistros(List<Registro> registros) {
    this.registros = registros;
  }
}
