/*
 * One entry tied to a file: archivoId and numero are boxed Longs that may be null, and contenido
 * holds the text. There is no constructor logic and no validation.
 */
package ar.com.brarono.patagoniaapi.model;

public class Registro {
  private Long archivoId;
  private Long numero;
  private String contenido;

  public Long getArchivoId() {
    return archivoId;
  }

  public void setArchivoId(Long archivoId) {
    this.archivoId = archivoId;
  }

  public Long getNumero() {
    return numero;
  }

  public void setNumero(Long numero) {
    this.numero = numero;
  }

  public String getContenido() {
    return contenido;
  }

  public void setContenido(String contenido) {
    this.contenido = contenido;
  }
}
