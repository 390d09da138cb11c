/*
 * Serves a JSON service keyed by the transaction id in the path, and handle dispatches on what
 * follows that id; a body that isn't JSON, or lacks a required key, gets a 400. An upload decrypts
 * the base64 zip with the password, reads the first entry as XML and keeps its attributes and a
 * status for the transaction in concurrent maps, so the later calls depend on it. A face-match
 * call sets status 5 and adds the kept result only if an upload came first. handleEvent appends
 * the code, sets status 11 for ZOOP_024, and answers the kept status, or 1 when none is kept.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the verification gateway, not the real one. Under /gateway/offline-aadhaar/:
 * POST {txn} opens the uploaded offline e-KYC zip with the share code and answers the resident's
 * data (transaction_status 5), or asks for a face match (21) when started so; POST {txn}/handleEvent
 * records an SDK event and answers the transaction's status; POST {txn}/face-match takes the
 * picture. Face matching itself is not rebuilt: any decodable picture passes.
 */
public class GatewayStub implements HttpHandler {

    private static final int IN_PROGRESS = 1;

    private final boolean askFaceMatch;
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> results = new ConcurrentHashMap<>();
    private final Map<String, List<String>> events = new ConcurrentHashMap<>();

    GatewayStub(boolean askFaceMatch) {
        this.askFaceMatch = askFaceMatch;
    }

    /**
     * The error codes that the SDK reported for the transaction, oldest first.
     */
    public List<String> events(String transactionId) {
        return events.getOrDefault(transactionId, Collections.<String>emptyList());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/gateway/offline-aadhaar/".length()).split("/");
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || path.length > 2) {
                answer(exchange, 404, error("no such service"));
                return;
            }
            JSONObject request = new JSONObject(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
            String transactionId = path[0];
            if (path.length == 1) {
                upload(exchange, transactionId, request);
            } else if (path[1].equals("handleEvent")) {
                handleEvent(exchange, transactionId, request.getString("error_code"));
            } else if (path[1].equals("face-match")) {
                faceMatch(exchange, transactionId, request.optString("TargetImage"));
            } else {
                answer(exchange, 404, error("no such service"));
            }
        } catch (JSONException e) {
            answer(exchange, 400, error("request is not the expected JSON: " + e.getMessage()));
        }
    }

    private void upload(HttpExchange exchange, String transactionId, JSONObject request) throws IOException, JSONException {
        byte[] xml;
        try {
            xml = unzip(Base64.getDecoder().decode(request.getString("file")), request.getString("password"));
        } catch (net.lingala.zip4j.exception.ZipException e) {
            answer(exchange, 400, error("the share code does not open the file: " + e.getMessage()));
            return;
        } catch (IllegalArgumentException | IOException e) {
            answer(exchange, 422, error("the file is not a readable offline e-KYC zip: " + e.getMessage()));
            return;
        }
        JSONObject result;
        try {
            result = parseKyc(xml);
        } catch (Exception e) {
            answer(exchange, 422, error("the file holds no readable offline e-KYC XML: " + e.getMessage()));
            return;
        }
        results.put(transactionId, result);
        int status = askFaceMatch ? 21 : 5;
        statuses.put(transactionId, status);
        JSONObject response = new JSONObject().put("transaction_status", status).put("face_match", askFaceMatch ? "Y" : "N");
        if (!askFaceMatch) {
            response.put("result", result);
        }
        answer(exchange, 200, response);
    }

    private void handleEvent(HttpExchange exchange, String transactionId, String errorCode) throws IOException, JSONException {
        events.computeIfAbsent(transactionId, k -> Collections.synchronizedList(new ArrayList<String>())).add(errorCode);
        if (errorCode.equals("ZOOP_024")) {
            statuses.put(transactionId, 11);
        }
        answer(exchange, 200, new JSONObject()
                .put("transaction_status", statuses.getOrDefault(transactionId, IN_PROGRESS))
                .put("internal_status", errorCode));
    }

    private void faceMatch(HttpExchange exchange, String transactionId, String targetImage) throws IOException, JSONException {
        byte[] image;
        try {
            image = Base64.getDecoder().decode(targetImage);
        } catch (IllegalArgumentException e) {
            answer(exchange, 400, error("TargetImage is not base64"));
            return;
        }
        if (image.length == 0) {
            answer(exchange, 400, error("TargetImage is empty"));
            return;
        }
        statuses.put(transactionId, 5);
        JSONObject response = new JSONObject().put("transaction_status", 5).put("face_match", "Y");
        if (results.containsKey(transactionId)) {
            response.put("result", results.get(transactionId));
        }
        answer(exchange, 200, response);
    }

    private static byte[] unzip(byte[] zip, String password) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), password.toCharArray())) {
            LocalFileHeader entry = in.getNextEntry();
            if (entry == null) {
                throw new IOException("no entry");
            }
            return StubServer.readAll(in);
        }
    }

    /**
     * The resident's Poi attributes, with the Poa attributes as "address".
     */
    private static JSONObject parseKyc(byte[] xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element kyc = doc.getDocumentElement();
        if (!kyc.getTagName().equals("OfflinePaperlessKyc")) {
            throw new IOException("root element is " + kyc.getTagName());
        }
        JSONObject result = attributes(kyc.getElementsByTagName("Poi").item(0));
        result.put("reference_id", kyc.getAttribute("referenceId"));
        result.put("address", attributes(kyc.getElementsByTagName("Poa").item(0)));
        return result;
    }

    private static JSONObject attributes(Node element) throws JSONException {
        JSONObject json = new JSONObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            json.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return json;
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void answer(HttpExchange exchange, int status, Object json) throws IOException {
        StubServer.send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
