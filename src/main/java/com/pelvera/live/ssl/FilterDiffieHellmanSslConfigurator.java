/*
 * Sets the enabled cipher suites of each SSL engine the async HTTP client configures to the list
 * LiveUtils.filterDiffieHellmanCipherSuites returns for that engine. createEngine returns null
 * instead of building an engine.
 */
package com.pelvera.live.ssl;

import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.AsyncSSLEngineConfigurator;
import com.pelvera.live.tools.LiveUtils;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class FilterDiffieHellmanSslConfigurator implements AsyncSSLEngineConfigurator {
        @Override
        public SSLEngine createEngine(SSLContext sslContext, String peerHost, int peerPort) {
            return null;
        }

        @Override
        public void configureEngine(SSLEngine engine, AsyncHttpClientMiddleware.GetSocketData data, String host, int port) {
            // The filter is given the engine itself, so the list it returns is worked out from
            // that engine's own suites.
            engine.setEnabledCipherSuites(LiveUtils.filterDiffieHellmanCipherSuites(engine));
        }
    }
