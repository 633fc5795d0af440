/*
 * Wraps an OkHttpClient to send a JSON POST carrying an auth header and reduces the outcome to a
 * boolean. The result is true for a successful 2xx response. It is false for any other status, or
 * for an I/O failure, which is logged with the URL.
 */
package dev.evvinex.client;

import dev.evvinex.constants.HttpConstants;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {

  private static final Logger log = LoggerFactory.getLogger(HttpClient.class);
  private final OkHttpClient okHttpClient;

  public HttpClient(final OkHttpClient okHttpClient) {
    this.okHttpClient = okHttpClient;
  }

  public boolean post(final String requestBody,
      final String authHeader,
      final String url) {
    final RequestBody body = RequestBody.create(requestBody, HttpConstants.JSON);
    final Request request = new Request.Builder()
        .addHeader(HttpConstants.AUTHORIZATION_HEADER, authHeader)
        .url(url)
        .post(body)
        .build();
    // try-with-resources closes the response, releasing its connection even though the body is
    // never read.
    try (Response response = okHttpClient.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        return false;
      }
    } catch (IOException e) {
      log.warn("Unable to make post request to the server on url: {}", url, e);
      return false;
    }
    return true;
  }

}
