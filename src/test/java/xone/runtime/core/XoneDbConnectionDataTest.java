/*
 * Builds a small SQLite database by hand, joins it to a XoneApplication through master data and
 * Initialize, and checks the resulting XoneDbConnectionData. It reads rows back and writes so that
 * each changed row gets a ROWID and an entry in master_replica_queue. The rows helper turns any
 * query into pipe-joined strings, and both the table and the queue are compared that way. Later
 * tests check that refused writes leave no queue entry and that a write fails when its queue entry
 * cannot be closed. The last one checks that a new Initialize drops entries whose SESSIONID is
 * still set.
 */
package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.cgsoft.common.ReplicationException;
import com.pelvera.db.commons.ResultSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's local database, as XoneApplication joins it: master data name the file, Initialize
 * makes the XoneDbConnectionData, and every write goes to its table and to master_replica_queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XoneDbConnectionDataTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private XoneApplication app;
    private File dbFile;
    private XoneDbConnectionData conn;

    @Before
    public void setUp() throws Exception {
        File appDir = tmp.newFolder("app_demo");
        dbFile = new File(appDir, "bd/gestion.db");
        dbFile.getParentFile().mkdirs();
        // The database is created and closed before the app opens it, so the app finds both tables
        // and the rows R-1 and R-2 already there.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, OPERID TEXT,"
                + " TIMESTAMP TEXT, OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT)");
        db.execSQL("CREATE TABLE clientes (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NOMBRE TEXT, SALDO NUMERIC)");
        db.execSQL("INSERT INTO clientes (ROWID, NOMBRE, SALDO) VALUES (?, ?, ?)", new Object[]{"R-1", "Ana", 10.5});
        db.execSQL("INSERT INTO clientes (ROWID, NOMBRE, SALDO) VALUES (?, ?, ?)", new Object[]{"R-2", "Luis", 0});
        db.close();

        app = new XoneApplication(null, RuntimeEnvironment.getApplication(), null);
        app.setAppPath(appDir.getAbsolutePath() + "/");
        app.setApplicationName("demo");
        // licence digits 18-21 = machine id 7, 22-23 = database id 3
        String ini = "License=ABCDEFGHIJKLMNOPQR000703\nConnString=bd/gestion.db\n";
        assertEquals(0, app.InitMasterData(new ByteArrayInputStream(ini.getBytes("UTF-8"))));
        // Initialize with no argument opens the file named by ConnString, relative to the app
        // path.
        assertTrue(app.Initialize());
        conn = (XoneDbConnectionData) app.GetConnection();
    }

    @Test
    public void opensTheDatabaseNamedByTheConnectionString() throws Exception {
        ResultSet rs = conn.CreateRecordset("SELECT COUNT(*) AS N FROM clientes");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt("N"));
        rs.close();
    }

    @Test
    public void readsRowsThroughResultSet() throws Exception {
        ResultSet rs = conn.CreateRecordset("SELECT ID, NOMBRE, SALDO FROM clientes ORDER BY ID");
        assertTrue(rs.next());
        // ID comes back as a Long and SALDO as a Double.
        assertEquals(1L, rs.getValue("ID", 0));
        // Column names are matched regardless of case.
        assertEquals("Ana", rs.getString("nombre"));
        assertEquals(10.5, (Double) rs.getValue("SALDO", 2), 0);
        assertTrue(rs.next());
        // Column indexes start at 1, so 2 is NOMBRE in this query.
        assertEquals("Luis", rs.getString(2));
        assertFalse(rs.next());
        assertTrue(rs.EOF());
        rs.close();
    }

    @Test
    public void writesGoToTheirTableAndToTheReplicaQueue() throws Exception {
        conn.ExecuteSqlString("INSERT INTO clientes (NOMBRE,SALDO) VALUES ('Eva',3)");
        // The two rows from setUp hold IDs 1 and 2, so the insert gets 3.
        assertEquals(3, conn.RetrieveNumericKey("clientes", "ID", "ROWID", "''"));
        // The insert named no ROWID; the connection added one, which is read back here.
        String rowId = rows("SELECT ROWID FROM clientes WHERE ID=3").get(0);
        // The generated ROWID starts with 3-7-1- and has 35 characters in all.
        assertTrue(rowId, rowId.startsWith("3-7-1-") && rowId.length() == 35);

        conn.ExecuteSqlString("UPDATE clientes SET SALDO=1 WHERE SALDO<5");
        // SALDO<5 matches Luis with 0 and Eva with 3, so 2 rows change.
        assertEquals(2, conn.LastAffectedRecords("clientes"));
        conn.ExecuteSqlString("DELETE FROM clientes WHERE NOMBRE='Luis'");

        assertEquals(list("Ana|10.5", "Eva|1"), rows("SELECT NOMBRE, SALDO FROM clientes ORDER BY ID"));
        // Each statement is queued per row and rewritten to address that row by ROWID. The insert
        // gains the ROWID column and value, the update becomes one entry per row in ID order (R-2,
        // then Eva), and the delete adds one more. SESSIONID is null in every finished entry.
        assertEquals(list(
                "1|" + rowId + "|INSERT INTO clientes (NOMBRE,SALDO,ROWID) VALUES ('Eva',3,'" + rowId + "')|null|99999",
                "3|R-2|UPDATE clientes SET SALDO=1 WHERE ROWID='R-2'|null|99999",
                "3|" + rowId + "|UPDATE clientes SET SALDO=1 WHERE ROWID='" + rowId + "'|null|99999",
                "2|R-2|DELETE FROM clientes WHERE ROWID='R-2'|null|99999"),
                rows("SELECT OPER, ROWID, SQL, SESSIONID, MID FROM master_replica_queue ORDER BY ID"));
        String operId = rows("SELECT OPERID FROM master_replica_queue WHERE OPER=1").get(0);
        // The insert's OPERID starts with its row's ROWID and a dash and has 50 characters.
        assertTrue(operId, operId.startsWith(rowId + "-") && operId.length() == 50);
    }

    @Test
    public void rejectedWritesLeaveNoQueueRow() throws Exception {
        try {
            // A sentence with no SET part is refused with a ReplicationException by the connection
            // itself.
            conn.ExecuteSqlString("UPDATE clientes");
            fail("unparsable sentence ran");
        } catch (ReplicationException expected) {
        }
        try {
            // queued first, then refused by SQLite: the queued operation is taken back
            conn.ExecuteSqlString("UPDATE clientes SET NOPE=1 WHERE ID=1");
            fail("sentence on a missing column ran");
        } catch (Exception expected) {
        }
        // Neither attempt left a queue entry or changed a row.
        assertEquals(list("0"), rows("SELECT COUNT(*) FROM master_replica_queue"));
        assertEquals(list("Ana|10.5", "Luis|0"), rows("SELECT NOMBRE, SALDO FROM clientes ORDER BY ID"));
    }

    @Test
    public void aWriteWhoseQueuedOperationCannotBeClosedFails() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The trigger aborts every UPDATE of the queue table while inserts into it still work, so
        // only closing the queued entry fails.
        db.execSQL("CREATE TRIGGER queue_full BEFORE UPDATE ON master_replica_queue BEGIN SELECT RAISE(ABORT, 'queue full'); END");
        db.close();
        try {
            conn.ExecuteSqlString("UPDATE clientes SET SALDO=1 WHERE ID=1");
            fail("a write whose queued operation stayed unfinished was reported as done");
        } catch (Exception expected) {
        }
    }

    @Test
    public void pendingOperationsSurviveARestartUnfinishedOnesDoNot() throws Exception {
        // This delete completes normally, so its entry's SESSIONID is null.
        conn.ExecuteSqlString("DELETE FROM clientes WHERE ID=2");
        // an operation queued by a session that never ended: its SESSIONID is still set
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO master_replica_queue (ROWID, OPER, SESSIONID, SQL) VALUES (?, ?, ?, ?)",
                new Object[]{"R-1", 2, 4, "DELETE FROM clientes WHERE ROWID='R-1'"});
        db.close();

        // A second Initialize on the same app reopens the database. The injected entry with
        // SESSIONID 4 is gone, and the finished delete of R-2 stays.
        assertTrue(app.Initialize());
        conn = (XoneDbConnectionData) app.GetConnection();
        assertEquals(list("2|R-2|null"), rows("SELECT OPER, ROWID, SESSIONID FROM master_replica_queue"));
    }

    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = conn.CreateRecordset(sql);
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getColumnCount(); i++) {
                // A null column value is appended as the text null, which is why the expected rows
                // contain |null|.
                row.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        rs.close();
        return rows;
    }

    /**
     * Builds a list from the arguments so it can be compared with rows() by List.equals, element
     * by element.
     */
    private static List<String> list(String... values) {
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            list.add(value);
        }
        return list;
    }
}
