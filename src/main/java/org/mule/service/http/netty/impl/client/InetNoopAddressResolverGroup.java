/*
 * A resolver group whose resolvers leave addresses as they are, unresolved, except the addresses
 * of the non-proxy hosts. newResolver makes one resolver per event executor. doIsResolved marks
 * every address as resolved unless it is unresolved and its host is a non-proxy host; only those
 * addresses reach doResolve and doResolveAll. Those two hand the address to the same executor's
 * resolver in the given group. INSTANCE is made with null for both the hosts and the group.
 */
package org.mule.service.http.netty.impl.client;

import static org.mule.service.http.netty.impl.client.proxy.ProxyPipelineConfigurer.isNonProxyHost;

import io.netty.resolver.AbstractAddressResolver;
import io.netty.resolver.AddressResolver;
import io.netty.resolver.AddressResolverGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Resolves nothing: addresses are handed on as they are, unresolved, for a proxy to resolve. Made
 * with the non-proxy hosts of a proxy and a resolver group, it resolves the names of those hosts
 * with that group, as they are reached without the proxy, after a redirect to one of them for
 * example.
 */
public final class InetNoopAddressResolverGroup extends AddressResolverGroup<InetSocketAddress> {

  public static final InetNoopAddressResolverGroup INSTANCE = new InetNoopAddressResolverGroup(null, null);

  private final String nonProxyHosts;
  private final AddressResolverGroup<InetSocketAddress> nonProxyHostsResolverGroup;

  public InetNoopAddressResolverGroup(String nonProxyHosts,
                                      AddressResolverGroup<InetSocketAddress> nonProxyHostsResolverGroup) {
    this.nonProxyHosts = nonProxyHosts;
    this.nonProxyHostsResolverGroup = nonProxyHostsResolverGroup;
  }

  @Override
  protected AddressResolver<InetSocketAddress> newResolver(EventExecutor executor) {
    return new AbstractAddressResolver<>(executor) {

      @Override
      protected boolean doIsResolved(InetSocketAddress address) {
        // A resolved address gives true. An unresolved address whose host is in nonProxyHosts
        // gives false, so it is resolved through the group. Any other unresolved address gives
        // true and goes on unresolved to the proxy.
        return !address.isUnresolved() || !isNonProxyHost(nonProxyHosts, address.getHostString());
      }

      @Override
      protected void doResolve(InetSocketAddress unresolvedAddress, Promise<InetSocketAddress> promise) {
        // The group hands out the resolver for this executor, and the answer completes the same
        // promise the caller waits on.
        nonProxyHostsResolverGroup.getResolver(executor()).resolve(unresolvedAddress, promise);
      }

      @Override
      protected void doResolveAll(InetSocketAddress unresolvedAddress, Promise<List<InetSocketAddress>> promise) {
        nonProxyHostsResolverGroup.getResolver(executor()).resolveAll(unresolvedAddress, promise);
      }
    };
  }
}
