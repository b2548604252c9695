/*
 * In-memory contacts provider for the tests. Inserts store phone numbers and display names in two
 * lists, chosen by the row's MIME type. Queries answer the phone_lookup path by number and
 * `Phone.CONTENT_URI` by exact display name. `Rechaza` makes one number's insert throw, and
 * `Espera` holds every insert until a test counts the latch down or three seconds pass.
 */
package tortavia.citosmart.central;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Contactos del teléfono en las pruebas: guarda los números y nombres insertados y responde PhoneLookup y la búsqueda por nombre. */
public class ProveedorContactos extends ContentProvider {
	/**
	 * Filled in insertion order; a name and a number are paired only by sharing an index, which
	 * needs one name and one number per contact.
	 */
	final List<String> Numeros = new ArrayList<>(), Nombres = new ArrayList<>();
	/** Número cuya alta falla, como ante un error del proveedor. */
	String Rechaza;
	/** Si se da, cada alta espera a que la prueba lo suelte. */
	CountDownLatch Espera;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri Uri, String[] Campos, String Seleccion, String[] Argumentos, String Orden) {
		// A lookup hit returns the number's position plus one as _id (the first number stored gets
		// 1) and an empty display_name.
		MatrixCursor Resultado = new MatrixCursor(new String[] { "_id", "number", "display_name" });
		if (Uri.getPath().startsWith("/phone_lookup") && Numeros.contains(Uri.getLastPathSegment()))
			Resultado.addRow(new Object[] { Numeros.indexOf(Uri.getLastPathSegment()) + 1, Uri.getLastPathSegment(), "" });
		// For this Uri the lookup cursor is replaced, and the first selection argument is compared
		// with each name; missing arguments throw.
		if (Uri.equals(Phone.CONTENT_URI)) {
			Resultado = new MatrixCursor(new String[] { Phone.NUMBER, "display_name" });
			// Stops at the shorter list, so a name without a number is never returned.
			for (int i = 0; i < Nombres.size() && i < Numeros.size(); i++)
				if (Nombres.get(i).equals(Argumentos[0]))
					Resultado.addRow(new Object[] { Numeros.get(i), Nombres.get(i) });
		}
		return Resultado;
	}

	@Override
	public Uri insert(Uri Uri, ContentValues Valores) {
		// Waits at most three seconds; an interrupt or a timeout lets the insert go on.
		try {
			if (Espera != null)
				Espera.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		// Checked before storing, so a rejected number is never added.
		if (Valores.getAsString(Phone.NUMBER) != null && Valores.getAsString(Phone.NUMBER).equals(Rechaza))
			throw new IllegalStateException("Alta rechazada");
		// Rows of other MIME types are accepted but stored in neither list.
		if (Phone.CONTENT_ITEM_TYPE.equals(Valores.getAsString(ContactsContract.Data.MIMETYPE)))
			Numeros.add(Valores.getAsString(Phone.NUMBER));
		if (StructuredName.CONTENT_ITEM_TYPE.equals(Valores.getAsString(ContactsContract.Data.MIMETYPE)))
			Nombres.add(Valores.getAsString(StructuredName.DISPLAY_NAME));
		// The returned id is the number count plus one, e.g. 2 right after the first number is
		// stored.
		return ContentUris.withAppendedId(Uri, Numeros.size() + 1);
	}

	@Override
	public int delete(Uri Uri, String Seleccion, String[] Argumentos) {
		// Deletes and updates change nothing and report zero rows.
		return 0;
	}

	@Override
	public int update(Uri Uri, ContentValues Valores, String Seleccion, String[] Argumentos) {
		return 0;
	}

	@Override
	public String getType(Uri Uri) {
		return null;
	}
}
