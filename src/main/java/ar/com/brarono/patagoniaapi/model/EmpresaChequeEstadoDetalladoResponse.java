/*
 * Bean pairing a Respuesta with a list of Registro, stored and returned as they are, with no copy
 * or check.
 */
package ar.com.brarono.patagoniaapi.model;

import java.util.List;

public class EmpresaChequeEstadoDetalladoResponse {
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
