package org.mule.service.http.netty.impl.client;

import io.netty.resolver.AbstractAddressResolver;
import io.netty.resolver.AddressResolver;
import io.netty.resolver.AddressResolverGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Resolves nothing: addresses are handed on as they are, unresolved, for a proxy to resolve.
 */
public final class InetNoopAddressResolverGroup extends AddressResolverGroup<InetSocketAddress> {

  public static final InetNoopAddressResolverGroup INSTANCE = new InetNoopAddressResolverGroup();

  private InetNoopAddressResolverGroup() {}

  @Override
  protected AddressResolver<InetSocketAddress> newResolver(EventExecutor executor) {
    return new AbstractAddressResolver<>(executor) {

      @Override
      protected boolean doIsResolved(InetSocketAddress address) {
        return true;
      }

      @Override
      protected void doResolve(InetSocketAddress unresolvedAddress, Promise<InetSocketAddress> promise) {
        promise.setSuccess(unresolvedAddress);
      }

      @Override
      protected void doResolveAll(InetSocketAddress unresolvedAddress, Promise<List<InetSocketAddress>> promise) {
        promise.setSuccess(List.of(unresolvedAddress));
      }
    };
  }
}
