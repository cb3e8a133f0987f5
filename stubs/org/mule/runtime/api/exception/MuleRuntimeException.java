// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {

  public MuleRuntimeException(Throwable cause) {
    super(cause);
  }

  public MuleRuntimeException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }
}
