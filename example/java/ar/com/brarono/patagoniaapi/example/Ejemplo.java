/*
 * Reads each command-line path in full, Base64-encodes it once and sends the same name and text to
 * both connectors. The payment-order answer for the last file is kept, and its Archivo supplies
 * the id and tipo used by the later queries. With no arguments nothing is published, so the usage
 * line is printed and no query runs. One Ejemplo instance is handed to both connectors as their
 * context, and its getters read system properties.
 */
package ar.com.brarono.patagoniaapi.example;

import ar.com.brarono.patagoniaapi.core.PatagoniaApiConnector;
import ar.com.brarono.patagoniaapi.core.PatagoniaApiConnectorContext;
import ar.com.brarono.patagoniaapi.core.PatagoniaApiPagosConnector;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoEstadoResponse;
import ar.com.brarono.patagoniaapi.model.Archivo;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;

/**
 * The library's example, a caller as a company's program would be: it publishes each file named in its
 * arguments as debts and as payment orders (the file's name gives its tipo), then calls every query of
 * both connectors once and prints each answer as JSON. Its settings are system properties whose
 * defaults match the local stand-in of the bank's API.
 */
public class Ejemplo implements PatagoniaApiConnectorContext {
  /**
   * A single mapper, shared by every print call so it is not rebuilt for each answer.
   */
  private static final ObjectMapper json = new ObjectMapper();

  public static void main(String[] args) throws Exception {
    Ejemplo context = new Ejemplo();
    PatagoniaApiConnector cobros = new PatagoniaApiConnector(context);
    PatagoniaApiPagosConnector pagos = new PatagoniaApiPagosConnector(context);
    // Stays null when no argument is given, which the check after the loop uses to print usage and
    // stop.
    EmpresaArchivoEstadoResponse ordenes = null;
    for (String arg : args) {
      // Only the last path component is sent, e.g. "dir/sub/AB01.txt" gives "AB01.txt".
      String fileName = Path.of(arg).getFileName().toString();
      // The whole file is loaded into memory, and one encoded string serves both publish calls.
      String fileInBase64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(arg)));
      print("publicarDeuda " + fileName, cobros.publicarDeuda(fileName, fileInBase64));
      // Overwritten on each pass, so only the last file's answer reaches the queries below.
      ordenes = pagos.publicarOrdenesDePago(fileName, fileInBase64);
      print("publicarOrdenesDePago " + fileName, ordenes);
    }
    if (ordenes == null) {
      System.out.println("Uso: Ejemplo ARCHIVO... (cada uno con lineas no vacias; sus 2 primeros caracteres son el tipo)");
      return;
    }
    Archivo archivo = ordenes.getArchivo();
    String archivoId = String.valueOf(archivo.getId());
    // The same instant is passed as both range ends, so date-ranged queries cover today only.
    Date hoy = new Date();
    print("consultarPosicionIntegralDeCobros", cobros.consultarPosicionIntegralDeCobros(hoy, hoy));
    print("consultarDetallePosicionIntegralDeCobros", cobros.consultarDetallePosicionIntegralDeCobros(
        "1", "1", "1", hoy, hoy, null, null, null, null, null, null, null, 300, 1));
    print("consultarPosicionIntegralDeCobrosCheques", cobros.consultarPosicionIntegralDeCobrosCheques(hoy, hoy));
    print("consultaEstadoArchivo", pagos.consultaEstadoArchivo(archivoId));
    print("consultaErroresArchivo", pagos.consultaErroresArchivo(archivoId, null, null));
    // Repeats the query, this time giving both optional arguments instead of null.
    print("consultaErroresArchivo (pagos)", pagos.consultaErroresArchivo(archivoId, 1, 300));
    print("consultaOrdenesDePago", pagos.consultaOrdenesDePago(
        null, null, null, null, hoy, hoy, null, null, null, null, null, null, null, null));
    print("consultaDetallesDeOrdenDePago", pagos.consultaDetallesDeOrdenDePago(archivo.getId(), null));
    print("consultaCheques", pagos.consultaCheques(null, null, null, null, null, null, null, null, null, null));
    print("consultaEnvios", pagos.consultaEnvios(archivo.getTipo(), null, null, null, null, hoy, hoy, null));
    print("consultaFlujoEgresos", pagos.consultaFlujoEgresos());
  }

  /**
   * Writes the label, then the answer serialized by Jackson; a null answer prints as null, and a
   * serialization failure propagates out of main.
   */
  private static void print(String job, Object answer) throws Exception {
    System.out.println(job + ": " + json.writeValueAsString(answer));
  }

  /**
   * Each getter reads its property on every call and falls back to the shown default when it is
   * unset.
   */
  @Override
  public String getBaseUrl() {
    return System.getProperty("patagonia.baseUrl", "http://localhost:8089");
  }

  @Override
  public String getXApplicationKey() {
    return System.getProperty("patagonia.applicationKey", "clave-local");
  }

  @Override
  public String getUsuarioAlias() {
    return System.getProperty("patagonia.alias", "empresa1");
  }

  @Override
  public String getDocumentoTipo() {
    return System.getProperty("patagonia.documentoTipo", "CUIT");
  }

  @Override
  public String getDocumentoNumero() {
    return System.getProperty("patagonia.documentoNumero", "30123456789");
  }

  @Override
  public String getAdherente() {
    return System.getProperty("patagonia.adherente", "1");
  }

  @Override
  public String getConvenio() {
    return System.getProperty("patagonia.convenio", "1");
  }

  @Override
  public String getDocProd() {
    return System.getProperty("patagonia.docProd", "30123456789");
  }

  @Override
  public Integer getAccessTokenTtl() {
    // Integer.getInteger also returns 300 when the property is set but is not a valid integer.
    return Integer.getInteger("patagonia.accessTokenTtl", 300);
  }
}
