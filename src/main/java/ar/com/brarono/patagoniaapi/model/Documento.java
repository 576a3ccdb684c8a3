/*
 * Bean for a document's tipo and numero, both kept as plain strings with no format check.
 */
package ar.com.brarono.patagoniaapi.model;

public class Documento {
  private String tipo;
  private String numero;

  public String getTipo() {
    return tipo;
  }

  public void setTipo(String tipo) {
    this.tipo = tipo;
  }

  public String getNumero() {
    return numero;
  }

  public void setNumero(String numero) {
    this.numero = numero;
  }
}
