/*
 * Starts a local HTTP server that records each request body and answers every call with one fixed
 * XML-RPC array holding a single struct. The test then opens the XML-RPC connection by class name
 * through the app's reflection connection data and runs a SELECT. It checks both ends of the
 * exchange. On the reply side it expects exactly one row, read back with its values. On the
 * request side it expects exactly one call, in which the table became the method name and each
 * WHERE value became a string parameter, in the order written.
 */
package com.pelvera.db.impl.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvera.db.commons.ResultSet;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xone.runtime.core.CXoneReflectionConnectionData;
import xone.runtime.core.XoneApplication;

/**
 * An XML-RPC data connection, made by name as the app makes a <connection class=...>: a query
 * becomes a call of the method named after its table, with the WHERE values as parameters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMLRPCConnectionTest {
    /**
     * A methodResponse holding an array of one struct: ID 5 as an i4, and NOMBRE as a string with
     * an escaped ampersand, so the test also sees &amp; come back as a plain &.
     */
    private static final String REPLY = "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data>"
            + "<value><struct><member><name>ID</name><value><i4>5</i4></value></member>"
            + "<member><name>NOMBRE</name><value><string>Ana &amp; Co</string></value></member></struct></value>"
            + "</data></array></value></param></params></methodResponse>";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Request bodies as the server received them; a copy-on-write list because the handler adds
     * from the server's thread while the test reads from its own.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress so the
        // connection string targets it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/RPC2", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Reads the request to its end before answering, so the whole body is recorded.
            for (int n; (n = in.read(chunk)) != -1; ) {
                body.write(chunk, 0, n);
            }
            calls.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
            byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // The declared length matches the bytes written next, so the client reads a
            // fixed-length body.
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void queryCallsTheMethodNamedAfterTheTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XoneApplication app = new XoneApplication(null, context, null);
        app.setApplicationName("demo");
        app.setAppPath(tmp.getRoot().getAbsolutePath() + "/");
        // The data source names the server's /RPC2 path on the chosen port; the timeout pair is
        // passed as written.
        String connString = "data source=http://127.0.0.1:" + server.getAddress().getPort() + "/RPC2?;timeout=10";
        CXoneReflectionConnectionData conn = new CXoneReflectionConnectionData(XMLRPCConnection.class.getName(), connString, app, context);

        ResultSet rs = conn.CreateRecordset("SELECT * FROM clientes WHERE ID=5 AND NOMBRE='Ana'");
        assertTrue(rs.next());
        assertEquals(5, rs.getInt("ID"));
        assertEquals("Ana & Co", rs.getString("NOMBRE"));
        assertFalse(rs.next());

        assertEquals(1, calls.size());
        // Whitespace is stripped so the check does not depend on how the request XML is indented
        // or broken into lines.
        String call = calls.get(0).replaceAll("\\s", "");
        assertTrue(call, call.contains("<methodName>clientes</methodName><params>"
                + "<param><value><string>5</string></value></param>"
                + "<param><value><string>Ana</string></value></param></params>"));
    }
}
