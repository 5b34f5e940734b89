/*
 * Swaps screens as layouts inside this one activity. onCreate starts the ads SDK and hands itself
 * to Controller, which draws the filter screen. The setContentView override records each layout
 * id, so onKeyDown can map the back key to the previous screen: details to list, list to banner,
 * banner to filter, and filter closes the activity.
 */
package air.discutiamo.ClassificaFIT;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends Activity {
  private int layoutAttuale;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must run before any content is set, so it comes before Controller draws
    // the first layout.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    // Inizializzazione di AdMob
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {}
    });
    // Istanzia il controller del MVC e mostra il filtro
    Controller.setInstance(this).faiGraficaFiltro();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
  }

  /**
   * Recording the id here lets getContentView report which screen is shown; it stays 0 until the
   * first call.
   */
  @Override
  public void setContentView(int resource) {
    super.setContentView(resource);
    layoutAttuale = resource;
  }

  public int getContentView() {
    return layoutAttuale;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.d("Mario", "ID Layout: " + String.valueOf(getContentView()));
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    	// On the banner screen the back key is consumed either way, but it returns to the filter
    	// only while Attesa.isAttesa() is false, so the user cannot leave while it is true.
    	if (getContentView() == R.layout.banner_big) {
    		if(!Attesa.isAttesa())
    			Controller.getInstance().faiGraficaFiltro();
    		return true;
    	}
    	else if (getContentView() == R.layout.filtro) {
    		finish();
    		return true;
    	}
    	else if (getContentView() == R.layout.lista_classificati) {
    		Controller.getInstance().faiGraficaBanner();
        	return true;
    	}
    	else if (getContentView() == R.layout.dettagli_classificato) {
    		Controller.getInstance().faiGraficaListaGiocatori();
        	return true;
    	}
    	else {
        	 super.onKeyDown(keyCode, event);
        }
    }
    return super.onKeyDown(keyCode, event);
  }
}
