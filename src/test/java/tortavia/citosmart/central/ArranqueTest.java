/*
 * Starts the app through Escenario and checks the resident list, the numbers pushed to the contact
 * store and the default configuration saved in cuaderno. It then draws the main window into a PNG
 * under target. Native graphics mode makes the drawn bitmap contain rendered pixels.
 */
package tortavia.citosmart.central;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** El arranque: lo que el README ejecuta para ver la pantalla principal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueTest {

	@Test
	public void arrancaDesdeElLanzadorYMuestraLosResidentes() throws Exception {
		Contactos Principal = Escenario.arranca();

		ListView Lista = Principal.findViewById(R.id.LVContactos);
		System.out.println("StatusBar: " + Contactos.StatusBar.getText());
		for (int i = 0; i < Lista.getCount(); i++)
			System.out.println("Residente: " + Lista.getItemAtPosition(i));
		// The label is fields 0 and 1 of the first Apartamentos record, and the seeded data yields
		// three residents.
		assertEquals("JUAN PEREZ 101", Lista.getItemAtPosition(0));
		assertEquals(3, Lista.getCount());
		assertEquals("+573004445566", Utilidades.TelAptos[1]);
		// Los residentes pasan a los contactos del teléfono
		assertEquals(Arrays.asList(Utilidades.TelAptos), Escenario.Contactos.Numeros);
		// La configuración se guardó con sus valores por defecto
		assertEquals("[AltoZonaTop|420|, TimeOutLlamada|80|, WIAP|+573000000001|, WIAS|+573000000002|, ClavePuerta|1234|, TipoUsuario|1|]",
				Arrays.toString(Utilidades.Consulta("cuaderno", new String[] { "NombreArchivo", "Estado" }, "TipoArchivo = 'Config'", "|")));

		View Raiz = Principal.getWindow().getDecorView();
		// This uses the decor view's laid-out size, and a zero size would make createBitmap throw.
		Bitmap Pantalla = Bitmap.createBitmap(Raiz.getWidth(), Raiz.getHeight(), Bitmap.Config.ARGB_8888);
		Raiz.draw(new Canvas(Pantalla));
		try (FileOutputStream Archivo = new FileOutputStream("target/pantalla_contactos.png")) {
			Pantalla.compress(Bitmap.CompressFormat.PNG, 100, Archivo);
		}
		System.out.println("Pantalla guardada en target/pantalla_contactos.png");
	}
}
