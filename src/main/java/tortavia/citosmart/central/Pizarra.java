/*
 * Signature pad: a Lienzo view collects finger strokes into one Path, and Guardar renders that
 * view into a bitmap and writes it as a JPEG. The target folder depends on which activity started
 * this one for a result. The saved file name goes back as the result Intent's data. Cancelling or
 * a write error returns RESULT_CANCELED.
 */
package tortavia.citosmart.central;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pizarra de firma: el dedo traza sobre el área blanca; Guardar la deja como "<APARTAMENTO>.jpg" en
 * la carpeta que lee quien la llamó y devuelve ese nombre; Cancelar no guarda nada.
 */
public class Pizarra extends Activity {
	Lienzo MiLienzo;
	String NombreArchivo;

	@Override
	protected void onCreate(Bundle EdoActividadAnterior) {
		super.onCreate(EdoActividadAnterior);
		setContentView(R.layout.pizarra);
		// If the APARTAMENTO extra is missing, string concatenation makes the name "null.jpg".
		NombreArchivo = getIntent().getStringExtra("APARTAMENTO") + ".jpg";
		MiLienzo = new Lienzo(this);
		((FrameLayout) findViewById(R.id.FLPizarra)).addView(MiLienzo);

		findViewById(R.id.BtnGuardarPizarra).setOnClickListener(new View.OnClickListener() {
			public void onClick(View Vista) {
				guardaFirma();
			}
		});
		findViewById(R.id.BtnCancelarPizarra).setOnClickListener(new View.OnClickListener() {
			public void onClick(View Vista) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	public void guardaFirma() {
		// ServiciosNuevaEPS sube la firma desde PathMultimedia; la Minuta la envía desde PathWhatsAppVX
		ComponentName Llamador = getCallingActivity();
		String Carpeta = Llamador != null && Llamador.getClassName().equals(ServiciosNuevaEPS.class.getName())
				? Utilidades.PathMultimedia : Utilidades.PathWhatsAppVX;
		// Each size is clamped to at least 1, because createBitmap rejects zero dimensions, which
		// the view has before layout.
		Bitmap Firma = Bitmap.createBitmap(Math.max(MiLienzo.getWidth(), 1), Math.max(MiLienzo.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		// Drawing the view runs onDraw, so the JPEG holds the white background plus the strokes.
		MiLienzo.draw(new Canvas(Firma));
		try {
			// Carpeta is concatenated directly, so the Utilidades paths must end with a separator.
			FileOutputStream Archivo = new FileOutputStream(Carpeta + NombreArchivo);
			Firma.compress(Bitmap.CompressFormat.JPEG, 90, Archivo);
			Archivo.close();
			// Only the bare file name is returned, without the folder.
			setResult(RESULT_OK, new Intent().setData(Uri.parse(NombreArchivo)));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	static class Lienzo extends View {
		/**
		 * One Path holds the whole signature. Each ACTION_DOWN starts a new subpath so separate
		 * strokes are not joined.
		 */
		private final Path Trazo = new Path();
		private final Paint Pincel = new Paint(Paint.ANTI_ALIAS_FLAG);

		Lienzo(Context Contexto) {
			super(Contexto);
			Pincel.setColor(Color.BLACK);
			Pincel.setStyle(Paint.Style.STROKE);
			Pincel.setStrokeWidth(6);
		}

		@Override
		protected void onDraw(Canvas Lona) {
			Lona.drawColor(Color.WHITE);
			Lona.drawPath(Trazo, Pincel);
		}

		@Override
		public boolean onTouchEvent(MotionEvent Evento) {
			// ACTION_UP and other actions leave the path unchanged but still redraw. Returning
			// true keeps the view receiving the rest of the gesture.
			if (Evento.getAction() == MotionEvent.ACTION_DOWN)
				Trazo.moveTo(Evento.getX(), Evento.getY());
			else if (Evento.getAction() == MotionEvent.ACTION_MOVE)
				Trazo.lineTo(Evento.getX(), Evento.getY());
			invalidate();
			return true;
		}
	}
}
