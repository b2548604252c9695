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

/** Contactos del teléfono en las pruebas: guarda los números y nombres insertados y responde PhoneLookup. */
public class ProveedorContactos extends ContentProvider {
	final List<String> Numeros = new ArrayList<>(), Nombres = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri Uri, String[] Campos, String Seleccion, String[] Argumentos, String Orden) {
		MatrixCursor Resultado = new MatrixCursor(new String[] { "_id", "number", "display_name" });
		if (Uri.getPath().startsWith("/phone_lookup") && Numeros.contains(Uri.getLastPathSegment()))
			Resultado.addRow(new Object[] { Numeros.indexOf(Uri.getLastPathSegment()) + 1, Uri.getLastPathSegment(), "" });
		return Resultado;
	}

	@Override
	public Uri insert(Uri Uri, ContentValues Valores) {
		if (Phone.CONTENT_ITEM_TYPE.equals(Valores.getAsString(ContactsContract.Data.MIMETYPE)))
			Numeros.add(Valores.getAsString(Phone.NUMBER));
		if (StructuredName.CONTENT_ITEM_TYPE.equals(Valores.getAsString(ContactsContract.Data.MIMETYPE)))
			Nombres.add(Valores.getAsString(StructuredName.DISPLAY_NAME));
		return ContentUris.withAppendedId(Uri, Numeros.size() + 1);
	}

	@Override
	public int delete(Uri Uri, String Seleccion, String[] Argumentos) {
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
