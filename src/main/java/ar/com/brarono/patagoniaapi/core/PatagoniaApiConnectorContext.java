/*
 * Supplies the base URL, application key, login identity, account codes and token lifetime read by
 * PatagoniaApiConnectorBase's constructor.
 */
package ar.com.brarono.patagoniaapi.core;

public interface PatagoniaApiConnectorContext {
  String getBaseUrl();
  String getXApplicationKey();
  String getUsuarioAlias();
  String getDocumentoTipo();
  String getDocumentoNumero();
  String getAdherente();
  String getConvenio();
  String getDocProd();
  Integer getAccessTokenTtl();
}
