// Stand-in for the Central Bank of Russia's XML service (www.cbr.ru/scripts/XML_daily.asp and
// XML_dynamic.asp), which this machine cannot reach: a small working replacement for the tests and
// the start command. It answers from a data file, over http and https, on 127.0.0.1 only.
// Run: java stubs/CbrStub.java <data-file> <keystore.p12> <storepass> [httpPort] [httpsPort]
// (ports default to 80 and 443). Data file, UTF-8, one rate a line, '#' lines are comments:
//   dd.MM.yyyy;ID;NumCode;CharCode;Nominal;Name;Value      e.g. 01.04.2026;R01235;840;USD;1;Доллар США;79,8640
// Prints "CbrStub ready" once both servers listen, then serves until killed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CbrStub {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>";
    // Rows of the data file by date, each row its fields in file order.
    static final TreeMap<LocalDate, List<String[]>> rates = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.trim().split(";");
            rates.computeIfAbsent(LocalDate.parse(f[0], DAY), d -> new ArrayList<>()).add(f);
        }
        char[] pass = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(
                new InetSocketAddress("127.0.0.1", args.length > 3 ? Integer.parseInt(args[3]) : 80), 0);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress("127.0.0.1", args.length > 4 ? Integer.parseInt(args[4]) : 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", CbrStub::handle);
            s.start();
        }
        System.out.println("CbrStub ready");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        int code = 200;
        String body;
        try {
            if (path.equalsIgnoreCase("/scripts/XML_daily.asp"))
                body = daily(q.get("date_req"));
            else if (path.equalsIgnoreCase("/scripts/XML_dynamic.asp"))
                body = dynamic(q.get("date_req1"), q.get("date_req2"), q.get("val_nm_rq"));
            else {
                code = 404;
                body = "Not found";
            }
        } catch (RuntimeException e) {
            code = 400;
            body = "Bad request: " + e;
        }
        Charset cs = Charset.forName("windows-1251");
        byte[] bytes = body.getBytes(cs);
        ex.getResponseHeaders().set("Content-Type", (code == 200 ? "text/xml" : "text/plain") + "; charset=windows-1251");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static LocalDate parse(String d) {
        return LocalDate.parse(d.replace('/', '.'), DAY);
    }

    // The rates of the latest date on or before the requested one (no date: the latest of all).
    static String daily(String date) {
        LocalDate day = date == null ? rates.lastKey() : parse(date);
        Map.Entry<LocalDate, List<String[]>> e = rates.floorEntry(day);
        if (e == null)
            return HEAD + "<ValCurs Date=\"" + DAY.format(day) + "\" name=\"Foreign Currency Market\"/>";
        StringBuilder sb = new StringBuilder(HEAD + "<ValCurs Date=\"" + DAY.format(e.getKey())
                + "\" name=\"Foreign Currency Market\">");
        for (String[] f : e.getValue())
            sb.append("<Valute ID=\"").append(f[1]).append("\"><NumCode>").append(f[2])
                    .append("</NumCode><CharCode>").append(f[3]).append("</CharCode><Nominal>").append(f[4])
                    .append("</Nominal><Name>").append(f[5]).append("</Name><Value>").append(f[6])
                    .append("</Value></Valute>");
        return sb.append("</ValCurs>").toString();
    }

    // The records of the currencies whose ID begins with id, dated from..to inclusive, in date order.
    static String dynamic(String from, String to, String id) {
        LocalDate a = parse(from), b = parse(to);
        StringBuilder sb = new StringBuilder(HEAD + "<ValCurs ID=\"" + id + "\" DateRange1=\"" + DAY.format(a)
                + "\" DateRange2=\"" + DAY.format(b) + "\" name=\"Foreign Currency Market Dynamic\">");
        if (!a.isAfter(b))
            for (Map.Entry<LocalDate, List<String[]>> e : rates.subMap(a, true, b, true).entrySet())
                for (String[] f : e.getValue())
                    if (f[1].startsWith(id))
                        sb.append("<Record Date=\"").append(DAY.format(e.getKey())).append("\" Id=\"").append(f[1])
                                .append("\"><Nominal>").append(f[4]).append("</Nominal><Value>").append(f[6])
                                .append("</Value></Record>");
        return sb.append("</ValCurs>").toString();
    }
}
