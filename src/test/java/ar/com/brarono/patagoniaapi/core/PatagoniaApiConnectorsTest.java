package ar.com.brarono.patagoniaapi.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ar.com.brarono.commons.rest.core.RestConnectorException;
import ar.com.brarono.commons.util.SimpleCache;
import ar.com.brarono.commons.util.SimpleCacheManager;
import ar.com.brarono.patagoniaapi.example.Ejemplo;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoEstadoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaCobroArchivoEstadoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaPagoListadoResponse;
import ar.com.brarono.patagoniaapi.model.Archivo;
import ar.com.brarono.patagoniaapi.model.ErrorResponse;
import ar.com.brarono.patagoniaapi.model.Registro;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PatagoniaApiStandIn;

/** Both connectors over HTTP against the bank's stand-in, with the example as their caller. */
class PatagoniaApiConnectorsTest {
  private static final Date hoy = new Date();
  private static PatagoniaApiStandIn standIn;
  private static PatagoniaApiConnector cobros;
  private static PatagoniaApiPagosConnector pagos;
  /**
   * These three are filled once in publicar and read by several tests.
   */
  private static EmpresaCobroArchivoEstadoResponse deuda;
  private static Archivo ordenes;
  private static Archivo ordenesConErrores;

  @BeforeAll
  static void publicar() throws Exception {
    // Port 0 lets the system choose a free port, and getBaseUrl reports the port chosen. Requests
    // whose x-application-key differs from this key get 401.
    standIn = new PatagoniaApiStandIn(0, "clave-local");
    // Must be set before the connectors are built, because they read it at construction; the
    // failed-login test depends on that.
    System.setProperty("patagonia.baseUrl", standIn.getBaseUrl());
    cobros = new PatagoniaApiConnector(new Ejemplo());
    pagos = new PatagoniaApiPagosConnector(new Ejemplo());
    // Three lines of equal length, so no line counts as an error and the file ends PROCESADO. The
    // name's first two letters, CO, become its tipo.
    deuda = cobros.publicarDeuda("CO20261211.txt", base64("0001 ANA  100\n0002 ANA  200\n0003 LUIS 300\n"));
    // Three equal-length lines. Two of them hold CBU222, which the filtering and paging tests
    // count on.
    ordenes = pagos.publicarOrdenesDePago("OP01.txt", base64("CBU111 JUAN  100\nCBU222 PEDRO 200\nCBU222 PABLO 300"))
        .getArchivo();
    // The second line is one character longer than the first, so it alone lands in the errors and
    // the file ends CON ERRORES.
    ordenesConErrores = pagos.publicarOrdenesDePago("OP02.txt", base64("CBU333 ROSA 100\nCBU333 ROSA 1000\n"))
        .getArchivo();
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  /**
   * The publishing methods receive each file as the Base64 text of its UTF-8 bytes.
   */
  private static String base64(String file) {
    return Base64.getEncoder().encodeToString(file.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reduces records to their contenido lines, so the assertions compare plain strings in order.
   */
  private static List<String> contenidos(List<Registro> registros) {
    return registros.stream().map(Registro::getContenido).collect(Collectors.toList());
  }

  @Test
  void publicarDeuda() {
    assertEquals("OK", deuda.getRespuesta().getCodigo());
    assertEquals("CO", deuda.getArchivo().getTipo());
    assertEquals("PROCESADO", deuda.getArchivo().getEstado());
  }

  @Test
  void consultarPosicionIntegralDeCobrosEnUnRangoDeFechas() throws Exception {
    assertEquals(3, cobros.consultarPosicionIntegralDeCobros(hoy, hoy).getRegistros().size());
    // 24 * 3600 * 1000 is 86,400,000, well under the int maximum of 2,147,483,647, so the int
    // product does not overflow before it is subtracted from the long.
    Date ayer = new Date(hoy.getTime() - 24 * 3600 * 1000);
    assertEquals(List.of(), cobros.consultarPosicionIntegralDeCobros(ayer, ayer).getRegistros());
  }

  @Test
  void consultarDetallePosicionIntegralDeCobrosEnUnConectorNuevo() throws Exception {
    // ANA matches the first two deuda lines. Getting back only the second means the last two
    // arguments ask for one item per page and page 2, since (2 - 1) * 1 skips one item.
    List<Registro> registros = new PatagoniaApiConnector(new Ejemplo()).consultarDetallePosicionIntegralDeCobros(
        "1", "1", "1", hoy, hoy, "ANA", null, null, null, null, null, null, 1, 2).getRegistros();
    assertEquals(List.of("0002 ANA  200"), contenidos(registros));
  }

  @Test
  void consultarPosicionIntegralDeCobrosCheques() throws Exception {
    // No dates are given, and the deuda file is the only cobro file, so its three records return
    // with its id.
    List<Registro> registros = cobros.consultarPosicionIntegralDeCobrosCheques(null, null).getRegistros();
    assertEquals(deuda.getArchivo().getId(), registros.get(0).getArchivoId());
    assertEquals(3, registros.size());
  }

  @Test
  void generateAccessTokenHabilitaLosPedidosSiguientes() throws Exception {
    PatagoniaApiConnector nuevo = new PatagoniaApiConnector(new Ejemplo());
    assertEquals("empresa1", nuevo.generateAccessToken().getUsuario().getAlias());
    // The upload token request needs the authorization won by the login just before; a non-empty
    // token shows that it was accepted.
    assertFalse(nuevo.generateUploadToken().isEmpty());
  }

  @Test
  void publicarOrdenesDePagoTerminaProcesadoOConErrores() {
    assertEquals("PROCESADO", ordenes.getEstado());
    assertEquals("CON ERRORES", ordenesConErrores.getEstado());
  }

  @Test
  void consultaEstadoArchivo() throws Exception {
    // consultaEstadoArchivo takes the id as text.
    Archivo archivo = pagos.consultaEstadoArchivo(String.valueOf(ordenesConErrores.getId())).getArchivo();
    assertEquals("OP02.txt", archivo.getNombre());
    assertEquals("CON ERRORES", archivo.getEstado());
  }

  @Test
  void consultaErroresArchivoEnSusDosFormas() throws Exception {
    String id = String.valueOf(ordenesConErrores.getId());
    // The bad line is the only error, so paging at 1 of 10 and no paging give the same list.
    assertEquals(List.of("CBU333 ROSA 1000"), contenidos(pagos.consultaErroresArchivo(id, null, null).getErrores()));
    assertEquals(List.of("CBU333 ROSA 1000"), contenidos(pagos.consultaErroresArchivo(id, 1, 10).getErrores()));
  }

  @Test
  void consultaOrdenesDePagoFiltraPaginaYRenuevaElToken() throws Exception {
    // The connectors keep accessToken in the JVM-wide cache named after PatagoniaApiConnectorBase.
    SimpleCache cache = SimpleCacheManager.getInstance().getCache(PatagoniaApiConnectorBase.class.getName());
    Object accessToken = cache.get("accessToken");
    EmpresaPagoListadoResponse response = pagos.consultaOrdenesDePago(
        2, 1, "CBU222", null, hoy, hoy, null, null, null, null, null, null, null, null);
    assertEquals(List.of("CBU222 PABLO 300"), contenidos(response.getRegistros()));
    assertNotEquals(accessToken, cache.get("accessToken"));
    assertEquals(cache.get("accessToken"), pagos.getAccessToken());
  }

  @Test
  void consultaDetallesDeOrdenDePagoConYSinSubOperacion() throws Exception {
    // With no sub-operation all three OP01 records come back; with 2, only the second line, since
    // record numbers start at 1.
    assertEquals(3, pagos.consultaDetallesDeOrdenDePago(ordenes.getId(), null).getRegistros().size());
    assertEquals(List.of("CBU222 PEDRO 200"),
        contenidos(pagos.consultaDetallesDeOrdenDePago(ordenes.getId(), 2L).getRegistros()));
  }

  @Test
  void consultaCheques() throws Exception {
    // CBU333 appears only in OP02, so both of its lines return in file order, the erroneous one
    // included.
    List<Registro> registros =
        pagos.consultaCheques(null, null, "CBU333", null, null, null, null, null, null, null).getRegistros();
    assertEquals(List.of("CBU333 ROSA 100", "CBU333 ROSA 1000"), contenidos(registros));
  }

  @Test
  void consultaEnvios() throws Exception {
    // Filtering on estado PROCESADO leaves out OP02, which ended CON ERRORES.
    List<Archivo> archivos = pagos.consultaEnvios("OP", null, null, null, null, hoy, hoy, "PROCESADO").getArchivos();
    assertEquals(List.of("OP01.txt"), archivos.stream().map(Archivo::getNombre).collect(Collectors.toList()));
  }

  @Test
  void consultaFlujoEgresos() throws Exception {
    List<Archivo> archivos = pagos.consultaFlujoEgresos().getArchivos();
    // Both pago files come back in publishing order, whatever their estado.
    assertEquals(List.of("OP01.txt", "OP02.txt"),
        archivos.stream().map(Archivo::getNombre).collect(Collectors.toList()));
  }

  @Test
  void unaApplicationKeyEquivocadaTerminaEnRestConnectorException() {
    // The key is read when the connector is built, so clearing it right after keeps the other
    // connectors on the right key.
    System.setProperty("patagonia.applicationKey", "otra");
    PatagoniaApiPagosConnector otro = new PatagoniaApiPagosConnector(new Ejemplo());
    System.clearProperty("patagonia.applicationKey");
    RestConnectorException e = assertThrows(RestConnectorException.class, otro::consultaFlujoEgresos);
    assertEquals(401, e.getStatus());
    assertEquals("ERROR", ((ErrorResponse) e.getError()).getRespuesta().getCodigo());
  }

  @Test
  void unLoginFallidoNoDejaSinAuthorizationLosPedidosSiguientes() throws Exception {
    // Starting and then stopping a server yields a port that nothing listens on.
    PatagoniaApiStandIn caido = new PatagoniaApiStandIn(0, "clave-local");
    String baseUrl = caido.getBaseUrl();
    caido.stop();
    System.setProperty("patagonia.baseUrl", baseUrl);
    // Built against the dead URL; the property is restored at once for the other tests.
    PatagoniaApiPagosConnector otro = new PatagoniaApiPagosConnector(new Ejemplo());
    System.setProperty("patagonia.baseUrl", standIn.getBaseUrl());
    SimpleCache cache = SimpleCacheManager.getInstance().getCache(PatagoniaApiConnectorBase.class.getName());
    // Emptying the cached token forces otro to log in first, against the dead URL.
    cache.put("accessToken", "");
    // No HTTP answer arrives, so the failure surfaces as the JAX-RS ProcessingException rather
    // than RestConnectorException.
    assertThrows(ProcessingException.class, otro::consultaFlujoEgresos);
    // A new server on the same port lets the same connector retry. The empty list shows it logged
    // in again and sent Authorization, because this fresh server holds no files.
    PatagoniaApiStandIn levantado = new PatagoniaApiStandIn(URI.create(baseUrl).getPort(), "clave-local");
    try {
      assertEquals(List.of(), otro.consultaFlujoEgresos().getArchivos());
    } finally {
      levantado.stop();
      cache.put("accessToken", "");
    }
  }

  @Test
  void unArchivoVacioNoSePublica() throws Exception {
    // A file with no non-blank line is answered with codigo ERROR, and publishing then returns
    // null instead of a response.
    assertNull(cobros.publicarDeuda("CO-vacio.txt", base64("\n")));
    assertNull(pagos.publicarOrdenesDePago("OP-vacio.txt", base64("")));
  }
}
