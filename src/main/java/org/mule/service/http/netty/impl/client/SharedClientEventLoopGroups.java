/*
 * Immutable holder that pairs two event loop groups so that several clients can be built on the
 * same threads.
 */
package org.mule.service.http.netty.impl.client;

import io.netty.channel.EventLoopGroup;

/**
 * Event loop groups shared by several clients: the selectors their connections run on and the loops of their DNS
 * resolvers. The clients never shut them down; whoever made them does.
 */
public class SharedClientEventLoopGroups {

  private final EventLoopGroup selectors;
  private final EventLoopGroup dns;

  /**
   * Neither group is checked for null, and the accessors return exactly what was passed in.
   */
  public SharedClientEventLoopGroups(EventLoopGroup selectors, EventLoopGroup dns) {
    this.selectors = selectors;
    this.dns = dns;
  }

  public EventLoopGroup selectors() {
    return selectors;
  }

  public EventLoopGroup dns() {
    return dns;
  }
}
