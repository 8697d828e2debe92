/*
 * Fetches a list of select options from an HTTP(S) URL whose origin must appear in a
 * newline-separated allow-list. validate reduces the requested URL and each allowed entry to a
 * normalised origin string through origin, then compares them. load sends one GET without
 * following redirects and checks the status, Content-Type and size. It then reads the body under a
 * time limit, parses it as JSON and optionally walks a dotted path into nested objects before
 * handing the value to OptionCodec. Every refusal or failure leaves as an
 * IllegalArgumentException.
 */
package io.jenkins.plugins.smartselect;

import hudson.ProxyConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/** Loads bounded JSON option arrays from SSRF-hardened REST sources. */
public final class RestOptionSource {
  /**
   * 1 MiB (1,048,576 bytes) caps both the declared Content-Length and the bytes actually read.
   */
  private static final int MAX_BYTES = 1024 * 1024;

  private RestOptionSource() {}

  /** Accepts the URL only if its origin matches one of the newline-separated allowed origins. */
  public static URI validate(String url, String allowedOrigins) {
    URI uri;
    boolean allowed;
    try {
      uri = URI.create(url);
      String requested = origin(uri);
      allowed = Arrays.stream((allowedOrigins == null ? "" : allowedOrigins).split("\\R"))
          .map(String::trim).filter(s -> !s.isEmpty())
          .anyMatch(s -> requested.equals(origin(URI.create(s))));
    } catch (RuntimeException e) {
      // Catches both URI syntax errors from URI.create and the IllegalArgumentException thrown by
      // origin.
      throw new IllegalArgumentException(Messages.RestOriginInvalid());
    }
    if (!allowed) throw new IllegalArgumentException(Messages.RestOriginUnauthorized());
    return uri;
  }

  static String origin(URI uri) {
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!(scheme.equals("https") || scheme.equals("http")) || uri.getHost() == null
        || uri.getUserInfo() != null || uri.getFragment() != null) {
      throw new IllegalArgumentException("Only HTTP(S) origins without credentials or fragments are allowed");
    }
    int port = uri.getPort() < 0 ? (scheme.equals("https") ? 443 : 80) : uri.getPort();
    if (port < 1 || port > 65535) throw new IllegalArgumentException("Invalid port");
    return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + port;
  }

  public static List<SelectOption> load(
      String url, String itemsPath, String token, String allowedOrigins) {
    URI uri = validate(url, allowedOrigins);
    try (HttpClient client = ProxyConfiguration.newHttpClientBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()) {
      HttpRequest.Builder request = HttpRequest.newBuilder(uri)
          .timeout(Duration.ofSeconds(3))
          .header("Accept", "application/vnd.github.raw+json, application/json")
          .GET();
      // The bearer header is added only for a non-empty token.
      if (token != null && !token.isEmpty()) request.header("Authorization", "Bearer " + token);
      HttpResponse<InputStream> response =
          client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
      // The body is read on a separate thread so a stalled response is cut off after the timeout.
      ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
      byte[] bytes;
      try (InputStream body = response.body()) {
        if (response.statusCode() != 200) throw new IllegalArgumentException(Messages.RestStatus());
        List<String> contentTypes = response.headers().allValues("Content-Type");
        if (contentTypes.isEmpty()
            || !contentTypes.stream()
                .flatMap(value -> Arrays.stream(value.split(",", -1)))
                .allMatch(value -> value.trim().toLowerCase(Locale.ROOT)
                    .matches("application/(?:json|[a-z0-9.+-]+\\+json)(?:;.*)?")))
          throw new IllegalArgumentException(Messages.RestJson());
        // An absent header yields -1 and is not refused here; the real length is checked after
        // reading.
        if (response.headers().firstValueAsLong("Content-Length").orElse(-1L) > MAX_BYTES)
          throw new IllegalArgumentException(Messages.RestSize());
        // Asking for one byte over the cap detects an oversize body without reading all of it. The
        // 5-second get bounds a slow stream, and a TimeoutException is turned into the generic
        // read error.
        bytes = executor.submit(() -> body.readNBytes(MAX_BYTES + 1))
            .get(5, TimeUnit.SECONDS);
        if (bytes.length > MAX_BYTES) throw new IllegalArgumentException(Messages.RestSize());
      } finally {
        // shutdownNow interrupts the reading task if it is still blocked after a timeout.
        executor.shutdownNow();
      }
      Object root = JSONSerializer.toJSON(new String(bytes, StandardCharsets.UTF_8));
      if (itemsPath != null && !itemsPath.isBlank()) {
        // Segments of letters, digits, underscores or hyphens are joined by dots. "data.items"
        // steps into root.data and then .items, and each step needs a JSONObject holding that key.
        if (!itemsPath.matches("[a-zA-Z0-9_-]+(?:\\.[a-zA-Z0-9_-]+)*"))
          throw new IllegalArgumentException("Invalid items path");
        for (String part : itemsPath.split("\\."))
          if (!(root instanceof JSONObject object) || !object.containsKey(part))
            throw new IllegalArgumentException(Messages.RestArray());
          else root = object.get(part);
      }
      return OptionCodec.parse(root);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up can still see it.
      Thread.currentThread().interrupt();
      throw new IllegalArgumentException(Messages.RestRead());
    } catch (IllegalArgumentException e) {
      // The specific refusals above (status, type, size, items path, options) reach the user.
      throw e;
    } catch (IOException | ExecutionException | TimeoutException | RuntimeException e) {
      // Network errors, JSON parse errors and reader-task failures all collapse into one read
      // message.
      throw new IllegalArgumentException(Messages.RestRead());
    }
  }
}
