package org.mule.service.http.netty.impl.server;

import io.netty.handler.codec.http.HttpServerExpectContinueHandler;

/**
 * Answers a request that carries {@code Expect: 100-continue} with 100 Continue and removes that header, so the body is then
 * read like any other.
 */
public class MuleHttpServerExpectContinueHandler extends HttpServerExpectContinueHandler {
}
