/*
 * Bean wrapping one Documento reference, stored and returned unchanged.
 */
package ar.com.brarono.patagoniaapi.model;

public class Empresa {
  private Documento documento;

  public Documento getDocumento() {
    return documento;
  }

  public void setDocumento(Documento documento) {
    this.documento = documento;
  }
}
