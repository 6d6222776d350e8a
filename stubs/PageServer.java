import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;

/**
 * Stand-in page server for THJava. The real server, a remote page renderer, can't be had here, so
 * this one speaks the client's protocol: requests as MenuState
 * sends them, the cipher and checksum of Util, replies in the opcode stream ScriptRunner reads.
 * Every reply is computed from what the client sends: the handshake hands out a status code,
 * addresses get a page laid out from the address (text, a link to ADDRESS/next, a small form),
 * taps are hit-tested against that layout, and a submitted form comes back as a page of the values
 * received for it. The handshake also brings the help list (op 104), whose topics <HDP> asks
 * for, and a page's "Add to favourites" link is answered with op 43, which the client files
 * among its favourites. The font-pack and language lists of the settings, and a language's string
 * table, come when the client asks for them. A search gets a page of result links, one a word of
 * the query, <CN n> other result pages of it; <UA> lays the page out again for the agent, <ST>
 * brings the current page, <KD> forgets the pages, and an error report (<SE>) is acknowledged with
 * its fields. <BS> gets the addresses of the session's pages. Pages are laid out in the fonts of the
 * last <FZ> mode, and <FO,url> gets that page again for them. Any other request gets a page naming
 * the tags it carried.
 *
 * Run:   java -Djdk.net.hosts.file=stubs/hosts stubs/PageServer.java [port]   (default 80, needs root)
 * Tests: PageServer s = PageServer.start(0); ... s.port(), s.lines, s.bodies ... s.stop();
 */
public class PageServer {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final int DELTA = 0x9E3779B9;
    static final String START = "http://start/";
    static final String[] OPTIONS = { "one", "two", "three" };
    // tags that travel with requests and never ask for anything by themselves (<KS> goes ahead of keyed data)
    static final Set<String> FRAMING = Set.of("UI", "FB", "XY", "LN", "HL", "DD", "MA", "FS", "SF", "LP", "FZ", "DFC", "KS");

    /** Every decrypted request body, and every CRLF-separated line of them, in arrival order. */
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        PageServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.err.println("PageServer listening on " + server.http.getAddress());
    }

    /** Starts a server on port (0 = any free port) of the address the client's host name has (stubs/hosts). */
    public static PageServer start(int port) throws IOException {
        return new PageServer(port);
    }

    private PageServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("us.server.example"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try (InputStream in = ex.getRequestBody()) {
            byte[] raw = in.readAllBytes(); // the JDK server undoes chunked or Content-Length framing
            String query = ex.getRequestURI().getRawQuery(); // "8%20": 8 handshake, 3 normal, 0/6 clear
            int type = query != null && query.matches("\\d+.*") ? Integer.parseInt(query.replaceAll("\\D.*", "")) : -1;
            reply = answer(type, cookieCode(ex.getRequestHeaders().getFirst("x-cookie")), raw);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new byte[] { (byte) 0xFF };
        }
        // the client parses a reply only with an exact Content-Length of at least 1 (MenuState:497,520)
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The status code in x-cookie: "[cookie&]BOLTINFO=03" + code (MenuState:408-417); -1 if none. */
    static int cookieCode(String cookie) {
        int code = -1;
        Matcher m = Pattern.compile("=03(\\d+)").matcher(cookie == null ? "" : cookie);
        while (m.find()) code = Integer.parseInt(m.group(1));
        return code;
    }

    // ---- request cipher (Util.encryptXtea and its inverse) ---------------------------------

    /** Util.encryptXtea keyed by status code (0 = the built-in zero key). */
    public static byte[] encrypt(byte[] data, int code) {
        int pad = 8 - (data.length & 7);
        byte[] b = Arrays.copyOf(data, data.length + pad);
        for (int i = 0; i < pad; i++) b[data.length + i] = (byte) i;
        tea(b, b.length, code, true);
        return b;
    }

    /** Inverse of encrypt; null when the padding doesn't check out (wrong key). */
    public static byte[] decrypt(byte[] data, int code) {
        int n = data.length & ~7;
        if (n == 0) return null;
        byte[] b = data.clone();
        tea(b, n, code, false);
        int pad = (b[n - 1] & 0xFF) + 1;
        if (pad > 8) return null;
        for (int i = 0; i < pad; i++) {
            if (b[n - pad + i] != i) return null;
        }
        byte[] r = new byte[data.length - pad]; // bytes past the last whole block went in the clear
        System.arraycopy(b, 0, r, 0, n - pad);
        System.arraycopy(data, n, r, n - pad, data.length - n);
        return r;
    }

    private static void tea(byte[] b, int n, int code, boolean encrypt) {
        // key bytes are the code little-endian four times, read back as big-endian words (Util:184-197)
        int k = Integer.reverseBytes(code);
        for (int p = 0; p < n; p += 8) {
            int y = readLe(b, p), z = readLe(b, p + 4);
            if (encrypt) {
                for (int i = 0, sum = 0; i < 32; i++) {
                    sum += DELTA;
                    y += ((z << 4) + k) ^ (z + sum) ^ ((z >>> 5) + k);
                    z += ((y << 4) + k) ^ (y + sum) ^ ((y >>> 5) + k);
                }
            } else {
                for (int i = 0, sum = DELTA * 32; i < 32; i++) {
                    z -= ((y << 4) + k) ^ (y + sum) ^ ((y >>> 5) + k);
                    y -= ((z << 4) + k) ^ (z + sum) ^ ((z >>> 5) + k);
                    sum -= DELTA;
                }
            }
            writeLe(b, p, y);
            writeLe(b, p + 4, z);
        }
    }

    private static int readLe(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    private static void writeLe(byte[] b, int p, int v) {
        for (int i = 0; i < 4; i++) b[p + i] = (byte) (v >>> (8 * i));
    }

    /** Util.checksum. */
    static int checksum(byte[] data) {
        int sum = 0, seed = 55665;
        for (byte x : data) {
            int v = (x & 0xFF) ^ (seed >>> 8);
            seed = (v + seed) * 52845 + 22719;
            sum += v;
        }
        return sum & 0x7FFFFFFF;
    }

    private int usedKey = -1;

    private String decode(byte[] raw, int type, int code) {
        usedKey = -1;
        if (type == 0 || type == 6) {
            return new String(raw, UTF8); // sent in the clear
        }
        Set<Integer> keys = new LinkedHashSet<>();
        if (type != 8 && code >= 0) keys.add(code);
        keys.add(0);
        if (type != 8) keys.addAll(sessions.keySet());
        for (int key : keys) {
            byte[] plain = decrypt(raw, key);
            if (plain != null && plain.length > 0 && plain[0] == '<') {
                usedKey = key;
                return new String(plain, UTF8);
            }
        }
        return new String(raw, UTF8);
    }

    // ---- requests ---------------------------------------------------------------------------

    /** A laid-out widget, in frame pixels. kind: L link, B button, T text field, C checkbox, D drop-down. */
    record Item(char kind, int x, int y, int w, int h, String target) {
    }

    static final class Page {
        final String address, title;
        final List<String> info; // null: a form page; else the lines of a result or info page
        final List<Item> items = new ArrayList<>();
        final List<String> links = new ArrayList<>(); // result links of an info page, one a word
        String text, choice; // values received for this page's form
        int taps, mode, sub; // op 17: 2 a results page (alternate results offered), 1 a result list

        Page(String address, String title, List<String> info) {
            this.address = address;
            this.title = title;
            this.info = info;
        }
    }

    // <FZ,mode,high,ids...> lists the font blocks the client holds, and <LP 1 pack ids... 0> those of
    // a font pack it asks for; op 2 sends each missing block of the mode's three sizes
    // (FontLoader.fontBlockOffset), op 90 makes the client load them. A block is the plainest
    // record FontLoader reads: flag 0, no sub-blocks, length 1, the block code.
    static void fonts(Session se, List<String> tags, Out out) {
        String fz = find(tags, "FZ");
        if (fz == null) return;
        String[] f = fz.substring(1, fz.length() - 1).split(",");
        int mode = Integer.parseInt(f[1].trim());
        se.mode = mode < 1 || mode > 6 ? 1 : mode;
        blocks(se.mode, 0, Arrays.asList(f).subList(Math.min(3, f.length), f.length), out);
        for (String t : tags) {
            String[] lp = t.substring(1, t.length() - 1).split(" ");
            if (name(t).equals("LP") && lp.length > 2 && lp[1].equals("1")) {
                blocks(se.mode, Integer.parseInt(lp[2]), Arrays.asList(lp).subList(3, lp.length), out);
            }
        }
        out.op(90);
    }

    static final int[][] BLOCKS = { {}, { 8, 9, 10 }, { 9, 10, 11 }, { 10, 11, 12 }, { 12, 14, 16 }, { 14, 16, 18 }, { 18, 21, 24 } };

    // The client draws a block in an lcdui font (BitmapFont): block 8 small, 9 medium, 10 and up
    // large, which MicroEmulator has as plain SansSerif of 9, 11 and 13 points, measured as it does.
    static final FontMetrics[] FONTS = new FontMetrics[3];

    static {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < 3; i++) FONTS[i] = g.getFontMetrics(new Font("SansSerif", Font.PLAIN, 9 + 2 * i));
    }

    /** The font the client draws a block in. */
    static FontMetrics font(int block) {
        return FONTS[Math.max(0, Math.min(2, block - 8))];
    }

    static void blocks(int mode, int pack, List<String> have, Out out) {
        for (int id : BLOCKS[mode]) {
            if (!have.contains(String.valueOf(id))) out.op(2).v(mode).v(pack).v(id).v(5).raw(new byte[] { 0, 0, 0, 1, (byte) id });
        }
    }

    // The server's lists: font packs (op 76, "title|id|flags" each), asked for by <LP 0 version>,
    // and languages (op 77, "title|id|version|flags" each), asked for by <LN 0 10 version>.
    static final String PACKS = "Pack 1|1|0|Pack 2|2|0", LANGUAGES = "Language 0|0|1|0|Language 1|1|1|0";

    // The string table of a language (op 77 type 1), asked for by <LN 1 10 id>: the labels the
    // client leaves to its server (StringLoader holds the others), entries in id order, each ended
    // by '|' (sent as the 0 byte StringTable.apply reads); an empty entry keeps the client's text.
    // Language 1 has the same texts in capitals.
    static final String STRINGS =
            /*   0 */ "|||||New|||||" +
            /*  10 */ "|Text Size|Small|Larger|Largest||Large|Automatic|||" +
            /*  20 */ "|Add Bookmark|Go to Bookmark||Page|Forward|||Refresh||" +
            /*  30 */ "|Settings|Secure Mode|||Advanced|Full Screen|Switch View|Help||" +
            /*  40 */ "|Links|Image Quality|Entry Level|||||Delete Data|Delete the pages and data that the server keeps for you?|" +
            /*  50 */ "||||||||||" +
            /*  60 */ "||||Search||||||" +
            /*  70 */ "||||||||||" +
            /*  80 */ "||||||Other Results|Secure|Standard|Medium|" +
            /*  90 */ "Low|High|Secure mode is off: pages now come without encryption.||Open it outside this program?|Version | is ready. Download it now?||||" +
            /* 100 */ "|Send Report|||||||||" +
            /* 110 */ "|Send Message|Call||||Rename|Name Page|Session Lost||" +
            /* 120 */ "||||||The session has ended. Restart it, or open Menu to send an error report.||||" +
            /* 130 */ "Use Phone Agent|Use Desktop Agent|||Delete every page of the history?|Delete all favorites?|Delete all entries of this list?|||Show All|" +
            /* 140 */ "Options||||||||Feedback||" +
            /* 150 */ "||||Groups|||Collections|Download|Use|" +
            /* 160 */ "About|Secure Connection|No secure connection could be made. Go on in standard mode?||||||Language||" +
            /* 170 */ "||No Images||||||||" +
            /* 180 */ "||||||||||" +
            /* 190 */ "|There are no favorites to delete.| Go on?||Download|Go|Title|Address|Version: |Device ID: |" +
            /* 200 */ "None|Details|||Delete this page from the history?|Delete this entry?||||Number|" +
            /* 210 */ "Results||Type here|||Favorite Addresses|||||" +
            /* 220 */ "||Send Info|Extra Info|Backup|Submit|||||" +
            /* 230 */ "||||||||||" +
            /* 240 */ "||||Nothing to send: no items are stored on the phone.|||||All|" +
            /* 250 */ "Delete the whole history?|Results List||||||From Favorites|||" +
            /* 260 */ "Privacy|Update|";

    static void lists(List<String> tags, Out out) {
        for (String t : tags) {
            String[] a = t.substring(1, t.length() - 1).split(" ");
            if (name(t).equals("LP") && a.length > 2 && a[1].equals("0") && !a[2].equals("1")) {
                out.op(76).v(0).v(1).v(PACKS.split("\\|").length / 3).s(PACKS);
            } else if (name(t).equals("LN") && a.length > 3 && a[1].equals("0") && !a[3].equals("1")) {
                out.op(77).v(0).v(1).v(0).s(LANGUAGES);
            } else if (name(t).equals("LN") && a.length > 3 && a[1].equals("1")) {
                int id = Integer.parseInt(a[3]);
                byte[] table = (id == 1 ? STRINGS.toUpperCase() : STRINGS).replace('|', '\0').getBytes(UTF8);
                out.op(77).v(1).v(1).v(id).v(table.length).raw(table);
            }
        }
    }

    // op 104, the help list the client keeps (ScriptRunner:1970): per entry a one-row table whose
    // key is the label (tag 0, no value), then the command that <HDP command 0> sends back
    static final String[] HELP = { "Keys", "Links and forms" };

    static void help(Out out) {
        out.op(104).v(HELP.length);
        for (int i = 0; i < HELP.length; i++) out.v(1).v(0).s(HELP[i]).v(0).v(i + 1);
    }

    static final class Session {
        int width = 170;
        final List<Page> history = new ArrayList<>();
        int pos = -1, serial;
        String agent = "(none)", query = ""; // the last <UA> and <GS> received
        int mode = 1; // the font mode of the last <FZ,mode,...>
    }

    // the result pages <CN n> asks for, by n, and their op 17 mode
    static final String[] RESULTS = { "Result list", "Other results", "More results", "Next other results" };
    static final int[] RESULT_MODES = { 2, 1, 2, 1 };

    synchronized byte[] answer(int type, int code, byte[] raw) {
        boolean handshake = type == 8;
        String body = decode(raw, type, code);
        bodies.add(body);
        for (String line : body.split("\r\n")) {
            if (!line.isEmpty()) lines.add(line);
        }
        List<String> tags = tokens(body);
        Out out = new Out();
        Session se;
        if (handshake) {
            do {
                code = 10000 + random.nextInt(90000);
            } while (sessions.containsKey(code));
            sessions.put(code, se = new Session());
            String tw = arg(find(tags, "TW"), 1);
            if (tw != null) {
                se.width = Math.max(100, Integer.parseInt(tw) / 2); // <TW,2*(contentWidth-6)>
            }
            byte[] status = String.format("%05dOK", code).getBytes(UTF8);
            out.op(0).v(status.length).raw(status).v(checksum(status)).op(38).v(0).v(0);
        } else {
            code = usedKey >= 0 ? usedKey : Math.max(code, 0); // the key that opened the request
            se = sessions.computeIfAbsent(code, c -> new Session());
        }
        boolean newAgent = agent(se, tags);
        fonts(se, tags, out);
        if (handshake || find(tags, "HL") != null) help(out);
        lists(tags, out);
        String fb = arg(find(tags, "FB"), 1); // the page the request comes from, as op 38 named it
        if (fb != null && fb.matches("\\d+") && Integer.parseInt(fb) < se.history.size()) {
            se.pos = Integer.parseInt(fb);
        }
        Page cur = se.pos >= 0 ? se.history.get(se.pos) : null;
        String tf = find(tags, "tf"), dm = find(tags, "dm"), mc = find(tags, "mc"), url = find(tags, "url"), fo = find(tags, "FO");
        fo = fo == null || fo.length() < 5 ? null : fo.substring(4, fo.length() - 1); // <FO,url>; the handshake's <FO> has none
        List<String> other = new ArrayList<>(); // what the request asks for beyond the tags served below
        for (String t : tags) {
            if (!FRAMING.contains(name(t)) && !Set.of("mc", "FID", "FIO", "HP", "FO").contains(name(t))) other.add(t);
        }
        if (find(tags, "EU") != null) {
            out.op(75).s("Terms of use: session " + code + " of the stand-in page server. Accept to go on.");
        } else if (handshake) {
            if (body.indexOf("<LN") < 0) {
                out.op(81).v(1); // the pending tags were parked until device data is asked for (M:929-936)
            }
            navigate(se, url != null ? url.substring(5, url.length() - 1) : START, out);
        } else if (find(tags, "QT") != null) {
            out.write(0xFF); // never read
        } else if (tf != null || dm != null || find(tags, "lm") != null) {
            if (cur != null && tf != null) cur.text = tf.substring(tf.indexOf(',', 4) + 1, tf.length() - 1);
            if (cur != null && dm != null) {
                int i = Integer.parseInt(arg(dm, 1));
                cur.choice = i >= 0 && i < OPTIONS.length ? OPTIONS[i] : "#" + i;
            }
            if (cur != null && find(tags, "EN") != null) {
                submit(se, cur, out); // enter in the field sends the form
            } else {
                out.write(0xFF); // stored; the page stays
            }
        } else if (mc != null) {
            int cx = Integer.parseInt(arg(mc, 1)), cy = Integer.parseInt(arg(mc, 2));
            Item hit = cur == null ? null : hit(cur, cx, cy);
            if (hit == null) {
                info(se, "Tap at " + cx + "," + cy + " hit nothing", other, out);
            } else if ("fav:".equals(hit.target())) {
                out.op(43).s(cur.address).s(cur.title).write(0xFF); // the client adds a favourite; the page stays
            } else if (hit.kind() == 'L') {
                navigate(se, hit.target(), out);
            } else if (hit.kind() == 'B') {
                submit(se, cur, out);
            } else {
                if (hit.kind() == 'C') cur.taps++;
                out.write(0xFF);
            }
        } else if (url != null) {
            navigate(se, url.substring(5, url.length() - 1), out);
        } else if (find(tags, "HDP") != null) { // a help topic, by the command op 104 gave it
            int topic = Integer.parseInt(arg(find(tags, "HDP"), 1));
            push(se, new Page(cur != null ? cur.address : START, "Help", List.of("Help: " + HELP[(topic + HELP.length - 1) % HELP.length])), out);
        } else if ((find(tags, "RF") != null || find(tags, "ST") != null) && cur != null) {
            render(se, cur, out); // reload, or the page the start page was opened from
        } else if (fo != null && !fo.equals("null")) { // the page at fo, laid out again for the new fonts
            if (cur != null && cur.address.equals(fo)) render(se, cur, out);
            else navigate(se, fo, out);
        } else if (find(tags, "GS") != null) { // <GS engine length text>
            String[] gs = find(tags, "GS").split(" ", 4);
            se.query = gs.length > 3 ? gs[3].substring(0, gs[3].length() - 1) : "";
            results(se, "Results", 2, out);
        } else if (find(tags, "CN") != null) {
            int n = Integer.parseInt(arg(find(tags, "CN"), 1)) & 3;
            results(se, RESULTS[n], RESULT_MODES[n], out);
        } else if (newAgent && cur != null) {
            render(se, cur, out); // laid out again for the new agent
        } else if (find(tags, "KD") != null) {
            se.history.clear(); // the session's pages are forgotten
            se.pos = -1;
            navigate(se, START, out);
        } else if (find(tags, "SE") != null) { // <SE NAME: ...^PHONENUMBER / EMAIL:...^...>
            String report = find(tags, "SE");
            List<String> text = new ArrayList<>(List.of("Error report received"));
            text.addAll(Arrays.asList(report.substring(4, report.length() - 1).split("\\^")));
            push(se, new Page(cur != null ? cur.address : START, "Error report", text), out);
        } else if (find(tags, "BS") != null) { // a backup: what the stand-in keeps for the session
            List<String> text = new ArrayList<>(List.of("Backup"));
            se.history.stream().map(p -> p.address).distinct().forEach(text::add);
            push(se, new Page(cur != null ? cur.address : START, "Backup", text), out);
        } else if (find(tags, "GB") != null && se.pos > 0) {
            render(se, se.history.get(--se.pos), out);
        } else if (find(tags, "GF") != null && se.pos + 1 < se.history.size()) {
            render(se, se.history.get(++se.pos), out);
        } else if (cur != null && cur.info == null && tags.contains("Submit")) {
            submit(se, cur, out); // in case a button sends its action text rather than a tap
        } else if (!other.isEmpty()) {
            info(se, "Request not served here:", other, out);
        } else if (find(tags, "FID") != null || find(tags, "FIO") != null || find(tags, "HP") != null) {
            navigate(se, START, out); // the start page, e.g. after the terms are accepted
        } else {
            out.write(0xFF); // nothing asked for
        }
        byte[] reply = out.toByteArray();
        System.err.println("type " + type + " code " + code + ": " + String.join(" ", tags) + " -> " + reply.length + " bytes");
        return reply;
    }

    /** Keeps the agent of a <UA hexlen agent> tag for the session; false if there is none. */
    static boolean agent(Session se, List<String> tags) {
        String ua = find(tags, "UA");
        if (ua == null || ua.split(" ", 3).length < 3) return false;
        se.agent = ua.split(" ", 3)[2].replace(">", "");
        return true;
    }

    /** Tags ("<...>"; a <tf,HEXLEN,text> takes its length from HEXLEN) and the bare text between them. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.length(); ) {
            int lt = s.indexOf('<', i);
            String text = (lt < 0 ? s.substring(i) : s.substring(i, lt)).trim();
            if (!text.isEmpty()) out.add(text);
            if (lt < 0) break;
            int end = s.indexOf('>', lt);
            int comma = s.indexOf(',', lt + 4);
            if (s.startsWith("<tf,", lt) && comma > 0) {
                try {
                    int e = comma + 1 + Integer.parseInt(s.substring(lt + 4, comma), 16);
                    if (e < s.length() && s.charAt(e) == '>') end = e;
                } catch (NumberFormatException e) {
                }
            }
            end = end < 0 ? s.length() - 1 : end;
            out.add(s.substring(lt, end + 1));
            i = end + 1;
        }
        return out;
    }

    static String name(String tag) {
        return tag.startsWith("<") ? tag.substring(1).split("[ ,>]", 2)[0] : "";
    }

    static String find(List<String> tags, String name) {
        for (String t : tags) {
            if (name(t).equals(name)) return t;
        }
        return null;
    }

    /** Field i of a tag, fields split at commas or spaces (field 0 is the name). */
    static String arg(String tag, int i) {
        if (tag == null) return null;
        String[] f = tag.substring(1, tag.length() - 1).split("[ ,]");
        return i < f.length ? f[i] : null;
    }

    /** The item nearest to (cx,cy), if within 6 pixels of its box. */
    static Item hit(Page page, int cx, int cy) {
        Item best = null;
        int bestDist = 7;
        for (Item it : page.items) {
            int dx = Math.max(Math.max(it.x() - cx, cx - (it.x() + it.w() - 1)), 0);
            int dy = Math.max(Math.max(it.y() - cy, cy - (it.y() + it.h() - 1)), 0);
            if (Math.max(dx, dy) < bestDist) {
                best = it;
                bestDist = Math.max(dx, dy);
            }
        }
        return best;
    }

    // ---- pages ------------------------------------------------------------------------------

    private void push(Session se, Page page, Out out) {
        se.history.subList(se.pos + 1, se.history.size()).clear();
        se.history.add(page);
        se.pos = se.history.size() - 1;
        render(se, page, out);
    }

    private void navigate(Session se, String address, Out out) {
        push(se, new Page(address, address, null), out);
    }

    private void submit(Session se, Page form, Out out) {
        push(se, new Page(form.address, "Form sent", List.of(
                "Form of " + form.address,
                "text: " + (form.text == null ? "(none)" : form.text),
                "choice: " + (form.choice == null ? "(none)" : form.choice),
                "checkbox: " + form.taps + " taps, " + (form.taps % 2 == 1 ? "ticked" : "not ticked"))), out);
    }

    /** A results page of the session's last query: its heading, then a link for each word of the query. */
    private void results(Session se, String which, int mode, Out out) {
        Page page = new Page(se.pos >= 0 ? se.history.get(se.pos).address : START, which, List.of(which + ": " + se.query));
        for (String word : se.query.trim().split("\\s+")) {
            if (!word.isEmpty()) page.links.add(word);
        }
        page.mode = mode;
        page.sub = mode == 1 ? 2 : 0; // a list also offers its other results (THJava case 1)
        push(se, page, out);
    }

    private void info(Session se, String head, List<String> tags, Out out) {
        List<String> text = new ArrayList<>();
        text.add(head);
        text.addAll(tags);
        push(se, new Page(se.pos >= 0 ? se.history.get(se.pos).address : START, "Not served", text), out);
    }

    /** Lays the page out: op 1, 3, 28, background, then content and 16; records the items to hit-test. */
    private void render(Session se, Page page, Out out) {
        int w = se.width;
        FontMetrics f = font(BLOCKS[se.mode][0]); // body text: op 19 size 0, the mode's smallest block
        page.items.clear();
        Out c = new Out();
        int y = 4;
        String agent = "Agent: " + se.agent.split(" ")[0]; // the page names the agent it is laid out for
        if (page.mode > 0) c.op(17).v(page.mode).v(page.sub);
        if (page.info == null) {
            page.text = page.choice = null;
            page.taps = 0;
            c.op(19).d(24).v(0); // the heading in the large size, then back to the small one
            y = text(c, "Page " + page.address, font(24), w, y);
            c.op(19).d(0).v(0);
            y = text(c, agent, f, w, y);
            byte[] png = icon(page.address.hashCode() & 0xFFFFFF);
            c.op(12).v(0).v(0).v(16).v(16).v(1).v(png.length).raw(png).op(13).v(1).d(4).d(y);
            y += 20;
            String next = (page.address.endsWith("/") ? page.address.substring(0, page.address.length() - 1) : page.address) + "/next";
            y = link(c, page, "Next page", next, f, y);
            page.items.add(new Item('T', 4, y + 4, w - 8, 20, null));
            c.op(4).d(4).d(y + 4).d(w - 8).d(20).v(0).v(0).s("").v(0);
            y += 34;
            page.items.add(new Item('C', 4, y - 2, 9, 9, null)); // CheckBox sits at y-2, 9x9
            c.op(26).s("tick").d(4).d(y).v(0);
            c.op(8).d(18).d(y + 7).v(0).v(0).s("Tick me").v(0);
            y += 14;
            Out items = new Out();
            for (String o : OPTIONS) {
                items.write(0);
                items.s(o).v(0).write(0);
            }
            page.items.add(new Item('D', 4, y, Math.min(120, w - 8), 20, null));
            c.op(25).d(4).d(y).d(Math.min(120, w - 8)).d(20).v(0).v(items.size()).raw(items.toByteArray());
            y += 26;
            page.items.add(new Item('B', 4, y, 64, 22, null));
            c.op(23).d(4).d(y).d(64).d(22).v(0).v(0).s("Submit").v(0);
            y += 30;
            y = link(c, page, "Add to favourites", "fav:", f, y);
        } else {
            c.op(19).d(0).v(0);
            for (String line : page.info) y = text(c, line, f, w, y);
            y = text(c, agent, f, w, y);
            for (String word : page.links) y = link(c, page, word, "http://" + word.toLowerCase() + ".example/", f, y);
            y = link(c, page, "Back", page.address, f, y + 4);
        }
        int h = y + 8;
        Out rest = new Out();
        rest.op(38).v(se.pos).v(++se.serial);
        rest.op(3).s(page.address).s(page.title).v(0).v(0);
        rest.op(28).v(0).d(0).d(0).d(w).d(h).d(w).d(h).v(0);
        // colours 0 white (background), 1 black (the second one becomes the default), 2 blue (links)
        rest.op(18).v(0).v(0xFFFFFF).op(20).d(0).d(0).d(w).d(h).v(0).v(0);
        rest.op(18).v(1).v(0x000000).op(18).v(2).v(0x0000CC).op(18).v(1);
        rest.raw(c.toByteArray()).op(16);
        out.op(1).v(0).v(rest.size() + 5).v(0).raw(rest.toByteArray());
    }

    /** A 16x16 PNG in the page's own colour (taken from its address), framed in black. */
    static byte[] icon(int rgb) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, i % 16 % 15 == 0 || i / 16 % 15 == 0 ? 0 : rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    /** Op 8 lines in font f, each as many characters as fit in width w, the font's height + 4 apart; returns the next top. */
    private static int text(Out c, String s, FontMetrics f, int w, int y) {
        for (int i = 0, n; i < s.length(); i += n, y += f.getHeight() + 4) {
            n = 1;
            while (i + n < s.length() && f.stringWidth(s.substring(i, i + n + 1)) <= w - 8) n++;
            c.op(8).d(4).d(y + f.getAscent() + 3).v(0).v(0).s(s.substring(i, i + n)).v(0);
        }
        return y;
    }

    /** An op 10 link in font f, in blue, then back to black. */
    private static int link(Out c, Page page, String label, String target, FontMetrics f, int y) {
        page.items.add(new Item('L', 4, y, f.stringWidth(label) + 4, f.getHeight() + 5, target));
        c.op(18).v(2).op(10).d(4).d(y + f.getAscent() + 4).v(0).v(0).s(label).v(0).op(18).v(1);
        return y + f.getHeight() + 8;
    }

    /** Opcode stream writer; varints carry 7 bits a byte, most significant first, high bit on the last. */
    static final class Out extends ByteArrayOutputStream {
        Out op(int opcode) {
            write(opcode);
            return this;
        }

        Out v(int n) {
            int shift = 28;
            while (shift > 0 && (n >>> shift) == 0) shift -= 7;
            for (; shift > 0; shift -= 7) write((n >>> shift) & 0x7F);
            write(0x80 | (n & 0x7F));
            return this;
        }

        Out d(int pixels) { // coordinates go doubled
            return v(2 * pixels);
        }

        Out s(String text) {
            return v(text.getBytes(UTF8).length).raw(text.getBytes(UTF8));
        }

        Out raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
