// Stand-in for the GoSocket invoicing agent (the Android app gosocket.net.androidasyncagent), which can't be had
// here: a socket server on localhost:11000 that speaks AgentJsonSocketClient's protocol and issues the documents itself.
package agent.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Protocol, as AgentJsonSocketClient has it: one connection per call; the client writes one UTF-8 JSON
 * {"action": ..., "args": ...} with no length and no terminator, then reads until the server closes. The answer is
 * {"success": true, "result": ...} or {"success": false, "errorMessage": ...}.
 * <ul>
 * <li>gendoc, args {"docType": "33", "operation": {...}}: gives the document the next folio of its type and a doc id,
 * and keeps it. Result {"docId", "folio", "status"}.</li>
 * <li>consolidate, args "docId;pdfBase64": closes the document. Result {"status", "code"}, code being the Base64
 * PNG of the PDF417 timbre.</li>
 * <li>cancel, args "docId": voids a document not yet consolidated. Result: the status, as a JSON string.</li>
 * </ul>
 * Port: constructor argument, else system property agent.port, else 11000. Documents and folio counters live in
 * memory and, when a store file is given (argument or system property agent.store), in that JSON file.
 * Run: {@code java agent.server.AgentStandInServer [port [storeFile]]}.
 */
public class AgentStandInServer {

    public static final int DEFAULT_PORT = 11000;
    public static final String GENERATED = "Generado";
    public static final String CONSOLIDATED = "Consolidado";
    public static final String CANCELLED = "Anulado";

    private static final Gson gson = new Gson();

    private final int port;
    private final File storeFile;
    private State state = new State();
    private ServerSocket serverSocket;
    private Thread thread;

    public AgentStandInServer() {
        this(Integer.getInteger("agent.port", DEFAULT_PORT),
                System.getProperty("agent.store") == null ? null : new File(System.getProperty("agent.store")));
    }

    public AgentStandInServer(int port) {
        this(port, null);
    }

    /** storeFile may be null (memory only); an existing one is loaded. */
    public AgentStandInServer(int port, File storeFile) {
        this.port = port;
        this.storeFile = storeFile;
        if (storeFile != null && storeFile.exists()) {
            try (Reader reader = Files.newBufferedReader(storeFile.toPath(), StandardCharsets.UTF_8)) {
                state = gson.fromJson(reader, State.class);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + storeFile, e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        AgentStandInServer server = args.length == 0 ? new AgentStandInServer()
                : new AgentStandInServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        server.start();
        System.out.println("Invoicing agent stand-in listening on localhost:" + server.getPort());
        server.thread.join();
    }

    /** Binds the port, then serves on a background thread. */
    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "agent-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws InterruptedException {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        thread.join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(60000);
                answer(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        JsonObject response = new JsonObject();
        try {
            // The request has no terminator: parse exactly one JSON value, the client's write ends there.
            JsonReader reader = new JsonReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            JsonElement request = JsonParser.parseReader(reader);
            response.add("result", execute(request.getAsJsonObject()));
            response.addProperty("success", true);
        } catch (AgentException | RuntimeException e) {
            response.addProperty("success", false);
            response.addProperty("errorMessage", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        OutputStream out = socket.getOutputStream();
        out.write(response.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private JsonElement execute(JsonObject request) throws AgentException {
        String action = text(request, "action");
        JsonElement args = request.get("args");
        if (args == null || args.isJsonNull())
            throw new AgentException("Faltan los argumentos de " + action);
        switch (action) {
            case "gendoc":
                return gendoc(args.getAsJsonObject());
            case "consolidate":
                return consolidate(args.getAsString());
            case "cancel":
                return cancel(args.getAsString());
            default:
                throw new AgentException("Acción desconocida: " + action);
        }
    }

    private synchronized JsonElement gendoc(JsonObject args) throws AgentException {
        String docType = text(args, "docType");
        if (docType.isEmpty())
            throw new AgentException("Falta el tipo de documento (docType)");
        JsonObject operation = object(args, "operation");
        if (operation == null)
            throw new AgentException("Falta el documento (operation)");
        JsonObject receptor = object(operation, "Receptor");
        if (receptor == null || text(receptor, "RUTRecep").isEmpty() || text(receptor, "RznSocRecep").isEmpty())
            throw new AgentException("Falta el receptor (RUTRecep, RznSocRecep)");
        JsonArray detalle = operation.has("Detalle") ? operation.getAsJsonArray("Detalle") : null;
        if (detalle == null || detalle.size() == 0)
            throw new AgentException("El documento no tiene detalle");

        Document doc = new Document();
        doc.docId = UUID.randomUUID().toString();
        doc.docType = docType;
        doc.folio = state.folios.merge(docType, 1L, Long::sum);
        doc.issued = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        doc.status = GENERATED;
        doc.operation = operation;
        state.documents.put(doc.docId, doc);
        save();

        JsonObject result = new JsonObject();
        result.addProperty("docId", doc.docId);
        result.addProperty("folio", doc.folio);
        result.addProperty("status", doc.status);
        return result;
    }

    private synchronized JsonElement consolidate(String args) throws AgentException {
        int split = args.indexOf(';');
        if (split < 0)
            throw new AgentException("Se esperaba docId;pdf");
        Document doc = find(args.substring(0, split));
        if (CANCELLED.equals(doc.status))
            throw new AgentException("Documento anulado: " + doc.docId);
        doc.status = CONSOLIDATED;
        doc.pdf = args.substring(split + 1);
        save();

        JsonObject result = new JsonObject();
        result.addProperty("status", doc.status);
        result.addProperty("code", timbre(doc));
        return result;
    }

    private synchronized JsonElement cancel(String docId) throws AgentException {
        Document doc = find(docId);
        if (!GENERATED.equals(doc.status))
            throw new AgentException("No se puede anular un documento " + doc.status.toLowerCase() + ": " + doc.docId);
        doc.status = CANCELLED;
        save();
        return new JsonPrimitive(doc.status);
    }

    private Document find(String docId) throws AgentException {
        Document doc = state.documents.get(docId.trim().toLowerCase());
        if (doc == null)
            throw new AgentException("Documento no existe: " + docId);
        return doc;
    }

    /** Base64 PNG of a PDF417 holding the timbre's DD data (type, folio, date, receiver, total, first item). */
    private static String timbre(Document doc) throws AgentException {
        JsonObject receptor = object(doc.operation, "Receptor");
        JsonObject totales = object(doc.operation, "Totales");
        JsonObject item = doc.operation.getAsJsonArray("Detalle").get(0).getAsJsonObject();
        String dd = "<TED version=\"1.0\"><DD><TD>" + doc.docType + "</TD><F>" + doc.folio + "</F><FE>" + doc.issued
                + "</FE><RR>" + text(receptor, "RUTRecep") + "</RR><RSR>" + xml(text(receptor, "RznSocRecep"))
                + "</RSR><MNT>" + (totales == null ? "0" : text(totales, "MntTotal")) + "</MNT><IT1>"
                + xml(text(item, "NmbItem")) + "</IT1></DD></TED>";
        try {
            BitMatrix matrix = new PDF417Writer().encode(dd, BarcodeFormat.PDF_417, 400, 160);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException | IOException e) {
            throw new AgentException("No se pudo generar el timbre: " + e.getMessage());
        }
    }

    private void save() {
        if (storeFile == null)
            return;
        try (Writer writer = Files.newBufferedWriter(storeFile.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(state, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The member's text, "" when absent or null. */
    private static String text(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static JsonObject object(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static class AgentException extends Exception {
        AgentException(String message) {
            super(message);
        }
    }

    /** What the agent keeps: the last folio per document type and the documents by id. */
    private static class State {
        Map<String, Long> folios = new HashMap<>();
        Map<String, Document> documents = new LinkedHashMap<>();
    }

    private static class Document {
        String docId;
        String docType;
        long folio;
        String issued;
        String status;
        String pdf;
        JsonObject operation;
    }
}
