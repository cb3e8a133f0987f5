/*
 * Decides, for each request, whether the aggregator collects the request and its content into one
 * message. The choice made on each request head also holds for the content messages that follow
 * it, until the next head arrives.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;

/**
 * Aggregates a request that has no body or one whose Content-Length is within the limit, so it reaches the listener in one
 * piece. Chunked requests and larger ones pass through, to be streamed to the listener as they arrive.
 */
public class ConditionalRequestAggregator extends HttpObjectAggregator {

  private boolean aggregating;

  public ConditionalRequestAggregator(int maxContentLength) {
    super(maxContentLength);
  }

  @Override
  public boolean acceptInboundMessage(Object msg) throws Exception {
    if (msg instanceof HttpRequest request) {
      // A missing Content-Length counts as 0, so a request without it is aggregated; with a limit
      // of 65536, a length of 65536 aggregates and 65537 streams.
      aggregating = !HttpUtil.isTransferEncodingChunked(request) && HttpUtil.getContentLength(request, 0L) <= maxContentLength();
    }
    return aggregating && super.acceptInboundMessage(msg);
  }
}
