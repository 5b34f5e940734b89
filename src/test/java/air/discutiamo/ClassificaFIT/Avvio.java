// Start of the app with Robolectric as its host: starts the rankings-wrapper stand-in, builds
// MainActivity as a phone would and writes its window to target/filtro.png.
// Run it with: mvn -q test -Dtest=Avvio
package air.discutiamo.ClassificaFIT;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import example.classifiche.Wrapper;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Avvio {
	@Test
	public void avvia() throws Exception {
		HttpServer wrapper = Wrapper.avvia();
		try {
			MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
			View finestra = ma.getWindow().getDecorView();
			Bitmap schermo = Bitmap.createBitmap(finestra.getWidth(), finestra.getHeight(), Bitmap.Config.ARGB_8888);
			finestra.draw(new Canvas(schermo));
			// The path is relative to the working directory, and FileOutputStream does not create
			// a missing target folder.
			try (OutputStream png = new FileOutputStream("target/filtro.png")) {
				schermo.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		} finally {
			// In finally so the port is freed even when drawing fails; 0 means no wait for open
			// exchanges.
			wrapper.stop(0);
		}
	}
}
