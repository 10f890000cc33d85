/*
 * Stand-in for the app's backend server (every URL in tools.Constants), for runs and tests on
 * this machine. Built on okhttp's mockwebserver, listening on 127.0.0.1. Each answer is computed
 * from the request and the server's own state: page-package versions and zips from a folder of
 * packages, device info (phone, ip = this server's host:port, time), the /wst websocket push
 * channel, acknowledgements, push-id registration, log and file uploads (stored, answered with
 * where they went), printer tokens (base64 ESC/POS of a receipt made from the order asked for),
 * print-end reports, the voice switch, and the page's own files from a web-root folder.
 */
package com.pelvelio.zingmsg.server;

import com.alibaba.fastjson.JSON;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;
import com.pelvelio.zingmsg.tools.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StubServer {

    /** What a log or file upload carried: form fields, the stored file (or null), a text body (or null). */
    public static final class Upload {
        public final String path;
        public final Map<String, String> fields;
        public final File file;
        public final String body;

        Upload(String path, Map<String, String> fields, File file, String body) {
            this.path = path;
            this.fields = fields;
            this.file = file;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + fields + (file != null ? " file=" + file : "") + (body != null ? " body=" + body : "");
        }
    }

    /** The keep-alive text the app sends on the websocket (AlertService.APP_AL_CHECK); echoed back. */
    static final String KEEP_ALIVE = "ZINGMH_MSG_AL_CHECK:";
    static final Pattern FULL_PKG = Pattern.compile("app\\.(.+)_(\\d+)\\.zip");
    static final Pattern DIFF_PKG = Pattern.compile("discrepancy\\.(.+)\\.zip");

    private static StubServer shared;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Function<Req, MockResponse>> routes = new HashMap<>();
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();
    private final String uuid = UUID.randomUUID().toString().replace("-", "");
    private final File uploadDir;
    private final AtomicInteger fileSeq = new AtomicInteger();

    private volatile File pagesDir = dirProperty("zingmsg.pages");
    private volatile File webRoot = dirProperty("zingmsg.webroot");
    private volatile boolean voice = true;
    private volatile String phone = "13800000001";

    private final List<String> acks = new CopyOnWriteArrayList<>();
    private final List<String> pushIds = new CopyOnWriteArrayList<>();
    private final List<Upload> logUploads = new CopyOnWriteArrayList<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> printEnds = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<RecordedRequest> recorded = new CopyOnWriteArrayList<>();

    /**
     * One server per class loader (per JVM, unless Robolectric loads the tests in more than one
     * sandbox: each then gets its own server). Sets zingmsg.domain to it unless something other
     * than a stub server set it. Call before tools.Constants loads.
     */
    public static synchronized StubServer shared() {
        if (shared == null) {
            try {
                shared = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return shared;
    }

    private StubServer() throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        uploadDir = Files.createTempDirectory("zingmsg-uploads").toFile();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception e) {
                    return json(500, ret(-1, String.valueOf(e)));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String domain = System.getProperty("zingmsg.domain");
        if (domain == null || domain.equals(System.getProperty("zingmsg.stubserver"))) {
            System.setProperty("zingmsg.domain", baseUrl());
            System.setProperty("zingmsg.stubserver", baseUrl());
        }
        // Constants is read only now, after the domain is set; only the paths of its URLs count.
        route(Constants.LOAD_VER_URL, this::versions);
        route(Constants.LOAD_OLD_VER_URL, r -> json(200, map("androidVer", "21", "ver", newest(pageVersions(FULL_PKG)))));
        route(Constants.WX_APP_I_URL, this::deviceInfo);
        route(Constants.WX_APP_MCB_URL, this::ack);
        route(Constants.WX_APP_MCBT_URL, this::ack);
        route(Constants.WX_APP_DEV_INFO_URL, this::pushId);
        route(Constants.CHECK_PAY_MSG_URL, r -> json(200, map("code", 1, "isAppReceiptVoice", voice)));
        route(Constants.SERV_LOG_URL, this::log);
        route(Constants.SERV_LOG_URL2, this::log);
        route(Constants.FILE_UPLOAD_URL, this::upload);
        route(Constants.FILE_UPLOAD_ENV_CHECK_URL, this::upload);
        route(Constants.WX_UPLOAD_TEST_URL, this::upload);
        route(Constants.PRINTER_INFO_URL, this::printToken);
        route(Constants.PRINTER_END_URL, r -> {
            printEnds.add(r.params);
            return json(200, ret(1, "ok"));
        });
    }

    public String baseUrl() {
        return "http://" + hostPort();
    }

    public String hostPort() {
        return "127.0.0.1:" + server.getPort();
    }

    public void setPagesDir(File dir) {
        pagesDir = dir;
    }

    public void setWebRoot(File dir) {
        webRoot = dir;
    }

    public void setVoice(boolean on) {
        voice = on;
    }

    public String phone() {
        return phone;
    }

    /** The account phone that WX_APP_I_URL answers, and so the websocket channel the app opens. */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public File uploadDir() {
        return uploadDir;
    }

    public List<String> acks() {
        return acks;
    }

    public List<String> pushIds() {
        return pushIds;
    }

    public List<Upload> logUploads() {
        return logUploads;
    }

    public List<Upload> uploads() {
        return uploads;
    }

    public List<Map<String, String>> printEnds() {
        return printEnds;
    }

    /** Path and query of every request, newest last. */
    public List<String> requests() {
        return requests;
    }

    /** Every request with its headers and body, newest last. */
    public List<RecordedRequest> recorded() {
        return recorded;
    }

    // ---------------------------------------------------------------- websocket push channel

    /** Sends a text frame to every websocket open on /wst?channels=channel; answers how many got it. */
    public int pushAlert(String channel, String json) {
        int sent = 0;
        for (WebSocket ws : socketsOf(channel)) {
            if (ws.send(json)) {
                sent++;
            }
        }
        return sent;
    }

    /** Pushes an alert string (what ZUtil.parseAlertStr reads) wrapped as {@link #alertFrame}. */
    public int pushAlertMsg(String channel, String alertMsg) {
        return pushAlert(channel, alertFrame(channel, alertMsg));
    }

    /**
     * The frame AlertService.parseMsg reads: {"text": "<hex-coded JSON with nf, nt, msg>"}; the
     * text is coded as JSONU.hex2Str decodes it ("2_3" before the hex of each char).
     */
    public static String alertFrame(String channel, String alertMsg) {
        String inner = JSON.toJSONString(map("nf", "server", "nt", channel, "msg", alertMsg));
        StringBuilder text = new StringBuilder();
        for (char c : inner.toCharArray()) {
            text.append("2_3").append(Integer.toHexString(c));
        }
        return JSON.toJSONString(map("text", text.toString()));
    }

    /** Waits until a websocket is open on the channel. */
    public boolean awaitChannel(String channel, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (sockets) {
            while (socketsOf(channel).isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                sockets.wait(left);
            }
        }
        return true;
    }

    private List<WebSocket> socketsOf(String channel) {
        synchronized (sockets) {
            return new ArrayList<>(sockets.getOrDefault(channel, new ArrayList<>()));
        }
    }

    private MockResponse socket(String channel) {
        if (channel == null || channel.isEmpty()) {
            return json(400, ret(-1, "no channel"));
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (sockets) {
                    sockets.computeIfAbsent(channel, k -> new ArrayList<>()).add(ws);
                    sockets.notifyAll();
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (text.startsWith(KEEP_ALIVE)) {
                    ws.send(text);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, reason);
                drop(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                drop(ws);
            }

            private void drop(WebSocket ws) {
                synchronized (sockets) {
                    sockets.getOrDefault(channel, new ArrayList<>()).remove(ws);
                }
            }
        });
    }

    // ---------------------------------------------------------------- dispatch

    /** A request: path, query + form fields, file parts (name -> [filename, bytes]), raw body. */
    static final class Req {
        String path;
        String file;
        String text;
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Object[]> files = new ArrayList<>();
        byte[] body;
    }

    private void route(String url, Function<Req, MockResponse> handler) {
        routes.put(HttpUrl.get(url).encodedPath(), handler);
    }

    private MockResponse answer(RecordedRequest request) throws IOException {
        requests.add(request.getPath());
        recorded.add(request);
        HttpUrl url = request.getRequestUrl();
        Req r = new Req();
        r.path = url.encodedPath();
        r.file = String.join("/", url.pathSegments());
        for (String name : url.queryParameterNames()) {
            r.params.put(name, url.queryParameter(name));
        }
        r.body = request.getBody().clone().readByteArray();
        String type = String.valueOf(request.getHeader("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) {
            parseMultipart(r, boundary.group(1));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } else if (r.body.length > 0) {
            r.text = new String(r.body, StandardCharsets.UTF_8);
        }
        Function<Req, MockResponse> handler = routes.get(r.path);
        if (handler != null) {
            return handler.apply(r);
        }
        if ("/wst".equals(r.path)) {
            return socket(r.params.get("channels"));
        }
        for (String dir : new String[]{Constants.PAGE_UPDATE_URL, Constants.CROSS_URL, baseUrl() + "/upfiles/"}) {
            String prefix = HttpUrl.get(dir).encodedPath();
            if (r.path.startsWith(prefix)) {
                return file(dir.endsWith("/upfiles/") ? uploadDir : pagesDir, r.file.substring(prefix.length() - 1));
            }
        }
        return file(webRoot, r.file);
    }

    /** A minimal multipart/form-data reader: fields go to params, parts with a filename to files. */
    static void parseMultipart(Req r, String boundary) {
        String s = new String(r.body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = pos + delim.length() + 2;
            int next = s.indexOf("\r\n" + delim, start);
            int headEnd = s.indexOf("\r\n\r\n", start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(s.substring(start, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(r.body, headEnd + 4, next);
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            if (filename != null) {
                r.files.add(new Object[]{name, filename, content});
            } else if (name != null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- page packages

    /** LOAD_VER_URL: packages newer than `ver`; full packages (app.<ver>_<order>.zip) when asked, else discrepancies. */
    private MockResponse versions(Req r) {
        String asked = r.params.getOrDefault("ver", "");
        Map<String, Object> out = map("uuid", uuid);
        Map<String, List<File>> full = pageVersions(FULL_PKG);
        String newestFull = newest(full);
        if ("true".equals(r.params.get("isDownloadFull")) && newestFull != null && compareVer(newestFull, asked) > 0) {
            TreeSet<Integer> orders = new TreeSet<>();
            for (File f : full.get(newestFull)) {
                Matcher m = FULL_PKG.matcher(f.getName());
                m.matches();
                orders.add(Integer.parseInt(m.group(2)));
            }
            StringBuilder priority = new StringBuilder();
            for (Integer o : orders) {
                priority.append(priority.length() > 0 ? "_" : "").append(o);
            }
            out.put("pkgType", "full");
            out.put("verList", List.of(map("version", newestFull, "date", date(full.get(newestFull)), "app_priority", priority.toString())));
        } else {
            // Newest first: the app applies the list from its end, so the oldest goes on first.
            List<Map<String, Object>> list = new ArrayList<>();
            Map<String, List<File>> diffs = pageVersions(DIFF_PKG);
            diffs.keySet().stream().filter(v -> compareVer(v, asked) > 0).sorted((a, b) -> compareVer(b, a))
                    .forEach(v -> list.add(map("version", v, "date", date(diffs.get(v)))));
            out.put("pkgType", "discrepancy");
            out.put("verList", list);
        }
        return json(200, out);
    }

    /** Version -> its package files in the pages folder, for one name pattern. */
    private Map<String, List<File>> pageVersions(Pattern pattern) {
        Map<String, List<File>> out = new TreeMap<>();
        File[] files = pagesDir != null ? pagesDir.listFiles() : null;
        for (File f : files != null ? files : new File[0]) {
            Matcher m = pattern.matcher(f.getName());
            if (f.isFile() && m.matches()) {
                out.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(f);
            }
        }
        return out;
    }

    private static String newest(Map<String, List<File>> versions) {
        return versions.keySet().stream().max(StubServer::compareVer).orElse(null);
    }

    private static String date(List<File> files) {
        long t = files.stream().mapToLong(File::lastModified).max().orElse(0);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    /** Compares versions number by number ("1.10" > "1.9"); an "_<order>" suffix is ignored. */
    static int compareVer(String a, String b) {
        String[] x = a.split("_")[0].split("\\D+");
        String[] y = b.split("_")[0].split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long xi = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long yi = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (xi != yi) {
                return Long.compare(xi, yi);
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- alert service

    /** WX_APP_I_URL: `msg` must be a base64 Struct; answers the account phone, this server's host:port and its time. */
    private MockResponse deviceInfo(Req r) {
        if (decodePb(r.params.get("msg")) == null) {
            return json(400, ret(-1, "bad msg"));
        }
        return json(200, map("phone", phone, "ip", hostPort(), "time", String.valueOf(System.currentTimeMillis())));
    }

    /** WX_APP_MCB_URL / WX_APP_MCBT_URL: JSON body {"msg": base64 Struct of t, c, aid}; records aid. */
    private MockResponse ack(Req r) {
        Map<String, String> msg = r.text != null ? decodePb(JSON.parseObject(r.text).getString("msg")) : null;
        if (msg == null || msg.get("aid") == null) {
            return json(200, ret(-1, "no aid"));
        }
        acks.add(msg.get("aid"));
        return json(200, ret(1, "ok"));
    }

    /** WX_APP_DEV_INFO_URL: form field msg = base64 Struct of rt, pt; records pt. */
    private MockResponse pushId(Req r) {
        Map<String, String> msg = decodePb(r.params.get("msg"));
        if (msg == null || msg.get("pt") == null) {
            return json(200, ret(-1, "no pt"));
        }
        pushIds.add(msg.get("pt"));
        return json(200, ret(1, "ok"));
    }

    // ---------------------------------------------------------------- logs and files

    private MockResponse log(Req r) {
        if (r.files.isEmpty()) {
            logUploads.add(new Upload(r.path, r.params, null, r.text));
            return json(200, ret(1, "ok"));
        }
        List<Map<String, Object>> stored = store(r, logUploads);
        return json(200, map("code", 1, "errMsg", "ok", "data", stored.get(0)));
    }

    /** FILE_UPLOAD_URL etc.: stores the file parts; answers where the (first) file went. */
    private MockResponse upload(Req r) {
        if (r.files.isEmpty()) {
            return json(200, map("code", -1, "retcode", -1, "errMsg", "no file"));
        }
        List<Map<String, Object>> stored = store(r, uploads);
        return json(200, map("code", 1, "retcode", 1, "errMsg", "ok", "data", stored.get(0)));
    }

    private List<Map<String, Object>> store(Req r, List<Upload> into) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] part : r.files) {
            String original = new File((String) part[1]).getName();
            String name = fileSeq.incrementAndGet() + "_" + original.replaceAll("[^\\w.\\-]", "_");
            File file = new File(uploadDir, name);
            byte[] bytes = (byte[]) part[2];
            try {
                Files.write(file.toPath(), bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            into.add(new Upload(r.path, r.params, file, null));
            out.add(map("url", baseUrl() + "/upfiles/" + name, "path", file.getAbsolutePath(),
                    "fileName", original, "size", String.valueOf(bytes.length)));
        }
        return out;
    }

    // ---------------------------------------------------------------- printer

    /** PRINTER_INFO_URL: token = base64 ESC/POS receipt of the order (tarType, tarId, fields of pb). */
    private MockResponse printToken(Req r) {
        String tarId = r.params.get("tarId");
        if (tarId == null || tarId.isEmpty()) {
            return json(200, map("code", "-1", "errMsg", "no tarId"));
        }
        Map<String, String> order = decodePb(r.params.get("pb"));
        byte[] receipt = receipt(r.params.getOrDefault("tarType", ""), tarId, order != null ? order : new TreeMap<>());
        return json(200, map("code", "1", "tarId", tarId, "token", Base64.getEncoder().encodeToString(receipt)));
    }

    static byte[] receipt(String tarType, String tarId, Map<String, String> fields) {
        Charset gbk = Charset.forName("GBK");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ init; ESC a 1 centre; ESC E 1 bold; GS ! 0x11 double size
        out.writeBytes(new byte[]{0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11});
        out.writeBytes((tarType + " " + tarId + "\n").getBytes(gbk));
        // normal size, bold off, left
        out.writeBytes(new byte[]{0x1D, 0x21, 0, 0x1B, 0x45, 0, 0x1B, 0x61, 0});
        out.writeBytes("--------------------------------\n".getBytes(gbk));
        for (Map.Entry<String, String> e : fields.entrySet()) {
            out.writeBytes((e.getKey() + ": " + e.getValue() + "\n").getBytes(gbk));
        }
        // ESC d 3 feed three lines; GS V 66 0 feed and cut
        out.writeBytes(new byte[]{0x1B, 0x64, 3, 0x1D, 0x56, 66, 0});
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    /** base64 protobuf Struct (as JSONU.json2pb makes it) -> sorted field map; null when it is not one. */
    static Map<String, String> decodePb(String b64) {
        if (b64 == null || b64.isEmpty()) {
            return null;
        }
        try {
            Struct struct = Struct.parseFrom(Base64.getMimeDecoder().decode(b64.replace(' ', '+')));
            Map<String, String> out = new TreeMap<>();
            for (Map.Entry<String, Value> e : struct.getFieldsMap().entrySet()) {
                Value v = e.getValue();
                double d = v.getNumberValue();
                out.put(e.getKey(), v.getKindCase() == Value.KindCase.STRING_VALUE ? v.getStringValue()
                        : v.getKindCase() == Value.KindCase.NUMBER_VALUE && d == Math.rint(d) ? String.valueOf((long) d)
                        : JsonFormat.printer().omittingInsignificantWhitespace().print(v));
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private MockResponse file(File root, String relative) {
        try {
            File f = root != null ? new File(root, relative).getCanonicalFile() : null;
            if (f == null || !f.isFile() || !f.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                return json(404, ret(-1, "not found"));
            }
            String type = Files.probeContentType(f.toPath());
            return new MockResponse().setHeader("Content-Type", type != null ? type : "application/octet-stream")
                    .setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
        } catch (IOException e) {
            return json(500, ret(-1, String.valueOf(e)));
        }
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSON.toJSONString(body));
    }

    /** RetInfo JSON (exception.RetInfo reads only code and errMsg here). */
    private static Map<String, Object> ret(int code, String errMsg) {
        return map("code", code, "errMsg", errMsg);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static File dirProperty(String name) {
        String dir = System.getProperty(name);
        return dir != null ? new File(dir) : null;
    }

    /**
     * Starts the server and prints its address; folders from -Dzingmsg.pages and -Dzingmsg.webroot.
     * Stdin lines: `push <channel> <json>`, `alert <channel> <alert string>`, `voice on|off`, `state`.
     */
    public static void main(String[] args) throws Exception {
        StubServer s = shared();
        System.out.println("stub server " + s.baseUrl() + " (phone " + s.phone() + ", uploads " + s.uploadDir + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w.length == 3 && "push".equals(w[0])) {
                System.out.println("sent to " + s.pushAlert(w[1], w[2]));
            } else if (w.length == 3 && "alert".equals(w[0])) {
                System.out.println("sent to " + s.pushAlertMsg(w[1], w[2]));
            } else if (w.length == 2 && "voice".equals(w[0])) {
                s.setVoice("on".equals(w[1]));
                System.out.println("voice " + s.voice);
            } else if ("state".equals(w[0])) {
                System.out.println("acks " + s.acks + "\npushIds " + s.pushIds + "\nuploads " + s.uploads
                        + "\nlogUploads " + s.logUploads.size() + "\nprintEnds " + s.printEnds + "\nrequests " + s.requests.size());
            } else if (!line.trim().isEmpty()) {
                System.out.println("? push <channel> <json> | alert <channel> <msg> | voice on|off | state");
            }
        }
        Thread.currentThread().join();
    }
}
