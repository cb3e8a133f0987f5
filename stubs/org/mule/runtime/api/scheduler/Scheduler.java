// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

/**
 * An executor service handed out by the runtime, stopped through {@link #stop()}.
 */
public interface Scheduler extends ScheduledExecutorService {

  void stop();
}
