/*
 * Drives the app's screens from one process-wide object: the filter form, the results list, a
 * player's details and a full-screen ad. setInstance() must be called before getInstance() returns
 * anything but null. It keeps the saved filter in sfl across activities and points the controller
 * at the newest activity. The search button calls faiGraficaListaGiocatori(), which validates the
 * form and saves it to sfl. A worker thread then runs creaDB(), and back on the UI thread the same
 * method is called again to draw the list from db. Tapping a row opens the details for that index
 * in db's player list.
 */
package air.discutiamo.ClassificaFIT;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Controller {
	/**
	 * Created once, together with sfl, so the filter state survives when the activity is
	 * recreated.
	 */
	private static Controller instance=null;
	/**
	 * Last submitted filter, used by faiGraficaFiltro() to refill the form. Spinner choices are
	 * stored as positions, not labels.
	 */
	private static Save_filtro sfl = null;
	/**
	 * Replaced on each successful creaDB() attempt. The list and the details screen both read from
	 * it, so list positions index its player list.
	 */
	private DB db=null;
	private MainActivity ma=null;
	/**
	 * Maps the region spinner's labels to the codes passed to DB. It is rebuilt on every
	 * setInstance() call.
	 */
	private static HashMap<String, String> regioni = null;

	private Controller(){	
	}
	/**
	 * Inflates the filter layout, fills the province spinner and restores every field from sfl.
	 * The mode radio buttons decide whether the name field or the province spinner is editable.
	 */
	public void faiGraficaFiltro() {
    	Log.d("ClassificaFIT", "start: faiGraficaFiltro()");
		ma.setContentView(R.layout.filtro);
        ma.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titolo);
    	TextView cognome_fl = (TextView) ma.findViewById(R.id.cognome_fl);
    	TextView nome_fl = (TextView) ma.findViewById(R.id.nome_fl);
		Spinner provincia_fl=(Spinner) ma.findViewById(R.id.provincia_fl);
    	ArrayList<String> provinceName = new ArrayList<String>(DB.getProvince().keySet());
    	// Sorting gives the same order on every redraw, so the position saved in sfl points to the
    	// same province when the form is restored.
    	Collections.sort(provinceName);
		ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(ma, android.R.layout.simple_list_item_1, provinceName);
        spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provincia_fl.setAdapter(spinneradapter);
        cognome_fl.setText(sfl.getCognome());
    	nome_fl.setText(sfl.getNome());
    	RadioButton sessom_fl = (RadioButton) ma.findViewById(R.id.sessom_fl);
		RadioButton sessof_fl = (RadioButton) ma.findViewById(R.id.sessof_fl);
		RadioButton rbfit = (RadioButton) ma.findViewById(R.id.rbfit);
		RadioButton rbtpra = (RadioButton) ma.findViewById(R.id.rbtpra);
		sessom_fl.setChecked(sfl.getSessoM());
		sessof_fl.setChecked(!sfl.getSessoM());
		// FIT mode enables the name field and locks the province spinner to position 0. TPRA mode
		// does the opposite.
		if(sfl.isFit()) {
			rbfit.setChecked(true);
			nome_fl.setEnabled(true);
			provincia_fl.setEnabled(false);
			provincia_fl.setSelection(0);
		}
		else {
			rbtpra.setChecked(true);
			nome_fl.setEnabled(false);
			provincia_fl.setEnabled(true);
		}
		// onCheckedChanged fires both when rbfit is checked and when it is unchecked, so this
		// single listener handles both modes. Either switch clears the name field.
		rbfit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged(CompoundButton rbfit, boolean fit) {
				if(fit) {
					nome_fl.setText("");
					nome_fl.setEnabled(true);
					provincia_fl.setEnabled(false);
					provincia_fl.setSelection(0);
				}
				else {
					nome_fl.setText("");
					nome_fl.setEnabled(false);
					provincia_fl.setEnabled(true);
				}
			}
		});

				
		((TextView) ma.findViewById(R.id.tessera_fl)).setText(sfl.getTessera());
		((Spinner) ma.findViewById(R.id.class_fl)).setSelection(sfl.getClassifica(), true);
    	((Spinner) ma.findViewById(R.id.regione_fl)).setSelection(sfl.getRegione(), true);
    	((Spinner) ma.findViewById(R.id.categoria_fl)).setSelection(sfl.getCategoria(), true);
    	// This runs after the mode branch, so the saved province position replaces the reset to 0
    	// made above.
    	provincia_fl.setSelection(sfl.getProvincia(), true);

		riempiBanner();	
		
		((Button) ma.findViewById(R.id.ricerca_fl)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Click handlers already run on the UI thread, so this Runnable runs at once.
				ma.runOnUiThread(new Runnable(){
					public void run() {
						faiGraficaListaGiocatori();
					}
				});
			}
		});	
    	Log.d("ClassificaFIT", "stop: faiGraficaFiltro()");	
	}

	/**
	 * Works in two passes. From the filter layout it validates, saves and starts the search. With
	 * any other layout it draws the result list from db.
	 */
	public void faiGraficaListaGiocatori() {
    	Log.d("ClassificaFIT", "start: faiGraficaListaGiocatori()");		
    	nascondiTastiera();
		if(ma.getContentView()==R.layout.filtro) {
	    	EditText cognome_fl=(EditText) ma.findViewById(R.id.cognome_fl);
	    	EditText nome_fl=(EditText) ma.findViewById(R.id.nome_fl);
			EditText tessera_fl=(EditText) ma.findViewById(R.id.tessera_fl);
			Spinner provincia_fl=(Spinner) ma.findViewById(R.id.provincia_fl);
			
			// Only surname and name count toward the 3-letter minimum. For example, "Ro" with an
			// empty name gives 2 and is rejected, whatever the card number.
			if(cognome_fl.getText().toString().length() + nome_fl.getText().toString().length()<3) {
				inviaMessaggio("Devi inserire almeno 3 lettere." );
				return;
			}			
			
			// The form is saved before the connectivity check, so the entered values are kept even
			// when the search is stopped for lack of a network.
			sfl.setCognome(cognome_fl.getText().toString());
			sfl.setNome(nome_fl.getText().toString());
			sfl.setTessera(tessera_fl.getText().toString());
			
			RadioButton sessom_fl = (RadioButton) ma.findViewById(R.id.sessom_fl);		
			sfl.setSesso(sessom_fl.isChecked());
			
			RadioButton rbfit[] = new RadioButton[2];
			rbfit[0] = (RadioButton) ma.findViewById(R.id.rbfit);
			rbfit[1] = (RadioButton) ma.findViewById(R.id.rbtpra);
			sfl.setFit(rbfit[0].isChecked());

			sfl.setClassifica(((Spinner) ma.findViewById(R.id.class_fl)).getSelectedItemPosition());
			sfl.setRegione(((Spinner) ma.findViewById(R.id.regione_fl)).getSelectedItemPosition());
			sfl.setCategoria(((Spinner) ma.findViewById(R.id.categoria_fl)).getSelectedItemPosition());
			sfl.setProvincia(provincia_fl.getSelectedItemPosition());
			
	    	if(!isConnessioneInternet()) {
		    	inviaMessaggio("Quest'applicazione richiede Internet." );
				return;
	    	}
			// creaDB reads the filter widgets, so it must run before the content view is replaced.
			// It runs on its own thread, off the UI thread; its result is shown back on the UI thread,
			// where the list is drawn by this method's non-filter path.
			new Thread() {
				public void run() {
					final boolean trovati = creaDB();
					ma.runOnUiThread(new Runnable() {
						public void run() {
							// If the activity is closing, the results are dropped and no dialog or
							// layout is touched.
							if(ma.isFinishing())
								return;
							if(!trovati) {
								inviaMessaggio("Nessun Risultato.\n\nSe sei certo dei dati,\nriprova sul tasto Ricerca.");
								return;
							}
							// The layout is switched first, so the nested call sees a layout other
							// than the filter and takes the list-drawing path.
							ma.setContentView(R.layout.lista_classificati);
							faiGraficaListaGiocatori();
						}
					});
				}
			}.start();
			return;
	    }
	    // On this path db already holds a non-empty result from creaDB().
	    ma.setContentView(R.layout.lista_classificati);
		TextView textfittpra = (TextView) ma.findViewById(R.id.textfittpra);
		if(sfl.isFit())
			textfittpra.setText("FIT");
		else
			textfittpra.setText("TPRA");

		riempiListaClassificati();
				
		((ListView) ma.findViewById(R.id.listaclass)).setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			@SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				faiGraficaDettagliClassificato(position);
			}
		});
		
		riempiBanner();
    	Log.d("ClassificaFIT", "stop: faiGraficaListaGiocatori()");		
	}

	/**
	 * Field labels come from indexes 0–2 and 4–11 of db.getListaCampi(); campo3 is not set here.
	 * The values come from param0 to param11 of the chosen player. The labels list needs at least
	 * 12 entries.
	 */
	public void faiGraficaDettagliClassificato(int position) {
    	Log.d("ClassificaFIT", "start: faiGraficaDettagliClassificato(int position)");
    	ma.setContentView(R.layout.dettagli_classificato);
    	ArrayList<String> listaCampi = db.getListaCampi();
		((TextView) ma.findViewById(R.id.campo0)).setText(listaCampi.get(0));
		((TextView) ma.findViewById(R.id.campo1)).setText(listaCampi.get(1));
		((TextView) ma.findViewById(R.id.campo2)).setText(listaCampi.get(2));
		((TextView) ma.findViewById(R.id.campo4)).setText(listaCampi.get(4));
		((TextView) ma.findViewById(R.id.campo5)).setText(listaCampi.get(5));
		((TextView) ma.findViewById(R.id.campo6)).setText(listaCampi.get(6));
		((TextView) ma.findViewById(R.id.campo7)).setText(listaCampi.get(7));
		((TextView) ma.findViewById(R.id.campo8)).setText(listaCampi.get(8));
		((TextView) ma.findViewById(R.id.campo9)).setText(listaCampi.get(9));
		((TextView) ma.findViewById(R.id.campo10)).setText(listaCampi.get(10));
		((TextView) ma.findViewById(R.id.campo11)).setText(listaCampi.get(11));

		// position must lie inside db's current player list; otherwise get() throws.
		Giocatore g = db.getListaGiocatori().get(position);
		
		((TextView) ma.findViewById(R.id.param0)).setText(g.getParam0());
		((TextView) ma.findViewById(R.id.param1)).setText(g.getParam1());
		((TextView) ma.findViewById(R.id.param2)).setText(g.getParam2());
		((TextView) ma.findViewById(R.id.param3)).setText(g.getParam3());
		((TextView) ma.findViewById(R.id.param4)).setText(g.getParam4());
		((TextView) ma.findViewById(R.id.param5)).setText(g.getParam5());
		((TextView) ma.findViewById(R.id.param6)).setText(g.getParam6());
		((TextView) ma.findViewById(R.id.param7)).setText(g.getParam7());
		((TextView) ma.findViewById(R.id.param8)).setText(g.getParam8());
		((TextView) ma.findViewById(R.id.param9)).setText(g.getParam9());
		((TextView) ma.findViewById(R.id.param10)).setText(g.getParam10());
		((TextView) ma.findViewById(R.id.param11)).setText(g.getParam11());

		riempiBanner();		
    	Log.d("ClassificaFIT", "stop: faiGraficaDettagliClassificato(int position)");		
	}

	/**
	 * Shows the large ad, then starts Attesa. After its countdown, the continue button leads back
	 * to faiGraficaFiltro(). doInBackground ignores the "" argument.
	 */
	public void faiGraficaBanner(){
    	Log.d("ClassificaFIT", "start: faiGraficaBanner()");
		ma.setContentView(R.layout.banner_big);
		AdView adV=(AdView) ma.findViewById(R.id.adViewBig);		
		AdRequest adR=new AdRequest.Builder().build();
		adV.loadAd(adR);	
		adV.setFocusableInTouchMode(true) ;
		adV.requestFocus();

		Attesa a = new Attesa(ma);
		a.execute("");
    	Log.d("ClassificaFIT", "stop: faiGraficaBanner()");
	}

    /**
     * Builds one map per player: param3 becomes the name, param0 the region and param1 the
     * province. SimpleAdapter binds the keys in campi to the row view ids in the same order.
     */
    public void riempiListaClassificati() {
    	Log.d("ClassificaFIT", "start: riempiListaClassificati()");
		ListView listaclass=(ListView) ma.findViewById(R.id.listaclass);		
		ArrayList<Giocatore> listaGiocatori = db.getListaGiocatori();
		ArrayList<Map<String, String>> showdata = new ArrayList<Map<String, String>>();
		for(int i=0; i<listaGiocatori.size(); i++) {
			Giocatore g = listaGiocatori.get(i);
			Map<String, String> subListeData = new HashMap<String, String>();
			subListeData.put("nominativo", g.getParam3());
			subListeData.put("regione", g.getParam0());
			subListeData.put("provincia", g.getParam1());
			showdata.add(subListeData);
		}
		String[] campi={ "nominativo", "regione", "provincia"};
		SimpleAdapter showdataadapter = new SimpleAdapter(ma.getApplicationContext(), 
				showdata, 
				R.layout.classificato_inlist,
				campi, 
				   new int[] { R.id.nominativo_inl, R.id.regione_inl, R.id.provincia_inl });
		listaclass.setAdapter(showdataadapter);
    	Log.d("ClassificaFIT", "stop: riempiListaClassificati()");
    }
    
	/**
	 * Returns true only when the mobile or the Wi-Fi network reports CONNECTED. Any other network
	 * type counts as no connection.
	 */
	public boolean isConnessioneInternet(){
    	Log.d("ClassificaFIT", "start: isConnessioneInternet()");
		ConnectivityManager cm=(ConnectivityManager) ma.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mobile!=null && mobile.getState()==NetworkInfo.State.CONNECTED) {
        	Log.d("ClassificaFIT", "isConnessioneInternet - connesso con 3G");
			return true;
		} else if(wifi!=null && wifi.getState()==NetworkInfo.State.CONNECTED) {
	    	Log.d("ClassificaFIT", "stop: isConnessioneInternet - connesso con WIFI");
			return true;
		} else {
	    	Log.d("ClassificaFIT", "stop: isConnessioneInternet - Nessuna connessione ad Internet");
			return false;
		}
	}

	/**
	 * The region map is rebuilt and the activity replaced on every call. The controller and sfl
	 * are created only on the first call, which keeps the saved filter.
	 */
	public static Controller setInstance(MainActivity ma){
    	Log.d("ClassificaFIT", "start: setInstance(MainActivity activity, DB database)");
    	riempiKeyRegioni();
    	if(instance==null){
    		instance=new Controller();
    		sfl = new Save_filtro();
    	}
    	instance.ma=ma;
    	Log.d("ClassificaFIT", "stop: setInstance(MainActivity activity, DB database)");
    	return instance;
	}
	
	
	/**
	 * Reads the filter widgets and turns the labels into query values: "Tutte" becomes "", and
	 * "1.*" becomes "1.". It builds a DB up to 4 times and stops at the first non-empty result.
	 * For example, empty results on attempts 0 and 1 and 5 players on attempt 2 stop the loop at
	 * i=2 and return true. Four empty attempts, or any exception, return false.
	 */
	private boolean creaDB() {
		Spinner provincia_fl=(Spinner) ma.findViewById(R.id.provincia_fl);

		EditText cognome_fl=(EditText) ma.findViewById(R.id.cognome_fl);
    	EditText nome_fl=(EditText) ma.findViewById(R.id.nome_fl);
		EditText tessera_fl=(EditText) ma.findViewById(R.id.tessera_fl);
		Spinner classe_fl=(Spinner) ma.findViewById(R.id.class_fl);
		Spinner regione_fl= (Spinner) ma.findViewById(R.id.regione_fl);
		Spinner categoria_fl=(Spinner) ma.findViewById(R.id.categoria_fl);
		
		String sesso = "M";
		if(((RadioButton) ma.findViewById(R.id.sessof_fl)).isChecked())
			sesso="F";
		
		RadioButton rbfit[] = new RadioButton[2];
		rbfit[0] = (RadioButton) ma.findViewById(R.id.rbfit);
		rbfit[1] = (RadioButton) ma.findViewById(R.id.rbtpra);

		
		String cognome = cognome_fl.getText().toString();
		String nome = nome_fl.getText().toString();
		String matr= tessera_fl.getText().toString();
		String class_f = classe_fl.getSelectedItem().toString();
		if(class_f.equals("Tutte")) class_f = "";
		else if(class_f.equals("1.*")) class_f = "1.";

		// Looks up the region code by the spinner's label; the map includes "Tutte".
		String regione_f = regioni.get(regione_fl.getSelectedItem().toString());
		String categoria_f = categoria_fl.getSelectedItem().toString();
		if(categoria_f.equals("Tutte")) categoria_f = "";
		// Looks up the province value by the selected name in DB.getProvince(), the same map whose
		// sorted keys fill the spinner.
		String provincia = DB.getProvince().get(provincia_fl.getSelectedItem());
		
		int i=0;
		try {
			// fino a 4 tentativi, finché la ricerca restituisce almeno un giocatore
			for(i=0; i<4; i++) {
				db = new DB(cognome, nome, matr, regione_f, categoria_f, class_f, sesso, rbfit[0].isChecked(), provincia);
				if(db.getListaGiocatori().size()!=0)
					break;
			}
		}catch(Exception e) {
			// On an exception db keeps whatever the last finished construction assigned, which may
			// be a result from an earlier search.
			return false;
		}
		if(db.getListaGiocatori().size()==0)
			return false;
		return true;
	}
	public MainActivity getMainActivity() {
		return ma;
	}
	/**
	 * Shows a dialog with the fixed title "Attenzione". Every caller in this class runs on the UI
	 * thread.
	 */
	public  void inviaMessaggio(String messaggio) {
    	AlertDialog ad = new AlertDialog.Builder(ma).create();  
    	ad.setTitle("Attenzione"); 
    	ad.setMessage(messaggio);
    	ad.show();  
	}
	public static Controller getInstance() {
		return instance;
	}
	/**
	 * Expects a layout that contains R.id.banner. With no connection the ad is hidden and its
	 * height set to 0. Otherwise the height is set to 100 dp in pixels and an ad is requested.
	 */
	public void riempiBanner() {
    	Log.d("ClassificaFIT", "start: riempiBanner()");

		AdView adV=(AdView) ma.findViewById(R.id.banner);
    	adV.setFocusableInTouchMode(true) ;
    	adV.requestFocus();

    	if(!isConnessioneInternet()) {
	    	adV.setVisibility(View.INVISIBLE);
	    	ViewGroup.LayoutParams params = adV.getLayoutParams();
	    	params.height = 0;
	    	return;
	    }
    	final float scale = ma.getResources().getDisplayMetrics().density;
    	// Converts 100 dp to pixels and rounds. For example, density 2.0 gives 100*2+0.5 = 200.5,
    	// which becomes 200 px; density 1.5 gives 150.5, which becomes 150 px.
    	int heightInPixel = (int) (100 * scale + 0.5);
    	ViewGroup.LayoutParams params = adV.getLayoutParams();
    	params.height = heightInPixel;
    	adV.setVisibility(View.VISIBLE);
		AdRequest adR=new AdRequest.Builder().build();
		adV.loadAd(adR);		
    	Log.d("ClassificaFIT", "stop: riempiBanner()");
	}
	/**
	 * Does nothing when no view has focus, because the window token is taken from the focused
	 * view.
	 */
	public void nascondiTastiera() {
		if(ma.getCurrentFocus()!=null) {
			InputMethodManager imm = (InputMethodManager)ma.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ma.getCurrentFocus().getWindowToken(), 0);
		}
	}
	/**
	 * Labels must match the region spinner's entries exactly, or the lookup in creaDB() returns
	 * null.
	 */
	private static void riempiKeyRegioni() {
		regioni = new HashMap<String, String>();
		regioni.put("Tutte", "");
		regioni.put("Abruzzo", "ABR");
		regioni.put("Basilicata", "BAS");
		regioni.put("Calabria", "CAL");
		regioni.put("Campania", "CAM");
		regioni.put("Emilia Romagna", "EMI");
		regioni.put("Friuli Venezia Giulia", "FVG");
		regioni.put("Lazio", "LAZ");
		regioni.put("Liguria", "LIG");
		regioni.put("Lombardia", "LOM");
		regioni.put("Marche", "MAR");
		regioni.put("Molise", "MOL");
		regioni.put("Piemonte", "PIE");
		regioni.put("Puglia", "PUG");
		regioni.put("Sardegna", "SAR");
		regioni.put("Sicilia", "SIC");
		regioni.put("Toscana", "TOS");
		regioni.put("Trentino - Bolzano", "BLZ");
		regioni.put("Trentino - Trento", "TRE");
		regioni.put("Umbria", "UMB");
		regioni.put("Valle D Aosta", "AOS");
		regioni.put("Veneto", "VEN");
	}
}
