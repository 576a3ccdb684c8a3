// Stand-in for the maker's commons library (ar.com.brarono.commons), which can't be had here.
package ar.com.brarono.commons.rest.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A JAX-RS (Jersey) client of one base URL: each request goes to baseUrl + path with the headers of the
 * security manager, bodies and answers in JSON. A non-2xx answer throws RestConnectorException.
 */
public class RestConnector {
  private static final ObjectMapper mapper =
      new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
  private final RestConnectorEnvironment environment;
  private final RestSecurityManager securityManager;
  private final Client client = ClientBuilder.newClient().register(new ContextResolver<ObjectMapper>() {
    @Override
    public ObjectMapper getContext(Class<?> type) {
      return mapper;
    }
  });

  public RestConnector(RestConnectorEnvironment environment, RestSecurityManager securityManager) {
    this.environment = environment;
    this.securityManager = securityManager;
  }

  public <T> T genericGet(Object request, Class<T> type, Class<?> errorType, String path)
      throws RestConnectorException {
    return genericGetWithResponseHeader(request, type, errorType, path, null).getKey();
  }

  /** accept: the media type of the answer, JSON when null. */
  public <T> Pair<T, MultivaluedMap<String, Object>> genericGetWithResponseHeader(Object request,
      Class<T> type, Class<?> errorType, String path, String accept) throws RestConnectorException {
    return call("GET", null, type, errorType, path, accept);
  }

  public <T> T genericPost(Object request, Class<T> type, String path) throws RestConnectorException {
    return genericPost(request, type, null, path);
  }

  public <T> T genericPost(Object request, Class<T> type, Class<?> errorType, String path)
      throws RestConnectorException {
    return genericPostWithResponseHeader(request, type, errorType, path).getKey();
  }

  /** With contentType APPLICATION_FORM_URLENCODED the request's properties go as form fields. */
  public <T> T genericPost(Object request, Class<T> type, String path, String accept, String contentType)
      throws RestConnectorException {
    Entity<?> entity = Entity.entity(request, contentType);
    if (MediaType.APPLICATION_FORM_URLENCODED.equals(contentType)) {
      Form form = new Form();
      mapper.convertValue(request, new TypeReference<Map<String, Object>>() {}).forEach((name, value) -> {
        if (value != null) {
          form.param(name, value.toString());
        }
      });
      entity = Entity.form(form);
    }
    return call("POST", entity, type, null, path, accept).getKey();
  }

  public <T> Pair<T, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Object request,
      Class<T> type, String path) throws RestConnectorException {
    return genericPostWithResponseHeader(request, type, null, path);
  }

  public <T> Pair<T, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Object request,
      Class<T> type, Class<?> errorType, String path) throws RestConnectorException {
    return call("POST", Entity.json(request), type, errorType, path, null);
  }

  private <T> Pair<T, MultivaluedMap<String, Object>> call(String method, Entity<?> entity, Class<T> type,
      Class<?> errorType, String path, String accept) throws RestConnectorException {
    // The path may carry a query string, so it is not added with WebTarget.path
    Invocation.Builder builder = client.target(environment.getBaseUrl() + path)
        .request(accept == null ? MediaType.APPLICATION_JSON : accept);
    securityManager.addHeaders(builder);
    try (Response response = builder.method(method, entity)) {
      if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
        Class<?> bodyType = errorType == null ? String.class : errorType;
        Object error = response.readEntity(bodyType);
        throw new RestConnectorException(method + " " + path, response.getStatus(), error);
      }
      return Pair.of(response.readEntity(type), response.getHeaders());
    }
  }
}
