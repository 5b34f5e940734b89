/*
 * Runs a three-step countdown on the continue button from a background task, then relabels the
 * button and makes it lead back to the filter screen. Each step posts its label to the UI thread
 * and then sleeps 1600 ms, so the wait lasts about 4.8 seconds. A static flag reports whether a
 * countdown is in progress.
 */
package air.discutiamo.ClassificaFIT;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;

//  conto alla rovescia sul pulsante continua, poi lo abilita a tornare al filtro.

public class Attesa extends AsyncTask {
	private MainActivity ma=null;
	private Button continua;
	private int i;
	/**
	 * Shared by all instances and read through isAttesa(). It is set when run() starts and cleared
	 * right after the final UI update is posted, which can be before that update has actually run.
	 */
	private static volatile boolean in_attesa=false;
	
	public Attesa(MainActivity ma) {
		in_attesa=false;
		this.ma = ma;
		continua=(Button) ma.findViewById(R.id.continua);
	}
	private Attesa() {
	}
	
	public void run() {
		in_attesa=true;
		for(i=3;i>0;i--) {
			try {
				ma.runOnUiThread(new Runnable() {
		            public void run() {
		        		continua.setText(String.valueOf(i));
		              }
				});
				Thread.sleep(1600);
			} catch(Exception e) {
				Log.e("ClassificaFIT", "ERRORE: " + e.getMessage());
			}
		}
		ma.runOnUiThread(new Runnable() {
            public void run() {
        		continua.setText("Continua");
            	continua.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					Controller.getInstance().faiGraficaFiltro();
    				}
    			});
              }
		});
		in_attesa=false;
	}
	@Override
	protected Object doInBackground(Object... params) {
		this.run();
		return 0;
	}    
	public static boolean isAttesa() {
		return in_attesa;
	}
}
