// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.util;

/**
 * A mutable holder of one value.
 */
public class Reference<T> {

  private T value;

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }
}
