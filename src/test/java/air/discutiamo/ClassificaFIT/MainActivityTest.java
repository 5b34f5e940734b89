package air.discutiamo.ClassificaFIT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import example.classifiche.Wrapper;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Wrapper.avvia sets the JVM's http.proxyHost and http.proxyPort to this server, so the app's
	 * HTTP requests reach it.
	 */
	private HttpServer wrapper;

	@Before
	public void avviaWrapper() throws Exception {
		// A new server on a free port for each test, with the proxy properties pointed at that
		// port.
		wrapper = Wrapper.avvia();
	}

	@After
	public void fermaWrapper() {
		wrapper.stop(0);
	}

	/** A new MainActivity on the filter, with every field set as given or left at its first entry. */
	private static MainActivity filtro(boolean fit, String cognome) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are looked up.
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) ma.findViewById(fit ? R.id.rbfit : R.id.rbtpra)).performClick();
		((RadioButton) ma.findViewById(R.id.sessom_fl)).performClick();
		((EditText) ma.findViewById(R.id.cognome_fl)).setText(cognome);
		((EditText) ma.findViewById(R.id.nome_fl)).setText("");
		((EditText) ma.findViewById(R.id.tessera_fl)).setText("");
		// Entry 0 is the first item, for example "- Tutte -" for the province spinner.
		for (int id : new int[] {R.id.provincia_fl, R.id.class_fl, R.id.regione_fl, R.id.categoria_fl})
			((Spinner) ma.findViewById(id)).setSelection(0);
		return ma;
	}

	/**
	 * Scans every entry and selects each match, so with duplicates the last one wins; the assert
	 * fails if the text is absent, since the selection is then left unchanged.
	 */
	private static void seleziona(MainActivity ma, int spinner, String voce) {
		Spinner s = (Spinner) ma.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(voce))
				s.setSelection(i);
		assertEquals(voce, s.getSelectedItem());
	}

	/** Taps Ricerca and waits, at most 10 s, for the search's result on the UI thread. */
	private static void ricerca(MainActivity ma) throws InterruptedException {
		// Kept so that a dialog shown by this search can be told apart from an earlier one by
		// identity.
		AlertDialog prima = ShadowAlertDialog.getLatestAlertDialog();
		ma.findViewById(R.id.ricerca_fl).performClick();
		// The search runs off the UI thread, so the tap returns on the filter.
		assertEquals(R.layout.filtro, ma.getContentView());
		// Up to 200 rounds of 50 ms, about 10 s; the loop stops as soon as the layout leaves the
		// filter or a new dialog appears, and idle() runs the tasks posted to the main thread.
		for (int i = 0; i < 200 && ma.getContentView() == R.layout.filtro && ShadowAlertDialog.getLatestAlertDialog() == prima; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String messaggio() {
		// Throws NullPointerException if no dialog has been shown yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String testo(MainActivity ma, int id) {
		return ((TextView) ma.findViewById(id)).getText().toString();
	}

	private static void indietro(MainActivity ma) {
		ma.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void senzaRete() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the mobile and the Wi-Fi network info makes the device look offline to the
		// code under test.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	/** Rows of the list screen as "name|region|province". */
	private static String righe(MainActivity ma) {
		ListAdapter adapter = ((ListView) ma.findViewById(R.id.listaclass)).getAdapter();
		StringBuilder righe = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is a map keyed by "nominativo", "regione" and "provincia".
			Map<?, ?> r = (Map<?, ?>) adapter.getItem(i);
			righe.append(r.get("nominativo") + "|" + r.get("regione") + "|" + r.get("provincia") + ";");
		}
		return righe.toString();
	}

	/** The form that DB last sent to the wrapper, as logged by DB. */
	private static String parametriInviati() {
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Mario");
		// Returns the empty string if DB has logged no form; otherwise the last logged form wins.
		String ultimo = "";
		for (ShadowLog.LogItem l : log)
			if (l.msg.startsWith("parametri: "))
				ultimo = l.msg;
		return ultimo;
	}

	@Test
	public void senzaReteAvvisaETieneIlFiltroAlRiavvio() throws Exception {
		// A TPRA, female search for "Rossi" that fails for lack of network; the new activity must
		// still show those choices.
		MainActivity ma = filtro(false, "Rossi");
		((RadioButton) ma.findViewById(R.id.sessof_fl)).performClick();
		senzaRete();
		ricerca(ma);
		assertEquals("Quest'applicazione richiede Internet.", messaggio());
		assertEquals(R.layout.filtro, ma.getContentView());

		MainActivity nuova = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.layout.filtro, nuova.getContentView());
		assertEquals("Rossi", testo(nuova, R.id.cognome_fl));
		assertTrue(((RadioButton) nuova.findViewById(R.id.sessof_fl)).isChecked());
		assertTrue(((RadioButton) nuova.findViewById(R.id.rbtpra)).isChecked());
		assertEquals("- Tutte -", ((Spinner) nuova.findViewById(R.id.provincia_fl)).getItemAtPosition(0));
		// The options menu can still be built on the restored filter.
		assertTrue(nuova.onCreateOptionsMenu(new RoboMenu(nuova)));
	}

	@Test
	public void cambioFitTpra() {
		// Switching to TPRA clears and disables the first-name field and enables the province;
		// switching back to FIT reverses this and resets the province to entry 0.
		MainActivity ma = filtro(true, "Rossi");
		EditText nome = (EditText) ma.findViewById(R.id.nome_fl);
		Spinner provincia = (Spinner) ma.findViewById(R.id.provincia_fl);
		nome.setText("Mario");
		((RadioButton) ma.findViewById(R.id.rbtpra)).performClick();
		assertEquals("", nome.getText().toString());
		assertFalse(nome.isEnabled());
		assertTrue(provincia.isEnabled());

		seleziona(ma, R.id.provincia_fl, "Milano");
		((RadioButton) ma.findViewById(R.id.rbfit)).performClick();
		assertTrue(nome.isEnabled());
		assertFalse(provincia.isEnabled());
		assertEquals(0, provincia.getSelectedItemPosition());
	}

	@Test
	public void ricercaConMenoDiTreLettere() throws Exception {
		// Both the surname and the first name hold a single letter here.
		MainActivity ma = filtro(true, "R");
		((EditText) ma.findViewById(R.id.nome_fl)).setText("M");
		ricerca(ma);
		assertEquals("Devi inserire almeno 3 lettere.", messaggio());
		assertEquals(R.layout.filtro, ma.getContentView());
	}

	@Test
	public void bannerConESenzaRete() {
		MainActivity ma = filtro(true, "");
		AdView banner = (AdView) ma.findViewById(R.id.banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNotNull(banner.getBackground());
		float scala = ma.getResources().getDisplayMetrics().density;
		// The banner's height is 100 dp converted to pixels and rounded: at density 1.5, (int)(150
		// + 0.5) = 150.
		assertEquals((int) (100 * scala + 0.5), banner.getLayoutParams().height);

		senzaRete();
		// A new activity is needed because the banner's state is decided when the activity is set
		// up.
		ma = filtro(true, "");
		banner = (AdView) ma.findViewById(R.id.banner);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(0, banner.getLayoutParams().height);
	}

	@Test
	public void indietroSulFiltroChiude() {
		MainActivity ma = filtro(true, "");
		indietro(ma);
		assertTrue(ma.isFinishing());
	}

	@Test
	public void ricercaFit() throws Exception {
		// "ros" matches ROSSI and ROSSINI, because the wrapper compares the surname as a prefix
		// ignoring case; every empty field is still sent as an empty key, as the logged form's
		// tail shows.
		MainActivity ma = filtro(true, "ros");
		ricerca(ma);
		assertEquals(R.layout.lista_classificati, ma.getContentView());
		assertEquals("FIT", testo(ma, R.id.textfittpra));
		assertEquals("ROSSI MARIO|LOM|Milano;ROSSINI LUCA|CAM|Napoli;", righe(ma));
		assertTrue(parametriInviati().endsWith("&idRegione=&idProvincia=&idEta=&classificaNEW=&sesso=M"));
	}

	@Test
	public void ricercaTpraPerProvincia() throws Exception {
		// The province is sent as its code, and the wrapper compares it for equality.
		MainActivity ma = filtro(false, "ros");
		seleziona(ma, R.id.provincia_fl, "Milano");
		ricerca(ma);
		assertEquals("TPRA", testo(ma, R.id.textfittpra));
		assertEquals("ROSSI FRANCO|LOM|Milano;", righe(ma));
		assertTrue(parametriInviati().contains("&idProvincia=46&"));
	}

	@Test
	public void valoriDegliSpinnerInviati() throws Exception {
		MainActivity ma = filtro(true, "ros");
		// "1.*" is sent as classificaNEW=1., which the wrapper matches as a prefix; "Campania" is
		// sent as idRegione=CAM.
		seleziona(ma, R.id.class_fl, "1.*");
		seleziona(ma, R.id.regione_fl, "Campania");
		seleziona(ma, R.id.categoria_fl, "Assoluti");
		ricerca(ma);
		assertTrue(parametriInviati().endsWith("&idRegione=CAM&idProvincia=&idEta=Assoluti&classificaNEW=1.&sesso=M"));
		assertEquals("ROSSINI LUCA|CAM|Napoli;", righe(ma));
	}

	@Test
	public void nessunRisultatoOWrapperGuasto() throws Exception {
		// The same message is expected both when nothing matches and when the wrapper can't be
		// reached.
		String nessuno = "Nessun Risultato.\n\nSe sei certo dei dati,\nriprova sul tasto Ricerca.";
		MainActivity ma = filtro(true, "Zzz");
		ricerca(ma);
		AlertDialog primo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nessuno, messaggio());
		assertEquals(R.layout.filtro, ma.getContentView());
		assertEquals("Zzz", testo(ma, R.id.cognome_fl));

		// With the server stopped the request fails, and ricerca waits for a new dialog rather
		// than the first one.
		wrapper.stop(0);
		((EditText) ma.findViewById(R.id.cognome_fl)).setText("Rossi");
		ricerca(ma);
		assertNotSame(primo, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(nessuno, messaggio());
		assertEquals(R.layout.filtro, ma.getContentView());
	}

	@Test
	public void dettagliDelGiocatore() throws Exception {
		MainActivity ma = filtro(true, "ros");
		ricerca(ma);
		((ListView) ma.findViewById(R.id.listaclass)).performItemClick(null, 1, 1);
		assertEquals(R.layout.dettagli_classificato, ma.getContentView());
		// Index 3 holds the player's name, so its label is not checked.
		String[] campi = {"Regione", "Provincia", "Tessera", "", "Classifica", "Categoria", "Sesso",
				"Circolo", "Anno di nascita", "Classifica precedente", "Punti", "Stato tessera"};
		String[] valori = {"CAM", "Napoli", "1000003", "ROSSINI LUCA", "1.15", "Assoluti", "M",
				"TC Napoli", "1999", "1.18", "2950", "Attiva"};
		String pkg = ma.getPackageName();
		// The views are found by name, campoN for each label and paramN for each value, for N from
		// 0 to 11.
		for (int i = 0; i < 12; i++) {
			if (i != 3)
				assertEquals(campi[i], testo(ma, ma.getResources().getIdentifier("campo" + i, "id", pkg)));
			assertEquals(valori[i], testo(ma, ma.getResources().getIdentifier("param" + i, "id", pkg)));
		}
	}

	/** Waits, at most 10 s, for Attesa's countdown to end on the banner screen. */
	private static Button attendiContinua(MainActivity ma) throws InterruptedException {
		Button continua = (Button) ma.findViewById(R.id.continua);
		// Up to 100 rounds of 100 ms, until Attesa no longer reports waiting and the button reads
		// "Continua".
		for (int i = 0; i < 100 && (Attesa.isAttesa() || !continua.getText().toString().equals("Continua")); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return continua;
	}

	@Test
	public void indietroDaiDettagliAlBannerEAlFiltro() throws Exception {
		MainActivity ma = filtro(true, "ros");
		ricerca(ma);
		((ListView) ma.findViewById(R.id.listaclass)).performItemClick(null, 0, 0);
		// Back from the details returns to the same list, and back from the list goes to the big
		// banner.
		indietro(ma);
		assertEquals(R.layout.lista_classificati, ma.getContentView());
		assertEquals("ROSSI MARIO|LOM|Milano;ROSSINI LUCA|CAM|Napoli;", righe(ma));

		indietro(ma);
		assertEquals(R.layout.banner_big, ma.getContentView());
		assertNotNull(ma.findViewById(R.id.adViewBig).getBackground());
		// After the countdown, Continua returns to the filter with the surname kept.
		attendiContinua(ma).performClick();
		assertEquals(R.layout.filtro, ma.getContentView());
		assertEquals("ros", testo(ma, R.id.cognome_fl));

		ricerca(ma);
		indietro(ma);
		assertEquals(R.layout.banner_big, ma.getContentView());
		attendiContinua(ma);
		// After the countdown, Back on the banner also returns to the filter.
		indietro(ma);
		assertEquals(R.layout.filtro, ma.getContentView());
	}

	@Test
	public void stampaXmlSuUnaRiga() throws Exception {
		filtro(true, "");
		// stampaXML logs the parsed document under the tag "Mario" with the line breaks between
		// tags removed: "<a>\n<b>x</b>\r\n</a>" becomes "<a><b>x</b></a>".
		DB db = new DB("Rossi", "", "", "", "", "", "M", true, "");
		db.stampaXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<a>\n<b>x</b>\r\n</a>".getBytes())));
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Mario");
		assertEquals("<a><b>x</b></a>", log.get(log.size() - 1).msg);
	}
}
