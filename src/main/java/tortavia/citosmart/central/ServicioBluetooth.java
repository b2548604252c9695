/*
 * Manages one RFCOMM connection. connect closes any old socket and dials on a new thread, which
 * then becomes the read loop for the connection's lifetime. State changes, the device name,
 * received bytes, written bytes and error toasts are posted to the Handler using BlockNotas'
 * message codes. mSocket, mSalida and mEstado are guarded by this object's lock, and write only
 * sends in state 3.
 */
package tortavia.citosmart.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Conexión Bluetooth (RFCOMM, puerto serie) con el relé de la domótica. Cada cambio de estado, lo
 * leído, lo escrito y los errores se avisan al Handler de BlockNotas.
 * Estados: 0 ninguno, 1 escuchando, 2 conectando, 3 conectado, 4 perdido.
 */
public class ServicioBluetooth {
	private static final UUID UUID_PUERTO_SERIE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private int mEstado = 0;
	private BluetoothSocket mSocket;
	private OutputStream mSalida;

	public ServicioBluetooth(Context Contexto, Handler Manejador) {
		mHandler = Manejador;
	}

	public synchronized int getState() {
		return mEstado;
	}

	private synchronized void setState(int Estado) {
		mEstado = Estado;
		// Each call posts BT_MESSAGE_STATE_CHANGE with the new state in arg1. stop() writes
		// mEstado directly, so it posts nothing.
		mHandler.obtainMessage(BlockNotas.BT_MESSAGE_STATE_CHANGE, Estado, -1).sendToTarget();
	}

	public synchronized void connect(final BluetoothDevice Dispositivo) {
		// Closing the previous socket ends that connection's read loop. That loop then sees state
		// 2, not 3, and reports no loss.
		cierraSocket();
		setState(2);
		new Thread() {
			public void run() {
				try {
					// Socket creation and the blocking connect run off the caller's thread. A
					// failure posts a toast and drops back to state 0.
					BluetoothSocket Socket = Dispositivo.createRfcommSocketToServiceRecord(UUID_PUERTO_SERIE);
					Socket.connect();
					conectado(Socket, Dispositivo.getName());
				} catch (IOException e) {
					falla("No se pudo conectar el dispositivo");
				}
			}
		}.start();
	}

	/**
	 * This runs on the connect thread and does not return until the stream ends or fails.
	 */
	private void conectado(BluetoothSocket Socket, String NombreDispositivo) throws IOException {
		final InputStream Entrada;
		synchronized (this) {
			mSocket = Socket;
			Entrada = Socket.getInputStream();
			mSalida = Socket.getOutputStream();
		}
		avisa(BlockNotas.BT_MESSAGE_DEVICE_NAME, BlockNotas.BT_DEVICE_NAME, NombreDispositivo);
		setState(3);

		byte[] Buffer = new byte[1024];
		try {
			int Leidos;
			// A read returning -1 ends the loop at end of stream, while zero-byte reads keep it
			// going.
			while ((Leidos = Entrada.read(Buffer)) >= 0) {
				// The whole 1024-byte buffer is cloned because the next read reuses it. Receivers
				// must use only the first arg1 bytes, e.g. 4 of them for a 4-byte reply.
				mHandler.obtainMessage(BlockNotas.BT_MESSAGE_READ, Leidos, -1, Buffer.clone()).sendToTarget();
			}
		} catch (IOException e) {
		}
		// stop() deja el estado en 0 antes de cerrar el socket: solo un corte real se avisa
		if (getState() == 3)
			falla("Se perdió la conexión del dispositivo");
	}

	private void falla(String Texto) {
		avisa(BlockNotas.BT_MESSAGE_TOAST, BlockNotas.BT_TOAST, Texto);
		setState(0);
	}

	private void avisa(int Que, String Clave, String Texto) {
		Message Mensaje = mHandler.obtainMessage(Que);
		Bundle Datos = new Bundle();
		Datos.putString(Clave, Texto);
		Mensaje.setData(Datos);
		mHandler.sendMessage(Mensaje);
	}

	public void write(byte[] Datos) {
		OutputStream Salida;
		synchronized (this) {
			// The state is checked under the lock, but the write runs outside it so a blocking
			// write does not hold the lock. For example, a call in state 2 drops the bytes
			// silently.
			if (mEstado != 3)
				return;
			Salida = mSalida;
		}
		try {
			Salida.write(Datos);
			Salida.flush();
			// BT_MESSAGE_WRITE is posted only after a successful write and flush. Write errors
			// produce no message.
			mHandler.obtainMessage(BlockNotas.BT_MESSAGE_WRITE, -1, -1, Datos).sendToTarget();
		} catch (IOException e) {
		}
	}

	public synchronized void stop() {
		mEstado = 0;
		cierraSocket();
	}

	private void cierraSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mSocket = null;
		}
	}
}
