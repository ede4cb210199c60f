// Stand-in for the whMsg chat server (mobile.php), which cannot be had here: accounts,
// messages, attachments and profile pictures, kept in memory.
// Runs alone: java ChatServer.java PORT [EXISTING_ACCOUNT_NUMBER ...]
package whmsg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class ChatServer {
    // the app puts these unencoded in its URLs: a "+" in them is a plus, not a space
    private static final Set<String> NUMBER_FIELDS = Set.of("me", "to");

    private final HttpServer http;
    private final Set<String> accounts = new HashSet<>();
    private final List<String[]> messages = new ArrayList<>(); // from, to, text, announced
    private final List<byte[]> files = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();

    public ChatServer(int port, String... accounts) throws IOException {
        this.accounts.addAll(Arrays.asList(accounts));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("whMsg server stand-in: " + server.url());
    }

    /** What Common.server (system property whmsg.server) is to be for this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/whMsg/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!ex.getRequestURI().getPath().endsWith("/mobile.php")) {
            reply(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String base = url() + "mobile.php", html = "text/html; charset=utf-8";
        if ("true".equals(p.get("attachmentFileUpld"))) {
            files.add(body);
            reply(ex, 200, "text/plain", (base + "?cmd=download_" + (files.size() - 1) + "_" + p.get("fname")).getBytes());
            return;
        }
        parse(new String(body, StandardCharsets.ISO_8859_1), p);
        String cmd = p.getOrDefault("cmd", ""), me = p.get("me");
        StringBuilder out = new StringBuilder();
        switch (cmd) {
            case "hello":
                accounts.add(me);
                for (String n : p.getOrDefault("contacts", "").split(";"))
                    if (accounts.contains(n)) out.append(n).append(';');
                break;
            case "polling":
                for (String[] m : messages)
                    if (m[1].equals(me) && m[3] == null) {
                        out.append(m[0]).append('=').append(m[2].replace(";", "")).append(';');
                        m[3] = "announced";
                    }
                break;
            case "getaccountpic":
                byte[] pic = pictures.containsKey(p.get("to")) ? pictures.get(p.get("to")) : defaultPicture(p.get("to"));
                String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(pic));
                reply(ex, 200, type == null ? "application/octet-stream" : type, pic);
                return;
            case "send":
                messages.add(new String[]{p.get("from"), p.get("to"), p.get("text"), null});
                // the page after sending is the chat page again
            case "chat":
                chatPage(out, base, p.get("from"), p.get("to"), p.getOrDefault("destName", p.get("to")));
                reply(ex, 200, html, out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "profile_settings":
                String picUrl = base + "?cmd=getaccountpic&to=" + esc(me);
                out.append("<!DOCTYPE html><html><head><meta charset='utf-8'><title>Profilo whMsg</title><script>")
                        .append("function displayUpldProgress(s,t){document.getElementById('u').textContent=s==1?'Invio '+t+'...':t;")
                        .append("if(s==0)document.getElementById('p').src='").append(picUrl).append("&'+Date.now();}")
                        .append("</script></head><body><h2>").append(esc(me)).append("</h2><img id='p' src='").append(picUrl)
                        .append("'><p id='u'></p><button onclick=\"window.external.upldAttachment('").append(base)
                        .append("?cmd=setaccountpic&me=").append(esc(me)).append("','image/*')\">Cambia immagine</button></body></html>");
                reply(ex, 200, html, out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "setaccountpic":
                byte[] picture = Base64.getMimeDecoder().decode(p.get("upldAttachFile"));
                pictures.put(me, picture);
                out.append("Immagine del profilo aggiornata: ").append(p.get("upldAttachFileName")).append(" (")
                        .append(picture.length).append(" byte)");
                break;
            default:
                if (cmd.startsWith("download_")) {
                    String[] part = cmd.split("_", 3);
                    int id = Integer.parseInt(part[1]);
                    if (id < files.size()) {
                        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + part[2] + "\"");
                        reply(ex, 200, "application/octet-stream", files.get(id));
                        return;
                    }
                }
                reply(ex, 400, "text/plain", ("unknown command: " + cmd).getBytes(StandardCharsets.UTF_8));
                return;
        }
        reply(ex, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void chatPage(StringBuilder h, String base, String from, String to, String destName) {
        String fields = hidden("from", from) + hidden("to", to) + hidden("destName", destName);
        h.append("<!DOCTYPE html><html><head><meta charset='utf-8'><title>").append(esc(destName)).append("</title><script>")
                .append("function displayUpldProgress(s,t){var u=document.getElementById('u');")
                .append("if(s==1)u.textContent='Invio '+t+'...';else{u.textContent='';document.getElementById('t').value=t;}}")
                .append("function onPauseFn(){}function onResumeFn(){document.getElementById('r').submit();}")
                .append("</script></head><body>");
        for (String[] m : messages)
            if (m[0].equals(from) && m[1].equals(to) || m[0].equals(to) && m[1].equals(from)) {
                String text = esc(m[2]);
                h.append("<p class='").append(m[0].equals(from) ? "me" : "them").append("'>")
                        .append(m[2].startsWith("http://") ? "<a href='" + text + "'>" + text + "</a>" : text).append("</p>");
            }
        h.append("<p id='u'></p><form method='post' action='").append(base).append("'>").append(hidden("cmd", "send")).append(fields)
                .append("<input id='t' name='text'><button>Invia</button>")
                .append("<button type='button' onclick='window.external.upldAttachment()'>Allegato</button></form>")
                .append("<form id='r' method='post' action='").append(base).append("'>").append(hidden("cmd", "chat"))
                .append(fields).append("</form></body></html>");
    }

    private static String hidden(String name, String value) {
        return "<input type='hidden' name='" + name + "' value='" + esc(value) + "'>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            String key = kv.substring(0, i), value = kv.substring(i + 1);
            if (NUMBER_FIELDS.contains(key)) value = value.replace("+", "%2B");
            p.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // a number without a picture of its own gets a plain one: a white figure on a colour of its own
    private static byte[] defaultPicture(String number) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((String.valueOf(number).hashCode() & 0xff) / 255f, 0.5f, 0.7f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(20, 10, 24, 24);
        g.fillOval(8, 38, 48, 44);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
