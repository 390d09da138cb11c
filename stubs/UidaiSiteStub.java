/*
 * Builds the XML from the resident properties keyed poi. or poa., in sorted key order with the
 * prefix cut off, and makes it the only entry of an AES zip whose password is the share code; the
 * reference id, the entry name and the download name share one millisecond timestamp.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the UIDAI resident site, not the real one. POST /offline-kyc with the OTP form
 * (task=valOtp, zipcode, totp) answers with the offline e-KYC zip of the resident in
 * stubs/resident.properties, encrypted with the share code. The OTP's SMS can't be had here, so any
 * 6-digit OTP passes; a form without a 6-digit OTP or a 4-digit share code gets no zip.
 */
class UidaiSiteStub implements HttpHandler {

    private final Properties resident;

    UidaiSiteStub(Properties resident) {
        this.resident = resident;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = parseForm(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
        String otp = form.getOrDefault("totp", "");
        String shareCode = form.getOrDefault("zipcode", "");
        if (!"valOtp".equals(form.get("task")) || !otp.matches("\\d{6}") || !shareCode.matches("\\d{4}")) {
            String page = "<div class=\"alert-message\">Please enter a valid OTP and a 4 digit share code</div>";
            StubServer.send(exchange, 400, "text/html", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        String uid = resident.getProperty("uid");
        byte[] zip;
        try {
            zip = encryptedZip("offlineaadhaar" + stamp + ".xml", ekycXml(uid.substring(uid.length() - 4) + stamp), shareCode);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=offlineaadhaar" + stamp + ".zip");
        StubServer.send(exchange, 200, "application/zip", zip);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * OfflinePaperlessKyc / UidData with the resident's Poi and Poa attributes.
     */
    private byte[] ekycXml(String referenceId) throws Exception {
        // Unlike the offline e-KYC XML that UIDAI issues, this document carries no digital
        // signature and no photo, only Poi and Poa attributes.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element kyc = doc.createElement("OfflinePaperlessKyc");
        kyc.setAttribute("referenceId", referenceId);
        Element uidData = doc.createElement("UidData");
        Element poi = doc.createElement("Poi");
        Element poa = doc.createElement("Poa");
        for (String key : new TreeSet<>(resident.stringPropertyNames())) {
            if (key.startsWith("poi.")) {
                poi.setAttribute(key.substring(4), resident.getProperty(key));
            } else if (key.startsWith("poa.")) {
                poa.setAttribute(key.substring(4), resident.getProperty(key));
            }
        }
        uidData.appendChild(poi);
        uidData.appendChild(poa);
        kyc.appendChild(uidData);
        doc.appendChild(kyc);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(xml));
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] encryptedZip(String entryName, byte[] content, String password) throws IOException {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entryName);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, password.toCharArray())) {
            zip.putNextEntry(parameters);
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
