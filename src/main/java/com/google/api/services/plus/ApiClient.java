package com.google.api.services.plus;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.googleapis.MethodOverride;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Base client holding the common request parameters and building HTTP requests for the service.
 */
class ApiClient {

  /**
   * One instance is shared by every request built here; buildHttpRequest runs its intercept on
   * each request.
   */
  private final MethodOverride methodOverride = new MethodOverride();

  /** HTTP request factory. */
  final HttpRequestFactory requestFactory;

  /** JSON object parser. */
  final JsonHttpParser jsonParser;

  /** JSON factory to be inject in json parsers or generators. */
  final JsonFactory jsonFactory;

  private String userIp;

  private String key;

  private Boolean prettyPrint;

  private String alt;

  private String userAgent;

  private String fields;

  private String oauthToken;

  private String accessToken;

  private String baseServer;

  private String basePath;

  /**
   * Whether the response is returned as human-readable JSON (true) or minimized JSON (false).
   *
   * @return prettyPrint flag or {@code null} if not set
   */
  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /**
   * Whether the response is returned as human-readable JSON (true) or minimized JSON (false).
   *
   */
  public void setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  /**
   * Partial response fields, control what fields are included in the response.
   *
   * @return fields selector or {@code null} if not set
   */
  public String getFields() {
    return fields;
  }

  /**
   * Partial response fields, control what fields are included in the response.
   *
   */
  public void setFields(String fields) {
    this.fields = fields;
  }

  /**
   * OAuth 2.0 token for the current user.
   *
   * @return OAuth token or {@code null} if not set
   */
  public String getOauthToken() {
    return oauthToken;
  }

  /**
   * OAuth 2.0 token for the current user.
   *
   */
  public void setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
  }

  /**
   * API key. Your API key identifies your project and provides you with API access, quota, and reports. Required unless
   * you provide an OAuth 2.0 token.
   *
   * @return API key or {@code null} if not set
   */
  public String getKey() {
    return key;
  }

  /**
   * API key. Your API key identifies your project and provides you with API access, quota, and reports. Required unless
   * you provide an OAuth 2.0 token.
   *
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * IP address of the site where the request originates. Use this if you want to enforce per-user limits.
   *
   * @return user IP or {@code null} if not set
   */
  public String getUserIp() {
    return userIp;
  }

  /**
   * IP address of the site where the request originates. Use this if you want to enforce per-user limits.
   *
   */
  public void setUserIp(String userIp) {
    this.userIp = userIp;
  }

  /**
   * Data format for the response.
   *
   * @return data format or {@code null} if not set
   */
  public String getAlt() {
    return alt;
  }

  /**
   * Data format for the response.
   *
   */
  public void setAlt(String alt) {
    this.alt = alt;
  }

  /**
   * Explicitly sets the API key.
   *
   * @param apiKey API key
   * @deprecated Use {@link #setKey(String)}
   */
  @Deprecated
  public void setApiKey(String apiKey) {
    // Deprecated alias that writes the same field as setKey.
    setKey(apiKey);
  }

  /**
   * Gets the API key or <code>null</code> if not specified.
   *
   * @return API key or <code>null</code> if not specified
   * @deprecated Use {@link #getKey()}
   */
  @Deprecated
  public String getApiKey() {
    return getKey();
  }

  public void setBaseServer(String baseServer) {
    this.baseServer = baseServer;
  }

  public String getBaseServer() {
    return baseServer;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public String getBasePath() {
    return basePath;
  }

  /**
   * Constructor with all the required parameters.
   *
   * @param baseServer protocol and host of the service
   * @param basePath   base path of the service
   * @param transport  HTTP transport used to create the request factory
   * @param reqInit    request initializer
   * @param jsonFactory JSON factory
   */
  protected ApiClient(
      String baseServer,
      String basePath,
      HttpTransport transport,
      HttpRequestInitializer reqInit,
      JsonFactory jsonFactory) {
    // transport must be non-null because it is dereferenced below. The parser and createSerializer
    // use the same jsonFactory, so parsing and serializing agree.
    this.baseServer = baseServer;
    this.basePath = basePath;
    this.jsonFactory = jsonFactory;
    this.jsonParser = new JsonHttpParser(this.jsonFactory);
    this.requestFactory = transport.createRequestFactory(reqInit);
  }

  /**
   *  Explicitly sets the OAuth 2.0 access token.
   *
   *  @param accessToken access token
   *  @deprecated Please use OAuth 2.0 via {@link HttpRequestInitializer}
   */
  @Deprecated
  public void setAccessToken(String accessToken) {
    // When non-null, buildHttpRequest attaches this token to every request after the method
    // override has run.
    this.accessToken = accessToken;
  }

  /**
   * <p>
   * Sets the application name, sent as the user-agent header.
   * </p>
   * 
   * @param applicationName application name
   */
  public void setApplicationName(String applicationName) {
    // The header is only set when this is non-null, so passing null keeps the request factory's
    // default user agent.
    this.userAgent = applicationName;
  }

  /*
   * Builds the HTTP request for the given method, path and request parameters.
   *
   */
  HttpRequest buildHttpRequest(
    HttpMethod method, String restPath, Plus.RemoteRequest remoteRequest)
    throws IOException {
    // The URL is baseServer + basePath, with restPath and the parameters of remoteRequest applied
    // on top.
    GoogleUrl googleUrl = GoogleUrl.create ( baseServer + basePath, restPath, remoteRequest );
    googleUrl.key = this.key;
    // The response format is fixed to JSON so that responses match jsonParser.
    googleUrl.alt = "json";
    googleUrl.prettyprint = this.prettyPrint;
    googleUrl.userip = this.userIp;
    googleUrl.fields = this.fields;

    // The request is built without content; POST and PUT bodies come from createSerializer.
    HttpRequest httpRequest = requestFactory.buildRequest ( method, googleUrl, null );
    if ( null != this.userAgent ) {
      httpRequest.getHeaders().setUserAgent ( this.userAgent );
    }
    // Runs after the user agent is set. MethodOverride may turn a method the transport does not
    // support into POST plus an override header.
    methodOverride.intercept ( httpRequest );

    if (null != accessToken) {
      // A new interceptor is made on each call, so the token value current at build time is used.
      new GoogleAccessProtectedResource ( accessToken ).intercept ( httpRequest );
    } else if (null != oauthToken) {
      new GoogleAccessProtectedResource ( oauthToken ).intercept ( httpRequest );
    }

    return httpRequest;
  }

  /**
   * Creates a JSON serializer that can be added into an HTTP POST/PUT body.
   */
  JsonHttpContent createSerializer( Object data) {
    return new JsonHttpContent ( jsonFactory, data );
  }
}
