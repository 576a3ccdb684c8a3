/*
 * Builds the endpoint paths for a company payments API and hands each request to the inherited
 * restConnector, reading a typed body on success and ErrorResponse on failure. Most queries take
 * optional filters, default paging to page 1 with 300 rows, and append a query parameter only for
 * a filter that is non-null and, for text, non-empty. Order files go up through the inherited
 * uploadFile, and confirmarOperacion then posts a token to the file-status endpoint. Every path is
 * built from the inherited docProd, adherente and channel, and dates are formatted with the
 * inherited sdf. The order listing also reads the response headers to renew the access token.
 */
package ar.com.brarono.patagoniaapi.core;

import ar.com.brarono.commons.rest.core.RestConnectorException;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoErroresResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoEstadoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoSubidoDescargaResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivosDevolucionResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaCobroArchivoEstadoRequest;
import ar.com.brarono.patagoniaapi.io.EmpresaCuentasResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaOrdenPagoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaPagoDetalleResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaPagoListadoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaPagosHistoricosResponse;
import ar.com.brarono.patagoniaapi.model.EmpresaChequeEstadoDetalladoResponse;
import ar.com.brarono.patagoniaapi.model.ErrorResponse;

import java.math.BigDecimal;
import java.util.Date;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds payment endpoints to the base connector, which supplies restConnector, the company
 * identifiers, the date formatter and the access-token handling used below.
 */
public class PatagoniaApiPagosConnector extends PatagoniaApiConnectorBase {

    private static final Logger log = LogManager.getLogger(PatagoniaApiPagosConnector.class);

    public PatagoniaApiPagosConnector(final PatagoniaApiConnectorContext context) {
        super(context);
    }

    /**
     * Delegates to the inherited uploadFile without changes, so the caller must pass content that
     * is already Base64 encoded.
     */
    public EmpresaArchivoEstadoResponse publicarOrdenesDePago(final String fileName, final String fileInBase64)
            throws RestConnectorException {
        return uploadFile(fileName, fileInBase64);
    }

    @Override
    public EmpresaArchivoEstadoResponse confirmarOperacion(final String token, final String fileName)
            throws RestConnectorException {
        log.debug("[confirmarOperacion] Por confirmar procesamiento del archivo " + fileName);
        // The file type is the first two characters of the name, so "AB123.txt" gives
        // tipo-arch/AB; a name shorter than two characters makes substring throw
        // StringIndexOutOfBoundsException before any request is sent.
        String tipoArchivo = fileName.substring(0, 2);
        // The request body carries only the token; the company, document and file-type data all
        // travel in the path.
        EmpresaCobroArchivoEstadoRequest empresaCobroArchivoEstadoRequest = new EmpresaCobroArchivoEstadoRequest();
        empresaCobroArchivoEstadoRequest.setToken(token);

        String path = "/archivo/estado/prod/" + docProd + "/adherentes/" + adherente + "/tipo-arch/" + tipoArchivo + "/doc-tp/" + documentoTipo + "/docNum/" + documentoNumero + "/ch/" + channel;

        // A POST, unlike the query methods, because the token goes in the body rather than in the
        // URL.
        return restConnector.genericPost(empresaCobroArchivoEstadoRequest, EmpresaArchivoEstadoResponse.class, ErrorResponse.class, path);

    }

    /**
     * All filters are optional; with pagAct null, pagCant 50, cbu "" and importeDesde 10.5 the
     * query becomes ?pag-act=1&pag-cant=50&importe-dsd=10.5.
     */
    public EmpresaPagoListadoResponse consultaOrdenesDePago(
        final Integer pagAct,
        final Integer pagCant,
        final String cbu,
        final String ordenPagoReferencia,
        final Date fechaEjecucionDesde,
        final Date fechaEjecucionHasta,
        final String referenciaClienteDesde,
        final String referenciaClienteHasta,
        final String nombreBeneficiario,
        final String documentoBeneficiario,
        final BigDecimal importeDesde,
        final BigDecimal importeHasta,
        final String paymentMethodIds,
        final String paymentStatusIds
    ) throws RestConnectorException {
        // A null page or page size falls back to page 1 and 300 rows, the same defaults every
        // paged method in this class uses.
        Integer paginaActual = pagAct == null ? 1 : pagAct;
        Integer cantidadPorPagina = pagCant == null ? 300 : pagCant;
        String path = "/pago/prod/" + docProd + "/adherentes/" + adherente + "/ch/" + channel + "?pag-act=" + paginaActual + "&pag-cant=" + cantidadPorPagina;
        // An empty string counts as absent, so a blank text filter adds no parameter at all.
        if (cbu != null && !cbu.isEmpty()) path += "&cbu=" + cbu;
        if (ordenPagoReferencia != null && !ordenPagoReferencia.isEmpty()) path += "&ref-cli=" + ordenPagoReferencia;
        // Dates are rendered with the inherited sdf, so their format on the wire is whatever
        // pattern that formatter holds.
        if (fechaEjecucionDesde != null) path += "&fec-eje-dsd=" + sdf.format(fechaEjecucionDesde);
        if (fechaEjecucionHasta != null) path += "&fec-eje-hst=" + sdf.format(fechaEjecucionHasta);
        if (referenciaClienteDesde != null && !referenciaClienteDesde.isEmpty()) path += "&ref-cli-dsd=" + referenciaClienteDesde;
        if (referenciaClienteHasta != null && !referenciaClienteHasta.isEmpty()) path += "&ref-cli-hst=" + referenciaClienteHasta;
        if (nombreBeneficiario != null && !nombreBeneficiario.isEmpty()) path += "&benef-denom=" + nombreBeneficiario;
        if (documentoBeneficiario != null && !documentoBeneficiario.isEmpty()) path += "&benef-doc=" + documentoBeneficiario;
        // Amounts are appended with BigDecimal.toString, which keeps the scale, so 10.50 is sent
        // as 10.50.
        if (importeDesde != null) path += "&importe-dsd=" + importeDesde;
        if (importeHasta != null) path += "&importe-hst=" + importeHasta;
        // The id strings are sent as one value; any list separator has to be in the string
        // already.
        if (paymentMethodIds != null && !paymentMethodIds.isEmpty()) path += "&pag-met-id=" + paymentMethodIds;
        if (paymentStatusIds != null && !paymentStatusIds.isEmpty()) path += "&pag-std-id=" + paymentStatusIds;

        // This call returns the body and the response headers as a Pair, with the body as the key
        // and the headers as the value.
        Pair<EmpresaPagoListadoResponse, MultivaluedMap<String, Object>> response = restConnector.genericGetWithResponseHeader(null, EmpresaPagoListadoResponse.class, ErrorResponse.class, path, null);
        // The response headers carry a renewed access token
        generateAccessTokenFromResponseHeader(response.getValue());
        // Only the body goes back to the caller; the headers have already been used by the token
        // step above.
        return response.getKey();
    }

    /**
     * The operation id is required, while the sub-operation id is optional and goes before the
     * channel: 123 and 4 give .../123/4/ch/..., and 123 with null gives .../123/ch/....
     */
    public EmpresaPagoDetalleResponse consultaDetallesDeOrdenDePago(final long operacionId, final Long subOperacionId) throws RestConnectorException {
        String path = "/pago/prod/" + docProd + "/adherentes/" + adherente + "/" + operacionId;
        if (subOperacionId != null) {
            path += "/" + subOperacionId;
        }
        path += "/ch/" + channel;

        return restConnector.genericGet(null, EmpresaPagoDetalleResponse.class, ErrorResponse.class, path);
    }

    /**
     * Uses the same base path as consultaOrdenesDePago but different parameter names, with
     * monto-dsd and monto-hst for amounts and lista-check for statuses.
     */
    public EmpresaChequeEstadoDetalladoResponse consultaCheques(
        final Integer pagAct,
        final Integer pagCant,
        final String cuenta,
        final String numeroChequeDesde,
        final String numeroChequeHasta,
        final String nombreBeneficiario,
        final String documentoBeneficiario,
        final BigDecimal importeDesde,
        final BigDecimal importeHasta,
        final String paymentStatusIds
    ) throws RestConnectorException {
        Integer paginaActual = pagAct == null ? 1 : pagAct;
        Integer cantidadPorPagina = pagCant == null ? 300 : pagCant;
        String path = "/pago/prod/" + docProd + "/adherentes/" + adherente + "/ch/" + channel + "?pag-act=" + paginaActual + "&pag-cant=" + cantidadPorPagina;
        if (cuenta != null && !cuenta.isEmpty()) path += "&cuenta=" + cuenta;
        // Unlike the text filters around them, the cheque-number bounds are checked only for null,
        // so an empty string still adds id-dsd or id-hst with an empty value.
        if (numeroChequeDesde != null) path += "&id-dsd=" + numeroChequeDesde;
        if (numeroChequeHasta != null) path += "&id-hst=" + numeroChequeHasta;
        if (nombreBeneficiario != null && !nombreBeneficiario.isEmpty()) path += "&benef-denom=" + nombreBeneficiario;
        if (documentoBeneficiario != null && !documentoBeneficiario.isEmpty()) path += "&benef-doc=" + documentoBeneficiario;
        if (importeDesde != null) path += "&monto-dsd=" + importeDesde;
        if (importeHasta != null) path += "&monto-hst=" + importeHasta;
        if (paymentStatusIds != null && !paymentStatusIds.isEmpty()) path += "&lista-check=" + paymentStatusIds;
        return restConnector.genericGet(null, EmpresaChequeEstadoDetalladoResponse.class, ErrorResponse.class, path);
    }

    /**
     * archivoTipo is a path segment rather than a filter, so it is always written into the path,
     * and a null becomes the text "null"; this path uses adherente but not docProd or channel.
     */
    public EmpresaPagosHistoricosResponse consultaEnvios(
        final String archivoTipo,
        final Integer pagAct,
        final Integer pagCant,
        final String nombreIngresante,
        final String apellidoIngresante,
        final Date fechaRecepcionDesde,
        final Date fechaRecepcionHasta,
        final String archivoEstado
    ) throws RestConnectorException {
        Integer paginaActual = pagAct == null ? 1 : pagAct;
        Integer cantidadPorPagina = pagCant == null ? 300 : pagCant;
        String path = "/pago/" + adherente + "/adherentes/pagos/archivoTipo/" + archivoTipo + "?pag-act=" + paginaActual + "&pag-cant=" + cantidadPorPagina;
        if (nombreIngresante != null && !nombreIngresante.isEmpty()) path += "&nom=" + nombreIngresante;
        if (apellidoIngresante != null && !apellidoIngresante.isEmpty()) path += "&ape=" + apellidoIngresante;
        // Here the status filter comes before the dates, so the parameter order differs from
        // consultaRecepcionArchivo.
        if (archivoEstado != null && !archivoEstado.isEmpty()) path += "&archivo-estado=" + archivoEstado;
        if (fechaRecepcionDesde != null) path += "&fecha-dsd=" + sdf.format(fechaRecepcionDesde);
        if (fechaRecepcionHasta != null) path += "&fecha-hst=" + sdf.format(fechaRecepcionHasta);

        return restConnector.genericGet(null, EmpresaPagosHistoricosResponse.class, ErrorResponse.class, path);
    }

    /**
     * Takes no arguments; the company, the member and the channel all come from inherited fields.
     */
    public EmpresaPagosHistoricosResponse consultaFlujoEgresos() throws RestConnectorException {
        String path = "/pago/egresos/cuit/" + docProd + "/adherente/" + adherente + "/ch/" + channel;
        return restConnector.genericGet(null, EmpresaPagosHistoricosResponse.class, ErrorResponse.class, path);
    }

    /**
     * Paging values are primitive ints with no defaults, so the caller must always give both, and
     * 0 is sent as written.
     */
    public EmpresaArchivoErroresResponse consultaErroresArchivo(final String archivoId, final int pagAct, final int pagCant) throws RestConnectorException {
        String path = "/archivo/pagos/" + docProd + "/adherentes/" + adherente + "/errores-en-archivo/" + archivoId + "/ch/" + channel + "?pag-act=" + pagAct + "&pag-cant=" + pagCant;
        return restConnector.genericGet(null, EmpresaArchivoErroresResponse.class, ErrorResponse.class, path);
    }

    /**
     * Same paging defaults as the public queries, worked out in the other order, which does not
     * change the path.
     */
    private EmpresaOrdenPagoResponse consultaContenidoArchivo(final String archivoId, final Integer pagAct, final Integer pagCant) throws RestConnectorException {
        Integer cantidadPorPagina = pagCant == null ? 300 : pagCant;
        Integer paginaActual = pagAct == null ? 1 : pagAct;
        String path = "/archivo/orden-pago/" + archivoId + "/prod/" + docProd + "/adherentes/" + adherente + "/ch/" + channel + "?pag-act=" + paginaActual + "&pag-cant=" + cantidadPorPagina;
        return restConnector.genericGet(null, EmpresaOrdenPagoResponse.class, ErrorResponse.class, path);
    }

    /**
     * Builds the same path as consultaContenidoArchivo; only the class the body is read into
     * differs.
     */
    private EmpresaCuentasResponse consultaCuentasPagosCash(final String archivoId, final Integer pagAct, final Integer pagCant) throws RestConnectorException {
        Integer cantidadPorPagina = pagCant == null ? 300 : pagCant;
        Integer paginaActual = pagAct == null ? 1 : pagAct;
        String path = "/archivo/orden-pago/" + archivoId + "/prod/" + docProd + "/adherentes/" + adherente + "/ch/" + channel + "?pag-act=" + paginaActual + "&pag-cant=" + cantidadPorPagina;
        return restConnector.genericGet(null, EmpresaCuentasResponse.class, ErrorResponse.class, path);
    }

    /**
     * Lists returned files filtered by type, status and reception date, using the same
     * empty-string and null rules as the other queries.
     */
    private EmpresaArchivosDevolucionResponse consultaRecepcionArchivo(
        final Integer pagAct,
        final Integer pagCant,
        final String archivoTipo,
        final String archivoEstado,
        final Date fechaDesde,
        final Date fechaHasta
    ) throws RestConnectorException {
        Integer cantidadPorPagina = pagCant == null ? 300 : pagCant;
        Integer paginaActual = pagAct == null ? 1 : pagAct;
        String path = "/archivo/devolucion/prod/" + docProd + "/adherentes/" + adherente + "/ch/" + channel + "?pag-act=" + paginaActual + "&pag-cant=" + cantidadPorPagina;
        if (archivoTipo != null && !archivoTipo.isEmpty()) path += "&archivo-tipo=" + archivoTipo;
        if (archivoEstado != null && !archivoEstado.isEmpty()) path += "&archivo-estado=" + archivoEstado;
        if (fechaDesde != null) path += "&fecha-dsd=" + sdf.format(fechaDesde);
        if (fechaHasta != null) path += "&fecha-hst=" + sdf.format(fechaHasta);
        return restConnector.genericGet(null, EmpresaArchivosDevolucionResponse.class, ErrorResponse.class, path);
    }

    private EmpresaArchivoSubidoDescargaResponse generarArchivo(final String archivoId)
            throws RestConnectorException {
        // Unlike the other file endpoints, this path starts at /prod with no /archivo prefix.
        String path = "/prod/" + docProd + "/adherentes/" + adherente + "/archivos-rpocesado/" + archivoId + "/ch/" + channel;
        return restConnector.genericGet(null, EmpresaArchivoSubidoDescargaResponse.class, ErrorResponse.class, path);
    }

    /**
     * The token is appended raw after "?", so it must already be a query string: "a=1" gives
     * /archivo?a=1, and the body is returned as a plain String.
     */
    private String descargarArchivo(String token)
            throws RestConnectorException {
        String path = "/archivo?" + token;
        return restConnector.genericGet(null,String.class, ErrorResponse.class, path);
    }

}
