/*
 * Sends a player search to one of two remote wrappers as a form-encoded POST, parses the XML
 * reply, and keeps the results in two lists. All the work happens in the constructor. It picks the
 * endpoint from the fit flag, writes the encoded filter, and parses the response into a DOM. It
 * then fills listaGiocatori from each <tesserato> element and listaCampi from the single <campi>
 * element, in that order. Callers read the lists through the getters once construction returns;
 * any failure is logged and rethrown, so no half-built object is handed out. getProvince is a
 * static lookup that needs no instance.
 */
package air.discutiamo.ClassificaFIT;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DB {
	private final String urlWrapper_FIT = "http://classifiche.example/mobile/classifichefit/wrapper_2015.php";
	private final String urlWrapper_TPRA = "http://classifiche.example/mobile/classifichefit/wrapper_tpra.php";
	private ArrayList<Giocatore> listaGiocatori;
	private ArrayList<String> listaCampi; 
	private MainActivity mainActivity;
	
	/**
	 * Every string argument must be non-null, because URLEncoder.encode throws
	 * NullPointerException on null; an empty string is sent as an empty value. The call blocks on
	 * network I/O until the whole reply has been parsed.
	 */
	public DB(String cognome, String nome, String tessera, String idRegione,
			String idEta, String classificaNEW, String sesso, boolean fit, String idProvincia)
			throws Exception {
		mainActivity = Controller.getInstance().getMainActivity();
		// permitAll lifts StrictMode's thread checks, so the blocking request below is not stopped
		// when the constructor runs on the UI thread; StrictMode only exists from Gingerbread on,
		// hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		Log.d("Mario", "start: costruttore DB(" + cognome + "," + nome + ")");
		listaCampi = new ArrayList<String>();
		listaGiocatori = new ArrayList<Giocatore>();
		try {
			URL url = null;
			
			// Carica il collegamento al wrapper del provider FIT 2015
			if(fit)
				url = new URL(urlWrapper_FIT);
			else // Carica il collegamento al wrapper di Classifica TP RA
				url = new URL(urlWrapper_TPRA);
			
			// setDoOutput(true) makes the HTTP connection send a request body, which turns it into
			// a POST; caches are off, so every search reaches the server.
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			
			// Costruisci i parametri da passare al wrapper
			String parametri = "CognomeFIT=" + URLEncoder.encode(cognome, "UTF-8") + 
					"&" + "NomeFIT=" + URLEncoder.encode(nome, "UTF-8") +
					"&" + "Tessera=" + URLEncoder.encode(tessera, "UTF-8") +
					"&" + "idRegione=" + URLEncoder.encode(idRegione, "UTF-8") +
					"&" + "idProvincia=" + URLEncoder.encode(idProvincia, "UTF-8") +
					"&" + "idEta=" + URLEncoder.encode(idEta, "UTF-8") +
					"&" + "classificaNEW=" + URLEncoder.encode(classificaNEW, "UTF-8") +
					"&" + "sesso=" + URLEncoder.encode(sesso, "UTF-8");
			
			// Each value is UTF-8 URL-encoded: "a b" becomes "a+b", "è" becomes "%C3%A8", and an
			// empty idProvincia is sent as "idProvincia=" with nothing after it.
			Log.d("Mario", "parametri: " + parametri);
			
			// passa i parametri al wrapper
			wr.writeBytes(parametri);
			// writeBytes keeps only the low byte of each char, which is enough because the encoded
			// body is pure ASCII. The stream is flushed and closed before getInputStream below,
			// which sends the request and waits for the reply.
			wr.flush();
			wr.close();

			// braccia conserte, occhi chiusi, aspetta la risposta
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Non risolvere entita' esterne nella risposta (se il parser lo supporta)
			try {
				// A parser that rejects either feature throws ParserConfigurationException, which
				// is swallowed so parsing still goes ahead with that parser's defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getInputStream fails with an IOException on a connection error or an HTTP error
			// status, and parse throws SAXException on a malformed reply; both reach the catch
			// below.
			Document doc = db.parse(conn.getInputStream());
			// normalize merges adjacent text nodes, so the getFirstChild().getNodeValue() reads in
			// the fill methods return a value's whole text rather than one fragment of it.
			doc.getDocumentElement().normalize();
						
			// Riempi la struttura dati con i giocatori trovati a seguito del filtro
			riempiListaGiocatori(doc);
			// Riempi la struttura dati con i campi
			riempiListaCampi(doc);
			
		} catch (Exception e) {
			// The exception is logged and rethrown unchanged, leaving the caller to decide how to
			// report a failed search.
			Log.e("Mario", "ERRORE: " + e);
			e.printStackTrace();
			throw e;
		}
		Log.d("Mario", "stop: costruttore DB()");
	}

	public ArrayList<Giocatore> getListaGiocatori() {
		return listaGiocatori;
	}
	
	public ArrayList<String> getListaCampi() {
		return listaCampi;
	}

	/**
	 * For each <tesserato> element, in document order, builds one Giocatore and stores the text of
	 * its param0 to param11 tags at positions 0 to 11 through setParametri. A reply with no
	 * <tesserato> elements leaves the list empty.
	 */
	private void riempiListaGiocatori(Document doc) {
		Log.d("Mario", "start: riempiListaGiocatori(Document doc)");
		// Riempio la lista dei giocatori trovati a seguito del filtro
		NodeList root = doc.getElementsByTagName("tesserato"); // tag = <tesserato>
		for (int i = 0; i < root.getLength(); i++) { // ogni cella e' un giocatore
			Giocatore g = new Giocatore();
			Element tmp = (Element) root.item(i);
			for (int j = 0; j <= 11; j++) { // prendo tutti i parametri del giocatore
				// getElementsByTagName searches all descendants, so the first paramj anywhere
				// under this player is used. For example, <param2>Roma</param2> stores "Roma" at
				// index 2, while a missing tag or an empty <param4/> stores "".
				Node n = tmp.getElementsByTagName("param" + j).item(0); // tag = <param.j>
				while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
					n = n.getNextSibling();
				if (n != null && n.getFirstChild() != null)
					g.setParametri(j, n.getFirstChild().getNodeValue());
				else
					g.setParametri(j, "");
			}
			listaGiocatori.add(g);
			
			Log.d("Mario", g.getParam3());
		}
		Log.d("Mario", "stop: riempiListaGiocatori(Document doc)");
	}

	/**
	 * Reads the twelve labels campo0 to campo11 from the first <campi> element into listaCampi.
	 * The reply must contain a <campi> element; otherwise tmp is null, the loop throws
	 * NullPointerException, and the constructor logs and rethrows it.
	 */
	private void riempiListaCampi(Document doc) {
		Log.d("Mario", "start: riempiListaCampi(Document doc)");
        // Riempio la struttura dati dei campi
        Element tmp = (Element) doc.getElementsByTagName("campi").item(0); // tag = <campi>
        for (int i = 0; i <= 11; i++) {
                Node n = tmp.getElementsByTagName("campo" + i).item(0); // tag = <campo.i>
                while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
                        n = n.getNextSibling();
                // The list starts empty and i counts up from 0, so add(i, ...) appends and index i
                // matches tag campo i. A missing or empty tag still fills its slot, with "", so
                // the list always ends with twelve entries.
                if (n != null && n.getFirstChild() != null)
                		listaCampi.add(i, n.getFirstChild().getNodeValue());
                else
                		listaCampi.add(i, "");
        }
		Log.d("Mario", "stop: riempiListaCampi(Document doc)");
	}

	// Aiuta a vedere il file XML scaricato
	public void stampaXML(Document doc) {
		// Serialises the whole document to a single log line, leaving out the XML declaration and
		// stripping every newline and carriage return. Errors are only logged, never thrown.
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			tf.transform(new DOMSource(doc), new StreamResult(writer));
			String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
			Log.i("Mario", output);
		} catch (Exception e) {
			Log.e("Mario", e.getMessage());
		}
	}

	/******/
	/** API dei valori dei campi, tipo liste a discesa **/
	/******/
	public static HashMap<String, String> getProvince() {
		// Each call builds a new map from display name to the province's id string; the names are
		// spelled as stored here, some without spaces. HashMap keeps no order, so a caller that
		// wants the names sorted must sort the keys itself.
		HashMap<String, String> province = new HashMap<String, String>();
		// The "- Tutte -" entry maps to the empty string, which encodes to an empty value.
		province.put("- Tutte -", "");
		province.put("Agrigento", "72");
		province.put("Alessandria", "56");
		province.put("Ancona", "49");
		province.put("Aosta", "95");
		province.put("Arezzo", "81");
		province.put("AscoliPiceno", "50");
		province.put("Asti", "57");
		province.put("Avellino", "12");
		province.put("Bari", "63");
		province.put("Barletta-Andria-Trani", "1118");
		province.put("Belluno", "96");
		province.put("Benevento", "13");
		province.put("Bergamo", "39");
		province.put("Biella", "58");
		province.put("Bologna", "17");
		province.put("Bolzano", "91");
		province.put("Brescia", "40");
		province.put("Brindisi", "64");
		province.put("Cagliari", "68");
		province.put("Caltanissetta", "73");
		province.put("Campobasso", "53");
		province.put("Caserta", "14");
		province.put("Catania", "74");
		province.put("Catanzaro", "7");
		province.put("Chieti", "2");
		province.put("Como", "41");
		province.put("Cosenza", "8");
		province.put("Cremona", "42");
		province.put("Crotone", "9");
		province.put("Cuneo", "59");
		province.put("Enna", "75");
		province.put("Fermo", "1120");
		province.put("Ferrara", "18");
		province.put("Firenze", "82");
		province.put("Foggia", "65");
		province.put("Forli-Cesena", "19");
		province.put("Frosinone", "30");
		province.put("Genova", "36");
		province.put("Gorizia", "26");
		province.put("Grosseto", "83");
		province.put("Imperia", "37");
		province.put("Isernia", "54");
		province.put("LaSpezia", "35");
		province.put("L'Aquila", "1");
		province.put("Latina", "31");
		province.put("Lecce", "66");
		province.put("Lecco", "43");
		province.put("Livorno", "84");
		province.put("Lodi", "44");
		province.put("Lucca", "85");
		province.put("Macerata", "51");
		province.put("Mantova", "45");
		province.put("MassaCarrara", "86");
		province.put("Matera", "5");
		province.put("Messina", "76");
		province.put("Milano", "46");
		province.put("Modena", "20");
		province.put("MonzaedellaBrianza", "103");
		province.put("Napoli", "15");
		province.put("Novara", "60");
		province.put("Nuoro", "69");
		province.put("Oristano", "70");
		province.put("Padova", "97");
		province.put("Palermo", "77");
		province.put("Parma", "21");
		province.put("Pavia", "105");
		province.put("Perugia", "93");
		province.put("PesaroeUrbino", "52");
		province.put("Pescara", "3");
		province.put("Piacenza", "22");
		province.put("Pisa", "87");
		province.put("Pistoia", "88");
		province.put("Pordenone", "27");
		province.put("Potenza", "6");
		province.put("Prato", "89");
		province.put("Ragusa", "78");
		province.put("Ravenna", "23");
		province.put("ReggiodiCalabria", "10");
		province.put("ReggioEmilia", "24");
		province.put("Rieti", "32");
		province.put("Rimini", "25");
		province.put("Roma", "33");
		province.put("Rovigo", "98");
		province.put("Salerno", "16");
		province.put("Sassari", "71");
		province.put("Savona", "38");
		province.put("Siena", "90");
		province.put("Siracusa", "79");
		province.put("Sondrio", "47");
		province.put("SudSardegna", "1125");
		province.put("Taranto", "67");
		province.put("Teramo", "4");
		province.put("Terni", "94");
		province.put("Torino", "61");
		province.put("Trapani", "80");
		province.put("Trento", "92");
		province.put("Treviso", "99");
		province.put("Trieste", "28");
		province.put("Udine", "29");
		province.put("Varese", "48");
		province.put("Venezia", "100");
		province.put("VerbanoCusioOssola", "55");
		province.put("Vercelli", "62");
		province.put("Verona", "101");
		province.put("ViboValentia", "11");
		province.put("Vicenza", "102");
		province.put("Viterbo", "34");
		return province;
	}

}
