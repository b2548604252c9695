/*
 * The main screen lists residents from Utilidades.Apartamentos and opens BlockNotas with either a
 * resident's minute header or that resident's call history. It routes the options menu to the
 * other screens and shows Contestar and Colgar for the current call. The status bar and both
 * buttons are static so call code can refresh them through EventosLlamadaEntrante and
 * EventosLlamadaSalienteCallBack. onDestroy nulls the buttons, and those methods check for that.
 * List position i maps to both Apartamentos[i] and TelAptos[i], so the two arrays must stay
 * aligned.
 */
package tortavia.citosmart.central;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.VideoProfile;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pantalla principal: los residentes, la barra de estado y los botones de la llamada en curso.
 */
public class Contactos extends Activity {
	static TextView StatusBar;
	static String CelDestino = "";
	static Button BtnContestar, BtnColgar;
	ListView LVContactos;

	private static final int MENU_DOMOTICA = 1, MENU_SERVICIOS = 2, MENU_ACTUALIZAR = 3, MENU_SOPORTE = 4,
			MENU_AJUSTES = 5;

	@Override
	protected void onCreate(Bundle EdoActividadAnterior) {
		super.onCreate(EdoActividadAnterior);
		setContentView(R.layout.contactos);
		StatusBar = (TextView) findViewById(R.id.StatusBar);
		StatusBar.setText("CitoSmart");
		BtnContestar = (Button) findViewById(R.id.BtnContestar);
		BtnColgar = (Button) findViewById(R.id.BtnColgar);
		LVContactos = (ListView) findViewById(R.id.LVContactos);

		// Each Apartamentos entry is a '|'-separated record, and fields 0 and 1 form the label,
		// e.g. "NAME|101|..." shows "NAME 101". A record with fewer than two fields throws here.
		String[] Residentes = new String[Utilidades.Apartamentos.length];
		for (int i = 0; i < Residentes.length; i++) {
			String[] Campos = Utilidades.Apartamentos[i].split("\\|");
			Residentes[i] = Campos[0] + " " + Campos[1];
		}
		LVContactos.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, Residentes));

		LVContactos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> Padre, View Vista, int Posicion, long Id) {
				// A click builds the minute header from fields 0 to 2 and passes the matching
				// TelAptos number. The history extra stays empty.
				String[] Campos = Utilidades.Apartamentos[Posicion].split("\\|");
				abreBlockNotas(Utilidades.TelAptos[Posicion],
						"Minuta\n" + Campos[0] + "\nApto " + Campos[1] + "\nPlacas " + Campos[2], "");
			}
		});
		LVContactos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> Padre, View Vista, int Posicion, long Id) {
				// A long click sends the call log for the same number instead. Returning true
				// consumes the event so the plain click does not also fire.
				abreBlockNotas(Utilidades.TelAptos[Posicion], "Histórico llamadas",
						Utilidades.getLogLlamadas(Utilidades.TelAptos[Posicion]));
				return true;
			}
		});

		BtnContestar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View Vista) {
				// The call is answered only if one is held, and LlamadaEstablecida then hides
				// Contestar on the refresh below. The refresh runs even with no call so stale
				// buttons disappear.
				if (Utilidades.CallActual != null) {
					Utilidades.CallActual.answer(VideoProfile.STATE_AUDIO_ONLY);
					Utilidades.LlamadaEstablecida = true;
				}
				EventosLlamadaEntrante();
			}
		});
		BtnColgar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View Vista) {
				CallService.Colgar();
			}
		});
	}

	/**
	 * All three extras are always set, with empty strings where unused. Apartamento carries either
	 * the header text or a mode label such as "Domotica".
	 */
	private void abreBlockNotas(String CelUsuario, String Apartamento, String HistoricoLlamadas) {
		Intent MiMinuta = new Intent(this, BlockNotas.class);
		MiMinuta.putExtra("CelUsuario", CelUsuario);
		MiMinuta.putExtra("Apartamento", Apartamento);
		MiMinuta.putExtra("HistoricoLlamadas", HistoricoLlamadas);
		startActivity(MiMinuta);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu Menu) {
		Menu.add(0, MENU_DOMOTICA, 0, "Domótica");
		Menu.add(0, MENU_SERVICIOS, 1, "Servicios");
		Menu.add(0, MENU_ACTUALIZAR, 2, "Actualizar contactos");
		Menu.add(0, MENU_SOPORTE, 3, "Soporte");
		Menu.add(0, MENU_AJUSTES, 4, "Ajustes");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem Item) {
		// Soporte and Ajustes both open DialogEntrada and differ only in the Accion extra. Unknown
		// ids fall through to the superclass.
		switch (Item.getItemId()) {
		case MENU_DOMOTICA:
			abreBlockNotas("", "Domotica", "");
			return true;
		case MENU_SERVICIOS:
			startActivity(new Intent(this, ServiciosNuevaEPS.class));
			return true;
		case MENU_ACTUALIZAR:
			startActivity(new Intent(this, DialogProgreso.class));
			return true;
		case MENU_SOPORTE:
			startActivity(new Intent(this, DialogEntrada.class).putExtra("Accion", "Soporte"));
			return true;
		case MENU_AJUSTES:
			startActivity(new Intent(this, DialogEntrada.class).putExtra("Accion", "Entrada"));
			return true;
		}
		return super.onOptionsItemSelected(Item);
	}

	/** Contestar se ve mientras la llamada que timbra puede contestarse; Colgar mientras haya llamada. */
	static void EventosLlamadaEntrante() {
		// Null means the screen was destroyed, so call code may invoke this at any time without
		// touching dead views.
		if (BtnContestar == null)
			return;
		boolean HayLlamada = Utilidades.CallActual != null;
		// For example, a ringing call that is authorized and not yet answered shows both buttons.
		// Once it is answered only Colgar remains.
		BtnContestar.setVisibility(HayLlamada && Utilidades.AutorizadoContestar && !Utilidades.LlamadaEstablecida
				? View.VISIBLE : View.GONE);
		BtnColgar.setVisibility(HayLlamada ? View.VISIBLE : View.GONE);
	}

	static void EventosLlamadaSalienteCallBack() {
		if (BtnColgar == null)
			return;
		// An outgoing or callback call has nothing to answer, so only Colgar shows, whatever
		// CallActual holds.
		BtnContestar.setVisibility(View.GONE);
		BtnColgar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Clearing the static buttons makes both event methods return early instead of touching
		// this activity's views.
		BtnContestar = null;
		BtnColgar = null;
		super.onDestroy();
	}
}
