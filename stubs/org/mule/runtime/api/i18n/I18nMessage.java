// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.i18n;

public class I18nMessage {

  private final String message;

  I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
