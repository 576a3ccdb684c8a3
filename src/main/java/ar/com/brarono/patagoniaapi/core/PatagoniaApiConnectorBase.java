/*
 * Logs in to a REST API and caches a Base64 access token and a user id, then uses them to upload a
 * file, read a file's status and page through a file's errors. uploadFile runs the full flow: it
 * reuses the cached credentials or logs in, fetches an upload token, posts the file and, when the
 * reply code is OK, hands the token to the subclass's confirmarOperacion. Because this instance is
 * the RestConnector's security manager, addHeaders adds the key and bearer token to requests. The
 * doingLogin flag is raised only while login posts, so that request goes out without
 * Authorization. State is shared through a cache obtained under this class's name, holding the
 * keys "userId" and "accessToken".
 */
package ar.com.brarono.patagoniaapi.core;

import ar.com.brarono.commons.rest.core.RestConnector;
import ar.com.brarono.commons.rest.core.RestConnectorEnvironment;
import ar.com.brarono.commons.rest.core.RestConnectorException;
import ar.com.brarono.commons.rest.core.RestSecurityManager;
import ar.com.brarono.commons.util.ApplicationException;
import ar.com.brarono.commons.util.SimpleCache;
import ar.com.brarono.commons.util.SimpleCacheManager;
import ar.com.brarono.commons.util.StringUtil;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoByIdResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoErroresResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoEstadoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoRequest;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoTokenRequest;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoTokenResponse;
import ar.com.brarono.patagoniaapi.io.LoginRequest;
import ar.com.brarono.patagoniaapi.io.LoginResponse;
import ar.com.brarono.patagoniaapi.model.Documento;
import ar.com.brarono.patagoniaapi.model.Empresa;
import ar.com.brarono.patagoniaapi.model.ErrorResponse;
import ar.com.brarono.patagoniaapi.model.LoginErrorResponse;
import ar.com.brarono.patagoniaapi.model.Respuesta;
import ar.com.brarono.patagoniaapi.model.Token;
import ar.com.brarono.patagoniaapi.model.Usuario;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PatagoniaApiConnectorBase implements RestSecurityManager {

  private static final Logger log = LogManager.getLogger(PatagoniaApiConnectorBase.class);
  protected final RestConnector restConnector;
  protected final String xApplicationId;
  protected final String usuarioAlias;
  protected final String documentoTipo;
  protected final String documentoNumero;
  protected final String adherente;
  protected final String convenio;
  protected final String docProd;
  protected static final String channel = "PT";
  /**
   * True only while login() is posting; addHeaders checks it so the login request does not ask
   * getAccessToken for a token, which with an empty cache would call login again.
   */
  private boolean doingLogin;
  /**
   * Lifetime given to cache.put for the access token; a null getAccessTokenTtl fails in the
   * constructor when the Integer is unboxed.
   */
  private final int accessTokenTtl;
  /**
   * Holds "userId" with no lifetime and "accessToken" with accessTokenTtl, so the token can expire
   * while the user id stays cached.
   */
  private final SimpleCache cache =
      SimpleCacheManager.getInstance().getCache(PatagoniaApiConnectorBase.class.getName());
  public static final String STATUS_OK = "OK";
  public static final String STATUS_ERROR = "ERROR";

  protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

  public PatagoniaApiConnectorBase(PatagoniaApiConnectorContext context) {
    this.usuarioAlias = context.getUsuarioAlias();
    this.documentoTipo = context.getDocumentoTipo();
    this.documentoNumero = context.getDocumentoNumero();
    this.xApplicationId = context.getXApplicationKey();
    this.adherente = context.getAdherente();
    this.convenio = context.getConvenio();
    this.docProd = context.getDocProd();
    this.accessTokenTtl = context.getAccessTokenTtl();
    log.debug("Creando PatagoniaApiConnector con " + context);
    RestConnectorEnvironment environment = new RestConnectorEnvironment(context.getBaseUrl());
    // Registers this instance as the RestSecurityManager, which is how addHeaders and the other
    // overrides apply to the connector's calls.
    this.restConnector = new RestConnector(environment, this);
  }

  /**
   * Returns confirmarOperacion's result when the reply code is OK, returns null for any other
   * code, and throws RuntimeException when the reply or its respuesta is null.
   */
  public EmpresaArchivoEstadoResponse uploadFile(String fileName, String fileInBase64) throws RestConnectorException {
    log.debug("[uploadFile] Por hacer upload del archivo "+fileName);
    // 0- Validar credenciales guardadas en la cache
    String userId = (String) cache.get("userId");
    String accessToken = (String) cache.get("accessToken");

    // Logs in again when either value is missing, which includes the access token having outlived
    // its cache lifetime.
    if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(accessToken)) {
      // 0.1- Loguearse (login)
      Pair<LoginResponse, MultivaluedMap<String, Object>> loginResponse = login();

      // 0.2- Obtener userID del uriOperador del login response
      userId = getUserId(loginResponse.getKey().getUsuario().getUriOperador());
      // Poner el userID en la cache
      cache.put("userId", userId);

      // 0.3- Guardar en cache el x-uid y x-access-token del response header
      generateAccessTokenFromResponseHeader(loginResponse.getValue());
    }

    // 1- Generar token para upload file
    String token = this.generateUploadToken();

    // 2- Subir archivo
    EmpresaArchivoRequest empresaArchivoRequest = new EmpresaArchivoRequest();
    // The same upload token goes in the request body and is later passed to confirmarOperacion, so
    // the confirmation refers to this upload.
    empresaArchivoRequest.setToken(token);
    empresaArchivoRequest.setUserId(userId);
    empresaArchivoRequest.setFileName(fileName);
    empresaArchivoRequest.setFile(fileInBase64);
    EmpresaArchivoResponse empresaArchivoResponse =
        restConnector.genericPost(empresaArchivoRequest, EmpresaArchivoResponse.class, "/archivo",
            MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED);

    // 3- Validar respuesta
    if (empresaArchivoResponse != null) {
      if (empresaArchivoResponse.getRespuesta() != null) {
        Respuesta respuesta = empresaArchivoResponse.getRespuesta();
        if (respuesta.getCodigo().equals(STATUS_OK)) {
          // 4- Confirmar operación
          return confirmarOperacion(empresaArchivoRequest.getToken(), fileName);
        }
      } else
        throw new RuntimeException(
            "[uploadFile] No se pudo obtener el parametro [respuesta] del response");
    } else
      throw new RuntimeException(
          "[uploadFile] El response de la subida del archivo " + fileName + " fue null");

    // Reached only when respuesta's codigo is present but not "OK".
    return null;
  }

  /**
   * Takes the second ';'-separated part and returns its first '#'-separated piece that starts with
   * "B2B"; for example, "a;x#B2B123#y" gives "x#B2B123#y" and then "B2B123". A value with no ';'
   * throws ArrayIndexOutOfBoundsException, and a value with no "B2B" piece throws
   * RuntimeException.
   */
  private String getUserId(String uriOperador) {
    String uriSFB = uriOperador.split(";")[1];
    Optional<String> userId =
        Arrays.stream(uriSFB.split("#")).filter(s -> s.startsWith("B2B")).findFirst();
    if(userId.isEmpty()) {
      throw new RuntimeException("No se pudo obtener el userId del LoginResponse.Usuario.UriOperador [" + uriOperador + "]");
    }

    return userId.get();
  }

  public abstract EmpresaArchivoEstadoResponse confirmarOperacion(String token, String fileName)
      throws RestConnectorException;

  /**
   * Always sets x-application-key. It sets the bearer token only outside login, and that token
   * comes from the cache or from a new login. A null builder is returned unchanged.
   */
  public Invocation.Builder addHeaders(Invocation.Builder builder) throws RestConnectorException {
    if (builder != null) {
      builder.header("x-application-key", xApplicationId);
      if (!doingLogin) {
        builder.header("Authorization", "Bearer " + this.getAccessToken());
      }
    }
    return builder;
  }

  @Override
  public boolean getDisableHTTPSErrors() {
    return false;
  }

  public boolean retryOnUnauthorized() {
    return false;
  }

  /**
   * Sends the user alias and company document type and number, then returns the reply body
   * together with its headers; it does not touch the cache, so callers store the token with
   * generateAccessTokenFromResponseHeader.
   */
  public Pair<LoginResponse, MultivaluedMap<String, Object>> login() throws RestConnectorException {
    Usuario usuario = new Usuario();
    usuario.setAlias(this.usuarioAlias);
    Documento documento = new Documento();
    documento.setTipo(this.documentoTipo);
    documento.setNumero(this.documentoNumero);
    Empresa empresa = new Empresa();
    empresa.setDocumento(documento);
    LoginRequest request = new LoginRequest();
    request.setUsuario(usuario);
    request.setEmpresa(empresa);
    log.debug("[login] Por hacer login con " + request);

    final String path = "/v2/login/ch/" + channel;
    this.doingLogin = true;
    Pair<LoginResponse, MultivaluedMap<String, Object>> responsePair;
    try {
      responsePair = restConnector.genericPostWithResponseHeader(request, LoginResponse.class,
          LoginErrorResponse.class, path);
    } finally {
      // Reset in finally so that a failed login does not leave every later request without an
      // Authorization header.
      this.doingLogin = false;
    }
    return responsePair;
  }

  /**
   * Returns the cached token, or logs in and builds and caches a new one when the cache has none.
   */
  public String getAccessToken() throws RestConnectorException {
    String accessToken = (String) cache.get("accessToken");
    if (StringUtil.isEmpty(accessToken)) {
      Pair<LoginResponse, MultivaluedMap<String, Object>> loginResponse = this.login();
      accessToken = generateAccessTokenFromResponseHeader(loginResponse.getValue());
    }
    if (StringUtil.isEmpty(accessToken))
      throw new ApplicationException(
          "Se produjo un error al intentar obtener el accessToken de la cache");
    return accessToken;
  }

  /**
   * Uses only the first value of each header. For example, x-uid "u1" and x-access-token "t9" give
   * "u1:t9", which is Base64 "dTE6dDk=". That value replaces the cached token and resets its
   * lifetime. Both headers are required, and a blank one throws.
   */
  protected String generateAccessTokenFromResponseHeader(
      MultivaluedMap<String, Object> responseHeaders) {
    String xUid = null;
    List<Object> xUidList = responseHeaders.get("x-uid");
    if (xUidList != null && !xUidList.isEmpty()) {
      xUid = (String) xUidList.get(0);
    }
    if (xUid == null || xUid.trim().isEmpty())
      throw new RuntimeException(
          "[updateAccessToken] No se pudo obtener el parametro [x-uid] del response header");

    String xAccessToken = null;
    List<Object> xAccessTokenList = responseHeaders.get("x-access-token");
    if (xAccessTokenList != null && !xAccessTokenList.isEmpty())
      xAccessToken = (String) xAccessTokenList.get(0);

    if (xAccessToken == null || xAccessToken.trim().isEmpty())
      throw new RuntimeException(
          "[updateAccessToken] No se pudo obtener el parametro [x-access-token] del response header");

    String accessToken = xUid + ":" + xAccessToken;
    String accessTokenInBase64 = Base64.getEncoder()
        .encodeToString(accessToken.getBytes(StandardCharsets.UTF_8));
    log.debug("[generateAccessToken] AccessToken actualizado y codificado a base64. Lo guardo en la cache");
    cache.put("accessToken", accessTokenInBase64, this.accessTokenTtl);

    return accessTokenInBase64;
  }

  /**
   * Posts an empty token request for the CASH system's SUBIR action and returns the token of the
   * first list entry; it throws when the list is missing or empty or that token is blank.
   */
  public String generateUploadToken() throws RestConnectorException {
    log.debug("[generateUploadToken] Por obtener el token para subir el archivo");
    final String path = "/archivo/token/sistema/CASH/accion/SUBIR/ch/" + channel;
    EmpresaArchivoTokenResponse empresaArchivoTokenResponse =
        restConnector.genericPost(new EmpresaArchivoTokenRequest(), EmpresaArchivoTokenResponse.class,
            ErrorResponse.class, path);

    String uploadToken = null;
    List<Token> tokens = empresaArchivoTokenResponse.getToken();
    if (tokens != null && !tokens.isEmpty()) {
      uploadToken = tokens.get(0).getToken();
    }
    if (uploadToken == null || uploadToken.trim().isEmpty()) {
      throw new RuntimeException(
          "[generateUploadToken] No se pudo obtener el parametro [tokenLista.token] del response");
    }

    log.debug("[generateUploadToken] Token para subir el archivo recuperado");
    return uploadToken;
  }

  /**
   * The path is built from docProd, adherente and archivoId; for example, docProd "P", adherente
   * "7" and id "42" give "/archivo/estado/prod/P/adherentes/7/42/ch/PT".
   */
  public EmpresaArchivoByIdResponse consultaEstadoArchivo(String archivoId) throws RestConnectorException {
    final String path = "/archivo/estado/prod/" + this.docProd +
        "/adherentes/" + this.adherente + "/" + archivoId + "/ch/" + channel;
    Pair<EmpresaArchivoByIdResponse, MultivaluedMap<String, Object>> response =
        restConnector.genericGetWithResponseHeader(null,
            EmpresaArchivoByIdResponse.class, ErrorResponse.class, path,
            null);
    // Replaces the cached access token from this reply's headers, so the call throws if the reply
    // lacks x-uid or x-access-token.
    generateAccessTokenFromResponseHeader(response.getValue());
    return response.getKey();
  }

  public EmpresaArchivoErroresResponse consultaErroresArchivo(String archivoId,
                                                              Integer pagAct, Integer pagCant) throws RestConnectorException {
    // Null paging arguments default to page 1 and a page size of 300, and are added to the path as
    // the query parameters pag-act and pag-cant.
    if(pagAct == null)
      pagAct = 1;
    if(pagCant == null)
      pagCant = 300;

    final String path = "/prod/" + this.docProd +
        "/adherentes/" + this.adherente + "/pagos/errores-en-archivo/" + archivoId
        + "/ch/" + channel + "?pag-act=" + pagAct + "&pag-cant=" + pagCant;
    return restConnector.genericGet(null,
        EmpresaArchivoErroresResponse.class, ErrorResponse.class, path);
  }
}
