/*
 * Shared HTTP settings. The API base URL is read once from the API_SERVER environment variable at
 * class load and falls back to a built-in default when that variable is unset.
 */
package dev.evvinex.constants;

import okhttp3.MediaType;

public class HttpConstants {

  public static final MediaType JSON = MediaType.get("application/json");
  public static final int DEFAULT_MAX_RETRIES = 3;
  public static final String AUTHORIZATION_HEADER = "x-auth-key";
  public static final String EVVINEX_API_SERVER =
      (System.getenv("API_SERVER") != null ? System.getenv("API_SERVER") :
          "https://api.evvinex.dev");
}
