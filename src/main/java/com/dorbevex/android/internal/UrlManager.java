package com.dorbevex.android.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

/**
 * This is a singleton class responsible for building URLs used by rest requests.
 * The sdk environment and subdomains are set through this class.
 */
public class UrlManager {

  private String redirectionToken;
  private String scheme;
  private String environment;
  private String tld;

  /**
   * Created eagerly when the class loads, so the constructor reads DeviceInfo config at that
   * moment. Call loadConfig to pick up later changes.
   */
  private static final UrlManager instance = new UrlManager();

  /**
   * private constructor
   */
  private UrlManager() {
    loadConfig();
  }

  /**
   * @return unique instance of UrlManager
   */
  public static UrlManager getInstance () {
    return instance;
  }

  /**
   * Build the url
   * @param endpoint base end point
   * @return the URL object
   */
  private URL buildUrl (String endpoint) {

    if (getTldSuffix() == null) {
        return null;
    }

    String deploymentUrl = scheme + "://" +
        redirectionToken +
        getEnvironmentSuffix() +
        getTldSuffix() +
        endpoint;
    return toUrl(deploymentUrl);
  }

  /**
   * Convert a string in URL object
   * @param url to be converted
   * @return the URL object
   */

  private URL toUrl(String url) {
    try {
      // Malformed input returns null instead of throwing, so every URL getter may return null.
      return new URL(url);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private String getEnvironmentSuffix() {
    return environment.isEmpty() ? environment : "-" + environment;
  }

  private String getTldSuffix() {
    return tld == null ? null : "." + tld;
  }

  /**
   * Save the redirection token in user preference
   */
  private void saveRedirectionToken() {
    // A null token is never written, so clearing it in memory leaves the last stored token in
    // preferences.
    if (redirectionToken != null) {
      // File name and key must match those read in loadRedirectionToken.
      SharedPreferences prefs = SdkHub.getContext().getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE);
      prefs.edit().putString("com.dorbevex.prefs.key_redirection_token", redirectionToken).apply();
    }
  }

  /**
   * Builds the attribute values url from subdomain and the redirection token
   */
  public synchronized URL getAttributeValuesUrl() {
    String tldSuffix = getTldSuffix();
    if (tldSuffix == null) {
        return null;
    }
    // Same host shape as buildUrl, with "sor-" placed before the token.
    String attributeValueUrl = scheme + "://sor-" +
        redirectionToken + getEnvironmentSuffix() + tldSuffix + "/api/attribute_values";
    return toUrl(attributeValueUrl);
  }


  public void loadConfig() {
    scheme = DeviceInfo.getProtocol();
    environment = DeviceInfo.getEnvironment();
    tld = DeviceInfo.getDomain();
  }

  /**
   * Build the deployment url
   */
  public synchronized URL getDeploymentUrl() {
    // Fixed "auth" host that does not use the redirection token, so it works before a token is
    // set.
    String deploymentUrl = instance.scheme +"://auth" + getEnvironmentSuffix() + getTldSuffix() + "/api/deployment";
    return toUrl(deploymentUrl);
  }

  /**
   * @return the session endpoint url
   */
  public synchronized URL getSessionUrl() {
    return buildUrl("/api/sessionId");
  }

  /**
   * @return log url
   */
  public synchronized URL getLogsUrl() {
    return buildUrl("/api/logs");
  }

  /**
   * @return campaign url
   */
  public synchronized URL getCampaignsUrl() {
    return buildUrl("/api/campaigns");
  }

  /**
   * @return the user policy url
   */
  public URL getDataWalletPolicyUrl() {
    return buildUrl("/api/data_wallet/policy");
  }

  /**
   * @return gdpr data endpoint
   */
  public URL getGdprCollectUrl() {
    return buildUrl("/api/gdpr/collect");
  }

  /**
   * @return gdpr delete endpoint
   */
  public URL getGdprErasureUrl() {
    return buildUrl("/api/gdpr/erasure");
  }

  /**
   * @return push notification url
   */
  public synchronized URL getNotificationUrl() {
    return buildUrl("/api/notification");
  }

  /**
   * Build test device registration url
   * @return the test device register url
   */
  public URL getTestDeviceRegisterUrl () {
    String environmentSuffix = getEnvironmentSuffix();
    String tldSuffix = getTldSuffix();
      if (tldSuffix == null) {
          return null;
      }
    // Fixed "api" host that does not use the redirection token.
    String endpoint = "://api" + environmentSuffix + tldSuffix + "/api/user_test_devices/register_device_id";
    return toUrl(scheme + endpoint);
  }

  /**
   * Set Redirection token
   * @param value the redirection token
   */
  public synchronized void setRedirectionToken(String value) {
    this.redirectionToken = value;
    saveRedirectionToken();
  }

  /**
   * Restore previously saved  redirection token
   */
  public void loadRedirectionToken() {
    SharedPreferences prefs = SdkHub.getContext().getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE);
    // Null when no token has been saved yet.
    redirectionToken = prefs.getString("com.dorbevex.prefs.key_redirection_token", null);
  }

}
