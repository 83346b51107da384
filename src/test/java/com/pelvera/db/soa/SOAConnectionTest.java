/*
 * Stands up a fake broker: an in-memory SQLite table of three clientes rows behind a local HTTP
 * server. The server reads a JSON message, checks its session id, pulls the SQL out of the SOAP
 * body, runs it and answers the rows as a SOAP envelope inside JSON. Tests open the SOA connection
 * either directly by class name or through an app whose mappings put a collection on it. They
 * check the rows returned, the fields of the JSON message, and a new row's save reaching the
 * broker's table. They also check that a 401 refusal surfaces as the cause of the thrown
 * exception, and that a broker thread given credentials sends Basic authentication.
 */
package com.pelvera.db.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.interfaces.IXoneObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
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
 * A SOA broker data connection, made by name as the app makes a <connection class=...>: a query
 * goes to a local broker as a SOAP call wrapped in JSON, which runs it on its own database and
 * answers the rows in a SOAP envelope.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SOAConnectionTest {
    /**
     * Captures the text of the first sql element, whatever its attributes; DOTALL lets the
     * statement span lines and the lazy group stops at the first closing tag.
     */
    private static final Pattern SQL = Pattern.compile("<sql[^>]*>(.*?)</sql>", Pattern.DOTALL);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both lists are filled on the server's thread and read by the test, hence copy-on-write
     * lists.
     */
    private final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();
    private final List<String> authorizations = new CopyOnWriteArrayList<String>();
    private SQLiteDatabase brokerDb;
    private HttpServer server;

    @Before
    public void startBroker() throws Exception {
        // A null path gives an in-memory database, which disappears when stopBroker closes it.
        brokerDb = SQLiteDatabase.create(null);
        brokerDb.execSQL("CREATE TABLE clientes (ID INTEGER, NOMBRE TEXT, ROWID TEXT)");
        // Three rows with IDs 5, 6 and 7; the query test's WHERE ID < 7 keeps the first two.
        brokerDb.execSQL("INSERT INTO clientes (ID, NOMBRE) VALUES (5, 'Ana & Co'), (6, 'Luis'), (7, 'Eva')");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/soa", exchange -> {
            String reply;
            int code = 200;
            try {
                // String.valueOf turns a missing header into the text "null", so every request
                // adds one entry and index 0 lines up with the first call.
                authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    body.write(chunk, 0, n);
                }
                JSONObject message = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                requests.add(message);
                // Only session id S1 is served; any other, such as S0 in the refusal tests, gets a
                // 401 whose body is "session expired".
                if (!"S1".equals(message.optString("sessionid"))) {
                    code = 401;
                    reply = "session expired";
                } else {
                    Matcher m = SQL.matcher(message.getString("body"));
                    m.find();
                    // Unescapes the statement's XML entities with &amp; handled last, so
                    // "&amp;lt;" becomes "&lt;" rather than "<"; for example "ID &lt; 7" becomes
                    // "ID < 7".
                    String sql = m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
                    StringBuilder rows = new StringBuilder();
                    try (Cursor c = brokerDb.rawQuery(sql, null)) {
                        while (c.moveToNext()) {
                            rows.append("<row>");
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                String name = c.getColumnName(i);
                                // Each column becomes an element named after it, its text escaped
                                // for & and <, so 'Ana & Co' travels as 'Ana &amp; Co' and the
                                // query test sees whether the connection unescapes it.
                                rows.append('<').append(name).append('>').append(c.getString(i).replace("&", "&amp;").replace("<", "&lt;"))
                                        .append("</").append(name).append('>');
                            }
                            rows.append("</row>");
                        }
                    }
                    JSONObject json = new JSONObject();
                    // The envelope travels as a string under the key data of a JSON object; the
                    // response element's namespace is the same one the connection string gives.
                    json.put("data", "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                            + "<ExecuteQueryResponse xmlns=\"http://broker.local/\"><ExecuteQueryResult>" + rows
                            + "</ExecuteQueryResult></ExecuteQueryResponse></soap12:Body></soap12:Envelope>");
                    reply = json.toString();
                }
            } catch (Exception e) {
                code = 500;
                reply = e.toString();
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
    }

    @After
    public void stopBroker() {
        server.stop(0);
        brokerDb.close();
    }

    private XoneApplication app() {
        XoneApplication app = new XoneApplication(null, RuntimeEnvironment.getApplication(), null);
        app.setApplicationName("demo");
        app.setAppPath(tmp.getRoot().getAbsolutePath() + "/");
        return app;
    }

    private String connString(String session) {
        // The pairs go to the connection as written: the tests expect remotemapped and remotedest
        // to reappear in the JSON message, the namespace to lead the soapaction, and sessionid to
        // decide whether the broker answers or refuses.
        return "data source=http://127.0.0.1:" + server.getAddress().getPort() + "/soa;namespace=http://broker.local/"
                + ";remotemapped=gestion;remotedest=central;sessionid=" + session + ";timeout=10";
    }

    private CXoneReflectionConnectionData connect(String session) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return new CXoneReflectionConnectionData(SOAConnection.class.getName(), connString(session), app(), context);
    }

    /** A new row of the app's collection Clientes, which its mappings put on a SOA connection. */
    private IXoneObject newSoaRow(String session) throws Exception {
        XoneApplication app = app();
        // A minimal mappings document: one connection named broker of the SOA class, and a
        // collection Clientes on it whose updateobj names the broker's clientes table and whose
        // only property is NOMBRE.
        String mappings = "<xml><connection name=\"broker\" class=\"" + SOAConnection.class.getName() + "\" connstring=\""
                + connString(session) + "\"/><collprops><coll name=\"Clientes\" updateobj=\"clientes\" connection=\"broker\">"
                + "<prop name=\"NOMBRE\" type=\"T\"/></coll></collprops></xml>";
        app.LoadConfigFile(app.getAppPath(), null, new ByteArrayInputStream(mappings.getBytes(StandardCharsets.UTF_8)), false, 1);
        // An empty gestion.db is created and closed first so Initialize finds a SQLite file at
        // that path.
        SQLiteDatabase.openOrCreateDatabase(app.getAppPath() + "gestion.db", null).close();
        app.Initialize("sqlite:" + app.getAppPath() + "gestion.db");
        return app.GetCollection("Clientes").CreateObject();
    }

    @Test
    public void queryReturnsTheBrokersRows() throws Exception {
        // WHERE ID < 7 with ORDER BY ID gives rows 5 and then 6, and no third row.
        ResultSet rs = connect("S1").CreateRecordset("SELECT ID, NOMBRE FROM clientes WHERE ID < 7 ORDER BY ID");
        assertTrue(rs.next());
        assertEquals(5, rs.getInt("ID"));
        assertEquals("Ana & Co", rs.getString("NOMBRE"));
        assertTrue(rs.next());
        assertEquals("Luis", rs.getString("NOMBRE"));
        assertFalse(rs.next());

        JSONObject message = requests.get(0);
        assertEquals("gestion", message.getString("remotemapped"));
        assertEquals("central", message.getString("remotedest"));
        // The soapaction is the connection string's namespace followed by the method name
        // ExecuteQuery.
        assertEquals("http://broker.local/ExecuteQuery", message.getString("soapaction"));
    }

    @Test
    public void refusedAnswerIsThrownWithItsStatus() throws Exception {
        try {
            connect("S0").CreateRecordset("SELECT ID FROM clientes");
            fail("a 401 answer gave rows");
        } catch (Exception e) {
            // The status and body are read from the cause, not from the exception CreateRecordset
            // throws.
            SoaHttpResponseCodeException cause = (SoaHttpResponseCodeException) e.getCause();
            assertEquals(401, cause.getResponseCode());
            assertEquals("session expired", cause.getErrorBody());
        }
    }

    @Test
    public void savedRowReachesTheBrokerAsItsStatementAndAnErrorFailsTheSave() throws Exception {
        IXoneObject row = newSoaRow("S1");
        row.SetPropertyValue("NOMBRE", "Pepe");
        row.Save();
        // Checks the broker's own table: exactly one Pepe row means the save ran there once.
        try (Cursor c = brokerDb.rawQuery("SELECT COUNT(*) FROM clientes WHERE NOMBRE = 'Pepe'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }

        // A second app on session S0: the same kind of save is refused, and the 401 must make Save
        // throw.
        IXoneObject refused = newSoaRow("S0");
        refused.SetPropertyValue("NOMBRE", "Rosa");
        try {
            refused.Save();
            fail("a 401 answer saved the row");
        } catch (Exception e) {
            assertEquals(401, ((SoaHttpResponseCodeException) e.getCause()).getResponseCode());
        }
    }

    @Test
    public void aCallWithCredentialsSendsThemAsBasicAuthentication() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SoapObject request = new SoapObject("http://broker.local/", "ExecuteQuery");
        request.addProperty("sql", "SELECT ID FROM clientes WHERE ID = 5");
        // The broker thread is built directly, with user ana and password secreta as its last two
        // arguments; run is called on the test thread so the request has finished before the
        // check.
        BrokerThread thread = new BrokerThread(new SOAConnection(connString("S1"), context, "demo", tmp.getRoot().getPath()), context, null,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/soa", "http://broker.local/ExecuteQuery", request,
                "ExecuteQuery", false, "POST", null, null, "ana", "secreta");
        thread.run();
        // Basic authentication is "Basic " followed by the Base64 of user:password in UTF-8.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("ana:secreta".getBytes(StandardCharsets.UTF_8)),
                authorizations.get(0));
    }
}
