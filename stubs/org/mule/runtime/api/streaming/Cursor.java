// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.streaming;

import java.io.IOException;

/**
 * A stream that can be moved back to an earlier position and read again.
 */
public interface Cursor {

  void seek(long position) throws IOException;
}
