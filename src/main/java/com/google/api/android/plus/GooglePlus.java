/*
 * Process-wide singleton that holds the API key and client ID, checks whether a properly signed
 * and recent enough Google+ app is installed, and hands out request, fetcher, connector and share
 * objects. Most factory methods first run that install check, which compares the package's
 * signing-certificate MD5 and its version code, and return PlusFallbacks objects when it fails.
 * initialize must run before getInstance, while package callers use getSharedInstance, which skips
 * the check. Connector sessions are cached per scope and registered with the account observer, and
 * initialize fires both observers once.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class GooglePlus {
  public static final String OAUTH2_SCOPE_PLUS_ME = "https://www.googleapis.com/auth/plus.me";
  /**
   * Package name hash masked to its low 16 bits, giving a request code from 0 to 65535 that
   * PlusOneButton passes to startActivityForResult.
   */
  static final int plusPackageHash = "com.google.android.apps.plus".hashCode() & 0xFFFF;
  private static final GooglePlus instance = new GooglePlus();
  private final UrlObserver urlObserver = new UrlObserver();
  private final AccountObserver accountObserver = new AccountObserver();
  /**
   * One ConnectorSession per scope string, guarded by synchronizing on the map itself.
   */
  private final Map<String, ConnectorSession> connectors = new HashMap<String, ConnectorSession>();
  private String apiKey;
  private String clientId;
  /**
   * False until initialize runs; getInstance throws while it is false, and the create methods use
   * it to return inert results.
   */
  private boolean initialized;
  private DrawableLoader drawableLoader;
  
  private GooglePlus() {
    this.initialized = false;
  }
  
  public static GooglePlus initialize(Context context, String apiKey, String clientId) {
    if (context == null) {
      throw new NullPointerException("Context cannot be null.");
    }
    if (apiKey == null) {
      throw new NullPointerException("API key cannot be null.");
    }
    if (clientId == null) {
      throw new NullPointerException("Client ID cannot be null.");
    }
    synchronized (instance) {
      context = context.getApplicationContext();
      instance.apiKey = apiKey;
      instance.clientId = clientId;
      instance.initialized = true;
      // Simulated change notifications make both observers re-query now that credentials exist;
      // the account observer does nothing while it has no listeners.
      instance.urlObserver.onChange(false);
      instance.accountObserver.onChange(false);
      return instance;
    }
  }
  
  public static GooglePlus getInstance() {
    if (!instance.initialized) {
      throw new RuntimeException("The initialize method must be called before calling "
          + "getInstance.");
    }
    return instance;
  }
  
  final boolean isPlusVersionAtLeast(Context context, int minVersion) {
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
    // A result of -1 means the package is missing or no signature matched, so it never passes,
    // even when minVersion is 0 or negative.
    return (getInstalledPlusVersion(context) != -1) &&
        (getInstalledPlusVersion(context) >= minVersion);
  }
  
  public final boolean isGooglePlusInstalled(Context context){
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
    // With no debug override the bar is 230000000, so an older but properly signed install counts
    // as not installed.
    return isPlusVersionAtLeast(context, getMinPlusVersion());
  }
  
  public final ShareIntentBuilder getShareIntentBuilder(Context context) {
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
    // Returns null, not a fallback, when the app is missing or initialize has not run.
    return isGooglePlusInstalled(context) && initialized ? new ShareIntentBuilder(apiKey,
        clientId, "1.0.0") : null;
  }
  
  static GooglePlus getSharedInstance() {
    return instance;
  }
  
  final PlusOneRequest createDisplayRequest(Context context,
      final PlusOneData plusOneData) {
    // Picks one of three results: the fallback request when not installed, the real request when
    // initialized, and otherwise a request whose intent comes from the fallback. The boolean
    // passed is true when enabled is null or false.
    return !isGooglePlusInstalled(context) ? PlusFallbacks.fallbackPlusOneRequest() : initialized ? new PlusOneRequestImpl(context, apiKey, clientId, "1.0.0", plusOneData.url,
        plusOneData.enabled == null || !plusOneData.enabled.booleanValue(), plusOneData.extras)
        : new PlusOneRequest() {
      @Override
      public final Intent getIntent() {
        return PlusFallbacks.fallbackPlusOneRequest().getIntent();
      }
    };
  }
  
  final BatchFetcher createBatchFetcher(Context context, final Set<Uri> uris) {
    // Same three-way choice as createDisplayRequest; before initialization every requested URI
    // maps to a PENDING record.
    return !isGooglePlusInstalled(context) ?
        PlusFallbacks.fallbackBatchFetcher(uris) :
        initialized ? new BatchFetcherImpl(context, apiKey, clientId, "1.0.0", uris) :
                      new BatchFetcher() {
          @Override
          public final Map<Uri, PlusOneData> getResults() {
            Map<Uri, PlusOneData> map = new HashMap<Uri, PlusOneData>();
            for (Uri uri : uris) {
              map.put(uri,
                  new PlusOneData.Builder()
                      .setUrl(uri)
                      .setStatus(PlusOneData.Status.PENDING)
                      .build());
            }
            return map;
          }
        };
  }

  // Reads a hidden android.os.SystemProperties value via reflection; null when unavailable.
  private static String getSystemProperty(String key, String defaultValue) {
    String value = null;
    try {
      Class<?> systemProperties = Class.forName("android.os.SystemProperties");
      Method method = systemProperties.getMethod("get", new Class[] { String.class,
        String.class });
      value = (String) method.invoke(null, new Object[] { key, null });
    } catch (Exception e) {}
    return value;
  }

  // A debug property can override the required version, given in millions of version codes.
  private static int getMinPlusVersion() {
    int minPlusVersion = 230000000;
    String mockMinPlusVersion = getSystemProperty("debug.plus.sdk.min_google_plus", null);
    if (mockMinPlusVersion != null) {
      try {
        // The property counts millions, so a value of "250" gives 250000000; a non-numeric value
        // leaves the default in place.
        minPlusVersion = Integer.parseInt(mockMinPlusVersion) * 1000000;
      } catch (Exception e) {}
    }
    return minPlusVersion;
  }

  private static int getInstalledPlusVersion(Context context) {
    PackageManager packageManager = context.getPackageManager();
    getMinPlusVersion();
    // A version is reported only when the installed package carries a certificate whose MD5 equals
    // this fixed hex string.
    return getSignedPlusVersion(packageManager, "cde9f6208d672b54b1dacc0b7029f5eb");
  }
  
  /**
   * Returns the package's versionCode if any of its signatures hashes to expectedHash, and -1 when
   * the package is missing, has no signatures, MD5 is unavailable or nothing matches.
   */
  private static int getSignedPlusVersion(PackageManager packageManager, String expectedHash) {
    boolean validSigFound = false;
    PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo("com.google.android.apps.plus"
          , PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }
    
    if (packageInfo == null ||
        packageInfo.signatures == null ||
        packageInfo.signatures.length <= 0) {
      return -1;
    }
    
    for (Signature sig : packageInfo.signatures) {
      byte[] rawCert = sig.toByteArray();
      MessageDigest digester = null;
      try {
        digester = MessageDigest.getInstance("md5");
        if (digester == null) return -1;
      } catch (NoSuchAlgorithmException e) {
        return -1;
      }
      byte[] resultBuffer = digester.digest(rawCert);
      if (resultBuffer == null) return -1;
      
      StringBuffer result = new StringBuffer();
      for (byte b : resultBuffer) {
        // Pads each byte to two hex digits, so 0x0a gives "0a" and not "a", and the digest always
        // becomes 32 characters.
        String hex = Integer.toHexString(0xFF & b);
        if (hex.length() == 1) result.append("0");
        result.append(hex);
      }
      // The comparison ignores case, so an expected hash in upper or lower case both match.
      if (expectedHash.equalsIgnoreCase(result.toString())) {
        validSigFound = true;
        break;
      }
    }
    return validSigFound ? packageInfo.versionCode : -1;
  }
  
  final void registerUrlObserver(Context context, Uri uri, PlusOneCallback callback) {
    urlObserver.register(context, uri, callback);
  }
  
  final void unregisterUrlObserver (Context context, Uri uri, PlusOneCallback callback) {
    urlObserver.unregister(context, uri, callback);
  }
  
  final ConnectorFactory createConnectorFactory(Context context) {
    return isGooglePlusInstalled(context) ? new ConnectorImpl(context) :
                                            PlusFallbacks.fallbackConnectorFactory();
  }

  public final Connector getConnector(Context context,
                                      ConnectorCallbacks cb,
                                      String scope) {
    Connector connector;
    if (!isGooglePlusInstalled(context)) {
      connector = PlusFallbacks.fallbackConnector(cb);
    } else {
      // Callers asking for the same scope share one session, and each caller's callbacks are added
      // to it.
      ConnectorSession connectorSession = getOrCreateConnector(context, scope);
      connector = connectorSession;
      connector.addCallbacks(cb);
    }
    return connector;
  }
  
  private ConnectorSession getOrCreateConnector(Context context, String scope) {
    ConnectorSession connector;
    synchronized (connectors) {
      connector = connectors.get(scope);
      // A new session is also registered as an account listener, so account changes reach it from
      // then on.
      if (connector == null) {
        connector = new ConnectorSession(context, scope);
        connectors.put(scope, connector);
        accountObserver.registerListener(context, connector);
      }
    }
    return connector;
  }

  final DrawableLoader getDrawableLoader(Context context) {
    // Built on the first call with that caller's context; later calls return the same loader and
    // ignore their context.
    if (drawableLoader == null) {
      drawableLoader = new DrawableLoader(context);
    }
    return drawableLoader;
  }
}
