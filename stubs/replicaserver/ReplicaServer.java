package replicaserver;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.LangModule;
import com.pelvera.replicator.batch.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the replica server: a small local one on 127.0.0.1 that speaks the replicator's
 * protocol (RplCommand messages framed by AppDescriptor.transferData, blocks of BatchOperations).
 * It opens sessions for licence numbers (logon), keeps the operations that devices upload,
 * hands them to the other devices in download blocks (and a row's history when asked), keeps
 * error reports and inventories, takes files in blocks (checking each block's CRC) and serves
 * the files it holds over HTTP at /files/NAME. Run alone: ReplicaServer PORT HTTPPORT FILESDIR.
 */
public class ReplicaServer implements Closeable {
    private static final int BLOCK_OPERATIONS = 50;

    /** An operation as the server keeps it. */
    private static final class Operation {
        int serverId;
        String license, operId, timestamp, sql;
        Map<String, String> mappings;
        SqlParser parser;
    }

    /** A device (licence number): how far it has downloaded, and the history waiting for it. */
    private static final class Device {
        final String license;
        int confirmed, sent;
        final List<Operation> history = new ArrayList<>();
        int historyPriority;

        Device(String license) {
            this.license = license;
        }
    }

    private static final class Upload {
        final String name;
        final int blocks;
        final Map<Integer, byte[]> received = new HashMap<>();

        Upload(String name, int blocks) {
            this.name = name;
            this.blocks = blocks;
        }
    }

    private final File filesDir;
    private final ServerSocket serverSocket;
    private final HttpServer httpServer;
    private final SecureRandom random = new SecureRandom();
    private final List<Operation> operations = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> sessions = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<String> errors = new ArrayList<>();
    private final Map<String, Map<String, String>> inventories = new HashMap<>();

    public ReplicaServer(int port, int httpPort, File filesDir) throws IOException {
        this.filesDir = filesDir;
        filesDir.mkdirs();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        serverSocket = new ServerSocket(port, 50, loopback);
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/files/", exchange -> {
            File file = new File(filesDir, new File(exchange.getRequestURI().getPath()).getName());
            byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
            if (data != null)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            exchange.close();
        });
        httpServer.start();
        Thread acceptor = new Thread(this::accept, "ReplicaServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        new ReplicaServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("Replica server on 127.0.0.1:" + args[0] + ", files on http://127.0.0.1:" + args[1] + "/files/");
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public synchronized List<String> getErrors() {
        return new ArrayList<>(errors);
    }

    public synchronized Map<String, String> getInventory(String license) {
        return inventories.get(license);
    }

    @Override
    public void close() throws IOException {
        httpServer.stop(0);
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(request);
                byte[] reply = handle(RplCommand.read(request)).prepareBuffer(null);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(Integer.reverseBytes(reply.length));
                out.write(reply);
                out.flush();
            } catch (java.io.EOFException e) {
                // a connection test: opened and closed without a message
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private static RplCommand reply(int status, String result) {
        RplCommand reply = new RplCommand();
        reply.setRetStatus(status);
        reply.setStringResult(result);
        return reply;
    }

    synchronized RplCommand handle(RplCommand cmd) throws IOException {
        if (cmd.getCommand() == AppDescriptor.CMD_LOGON)
            return logon(cmd.getParam("lic"));
        Device device = sessions.get(new String(cmd.getSID(), "ISO-8859-1"));
        if (device == null)
            return reply(233, "No such session");
        switch (cmd.getCommand()) {
            case 2:
                errors.add(cmd.getParam("err") + (cmd.getParam("sql") == null ? "" : ": " + cmd.getParam("sql")));
                return reply(0, "");
            case 42:
                inventories.put(device.license, cmd.unSerializeBinParam("plist"));
                return reply(0, "");
            case 46:
                return upload(device, cmd.getBinParam("data"));
            case 30:
                device.sent = device.confirmed;
                return download(device);
            case 31:
                device.confirmed = Math.max(device.confirmed, Integer.parseInt(cmd.getParam("lid")));
                return download(device);
            case 12:
                return history(device, cmd.getParam("tbl"), cmd.getParam("rid"), Integer.parseInt(cmd.getParam("dmidpr")));
            case 15:
                return startFile(device, cmd.getParam("file"), Integer.parseInt(cmd.getParam("blocks")));
            case 16:
                return fileBlock(cmd);
            default:
                return reply(210, "Unknown command " + cmd.getCommand());
        }
    }

    /** A session for a licence number that names a machine and a database (24 characters). */
    private RplCommand logon(String license) throws IOException {
        if (license == null || license.length() < 24)
            return reply(230, "Unknown licence");
        Device device = devices.computeIfAbsent(license, Device::new);
        byte[] sid = new byte[16];
        random.nextBytes(sid);
        sid[0] |= 1;
        sessions.put(new String(sid, "ISO-8859-1"), device);
        RplCommand reply = reply(0, "");
        reply.setBinParam("sid", sid);
        return reply;
    }

    /** Keeps a block of operations whole, or refuses it whole when one of them does not parse. */
    private RplCommand upload(Device device, byte[] data) throws IOException {
        BatchOperations batch = new BatchOperations(2, "ROWID", new LangModule(), null);
        batch.Read(new LittleEndianDataInputStream(new ByteArrayInputStream(data)));
        List<Operation> received = new ArrayList<>();
        String lastOperId = null;
        for (SqlData next; (next = batch.GetNextOperation()) != null; ) {
            final SqlData op = next;
            if (op.getSqlType() < 1)
                return reply(220, "Operation rejected: " + op.getParser().GetSentence());
            lastOperId = op.getOperId();
            if (operations.stream().anyMatch(o -> o.operId.equals(op.getOperId())))
                continue;
            Operation operation = new Operation();
            operation.license = device.license;
            operation.operId = op.getOperId();
            operation.timestamp = op.getTimestamp();
            operation.sql = op.RegenerateSql();
            operation.mappings = op.getMappings();
            operation.parser = op.getParser();
            received.add(operation);
        }
        for (Operation operation : received) {
            operation.serverId = operations.size() + 1;
            operations.add(operation);
        }
        RplCommand reply = reply(0, "");
        reply.setParam("loid", lastOperId);
        return reply;
    }

    /** The next block for a device: the history it asked for, then other devices' operations. */
    private RplCommand download(Device device) {
        BatchOperations batch = new BatchOperations(2, "ROWID", new LangModule(), null);
        for (Operation operation : device.history)
            batch.AddOperation(toSqlData(operation, true, device.historyPriority));
        device.history.clear();
        for (Operation operation : operations) {
            if (batch.getHeader().getNumOpers() >= BLOCK_OPERATIONS)
                break;
            if (operation.serverId <= device.sent || operation.license.equals(device.license))
                continue;
            batch.AddOperation(toSqlData(operation, false, 0));
            device.sent = operation.serverId;
        }
        if (batch.getHeader().getNumOpers() == 0)
            return reply(202, "No operations");
        RplCommand reply = reply(0, "");
        reply.setBinParam("data", batch.Write());
        return reply;
    }

    private static SqlData toSqlData(Operation operation, boolean bHistory, int priority) {
        SqlData data = new SqlData("ROWID");
        data.ParseSqlString(operation.sql);
        data.setRecordId(operation.serverId);
        data.setOperId(operation.operId);
        data.setTimestamp(operation.timestamp);
        data.setMappings(new java.util.Hashtable<>(operation.mappings));
        data.setIsDmId(bHistory);
        data.setDmIdPr(priority);
        return data;
    }

    /** Queues every operation on a row for the device; 219 when the server has none. */
    private RplCommand history(Device device, String table, String rowId, int priority) {
        for (Operation operation : operations)
            if (operation.parser.GetTableName().equalsIgnoreCase(table) && operation.parser.GetRowId().equals(rowId))
                device.history.add(operation);
        device.historyPriority = priority;
        return device.history.isEmpty() ? reply(219, "No history for " + table + " " + rowId) : reply(0, "");
    }

    /** Starts (or resumes) a file; "lb" is the first block still missing. */
    private RplCommand startFile(Device device, String name, int blocks) {
        String id = device.license + "/" + name;
        Upload upload = uploads.get(id);
        if (upload == null || upload.blocks != blocks) {
            upload = new Upload(name, blocks);
            uploads.put(id, upload);
        }
        int firstMissing = 0;
        while (upload.received.containsKey(firstMissing))
            firstMissing++;
        RplCommand reply = reply(0, "");
        reply.setParam("id", id);
        reply.setParam("lb", String.valueOf(firstMissing));
        return reply;
    }

    private RplCommand fileBlock(RplCommand cmd) throws IOException {
        Upload upload = uploads.get(cmd.getParam("id"));
        byte[] data = cmd.getBinParam("data");
        if (upload == null)
            return reply(221, "Unknown file");
        if (data == null || !new RplCRC().getHexCrc(data).equalsIgnoreCase(cmd.getParam("crc")))
            return reply(222, "CRC error");
        upload.received.put(Integer.parseInt(cmd.getParam("block")), data);
        if (upload.received.size() == upload.blocks) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int i = 0; i < upload.blocks; i++)
                file.write(upload.received.get(i));
            Files.write(new File(filesDir, upload.name).toPath(), file.toByteArray());
            uploads.values().remove(upload);
        }
        return reply(0, "");
    }
}
