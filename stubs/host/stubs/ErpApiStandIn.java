// Stand-in for the company's ERP HTTP API, used for tests and local runs; it is not the real API.
// It serves the JSON arrays of a data folder (filtered, ordered and paged), keeps POSTed bodies in
// memory and serves files for arq/download. It sits on a plain ServerSocket because the app reaches
// it through the JVM proxy settings: HTTPS comes as a CONNECT tunnel, which it answers itself with
// TLS and a certificate for the API's hosts that it makes with the JDK's keytool.
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static java.nio.charset.StandardCharsets.*;

public class ErpApiStandIn {
    static final int PAGE_SIZE = 2;
    static final String[] GET_ENTITIES = {"part", "est", "est_cnf", "munic", "op_fnc", "cond_pagto", "item", "item/estq", "ct"};
    static final String[] POST_ENTITIES = {"part", "vnd"};

    private record Resp(int status, String type, byte[] body) { }

    private final File dataDir;
    private final String apiKey;
    private final Map<String, JSONArray> data = new HashMap<>();
    private final Map<String, List<JSONObject>> posted = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;
    private static SSLContext tls;

    public ErpApiStandIn(File dataDir, String apiKey) {
        this.dataDir = dataDir;
        this.apiKey = apiKey;
        for (String e : GET_ENTITIES) {
            File f = new File(dataDir, e.replace('/', '_') + ".json");
            try {
                data.put(e, f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), UTF_8)) : new JSONArray());
            } catch (IOException | JSONException ex) {
                throw new IllegalArgumentException("cannot load " + f + ": " + ex.getMessage(), ex);
            }
        }
        for (String e : POST_ENTITIES) posted.put(e, new ArrayList<>());
    }

    public int start() throws IOException { return start(0); }

    private int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> handle(s));
                } catch (IOException ignored) { /* closed by stop() */ }
            }
        });
        return server.getLocalPort();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "erp-api-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One self-signed certificate per JVM, for the hosts the app calls; the context serves the
     * tunnels and, as the client's, trusts that certificate alone. It takes the JVM's providers:
     * under Robolectric, SunJSSE's sockets fail beside Conscrypt.
     */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = new File(Files.createTempDirectory("erp-api-stand-in").toFile(), "tls.p12");
            store.deleteOnExit();
            store.getParentFile().deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "erp", "-keyalg", "EC", "-dname", "CN=api.vendor.example", "-validity", "30",
                    "-ext", "SAN=dns:api.vendor.example,dns:api.example", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "stand-in").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) { keys.load(in, "stand-in".toCharArray()); }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, "stand-in".toCharArray());
            X509Certificate certificate = (X509Certificate) keys.getCertificate("erp");
            TrustManager trustIt = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    checkServerTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (chain.length == 0 || !chain[0].equals(certificate)) throw new CertificateException("not the stand-in's certificate");
                }

                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{certificate}; }
            };
            tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), new TrustManager[]{trustIt}, null);
        }
        return tls;
    }

    /** For HttpsURLConnection.setDefaultSSLSocketFactory in the app's JVM. */
    public static SSLSocketFactory clientSocketFactory() throws Exception { return tls().getSocketFactory(); }

    public void stop() { try { if (server != null) server.close(); } catch (IOException ignored) { } }

    public JSONArray data(String entity) { return data.get(entity); }

    public List<JSONObject> posted(String entity) {
        List<JSONObject> l = posted.getOrDefault(entity, new ArrayList<>());
        synchronized (l) { return new ArrayList<>(l); }
    }

    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    private void handle(Socket s) {
        try (s) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null) return;
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            if (line.startsWith("CONNECT ")) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(s, "127.0.0.1", s.getPort(), true);
                tunnel.setUseClientMode(false);
                handle(tunnel);
                return;
            }
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            Resp r;
            if (a < 0 || b <= a) r = error(400, "bad request line");
            else {
                String method = line.substring(0, a), target = line.substring(a + 1, b);
                requests.add(method + " " + target);
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                r = authorized(headers.get("authtoken")) ? route(method, target, new String(body, UTF_8)) : error(401, "invalid AuthToken");
            }
            OutputStream out = s.getOutputStream();
            String reason = Map.of(200, "OK", 400, "Bad Request", 401, "Unauthorized", 404, "Not Found").get(r.status);
            out.write(("HTTP/1.1 " + r.status + " " + reason + "\r\nContent-Type: " + r.type + "\r\nContent-Length: "
                    + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.write(r.body);
            out.flush();
        } catch (Exception ignored) { /* connection dropped or unreadable request */ }
    }

    private boolean authorized(String token) {
        try { return token != null && new String(Base64.getDecoder().decode(token.trim()), UTF_8).equals(apiKey); }
        catch (IllegalArgumentException e) { return false; }
    }

    private Resp route(String method, String target, String body) throws IOException {
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("://") + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String path = decode(q < 0 ? target : target.substring(0, q));
        Map<String, String> params = new HashMap<>();
        if (q >= 0) for (String pair : target.substring(q + 1).split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) params.put(decode(pair.substring(0, e).replace('+', ' ')), decode(pair.substring(e + 1).replace('+', ' ')));
        }
        String entity = path.startsWith("/api/") ? path.substring(5).replaceAll("/+$", "") : "";
        try {
            if (method.equals("GET") && entity.equals("arq/download")) return download(params);
            if (method.equals("GET") && data.containsKey(entity)) return json(list(entity, params));
            if (method.equals("POST") && posted.containsKey(entity)) {
                JSONObject o = new JSONObject(body);
                List<JSONObject> l = posted.get(entity);
                synchronized (l) { l.add(o); }
                return json(new JSONObject().put("success", true));
            }
        } catch (JSONException | IllegalArgumentException e) { return error(400, e.getMessage()); }
        return error(404, "unknown entity or method: " + method + " " + path);
    }

    private JSONObject list(String entity, Map<String, String> params) throws JSONException {
        JSONArray filter = new JSONArray(params.getOrDefault("filter", "").isEmpty() ? "[]" : params.get("filter"));
        JSONArray order = new JSONArray(params.getOrDefault("order", "").isEmpty() ? "[]" : params.get("order"));
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = data.get(entity);
        synchronized (all) {
            for (int i = 0; i < all.length(); i++) if (matches(all.getJSONObject(i), filter)) rows.add(all.getJSONObject(i));
        }
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < order.length(); i++) fields.add(order.getJSONObject(i).getString("field"));
        rows.sort((x, y) -> {
            for (String f : fields) {
                boolean hx = !x.isNull(f), hy = !y.isNull(f); // isNull: absent or null; those sort first
                int c = hx && hy ? compare(x.opt(f), y.opt(f)) : Boolean.compare(hx, hy);
                if (c != 0) return c;
            }
            return 0;
        });
        JSONArray pageData = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) pageData.put(rows.get(i));
        return new JSONObject().put("current_page", page)
                .put("last_page", Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE))
                .put("total", rows.size()).put("data", pageData);
    }

    private static boolean matches(JSONObject r, JSONArray filter) throws JSONException {
        for (int i = 0; i < filter.length(); i++) {
            JSONObject f = filter.getJSONObject(i);
            String field = f.getString("field"), cond = f.getString("condition");
            if (r.isNull(field)) return false;
            int c = compare(r.opt(field), f.opt("value"));
            if (cond.equals("=")) { if (c != 0) return false; }
            else if (cond.equals(">=")) { if (c < 0) return false; }
            else throw new IllegalArgumentException("unsupported condition: " + cond);
        }
        return true;
    }

    /** Numerically when both sides parse as numbers, else as strings. */
    private static int compare(Object a, Object b) {
        String x = String.valueOf(a), y = String.valueOf(b);
        try { return new BigDecimal(x).compareTo(new BigDecimal(y)); } catch (NumberFormatException e) { return x.compareTo(y); }
    }

    private Resp download(Map<String, String> params) throws IOException {
        String id = params.getOrDefault("id_arq", ""), dir = params.getOrDefault("dir", "");
        for (String p : new String[]{id, dir})
            if (p.isEmpty() || p.contains("/") || p.contains("\\") || p.equals("..") || p.equals(".")) return error(404, "file not found");
        File f = new File(new File(new File(dataDir, "arq"), dir), id);
        if (!f.isFile()) return error(404, "file not found");
        return new Resp(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /** Percent-decodes as UTF-8; '+' stays '+'. */
    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.writeBytes(s.substring(i, i + 1).getBytes(UTF_8));
        }
        return b.toString(UTF_8);
    }

    /** One line without its CR LF: strict UTF-8, or ISO-8859-1 when the bytes are not UTF-8. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        byte[] bytes = b.toByteArray();
        int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        try { return UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, 0, n)).toString(); }
        catch (CharacterCodingException e) { return new String(bytes, 0, n, ISO_8859_1); }
    }

    private static Resp error(int status, String msg) {
        return new Resp(status, "application/json", new JSONObject(Map.of("error", String.valueOf(msg))).toString().getBytes(UTF_8));
    }

    private static Resp json(JSONObject o) { return new Resp(200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8)); }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) throw new IllegalArgumentException("usage: ErpApiStandIn dataDir apiKey [port]");
        ErpApiStandIn api = new ErpApiStandIn(new File(args[0]), args[1]);
        int port = api.start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("ERP API stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
