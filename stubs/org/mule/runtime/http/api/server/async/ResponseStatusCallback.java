// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.http.api.server.async;

/**
 * Told whether a response could be sent.
 */
public interface ResponseStatusCallback {

  void responseSendFailure(Throwable throwable);

  void responseSendSuccessfully();
}
