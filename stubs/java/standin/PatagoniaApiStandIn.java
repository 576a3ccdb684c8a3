// Stand-in for Banco Patagonia's API for companies, which can't be had here: a local HTTP server with its
// data in memory, whose every answer is computed from what it received. Settings (system properties):
// standin.port (8089) and standin.key, the accepted x-application-key (clave-local).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PatagoniaApiStandIn {
  private static final ObjectMapper json = new ObjectMapper();
  private static final Pattern CONFIRMAR_COBRO =
      route("/cobro/archivo/prod/{}/adherentes/{}/{}/{}/estado/tipo-arch/{}/doc-tp/{}/docNum/{}/ch/PT");
  private static final Pattern CONFIRMAR_PAGO =
      route("/archivo/estado/prod/{}/adherentes/{}/tipo-arch/{}/doc-tp/{}/docNum/{}/ch/PT");
  private static final Pattern ESTADO = route("/archivo/estado/prod/{}/adherentes/{}/{}/ch/PT");
  private static final Pattern ERRORES = route(
      "(?:/prod/{}/adherentes/{}/pagos|/archivo/pagos/{}/adherentes/{})/errores-en-archivo/{}/ch/PT");
  private static final Pattern COBROS = route("/cobro(?:/cheques)?/prod/{}/adherentes/{}/{}/1/ch/PT");
  private static final Pattern COBROS_DETALLE = route("/cobro/prod/{}/adherentes/{}/{}/{}/canal/{}/consulta/{}");
  private static final Pattern PAGOS = route("/pago/prod/{}/adherentes/{}(?:/(\\d+)(?:/(\\d+))?)?/ch/PT");
  private static final Pattern ENVIOS = route("/pago/{}/adherentes/pagos/archivoTipo/{}");
  private static final Pattern EGRESOS = route("/pago/egresos/cuit/{}/adherente/{}/ch/PT");
  private static final List<String> DESDE = List.of("fch-rec-dsd", "fec-eje-dsd", "fecha-dsd");
  private static final List<String> HASTA = List.of("fch-rec-hst", "fec-eje-hst", "fecha-hst");
  private static final List<String> TEXTOS = List.of("cbu", "ref-cli", "benef-denom", "benef-doc", "cuenta",
      "deudor1", "deudor2", "comprobante1", "comprobante2", "comprobante3", "comprobante4", "comprobante5");

  private final String applicationKey;
  private final HttpServer server;
  // The server's one dispatcher thread answers the requests one at a time
  private final Set<String> accessTokens = new HashSet<>();
  private final Set<String> userIds = new HashSet<>();
  private final Set<String> uploadTokens = new HashSet<>();
  private final Map<String, Archivo> received = new HashMap<>();
  private final Map<Long, Archivo> files = new LinkedHashMap<>();
  private long sequence;

  /** A file as the bank keeps it: datos is its JSON "archivo"; clase is "cobro" or "pago" once confirmed. */
  private static final class Archivo {
    final Map<String, Object> datos = new LinkedHashMap<>();
    final List<Map<String, Object>> registros = new ArrayList<>();
    final List<Map<String, Object>> errores = new ArrayList<>();
    String clase;
  }

  private static final class Failure extends RuntimeException {
    final int status;

    Failure(int status, String descripcion) {
      super(descripcion);
      this.status = status;
    }
  }

  public PatagoniaApiStandIn(int port, String applicationKey) throws IOException {
    this.applicationKey = applicationKey;
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    PatagoniaApiStandIn standIn = new PatagoniaApiStandIn(Integer.getInteger("standin.port", 8089),
        System.getProperty("standin.key", "clave-local"));
    System.out.println("Banco Patagonia API stand-in at " + standIn.getBaseUrl() + " (Ctrl-C stops it)");
  }

  public String getBaseUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static Pattern route(String path) {
    return Pattern.compile(path.replace("{}", "([^/]+)"));
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    Object answer;
    try {
      answer = answer(exchange);
    } catch (Failure failure) {
      status = failure.status;
      answer = respuesta("ERROR", failure.getMessage());
    }
    byte[] body = json.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private Object answer(HttpExchange exchange) throws IOException {
    Headers headers = exchange.getRequestHeaders();
    if (!applicationKey.equals(headers.getFirst("x-application-key"))) {
      throw new Failure(401, "x-application-key invalida");
    }
    String path = exchange.getRequestURI().getPath();
    String post = exchange.getRequestMethod().equals("POST") ? path : "";
    String get = exchange.getRequestMethod().equals("GET") ? path : "";
    String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
    if (post.equals("/v2/login/ch/PT")) {
      return login(json.readTree(body), exchange.getResponseHeaders());
    }
    String authorization = headers.getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Bearer ")
        || !accessTokens.contains(authorization.substring(7))) {
      throw new Failure(401, "Authorization invalida");
    }
    issueAccessToken(exchange.getResponseHeaders());
    Matcher m;
    if (post.equals("/archivo/token/sistema/CASH/accion/SUBIR/ch/PT")) {
      String token = ++sequence + "/1";
      uploadTokens.add(token);
      return Map.of("token", List.of(Map.of("token", token)));
    } else if (post.equals("/archivo")) {
      return receive(parameters(body));
    } else if ((m = CONFIRMAR_COBRO.matcher(post)).matches()) {
      return confirm(json.readTree(body).path("token").asText(), "cobro", m.group(5));
    } else if ((m = CONFIRMAR_PAGO.matcher(post)).matches()) {
      return confirm(json.readTree(body).path("token").asText(), "pago", m.group(3));
    } else if ((m = ESTADO.matcher(get)).matches()) {
      return withArchivo(file(m.group(3)));
    } else if ((m = ERRORES.matcher(get)).matches()) {
      return lista("errores", file(m.group(5)).errores, query);
    } else if (COBROS.matcher(get).matches() || COBROS_DETALLE.matcher(get).matches()) {
      return lista("registros", registros(archivos(a -> "cobro".equals(a.clase), query), query), query);
    } else if ((m = PAGOS.matcher(get)).matches()) {
      String operacion = m.group(3);
      String numero = m.group(4);
      List<Archivo> archivos =
          operacion == null ? archivos(a -> "pago".equals(a.clase), query) : List.of(file(operacion));
      return lista("registros", registros(archivos, query).stream()
          .filter(r -> numero == null || numero.equals(r.get("numero").toString()))
          .collect(Collectors.toList()), query);
    } else if ((m = ENVIOS.matcher(get)).matches()) {
      String tipo = m.group(2);
      return lista("archivos", datos(archivos(a -> tipo.equals(a.datos.get("tipo")), query)), query);
    } else if (EGRESOS.matcher(get).matches()) {
      return lista("archivos", datos(archivos(a -> "pago".equals(a.clase), query)), query);
    }
    throw new Failure(404, "No existe " + exchange.getRequestMethod() + " " + path);
  }

  private Object login(JsonNode request, Headers responseHeaders) {
    String alias = request.path("usuario").path("alias").asText("");
    JsonNode documento = request.path("empresa").path("documento");
    String tipo = documento.path("tipo").asText("");
    String numero = documento.path("numero").asText("");
    if (alias.isEmpty() || tipo.isEmpty() || numero.isEmpty()) {
      throw new Failure(401, "Usuario o documento invalido");
    }
    userIds.add("B2B" + alias);
    issueAccessToken(responseHeaders);
    String uriOperador = "EMP#" + tipo + numero + ";SFB#B2B" + alias + "#" + alias.toUpperCase();
    return Map.of("usuario", Map.of("alias", alias, "uriOperador", uriOperador));
  }

  private void issueAccessToken(Headers responseHeaders) {
    String uid = UUID.randomUUID().toString();
    String token = UUID.randomUUID().toString();
    accessTokens.add(Base64.getEncoder().encodeToString((uid + ":" + token).getBytes(UTF_8)));
    responseHeaders.set("x-uid", uid);
    responseHeaders.set("x-access-token", token);
  }

  private Object receive(Map<String, String> form) {
    if (!uploadTokens.remove(form.get("token"))) {
      return respuesta("ERROR", "Token de subida desconocido o ya usado");
    }
    if (!userIds.contains(form.get("userId"))) {
      return respuesta("ERROR", "userId desconocido");
    }
    String nombre = form.get("fileName");
    List<String> lineas = new String(Base64.getDecoder().decode(form.getOrDefault("file", "")), UTF_8)
        .lines().filter(line -> !line.isBlank()).collect(Collectors.toList());
    if (lineas.isEmpty()) {
      return respuesta("ERROR", "El archivo " + nombre + " esta vacio");
    }
    long id = ++sequence;
    Archivo archivo = new Archivo();
    archivo.datos.put("id", id);
    archivo.datos.put("nombre", nombre);
    archivo.datos.put("tipo", nombre.substring(0, 2));
    archivo.datos.put("fecha", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
    archivo.datos.put("estado", "RECIBIDO");
    for (String linea : lineas) {
      archivo.registros.add(Map.of("archivoId", id, "numero", archivo.registros.size() + 1L, "contenido", linea));
    }
    files.put(id, archivo);
    received.put(form.get("token"), archivo);
    return respuesta("OK", "Archivo " + nombre + " recibido con el id " + id);
  }

  private Object confirm(String token, String clase, String tipo) {
    Archivo archivo = received.get(token);
    if (archivo == null || !archivo.datos.get("tipo").equals(tipo)) {
      throw new Failure(400, "No hay archivo de tipo " + tipo + " recibido con el token " + token);
    }
    received.remove(token);
    archivo.clase = clase;
    int largo = contenido(archivo.registros.get(0)).length();
    archivo.registros.stream().filter(r -> contenido(r).length() != largo).forEach(archivo.errores::add);
    archivo.datos.put("estado", archivo.errores.isEmpty() ? "PROCESADO" : "CON ERRORES");
    return withArchivo(archivo);
  }

  private Archivo file(String id) {
    return files.values().stream().filter(a -> a.datos.get("id").toString().equals(id)).findFirst()
        .orElseThrow(() -> new Failure(404, "No existe el archivo " + id));
  }

  /** The files that which keeps and that fall in the query's date range and estado. */
  private List<Archivo> archivos(Predicate<Archivo> which, Map<String, String> query) {
    return files.values().stream().filter(which).filter(a -> {
      String fecha = (String) a.datos.get("fecha");
      return DESDE.stream().map(query::get).allMatch(desde -> desde == null || fecha.compareTo(desde) >= 0)
          && HASTA.stream().map(query::get).allMatch(hasta -> hasta == null || fecha.compareTo(hasta) <= 0)
          && query.getOrDefault("archivo-estado", "" + a.datos.get("estado")).equals(a.datos.get("estado"));
    }).collect(Collectors.toList());
  }

  /** The records of those files whose line holds every text filter of the query. */
  private static List<Map<String, Object>> registros(List<Archivo> archivos, Map<String, String> query) {
    return archivos.stream().flatMap(a -> a.registros.stream())
        .filter(r -> TEXTOS.stream().map(query::get).allMatch(text -> text == null || contenido(r).contains(text)))
        .collect(Collectors.toList());
  }

  private static List<Map<String, Object>> datos(List<Archivo> archivos) {
    return archivos.stream().map(a -> a.datos).collect(Collectors.toList());
  }

  private static String contenido(Map<String, Object> registro) {
    return (String) registro.get("contenido");
  }

  /** Page pag-act (from 1) of pag-cant items; the whole list without pag-cant. */
  private static Map<String, Object> lista(String name, List<?> items, Map<String, String> query) {
    int cantidad = Integer.parseInt(query.getOrDefault("pag-cant", "" + items.size()));
    int desde = Math.min((Integer.parseInt(query.getOrDefault("pag-act", "1")) - 1) * cantidad, items.size());
    Map<String, Object> answer = respuesta("OK", items.size() + " en total");
    answer.put(name, items.subList(desde, Math.min(desde + cantidad, items.size())));
    return answer;
  }

  private static Map<String, Object> withArchivo(Archivo archivo) {
    Map<String, Object> answer = respuesta("OK", "Archivo " + archivo.datos.get("id"));
    answer.put("archivo", archivo.datos);
    return answer;
  }

  private static Map<String, Object> respuesta(String codigo, String descripcion) {
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("respuesta", Map.of("codigo", codigo, "descripcion", descripcion));
    return answer;
  }

  private static Map<String, String> parameters(String encoded) {
    Map<String, String> parameters = new HashMap<>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      String[] nameValue = pair.split("=", 2);
      parameters.put(URLDecoder.decode(nameValue[0], UTF_8),
          nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
    }
    return parameters;
  }
}
