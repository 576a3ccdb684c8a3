/*
 * Wraps a list of Token objects under the single property token, stored as given.
 */
package ar.com.brarono.patagoniaapi.io;

import ar.com.brarono.patagoniaapi.model.Token;

import java.util.List;

public class EmpresaArchivoTokenResponse {
  private List<Token> token;

  public List<Token> getToken() {
    return token;
  }

  public void setToken(List<Token> token) {
    this.token = token;
  }
}
