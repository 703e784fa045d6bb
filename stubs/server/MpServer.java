/*
 * Stand-in for the app's own servers (community/upload/like/snapshot service under /mpc, the GIF
 * service /gif/act, the cut-out service /fx/alpha, the stats collector /stats, the update check and
 * the entitlement server), which can't be had here. It listens on 127.0.0.1 only and does the work
 * simply from what the app sends; switches and version info come from a settings file it re-reads on
 * every request (stubs/server/settings.properties unless given).
 *
 * Run:  java stubs/server/MpServer.java [port] [dataDir] [settingsFile]
 * The app is pointed at it with the system property nortemex.server=http://127.0.0.1:<port>
 * (and nortemex.entitlement for the licence server, which this stand-in always refuses).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public final class MpServer {
    private final HttpServer http;
    private final File dataDir;
    private final File settingsFile;

    public MpServer(int port, File dataDir, File settingsFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.dataDir = dataDir;
        this.settingsFile = settingsFile;
        dataDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public static MpServer start(int port, File dataDir, File settingsFile) throws IOException {
        MpServer s = new MpServer(port, dataDir, settingsFile);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "target/server-data");
        File settings = new File(args.length > 2 ? args[2] : "stubs/server/settings.properties");
        MpServer s = start(port, data, settings);
        System.out.println("MpServer listening on " + s.baseUrl() + " (data " + data + ", settings " + settings + ")");
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/entitlement")) {
                send(ex, 403, "application/json", json("error", "refused"));
            } else if (path.endsWith("/api/config")) {
                send(ex, 200, "application/json", config());
            } else if (path.endsWith("/api/upload") && method.equals("POST")) {
                upload(ex);
            } else if (path.endsWith("/api/upload_status")) {
                uploadStatus(ex);
            } else if (path.endsWith("/api/like") && method.equals("POST")) {
                like(ex);
            } else if (path.endsWith("/api/update")) {
                update(ex);
            } else if (path.contains("/snap/")) {
                snapshot(ex, path.substring(path.lastIndexOf('/') + 1));
            } else if (path.endsWith("/gif/act") && method.equals("POST")) {
                gifAct(ex);
            } else if (path.endsWith("/fx/alpha") && method.equals("POST")) {
                alphaMask(ex);
            } else if (path.startsWith("/stats") && method.equals("POST")) {
                stats(ex);
            } else if (path.startsWith("/files/")) {
                File f = new File(dataDir, path.substring(1));
                if (f.isFile()) send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                else send(ex, 404, "application/json", json("error", "not_found"));
            } else {
                send(ex, 404, "application/json", json("error", "not_found"));
            }
        } catch (Throwable t) {
            send(ex, 500, "application/json", json("error", String.valueOf(t.getMessage())));
        } finally {
            ex.close();
        }
    }

    private Properties settings() throws IOException {
        Properties p = new Properties();
        if (settingsFile.isFile()) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private int intSetting(String key, int def) throws IOException {
        return Integer.parseInt(settings().getProperty(key, String.valueOf(def)).trim());
    }

    private boolean boolSetting(Properties p, String key) {
        return Boolean.parseBoolean(p.getProperty(key, "false").trim());
    }

    // ---- /mpc/api/config ----

    private byte[] config() throws IOException {
        Properties p = settings();
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"upload_enabled\":").append(boolSetting(p, "upload_enabled"));
        sb.append(",\"community_enabled\":").append(boolSetting(p, "community_enabled"));
        sb.append(",\"entitlement\":{\"free_export_per_day\":").append(p.getProperty("free_export_per_day", "3").trim())
                .append(",\"reward_per_video\":").append(p.getProperty("reward_per_video", "5").trim())
                .append(",\"daily_cap\":").append(p.getProperty("daily_cap", "12").trim()).append('}');
        sb.append(",\"ads\":{\"splash_enabled\":").append(boolSetting(p, "ads_splash_enabled"))
                .append(",\"rewarded_enabled\":").append(boolSetting(p, "ads_rewarded_enabled"))
                .append(",\"other_enabled\":").append(boolSetting(p, "ads_other_enabled")).append('}');
        sb.append('}');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- update check: version info from the settings file ----

    private void update(HttpExchange ex) throws IOException {
        Properties p = settings();
        String apk = p.getProperty("update_apk", "").trim();
        String url = apk.isEmpty() ? "" : "http://127.0.0.1:" + port() + "/files/" + apk;
        String body = "{\"version_code\":" + p.getProperty("update_version_code", "0").trim()
                + ",\"version_name\":" + quote(p.getProperty("update_version_name", "").trim())
                + ",\"notes\":" + quote(p.getProperty("update_notes", "").trim())
                + ",\"apk_url\":" + quote(url) + "}";
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- /mpc/api/upload, upload_status, like ----

    private static final String[] REVIEW_STATES = {"pending", "approved", "rejected"};

    private synchronized void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = multipart(readAll(ex.getRequestBody()), type);
        Part file = parts.get("file");
        String device = text(parts.get("device_hash"));
        String hash = text(parts.get("content_hash"));
        if (file == null || device.isEmpty() || hash.isEmpty()) {
            send(ex, 400, "application/json", reject("bad_request"));
            return;
        }
        boolean video = file.contentType.startsWith("video/") || file.filename.endsWith(".mp4");
        if (video && file.data.length > intSetting("max_video_bytes", 20 * 1024 * 1024)) {
            send(ex, 200, "application/json", reject("too_large_video"));
            return;
        }
        File dir = new File(dataDir, "uploads/" + safe(device));
        dir.mkdirs();
        long today = System.currentTimeMillis() / 86_400_000L;
        int todayCount = 0;
        File[] existing = dir.listFiles((d, n) -> n.endsWith(".state"));
        for (File f : existing == null ? new File[0] : existing) {
            if (f.lastModified() / 86_400_000L == today) todayCount++;
        }
        if (todayCount >= intSetting("uploads_per_day", 10)) {
            send(ex, 200, "application/json", reject("rate_limit"));
            return;
        }
        Files.write(new File(dir, safe(hash) + "." + (video ? "mp4" : "img")).toPath(), file.data);
        Part cover = parts.get("cover");
        if (cover != null) Files.write(new File(dir, safe(hash) + ".cover").toPath(), cover.data);
        Files.write(new File(dir, safe(hash) + ".state").toPath(),
                (REVIEW_STATES[0] + "\n" + text(parts.get("style_tag"))).getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "application/json", "{\"accepted\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** Reviews each pending upload of the device (a file that decodes as an image, or an MP4, is approved) and lists the states. */
    private synchronized void uploadStatus(HttpExchange ex) throws IOException {
        String device = query(ex, "d");
        File dir = new File(dataDir, "uploads/" + safe(device));
        StringBuilder sb = new StringBuilder("{\"items\":[");
        File[] states = dir.listFiles((d, n) -> n.endsWith(".state"));
        boolean first = true;
        for (File st : states == null ? new File[0] : states) {
            String hash = st.getName().substring(0, st.getName().length() - 6);
            String[] lines = new String(Files.readAllBytes(st.toPath()), StandardCharsets.UTF_8).split("\n", 2);
            String state = lines[0];
            if (state.equals("pending")) {
                state = reviewOk(dir, hash) ? "approved" : "rejected";
                long when = st.lastModified();
                Files.write(st.toPath(), (state + "\n" + (lines.length > 1 ? lines[1] : "")).getBytes(StandardCharsets.UTF_8));
                st.setLastModified(when);
            }
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"content_hash\":").append(quote(hash)).append(",\"status\":").append(quote(state)).append('}');
        }
        sb.append("]}");
        send(ex, 200, "application/json", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean reviewOk(File dir, String hash) throws IOException {
        File img = new File(dir, hash + ".img");
        if (img.isFile()) return ImageIO.read(img) != null;
        File mp4 = new File(dir, hash + ".mp4");
        if (!mp4.isFile() || mp4.length() < 12) return false;
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(mp4)) {
            if (in.read(head) < 12) return false;
        }
        return new String(head, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
    }

    private synchronized void like(HttpExchange ex) throws IOException {
        Map<String, Object> req = Json.object(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String id = String.valueOf(req.get("id"));
        String device = String.valueOf(req.get("device_hash"));
        File dir = new File(dataDir, "likes/" + safe(id));
        dir.mkdirs();
        File mark = new File(dir, safe(device));
        boolean liked = !mark.exists();
        if (liked) mark.createNewFile(); else mark.delete();
        String[] all = dir.list();
        int likes = all == null ? 0 : all.length;
        send(ex, 200, "application/json", ("{\"liked\":" + liked + ",\"likes\":" + likes + "}").getBytes(StandardCharsets.UTF_8));
    }

    // ---- /mpc/snap/<token>: PUT/POST stores a board snapshot, GET serves it with an ETag ----

    private void snapshot(HttpExchange ex, String token) throws IOException {
        File f = new File(dataDir, "snap/" + safe(token));
        String method = ex.getRequestMethod();
        if (method.equals("POST") || method.equals("PUT")) {
            byte[] body = readAll(ex.getRequestBody());
            if (body.length == 0) {
                send(ex, 400, "application/json", json("error", "empty"));
                return;
            }
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body);
            send(ex, 200, "application/json", ("{\"ok\":true,\"etag\":" + quote(etag(body)) + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!f.isFile()) {
            send(ex, 404, "application/json", json("error", "not_found"));
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        String tag = etag(body);
        ex.getResponseHeaders().set("ETag", tag);
        if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        send(ex, 200, "image/png", body);
    }

    // ---- /gif/act: subject image + captions -> one animated GIF per entry ----

    private void gifAct(HttpExchange ex) throws IOException {
        Map<String, Object> req;
        try {
            req = Json.object(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", json("error", "bad_json"));
            return;
        }
        Object subject = req.get("subject");
        BufferedImage img = subject == null ? null
                : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(String.valueOf(subject))));
        if (img == null) {
            send(ex, 400, "application/json", json("error", "subject_unreadable"));
            return;
        }
        Object entriesObj = req.get("entries");
        List<?> entries = entriesObj instanceof List ? (List<?>) entriesObj : new ArrayList<>();
        if (entries.isEmpty()) {
            send(ex, 400, "application/json", json("error", "no_entries"));
            return;
        }
        String mode = req.get("mode") == null ? "stickers" : String.valueOf(req.get("mode"));
        img = fit(img, 240);
        if (mode.equals("card")) {
            // A card shows the two pictures side by side with the title over them.
            Object second = req.get("subject2");
            BufferedImage img2 = second == null ? null
                    : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(String.valueOf(second))));
            if (img2 != null) img = sideBySide(img, fit(img2, 240));
            List<String> texts = new ArrayList<>();
            for (Object e : entries) texts.add(String.valueOf(((Map<?, ?>) e).get("text")));
            send(ex, 200, "image/gif", animatedGif(img, texts, null));
            return;
        }
        if (mode.equals("video")) {
            List<byte[]> frames = new ArrayList<>();
            for (Object e : entries) {
                String text = String.valueOf(((Map<?, ?>) e).get("text"));
                for (int f = 0; f < 4; f++) frames.add(jpegFrame(img, text, f));
            }
            send(ex, 200, "video/mp4", mjpegMp4(frames, img.getWidth() & ~1, img.getHeight() & ~1));
            return;
        }
        if (!mode.equals("stickers")) {
            send(ex, 400, "application/json", json("error", "unsupported_mode"));
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            int i = 0;
            for (Object e : entries) {
                Map<?, ?> entry = (Map<?, ?>) e;
                String text = String.valueOf(entry.get("text"));
                Object action = entry.get("action");
                zos.putNextEntry(new ZipEntry(String.format("%02d.gif", ++i)));
                zos.write(animatedGif(img, List.of(text), action == null ? null : String.valueOf(action)));
                zos.closeEntry();
            }
        }
        send(ex, 200, "application/zip", zip.toByteArray());
    }

    private static BufferedImage fit(BufferedImage src, int max) {
        double s = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) (src.getWidth() * s)), h = Math.max(1, (int) (src.getHeight() * s));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static BufferedImage sideBySide(BufferedImage a, BufferedImage b) {
        BufferedImage out = new BufferedImage(a.getWidth() + b.getWidth(), Math.max(a.getHeight(), b.getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(a, 0, 0, null);
        g.drawImage(b, a.getWidth(), 0, null);
        g.dispose();
        return out;
    }

    /** One even-sized JPEG frame of the video: the subject moved a little, with the caption. */
    private static byte[] jpegFrame(BufferedImage base, String text, int f) throws IOException {
        BufferedImage frame = new BufferedImage(base.getWidth() & ~1, base.getHeight() & ~1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.drawImage(base, 0, f % 2 == 0 ? -3 : 3, null);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, base.getHeight() / 8)));
        g.setColor(Color.WHITE);
        g.drawString(text, 4, frame.getHeight() - 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(frame, "jpg", out);
        return out.toByteArray();
    }

    /** An MP4 (ISO base media file) holding the JPEG frames as a Motion-JPEG video track, 5 frames a second. */
    private static byte[] mjpegMp4(List<byte[]> frames, int w, int h) throws IOException {
        int n = frames.size(), delta = 200, duration = n * delta;
        byte[] ftyp = box("ftyp", cat("isom".getBytes(StandardCharsets.ISO_8859_1), u32(512), "isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1)));
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        for (byte[] f : frames) media.write(f);
        byte[] mdat = box("mdat", media.toByteArray());
        byte[] matrix = cat(u32(0x00010000), u32(0), u32(0), u32(0), u32(0x00010000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] mvhd = box("mvhd", cat(u32(0), u32(0), u32(0), u32(1000), u32(duration), u32(0x00010000), u16(0x0100), new byte[10], matrix, new byte[24], u32(2)));
        byte[] tkhd = box("tkhd", cat(u32(3), u32(0), u32(0), u32(1), u32(0), u32(duration), new byte[8], u16(0), u16(0), u16(0), u16(0), matrix, u32(w << 16), u32(h << 16)));
        byte[] mdhd = box("mdhd", cat(u32(0), u32(0), u32(0), u32(1000), u32(duration), u16(0x55c4), u16(0)));
        byte[] hdlr = box("hdlr", cat(u32(0), u32(0), "vide".getBytes(StandardCharsets.ISO_8859_1), new byte[12], "VideoHandler\0".getBytes(StandardCharsets.ISO_8859_1)));
        byte[] vmhd = box("vmhd", cat(u32(1), new byte[8]));
        byte[] dinf = box("dinf", box("dref", cat(u32(0), u32(1), box("url ", u32(1)))));
        // Decoder config: object type 0x6C (JPEG), stream type visual.
        byte[] dcd = cat(new byte[] {4, 13, 0x6C, 0x11, 0, 0, 0}, u32(0), u32(0));
        byte[] esd = cat(new byte[] {3, (byte) (3 + dcd.length + 3), 0, 1, 0}, dcd, new byte[] {6, 1, 2});
        byte[] esds = box("esds", cat(u32(0), esd));
        byte[] compressor = new byte[32];
        byte[] mp4v = box("mp4v", cat(new byte[6], u16(1), new byte[16], u16(w), u16(h), u32(0x00480000), u32(0x00480000), u32(0), u16(1), compressor, u16(0x18), u16(0xffff), esds));
        byte[] stsd = box("stsd", cat(u32(0), u32(1), mp4v));
        byte[] stts = box("stts", cat(u32(0), u32(1), u32(n), u32(delta)));
        byte[] stsc = box("stsc", cat(u32(0), u32(1), u32(1), u32(n), u32(1)));
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] f : frames) sizes.write(u32(f.length));
        byte[] stsz = box("stsz", cat(u32(0), u32(0), u32(n), sizes.toByteArray()));
        byte[] stco = box("stco", cat(u32(0), u32(1), u32(ftyp.length + 8)));
        byte[] stbl = box("stbl", cat(stsd, stts, stsc, stsz, stco));
        byte[] moov = box("moov", cat(mvhd, box("trak", cat(tkhd, box("mdia", cat(mdhd, hdlr, box("minf", cat(vmhd, dinf, stbl))))))));
        return cat(ftyp, mdat, moov);
    }

    private static byte[] box(String type, byte[] body) {
        return cat(u32(8 + body.length), type.getBytes(StandardCharsets.ISO_8859_1), body);
    }

    private static byte[] u32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] u16(int v) {
        return new byte[] {(byte) (v >>> 8), (byte) v};
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** Four frames: the subject with the caption, moved a little per frame ("shake" action: sideways, else up and down); several texts take turns. */
    private static byte[] animatedGif(BufferedImage base, List<String> texts, String action) throws IOException {
        int frames = Math.max(4, texts.size());
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (int f = 0; f < frames; f++) {
                BufferedImage frame = new BufferedImage(base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                int dx = 0, dy = 0, off = (f % 2 == 0 ? -3 : 3);
                if ("shake".equals(action)) dx = off; else dy = off;
                g.drawImage(base, dx, dy, null);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, base.getHeight() / 8)));
                String text = texts.get(f % texts.size());
                int tw = g.getFontMetrics().stringWidth(text);
                int x = Math.max(2, (base.getWidth() - tw) / 2), y = base.getHeight() - 8;
                g.setColor(Color.BLACK);
                g.drawString(text, x + 1, y + 1);
                g.setColor(Color.WHITE);
                g.drawString(text, x, y);
                g.dispose();
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String fmt = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(fmt);
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", "20");
                gce.setAttribute("transparentColorIndex", "0");
                root.appendChild(gce);
                if (f == 0) {
                    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    app.setUserObject(new byte[] {1, 0, 0});
                    apps.appendChild(app);
                    root.appendChild(apps);
                }
                meta.setFromTree(fmt, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    // ---- /fx/alpha: JPEG in, PNG alpha mask of the same size out ----

    private void alphaMask(HttpExchange ex) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(readAll(ex.getRequestBody())));
        if (img == null) {
            send(ex, 400, "application/json", json("error", "not_an_image"));
            return;
        }
        int w = img.getWidth(), h = img.getHeight();
        // The background colour is the mean of the four corners; pixels near it become transparent.
        int[] corners = {img.getRGB(0, 0), img.getRGB(w - 1, 0), img.getRGB(0, h - 1), img.getRGB(w - 1, h - 1)};
        int br = 0, bg = 0, bb = 0;
        for (int c : corners) {
            br += (c >> 16) & 0xff;
            bg += (c >> 8) & 0xff;
            bb += c & 0xff;
        }
        br /= 4; bg /= 4; bb /= 4;
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                int d = Math.abs(((c >> 16) & 0xff) - br) + Math.abs(((c >> 8) & 0xff) - bg) + Math.abs((c & 0xff) - bb);
                mask.setRGB(x, y, d > 60 ? 0xffffffff : 0x00000000);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    // ---- /stats: stores the posted events ----

    private synchronized void stats(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        File f = new File(dataDir, "stats/events.log");
        f.getParentFile().mkdirs();
        try (OutputStream out = new java.io.FileOutputStream(f, true)) {
            out.write(body);
            out.write('\n');
        }
        send(ex, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private static final class Part {
        String filename = "";
        String contentType = "";
        byte[] data;
    }

    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition")) {
                    name = attr(line, "name");
                    String fn = attr(line, "filename");
                    if (fn != null) p.filename = fn;
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(13).trim();
                }
            }
            int dataStart = headerEnd + 4, dataEnd = next - 2;
            p.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            if (name != null) parts.put(name, p);
            pos = next;
        }
        return parts;
    }

    private static String attr(String header, String key) {
        String marker = " " + key + "=\"";
        int i = header.indexOf(marker);
        if (i < 0) marker = ";" + key + "=\"";
        i = header.indexOf(marker);
        if (i < 0) return null;
        int s = i + marker.length();
        return header.substring(s, header.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(Part p) {
        return p == null ? "" : new String(p.data, StandardCharsets.UTF_8).trim();
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return "";
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static String etag(byte[] body) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(body);
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] reject(String reason) {
        return ("{\"accepted\":false,\"reason\":" + quote(reason) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] json(String key, String value) {
        return ("{" + quote(key) + ":" + quote(value) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A small JSON reader for the request bodies (objects, arrays, strings, numbers, booleans, null). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Object v = new Json(text).value();
            if (!(v instanceof Map)) throw new IllegalArgumentException("not an object");
            return (Map<String, Object>) v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    i++; // ':'
                    m.put(k, value());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            int st = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String tok = s.substring(st, i);
            if (tok.equals("true")) return Boolean.TRUE;
            if (tok.equals("false")) return Boolean.FALSE;
            if (tok.equals("null")) return null;
            return Double.parseDouble(tok);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }
    }
}
