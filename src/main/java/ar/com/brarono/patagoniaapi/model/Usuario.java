/*
 * Bean for a user's alias and uriOperador: two independent strings, set and read with no checks
 * and nothing derived between them.
 */
package ar.com.brarono.patagoniaapi.model;

public class Usuario {
  private String alias;
  private String uriOperador;

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getUriOperador() {
    return uriOperador;
  }

  public void setUriOperador(String uriOperador) {
    this.uriOperador = uriOperador;
  }
}
