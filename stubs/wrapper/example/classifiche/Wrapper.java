// Stand-in for the rankings wrapper at classifiche.example, which can't be had here. It answers
// DB's form posts for FIT (wrapper_2015.php) and TPRA (wrapper_tpra.php) from the data files
// stubs/wrapper/fit.txt and tpra.txt, filtering the players by the fields that are not empty.
// avvia() starts it on a free localhost port and points the JVM's HTTP proxy at it.
package example.classifiche;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Wrapper {
	// Data file columns: cognome;nome;idProvincia;param0..param11 (first line: campo0..campo11).
	// Each filter: form field, column, true for a prefix ignoring case, false for equality.
	private static final Object[][] FILTRI = {
		{"CognomeFIT", 0, true}, {"NomeFIT", 1, true}, {"idProvincia", 2, false},
		{"idRegione", 3, false}, {"Tessera", 5, false}, {"classificaNEW", 7, true},
		{"idEta", 8, false}, {"sesso", 9, false}};

	public static HttpServer avvia() throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/mobile/classifichefit/wrapper_2015.php", e -> rispondi(e, "stubs/wrapper/fit.txt"));
		server.createContext("/mobile/classifichefit/wrapper_tpra.php", e -> rispondi(e, "stubs/wrapper/tpra.txt"));
		server.start();
		// This is JVM-wide: every plain-HTTP request, whatever its host, reaches this server, and
		// the path picks the data file.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	private static void rispondi(HttpExchange e, String file) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		// Pairs without '=' are dropped, a repeated field keeps its last value, and only values
		// are URL-decoded.
		for (String coppia : new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = coppia.split("=", 2);
			if (kv.length == 2)
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		// The path is relative to the working directory and is read on each request. Rows need 15
		// columns, and split drops trailing empty ones.
		List<String> righe = Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><classifica><campi>");
		String[] campi = righe.get(0).split(";");
		for (int i = 0; i < 12; i++)
			xml.append(tag("campo" + i, campi[i]));
		xml.append("</campi>");
		for (String riga : righe.subList(1, righe.size())) {
			String[] c = riga.split(";");
			if (!corrisponde(c, form))
				continue;
			xml.append("<tesserato>");
			for (int i = 0; i < 12; i++)
				xml.append(tag("param" + i, c[i + 3]));
			xml.append("</tesserato>");
		}
		byte[] corpo = xml.append("</classifica>").toString().getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		// The length is in bytes, not characters, since UTF-8 may use several bytes per character.
		e.sendResponseHeaders(200, corpo.length);
		e.getResponseBody().write(corpo);
		e.close();
	}

	private static boolean corrisponde(String[] colonne, Map<String, String> form) {
		for (Object[] f : FILTRI) {
			// A missing field counts as empty and filters nothing. Both sides are lowercased, so
			// equality also ignores case.
			String cercato = form.getOrDefault(f[0], "").toLowerCase();
			String valore = colonne[(Integer) f[1]].toLowerCase();
			if (!cercato.isEmpty() && !((Boolean) f[2] ? valore.startsWith(cercato) : valore.equals(cercato)))
				return false;
		}
		return true;
	}

	private static String tag(String nome, String valore) {
		// '&' is replaced first so the '&lt;' it adds is not escaped again.
		return "<" + nome + ">" + valore.replace("&", "&amp;").replace("<", "&lt;") + "</" + nome + ">";
	}
}
