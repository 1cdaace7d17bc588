/*
 * Adds authentication and no-cache headers to each outgoing OkHttp request, reading the token and
 * credentials from the CredentialsProvider afresh on every call. When no token is available the
 * request never reaches the network, and a locally built 403 response is returned instead.
 * Otherwise the generated header map is appended to the request's existing headers and the chain
 * proceeds with the rebuilt request.
 */
package evlaria.chat.network.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import evlaria.account.CredentialsProvider;
import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.logging.BringgLog;
import evlaria.util.EncodingUtilsKt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// Interceptor that handles auth headers
public class HeaderAuthorizationInterceptor implements Interceptor {

  @NonNull
  public final CredentialsProvider credentialsProvider;

  @NonNull
  public final String clientName;
  @NonNull
  public final String clientVersion;

  public HeaderAuthorizationInterceptor(@NonNull CredentialsProvider credentialsProvider,
      @NonNull String clientName, @NonNull String clientVersion) {
    this.credentialsProvider = credentialsProvider;
    this.clientName = clientName;
    this.clientVersion = clientVersion;
  }

  @NonNull
  @Override
  public Response intercept(@NonNull Chain chain) throws IOException {

    Request originalRequest = chain.request();
    Headers.Builder headerBuilder = originalRequest.headers().newBuilder();

    String authenticationToken = credentialsProvider.getAuthenticationToken();
    String email = credentialsProvider.getCredentials();

    // Returns early with a locally built 403 that has an empty body, so the caller sees an
    // unsuccessful response rather than an exception.
    if (TextUtils.isEmpty(authenticationToken)) {
      final String message =
          "User must be logged in before entering the chat, token=" + authenticationToken;

      BringgLog.error("ChatApiError", message);

      ResponseBody responseBody = ResponseBody
          .create(MediaType.get("text/html; charset=utf-8"), "");
      return new Response.Builder().code(HttpURLConnection.HTTP_FORBIDDEN)
          .protocol(Protocol.HTTP_2)
          .body(responseBody)
          .message(message).request(originalRequest).build();
    }

    // Stays empty when no credentials are stored, and the headers are then generated with an empty
    // email.
    String urlEncodedEmail = "";

    if (!TextUtils.isEmpty(email)) {
      urlEncodedEmail = EncodingUtilsKt.urlEncodeEmail(email);
    }

    final Map<String, String> headersMap = BringgHttpRequestExecutor
        .generateHeadersMap(authenticationToken,
            urlEncodedEmail, clientName,
            clientVersion);

    // putAll overwrites any entries of the same name from the generated map.
    headersMap.putAll(BringgHttpRequestExecutor.NO_CACHE_HEADERS);

    // add appends rather than replaces, so a header already on the original request ends up sent
    // twice.
    for (Map.Entry<String, String> entry : headersMap.entrySet()) {
      headerBuilder.add(entry.getKey(), entry.getValue());
    }

    Request authenticatedRequest = originalRequest.newBuilder()
        .headers(headerBuilder.build()).build();

    return chain.proceed(authenticatedRequest);
  }
}
