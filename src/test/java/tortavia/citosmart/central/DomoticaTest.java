/*
 * Covers the home-automation mode of BlockNotas: opening it from the menu with Bluetooth on, relay
 * frames sent by long-pressing a device, the timed open and close, a failed connection, the scan
 * radar and the empty-device message. The helpers open the screen, read its status text, hand out
 * the socket ServicioBluetooth will use, and press a device while collecting what the relay
 * receives. Another helper reads the newest minute from historico_chat.
 */
package tortavia.citosmart.central;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

/** Domótica: los relés Bluetooth de las puertas, abierta desde el menú de Contactos. */
@RunWith(RobolectricTestRunner.class)
public class DomoticaTest {
	BlockNotas Domotica;
	ActivityController<BlockNotas> Pantalla;

	void abreDomotica() throws Exception {
		Contactos Principal = Escenario.arranca();
		// The adapter is enabled before the Domótica screen opens.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(Principal).clickMenuItem(1);
		Pantalla = Escenario.abre(Principal, BlockNotas.class);
		Domotica = Pantalla.get();
	}

	String estado() {
		return ((TextView) Domotica.findViewById(R.id.textVVarios)).getText().toString();
	}

	/** El socket que abrirá ServicioBluetooth (Robolectric da uno solo hasta reset()). */
	BluetoothSocket socket() throws IOException {
		// Resetting per use makes the next createRfcommSocketToServiceRecord return a fresh
		// socket, which the test then shares with ServicioBluetooth.
		ShadowBluetoothDevice.reset();
		BluetoothDevice Rele = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// The same address and UUID as the registered relay and ServicioBluetooth, so the test
		// holds the socket the service will connect.
		return Rele.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** Presiona largo el botón del dispositivo y devuelve los bytes que llegan al relé. */
	byte[] presiona(int Dispositivo, BluetoothSocket Socket, int Bytes) throws Exception {
		ExpandableListView Lista = Domotica.findViewById(R.id.LVListaDomotica);
		// The index selects the visible child row. The long press leads to a send off the main
		// thread, hence the polling below.
		Lista.getChildAt(Dispositivo).findViewById(R.id.ImgPrendeDomotica).performLongClick();
		// The socket's output sink holds whatever the app wrote to the relay.
		InputStream Rele = shadowOf(Socket).getOutputStreamSink();
		// Waits up to about 3 seconds (100 × 30 ms) for the expected byte count, idling the main
		// looper so handler messages run.
		for (int i = 0; i < 100 && Rele.available() < Bytes; i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		// Reads whatever arrived, which may be fewer than Bytes after a timeout.
		byte[] Trama = new byte[Rele.available()];
		Rele.read(Trama);
		return Trama;
	}

	String ultimaMinuta() {
		// Minutes are historico_chat rows with TipoMensaje 'M'. Ordering by _id descending puts
		// the newest first.
		String[] Filas = Utilidades.consultaTablaCCOrdenados("historico_chat", new String[] { "Mensaje" }, "TipoMensaje='M'", "_id desc");
		return Filas[0];
	}

	@Test
	public void abreYCierraLaPuertaSinTemporizador() throws Exception {
		abreDomotica();
		// Both device names come from the seeded Domotica rows, in this order.
		assertEquals("[Puerta peatonal, Porton vehicular]", Arrays.toString(Utilidades.NombreDispositivosBT));
		// The first press on device 0 must send the expected open frame and log an opened minute.
		// The second press on the same device sends the close frame and logs a closed one.
		assertArrayEquals(new byte[] { (byte) 0xA0, 1, 1, (byte) 162 }, presiona(0, socket(), 4));
		assertEquals("PORTERO|Puerta peatonal- se abrió |", ultimaMinuta());
		assertEquals("Domótica\nPuerta peatonal ABIERTA", estado());

		assertArrayEquals(new byte[] { (byte) 0xA0, 1, 0, (byte) 161 }, presiona(0, socket(), 4));
		assertEquals("PORTERO|Puerta peatonal- se cerró |", ultimaMinuta());
	}

	@Test
	public void conTemporizadorAbreYCierraSola() throws Exception {
		abreDomotica();
		BluetoothSocket Socket = socket();
		// Device 1 has a timer, so a single press sends the open frame now and the close frame
		// later.
		assertArrayEquals(new byte[] { (byte) 0xA0, 2, 1, (byte) 163 }, presiona(1, Socket, 4));
		// Mientras corre el temporizador la pantalla sigue atendiendo y muestra la puerta abierta
		assertEquals("Domótica\nPorton vehicular ABIERTA", estado());
		// Advancing the main looper one second fires the timer. The close frame is then read
		// straight from the sink, and the minute reports 1 second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		byte[] Cierre = new byte[4];
		shadowOf(Socket).getOutputStreamSink().read(Cierre);
		assertArrayEquals(new byte[] { (byte) 0xA0, 2, 0, (byte) 162 }, Cierre);
		assertEquals("PORTERO|Porton vehicular: se abrió y se cerró a los 1 Segundos|", ultimaMinuta());
	}

	@Test
	public void conexionFallidaSeAvisa() throws Exception {
		abreDomotica();
		// En Robolectric un socket cerrado es el que no logra conectar
		BluetoothSocket Socket = socket();
		Socket.close();
		// Waits for one byte that never arrives. The status then shows the connect-failure text
		// that ServicioBluetooth posts as a toast message.
		presiona(0, Socket, 1);
		assertEquals("Domótica\nNo se pudo conectar el dispositivo", estado());
	}

	@Test
	public void elRadarMuestraLaSenalDeUnDispositivoRegistrado() throws Exception {
		abreDomotica();
		// A scan result for the registered relay's address with RSSI -67 is broadcast. The status
		// shows the device name, its address and 67.
		Intent Encontrado = new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -67);
		Domotica.getApplicationContext().sendBroadcast(Encontrado);
		ShadowLooper.idleMainLooper();
		assertEquals("Puerta peatonal\n00:11:22:33:44:55\n67", estado());
		// Al cerrarse la pantalla el radar deja de escuchar
		Pantalla.destroy();
		// No receiver for ACTION_FOUND remains registered after destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(Encontrado).isEmpty());
	}

	@Test
	public void sinDispositivosPideCargarlosDesdeLaWeb() throws Exception {
		Escenario.arranca();
		// The Domotica table is cleared after each start so it is still empty when the menu opens
		// the screen.
		Utilidades.borraRegistros("Domotica", null);
		Contactos Principal = Escenario.arranca();
		Utilidades.borraRegistros("Domotica", null);
		shadowOf(Principal).clickMenuItem(1);
		Domotica = Escenario.abre(Principal, BlockNotas.class).get();
		// With no devices, the screen shows only the building header and the instruction to load
		// devices from the web.
		assertEquals("Domótica Edificio\nDEBE CARGAR DISPOSITIVOS DESDE LA WEB", estado());
	}
}
