/*
 * An IOException that also carries the received HttpResponse, so code that catches IOException can
 * still get the response through getResponse.
 */
package org.mule.service.http.netty.impl;

import java.io.IOException;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * A failure that still carries the response that was received, so that the caller can be given that response.
 */
public class HttpResponseException extends IOException {

  /**
   * Transient: the response is not serialized with the exception, so a deserialized copy holds
   * null.
   */
  private final transient HttpResponse response;

  public HttpResponseException(String message, HttpResponse response) {
    super(message);
    this.response = response;
  }

  public HttpResponse getResponse() {
    return response;
  }
}
