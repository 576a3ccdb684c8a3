package ar.com.brarono.patagoniaapi.core;

import ar.com.brarono.commons.rest.core.RestConnector;
import ar.com.brarono.commons.rest.core.RestConnectorEnvironment;
import ar.com.brarono.commons.rest.core.RestConnectorException;
import ar.com.brarono.commons.rest.core.RestSecurityManager;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoRequest;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoTokenRequest;
import ar.com.brarono.patagoniaapi.io.EmpresaArchivoTokenResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaCobroArchivoEstadoRequest;
import ar.com.brarono.patagoniaapi.io.EmpresaCobroArchivoEstadoResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaCobroChequesDetalleResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaCobroDetalleResponse;
import ar.com.brarono.patagoniaapi.io.EmpresaCobroListadoResponse;
import ar.com.brarono.patagoniaapi.io.LoginRequest;
import ar.com.brarono.patagoniaapi.io.LoginResponse;
import ar.com.brarono.patagoniaapi.model.Documento;
import ar.com.brarono.patagoniaapi.model.Empresa;
import ar.com.brarono.patagoniaapi.model.ErrorResponse;
import ar.com.brarono.patagoniaapi.model.Respuesta;
import ar.com.brarono.patagoniaapi.model.Token;
import ar.com.brarono.patagoniaapi.model.Usuario;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as its own RestSecurityManager. The RestConnector is built with this instance, so
 * addHeaders runs on every request it makes.
 */
public class PatagoniaApiConnector implements RestSecurityManager {
	private static final Logger log = LogManager.getLogger(PatagoniaApiConnector.class);

	private final RestConnector restConnector;
	private final String xApplicationId;  	// Es el API KEY de Banco Patagonia
	private final String usuarioAlias;    	// Es el nombre de usuario de internet banking
	private final String documentoTipo;   	// Es el tipo de documento asociado al usuario que se logueará
	private final String documentoNumero; 	// Es el nro de documento asociado al usuario que se logueará
	private final String adherente;			// aka "unidad ejecutora"
	private final String convenio;
	private final String docProd;
	
	private boolean doingLogin=false;

	private String accessToken;
	
	private static final String channel = "PT";
	
	public static final String STATUS_OK="OK";
	public static final String STATUS_ERROR="ERROR";
	
	public PatagoniaApiConnector(PatagoniaApiConnectorContext context) {
		this.usuarioAlias=context.getUsuarioAlias();
		this.documentoTipo=context.getDocumentoTipo();
		this.documentoNumero=context.getDocumentoNumero();
		this.xApplicationId=context.getXApplicationKey();
		this.adherente=context.getAdherente();
		this.convenio=context.getConvenio();
		this.docProd=context.getDocProd();
		
		log.debug("Creando PatagoniaApiConnector con "+context);
		
		// restConnector is created last, after every field that addHeaders and the request paths
		// read has been set.
		RestConnectorEnvironment environment=new RestConnectorEnvironment(context.getBaseUrl());
		this.restConnector=new RestConnector(environment, this);
	}

	/**
	 * Este metodo implementa las pasos para subir un archivo (deuda). Para ello utiliza:<br>
	 * + generateAccessToken()<br>
	 * + generateUploadToken()<br>
	 * + la API "POST /archivo"<br>
	 * + confirmarOperacion() , implementado por el metodo {@link #confirmarOperacion}<br>
	 * 
	 * @param fileName un nombre de archivo; sus 2 primeros caracteres indican el tipo de archivo
	 * @param fileInBase64 el archivo con su contenido , ya codificado en base64
	 * @return null si hubo algun error
	 */
	public EmpresaCobroArchivoEstadoResponse publicarDeuda(String fileName, String fileInBase64) throws RestConnectorException {
		log.debug("[uploadFile] Por hacer upload del archivo");
		
		// Logging in first does two things: it supplies the user id from the login response and it
		// refreshes accessToken for the upload token request and POST /archivo.
		LoginResponse loginResponse=generateAccessToken(); 
		String uriOperador=loginResponse.getUsuario().getUriOperador();

		// Del segundo segmento (separado por ";") tomamos el primer valor (separado por "#") que empieza con "B2B"
		String uriSFB=uriOperador.split(";")[1];
		
		Optional<String> userIdOp =  Arrays.asList(uriSFB.split("#")).stream().filter(x -> x.startsWith("B2B")).findFirst();
		if(userIdOp.isEmpty()) {
			throw new RuntimeException("No se pudo obtener el userId del LoginResponse.Usuario.UriOperador ["+uriOperador+"]");
		}
		
		
		EmpresaArchivoRequest empresaArchivoRequest=new EmpresaArchivoRequest();
		// Runs after the login above, because it needs the fresh Authorization header. The same
		// token is passed to confirmarOperacion later.
		empresaArchivoRequest.setToken( generateUploadToken() );
		empresaArchivoRequest.setUserId(userIdOp.get() );
		empresaArchivoRequest.setFileName(fileName);
		empresaArchivoRequest.setFile(fileInBase64);
		
		EmpresaArchivoResponse empresaArchivoResponse = restConnector.genericPost(empresaArchivoRequest, EmpresaArchivoResponse.class, "/archivo", MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED);
		
		log.debug("[uploadFile] Response: "+empresaArchivoResponse);
		
		if(empresaArchivoResponse!=null&&empresaArchivoResponse.getRespuesta()!=null) {
			Respuesta respuesta=empresaArchivoResponse.getRespuesta();
			// This is an exact, case-sensitive match against "OK". Any other code falls through to
			// the null return.
			if(respuesta.getCodigo().equals(STATUS_OK)) {
				// The first two characters of fileName are the tipoArchivo, so "REdeuda.txt" sends
				// "RE". A fileName shorter than 2 characters throws
				// StringIndexOutOfBoundsException here.
				return confirmarOperacion(empresaArchivoRequest.getToken(), fileName.substring(0, 2));
			}
		}

		// null means the response or its respuesta was missing, or the code was not OK. Transport
		// and login failures propagate as exceptions instead.
		return null;
	}
	
	/**
	 * Llamada a POST /cobro/archivo/prod/{{empleador}}/adherentes/{{adhnt_empleador}}/{{convenio}}/1/estado/tipo-arch/{{tipoArchivo}}/doc-tp/{{Dni}}/docNum/{{CUIT_Sin_Guiones}}/ch/{{channel}}
	 * 
	 * @param token ej: "59407/2"
	 * @param tipoArchivo Indica el tipo de archivo de que se trata. Ej: RE para recaudaciones, CO para deuda cumplida de cuotas, etc
	 * @throws RestConnectorException
	 */
	public EmpresaCobroArchivoEstadoResponse confirmarOperacion(String token, String tipoArchivo) throws RestConnectorException {
		log.debug("[confirmarOperacion] Por confirmar procesamiento del archivo que acabamos de subir");
		
		EmpresaCobroArchivoEstadoRequest empresaCobroArchivoEstadoRequest=new EmpresaCobroArchivoEstadoRequest();
		empresaCobroArchivoEstadoRequest.setToken(token);
		
		// The subconvenio is fixed at "1" here, while consultarDetallePosicionIntegralDeCobros
		// takes it as a parameter.
		String subconvenio="1";
		// Field values and tipoArchivo are concatenated into the path without URL encoding.
		String confirmPath = "/cobro/archivo/prod/"+docProd+"/adherentes/"+adherente+"/"+convenio+"/"+subconvenio+"/estado/tipo-arch/"+tipoArchivo+"/doc-tp/"+documentoTipo+"/docNum/"+documentoNumero+"/ch/"+channel;
		return restConnector.genericPost(empresaCobroArchivoEstadoRequest, EmpresaCobroArchivoEstadoResponse.class, ErrorResponse.class, confirmPath);
	}
	
	/**
	 * Consulta Convenio Por Adherente. Sin implementar.
	 */
	public void consultaConvenioPorAdherente() {}
	
	/**
	 * LLamada a GET /cobro/prod/{prod}/adherentes/{adherente}/{convenio}/1/ch/{channel}
	 * 
	 * @param fromDate fecha de recupero desde, opcional
	 * @param toDate fecha de recupero hasta, opcional
	 * @throws RestConnectorException 
	 */
	public EmpresaCobroListadoResponse consultarPosicionIntegralDeCobros(Date fromDate, Date toDate) throws RestConnectorException {
		// Logs in again before each query so the Authorization header carries a fresh token. The
		// login response itself is not used.
		generateAccessToken();
		
		// The first optional parameter gets "?" and any later one gets "&". With only toDate set,
		// the URL ends in "?fch-rec-hst=" followed by the date as yyyyMMdd.
		char urlParamsSep='?';
		String url = "/cobro/prod/"+docProd+"/adherentes/"+adherente+"/"+convenio+"/1/ch/"+channel;
		
		// A new SimpleDateFormat on each call, because instances are not thread-safe. Dates are
		// formatted in the JVM default time zone.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
		if(fromDate!=null) {
			url+=urlParamsSep+"fch-rec-dsd="+sdf.format(fromDate);
			urlParamsSep='&';
		}
		
		if(toDate!=null) {
			url+=urlParamsSep+"fch-rec-hst="+sdf.format(toDate);
			urlParamsSep='&';
		}
		
		return restConnector.genericGet(null, EmpresaCobroListadoResponse.class, ErrorResponse.class, url);
	}
	
	/**
	 * Este metodo consulta la posicion integral de cobros , es decir el detalle de deudas.<br>
	 * Los argumentos de entrada son todos los parametros posibles y opcionales segun el doc de la api de cobranzas de patagonia.<br>
	 * Nota: los argumentos tipo String de deudor y comprobante solo se envian si no estan vacios
	 * 
	 * @param subconvenio el subconvenio
	 * @param numeroCanal el numero de canal
	 * @param numeroConsulta El numero de consulta para asociar a esta llamada.
	 * @param fechaRecuperoDesde fecha de recupero desde, opcional
	 * @param fechaRecuperoHasta fecha de recupero hasta, opcional
	 * @param pagCant cantidad por pagina
	 * @param pagAct pagina actual
	 * 
	 */
	public EmpresaCobroDetalleResponse consultarDetallePosicionIntegralDeCobros(String subconvenio, String numeroCanal, String numeroConsulta,
			Date fechaRecuperoDesde, Date fechaRecuperoHasta,
			String deudor1, String deudor2,
			String comprobante1, String comprobante2, String comprobante3, String comprobante4, String comprobante5,
			int pagCant, int pagAct
		) throws RestConnectorException {
		generateAccessToken();
		
		String url = "/cobro/prod/"+docProd+"/adherentes/"+adherente+"/"+convenio+"/"+subconvenio+"/canal/"+numeroCanal+"/consulta/"+numeroConsulta;

		// pag-cant always opens the query string, so every optional parameter after it uses "&".
		url+="?pag-cant="+pagCant;
		url+="&pag-act="+pagAct;
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
		
		if(fechaRecuperoDesde!=null) {
			url+="&fch-rec-dsd="+sdf.format(fechaRecuperoDesde);
		}
		
		if(fechaRecuperoHasta!=null) {
			url+="&fch-rec-hst="+sdf.format(fechaRecuperoHasta);
		}

		// Null or empty values are not sent. The others are form-encoded in UTF-8, so a space
		// becomes "+" and "&" becomes "%26".
		if(StringUtils.isNotEmpty(deudor1)) url+="&deudor1="+URLEncoder.encode(deudor1, StandardCharsets.UTF_8);
		if(StringUtils.isNotEmpty(deudor2)) url+="&deudor2="+URLEncoder.encode(deudor2, StandardCharsets.UTF_8);
		if(StringUtils.isNotEmpty(comprobante1)) url+="&comprobante1="+URLEncoder.encode(comprobante1, StandardCharsets.UTF_8);
		if(StringUtils.isNotEmpty(comprobante2)) url+="&comprobante2="+URLEncoder.encode(comprobante2, StandardCharsets.UTF_8);
		if(StringUtils.isNotEmpty(comprobante3)) url+="&comprobante3="+URLEncoder.encode(comprobante3, StandardCharsets.UTF_8);
		if(StringUtils.isNotEmpty(comprobante4)) url+="&comprobante4="+URLEncoder.encode(comprobante4, StandardCharsets.UTF_8);
		if(StringUtils.isNotEmpty(comprobante5)) url+="&comprobante5="+URLEncoder.encode(comprobante5, StandardCharsets.UTF_8);
		
		return restConnector.genericGet(null, EmpresaCobroDetalleResponse.class, ErrorResponse.class, url);
	}
	
	/**
	 * Historial de publicaciones de archivos (no de recepciones). Sin implementar.
	 */
	public void historialPublicacionDeArchivos() {}
	
	/**
	 * Listado de los archivos recibidos por el adherente. Sin implementar.
	 */
	public void consultaArchivosRecepcion() {}
	
	/**
	 * Consulta del estado de un archivo de manera individual. Sin implementar.
	 */
	public void consultaEstadoArchivo() {}
	
	/**
	 * Consulta de los errores del ultimo archivo que se publico. Sin implementar.
	 */
	public void consultaErroresDelArchivo() {}

	/**
	 * Generar token para Bajar archivo de cobranzas. Sin implementar.
	 */
	public void generarTokenParaBajarArchivoDeCobranzas() {}

	/**
	 * Bajar Archivo De Cobranzas. Sin implementar.
	 */
	public void bajarArchivoDeCobranzas() {}
	
	/**
	 * Llamada a GET /cobro/cheques/prod/{prod}/adherentes/{adherente}/{convenio}/1/ch/{channel}<br>
	 * Consulta de Posicion Integral de Cobro Cheques.
	 * Igual al "consultarPosicionIntegralDeCobros" pero con cheques
	 * @throws RestConnectorException 
	 */
	public EmpresaCobroChequesDetalleResponse consultarPosicionIntegralDeCobrosCheques(Date fromDate, Date toDate) 
			throws RestConnectorException {
		// As in consultarPosicionIntegralDeCobros, this logs in first, and the date parameters
		// follow the same "?"/"&" rule.
		generateAccessToken();
		
		char urlParamsSep='?';
		String url = "/cobro/cheques/prod/"+docProd+"/adherentes/"+adherente+"/"+convenio+"/1/ch/"+channel;
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
		if(fromDate!=null) {
			url+=urlParamsSep+"fch-rec-dsd="+sdf.format(fromDate);
			urlParamsSep='&';
		}
		
		if(toDate!=null) {
			url+=urlParamsSep+"fch-rec-hst="+sdf.format(toDate);
			urlParamsSep='&';
		}
		
		return restConnector.genericGet(
				null, 
				EmpresaCobroChequesDetalleResponse.class, 
				ErrorResponse.class, 
				url);
	}
	
	
	@Override
	public Invocation.Builder addHeaders(Invocation.Builder builder) throws RestConnectorException {
		if(builder!=null) {
			builder.header("x-application-key", xApplicationId);
			
			// Every request except login carries the token stored by the last successful
			// generateAccessToken call.
			if(!doingLogin) { // Si es un login no ponemos el header
				builder.header("Authorization", "Bearer " + accessToken);
			}
		}
		
		return builder;
	}
	
	@Override
	public boolean getDisableHTTPSErrors() {
		return false;
	}
	
	/**
	 * Hace login y guarda el token de acceso (x-uid:x-access-token en base64) para los siguientes pedidos.
	 */
	public LoginResponse generateAccessToken() throws RestConnectorException {
		// Armamos el request
		Usuario usuario=new Usuario();
		usuario.setAlias(usuarioAlias);
		
		Documento documento=new Documento();
		documento.setTipo(documentoTipo);
		documento.setNumero(documentoNumero);
		
		Empresa empresa=new Empresa();
		empresa.setDocumento(documento);

		LoginRequest request=new LoginRequest();
		request.setUsuario(usuario);
		request.setEmpresa(empresa);
		
		// Ejecutamos el request
		log.debug("[loginAndGetAccessToken] Por hacer login y obtener token con ["+request+"]");
		
		// Set before the login call so that addHeaders leaves out the Authorization header. The
		// finally block resets it even when the call throws; otherwise every later request would
		// also go out without the bearer token.
		doingLogin=true; // A partir de esta llamada se inicia un login.
		Pair<LoginResponse, MultivaluedMap<String, Object>> responsePair;
		try {
			responsePair=restConnector.genericPostWithResponseHeader(request, LoginResponse.class, "/v2/login/ch/"+channel);
		} finally {
			doingLogin=false;
		}
		
		// The session credentials come back as response headers, not in the body. Only the first
		// value of each header is used.
		MultivaluedMap<String, Object> headers=responsePair.getValue();
		
		String xUid=null;
		List<Object> xUidList = headers.get("x-uid");
		if(xUidList!=null&&!xUidList.isEmpty()) {
			xUid=(String) xUidList.get(0);
		}
		
		// A missing or blank x-uid fails before accessToken is touched, so the previous token, if
		// any, stays in place.
		if(xUid==null||xUid.trim().isEmpty()) throw new RuntimeException("No se pudo obtener el parametro [x-uid] del response header");

		String xAccessToken=null;
		List<Object> xAccessTokenList = headers.get("x-access-token");
		if(xAccessTokenList!=null&&!xAccessTokenList.isEmpty()) {
			xAccessToken=(String) xAccessTokenList.get(0);
		}
		
		// Same rule for x-access-token: no partial credential is ever stored.
		if(xAccessToken==null||xAccessToken.trim().isEmpty()) throw new RuntimeException("No se pudo obtener el parametro [x-access-token] del response header");
		
		// The bearer value is base64 of "xUid:xAccessToken" in UTF-8. For example, x-uid "u1" and
		// x-access-token "t9" give "u1:t9", which encodes to "dTE6dDk=".
		accessToken=Base64.getEncoder().encodeToString( (xUid+":"+xAccessToken).getBytes(StandardCharsets.UTF_8) );
		
		log.debug("[loginAndGetAccessToken] Token recuperado y codificado a base64");
		
		return responsePair.getKey();
	}
	
	/**
	 * Obtiene el token para subir un archivo.
	 */
	public String generateUploadToken() throws RestConnectorException {
		log.debug("[generateUploadToken] Por obtener el token para subir el archivo");
		// Ejecutamos el request
		EmpresaArchivoTokenResponse empresaArchivoTokenResponse=restConnector.genericPost(
				new EmpresaArchivoTokenRequest(), 
				EmpresaArchivoTokenResponse.class, 
				"/archivo/token/sistema/CASH/accion/SUBIR/ch/"+channel);
		
		String uploadToken=null;
		// Only the first token in the list is used. An empty or missing list, or a blank token,
		// ends in a RuntimeException.
		List<Token> tokenLista = empresaArchivoTokenResponse.getToken();
		if(tokenLista!=null&&!tokenLista.isEmpty()) {
			uploadToken=tokenLista.get(0).getToken();
		}
		
		if(uploadToken==null||uploadToken.trim().isEmpty()) throw new RuntimeException("[generateUploadToken] No se pudo obtener el parametro [tokenLista.token] del response");
				
		log.debug("[generateUploadToken] Token para subir el archivo recuperado");
		
		return uploadToken;
	}

}
