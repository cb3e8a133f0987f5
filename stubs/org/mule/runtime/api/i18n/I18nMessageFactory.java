// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.i18n;

public final class I18nMessageFactory {

  private I18nMessageFactory() {}

  public static I18nMessage createStaticMessage(String message) {
    return new I18nMessage(message);
  }
}
