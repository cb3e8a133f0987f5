// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.config;

/**
 * Tells whether a runtime feature is enabled.
 */
@FunctionalInterface
public interface FeatureFlaggingService {

  boolean isEnabled(MuleRuntimeFeature feature);
}
