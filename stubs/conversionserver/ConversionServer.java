/*
 * An upload call stores the Base64-decoded Data under the first JobID, with a ready time of now
 * plus the conversion time. A status call walks every JobID in the request, skips ids it never
 * stored, and picks FAILED, RUNNING or FULL from the stored length and the clock. The FULL url
 * reuses the request's Host header, and downloads give 404 until that same ready time. Any other
 * call gets 400. send passes -1 for an empty body, which HttpServer takes as no body.
 */
package conversionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the conversion server, which can't be had here: a small HTTP server on this
 * machine's loopback address that answers the SOAP calls SoapHelper sends. It keeps each upload,
 * reports its state and serves the output at the url it reports. It converts nothing (a document
 * converter is a renderer, not rebuilt): the output is the uploaded document itself. A job is
 * RUNNING for the conversion time given, then FULL; an empty upload is FAILED; an unknown job is
 * not reported.
 */
public class ConversionServer {

    private static final Pattern JOB_ID = Pattern.compile("<JobID>([^<]*)</JobID>");
    private static final Pattern DATA = Pattern.compile("<Data>([^<]*)</Data>");

    private final HttpServer mServer;
    private final long mConversionMillis;
    private final Map<String, byte[]> mDocuments = new ConcurrentHashMap<>();
    private final Map<String, Long> mReadyAt = new ConcurrentHashMap<>();

    public ConversionServer(int port, long conversionMillis) throws IOException {
        mConversionMillis = conversionMillis;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/ConversionService", this::handleCall);
        mServer.createContext("/files/", this::handleDownload);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Arguments: the port (8085, where the app's setting points) and the conversion time in
     * milliseconds (5000).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        long conversionMillis = args.length > 1 ? Long.parseLong(args[1]) : 5000;
        new ConversionServer(port, conversionMillis).start();
        System.out.println("Conversion server stand-in listening on 127.0.0.1:" + port);
    }

    private void handleCall(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder answer = new StringBuilder();
        Matcher jobIds = JOB_ID.matcher(request);
        if (request.contains("<UploadFile>")) {
            Matcher data = DATA.matcher(request);
            boolean taken = jobIds.find() && data.find();
            if (taken) {
                mDocuments.put(jobIds.group(1), Base64.getDecoder().decode(data.group(1)));
                mReadyAt.put(jobIds.group(1), System.currentTimeMillis() + mConversionMillis);
            }
            answer.append("<UploadFileResponse><Result>").append(taken).append("</Result></UploadFileResponse>");
        } else if (request.contains("<CheckMobileStatuses>")) {
            answer.append("<CheckMobileStatusesResponse>");
            while (jobIds.find()) {
                String jobId = jobIds.group(1);
                byte[] document = mDocuments.get(jobId);
                if (document == null) {
                    continue;
                }
                String status = document.length == 0 ? "FAILED"
                        : System.currentTimeMillis() < mReadyAt.get(jobId) ? "RUNNING" : "FULL";
                answer.append("<Job><JobID>").append(jobId).append("</JobID><Status>").append(status)
                        .append("</Status><Url>");
                if (status.equals("FULL")) {
                    answer.append("http://").append(exchange.getRequestHeaders().getFirst("Host"))
                            .append("/files/").append(jobId);
                }
                answer.append("</Url></Job>");
            }
            answer.append("</CheckMobileStatusesResponse>");
        } else {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + answer + "</soap:Body></soap:Envelope>";
        send(exchange, 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        String jobId = exchange.getRequestURI().getPath().substring("/files/".length());
        byte[] document = mDocuments.get(jobId);
        if (document == null || document.length == 0 || System.currentTimeMillis() < mReadyAt.get(jobId)) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/octet-stream", document);
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
