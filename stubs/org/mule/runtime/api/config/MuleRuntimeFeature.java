// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.config;

/**
 * Runtime features that a {@link FeatureFlaggingService} can switch on.
 */
public enum MuleRuntimeFeature {
  FILTER_SENSITIVE_HEADERS_ON_REDIRECT, NTLM_AVOID_SEND_PAYLOAD_ON_TYPE_1
}
