/*
 * Bean pairing the Usuario with the Empresa, whose Documento carries tipo and numero. Both
 * references are stored as given, with no checks that either is set.
 */
package ar.com.brarono.patagoniaapi.io;

import ar.com.brarono.patagoniaapi.model.Empresa;
import ar.com.brarono.patagoniaapi.model.Usuario;

public class LoginRequest {
  private Usuario usuario;
  private Empresa empresa;

  public Usuario getUsuario() {
    return usuario;
  }

  public void setUsuario(Usuario usuario) {
    this.usuario = usuario;
  }

  public Empresa getEmpresa() {
    return empresa;
  }

  public void setEmpresa(Empresa empresa) {
    this.empresa = empresa;
  }
}
