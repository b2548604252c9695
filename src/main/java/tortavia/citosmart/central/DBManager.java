/*
 * Opens the app's SQLite database at version 1, creating four tables on first use, and wraps
 * inserts, deletes and raw SQL in small helpers. Every query goes through consulta, which flattens
 * each row into one string with every field followed by the separator. The four public query
 * methods differ only in ordering and row limit. Conditions are raw WHERE text with no bound
 * arguments.
 */
package tortavia.citosmart.central;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de datos SQLite de la aplicación (mgs.sqlite). Cada consulta devuelve un String por
 * registro, con cada campo seguido del separador; sin registros devuelve {""}.
 */
public class DBManager extends SQLiteOpenHelper {
	/**
	 * This writable handle is opened once in the constructor and reused by every method.
	 * CerrarBaseDatos closes the helper, and with it this handle.
	 */
	SQLiteDatabase BaseDatos;

	public DBManager(Context Contexto, String NombreBD) {
		super(Contexto, NombreBD, null, 1);
		BaseDatos = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase BD) {
		// This runs only when the database file is first created. The version stays 1 and
		// onUpgrade is empty, so editing these definitions does not change the schema of an
		// existing install.
		BD.execSQL("CREATE TABLE cuaderno(TipoArchivo TEXT, NombreArchivo TEXT, Estado TEXT)");
		BD.execSQL("CREATE TABLE historico_chat(_id INTEGER PRIMARY KEY AUTOINCREMENT, IdContacto TEXT, Mensaje TEXT, MensajeOculto TEXT, TipoMensaje TEXT, Fecha TEXT, Hora TEXT)");
		BD.execSQL("CREATE TABLE maestro_consultas(IdCliente TEXT, IdProyecto TEXT, IdAplicacion TEXT, Datos TEXT, Fecha TEXT, Hora TEXT)");
		BD.execSQL("CREATE TABLE Domotica(Imei TEXT, Zona TEXT, NombrePto TEXT, Tecnologia TEXT, MAC TEXT, Distancia INTEGER, Rele INTEGER, Tipo TEXT, Timer INTEGER, OrdenWP TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase BD, int VersionAnterior, int VersionNueva) {
	}

	public void CerrarBaseDatos() {
		close();
	}

	public void ProcesaQuery(String Query) {
		BaseDatos.execSQL(Query);
	}

	public void borraRegistros(String Tabla, String Condiciones) {
		BaseDatos.delete(Tabla, Condiciones, null);
	}

	public void insertarRegistro(String Tabla, String Campos, String[] Valores) {
		// Campos is a comma list matched by position to Valores, e.g. "IdCliente,Datos" with two
		// values. Names are trimmed, and fewer values than names throws
		// ArrayIndexOutOfBoundsException.
		String[] NombresCampos = Campos.split(",");
		ContentValues Registro = new ContentValues();
		for (int i = 0; i < NombresCampos.length; i++) {
			Registro.put(NombresCampos[i].trim(), Valores[i]);
		}
		BaseDatos.insert(Tabla, null, Registro);
	}

	public String[] consultarCampo(String Tabla, String[] Campos, String Condicion, String Separador) {
		// A limit of 0 means no LIMIT clause.
		return consulta(Tabla, Campos, Condicion, Separador, null, 0);
	}

	public String[] consultarCamposCC(String Tabla, String[] Campos, String Condicion, String Separador, int Limite) {
		return consulta(Tabla, Campos, Condicion, Separador, null, Limite);
	}

	public String[] consultarCamposCCOrdenados(String Tabla, String[] Campos, String Condicion, String Separador, String Orden) {
		return consulta(Tabla, Campos, Condicion, Separador, Orden, 0);
	}

	public String[] consultaUltimoRegCC(String Tabla, String[] Campos, String Condicion, String Separador, String Orden) {
		// A limit of 1 with an Orden such as "_id desc" returns only the newest row.
		return consulta(Tabla, Campos, Condicion, Separador, Orden, 1);
	}

	private String[] consulta(String Tabla, String[] Campos, String Condicion, String Separador, String Orden, int Limite) {
		// A Limite of 0 or less passes null, which SQLite treats as no limit.
		Cursor Registros = BaseDatos.query(Tabla, Campos, Condicion, null, null, null, Orden,
				Limite > 0 ? String.valueOf(Limite) : null);
		// The array has at least one slot, so with no rows the result is {""} and callers can
		// always read index 0.
		String[] Resultado = new String[Math.max(Registros.getCount(), 1)];
		Resultado[0] = "";
		for (int i = 0; Registros.moveToNext(); i++) {
			StringBuilder Registro = new StringBuilder();
			for (int j = 0; j < Campos.length; j++) {
				// Column j follows the order of Campos. A null becomes empty but still gets its
				// separator, e.g. ("40", null) with "|" gives "40||".
				String Valor = Registros.getString(j);
				Registro.append(Valor == null ? "" : Valor).append(Separador);
			}
			Resultado[i] = Registro.toString();
		}
		Registros.close();
		return Resultado;
	}
}
