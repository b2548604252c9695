/*
 * Adds a draggable image to a container and keeps it under the finger while it is touched. The
 * constructor uses the given Activity for the window service and the view context. It builds an
 * ImageView at the drawable's intrinsic size, puts its top-left corner at the centre of the screen
 * and registers itself as the touch listener. onTouch and mueveObjeto both move the image by
 * rewriting its RelativeLayout margins, so the container must be a RelativeLayout.
 */
package tortavia.citosmart.central;

import android.app.Activity;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ObjetoDinamico extends Activity implements View.OnTouchListener {

	private int _xDelta;
	private int _yDelta;
	int mode;
	private WindowManager mWindowManager;
	
	int AnchoTelefono;
	int AltoTelefono;
	
	ImageView Imagen;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	Activity Actividad;
	
	public ObjetoDinamico(Activity myActivityReference, ViewGroup FrmVista, int ImagenT)
    {
		mode = NONE;
		Actividad = myActivityReference;
		mWindowManager = (WindowManager) Actividad.getSystemService(Actividad.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();

        // Full display size in pixels, used only for the starting position.
        AnchoTelefono = display.getWidth();
        AltoTelefono = display.getHeight();
        
		Imagen = new ImageView(Actividad);
		Imagen.setImageResource(ImagenT);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Imagen.getDrawable().getIntrinsicWidth(), Imagen.getDrawable().getIntrinsicHeight());
		// For a 1080x1920 display the image's top-left corner lands at (540, 960), and the image
		// extends right and down from there.
		layoutParams.leftMargin = AnchoTelefono / 2;
		layoutParams.topMargin = AltoTelefono / 2;
		Imagen.setLayoutParams(layoutParams);
		Imagen.setOnTouchListener(this);
		FrmVista.addView(Imagen);
    }  
	
	/**
	 * Places the top-left corner at the given margins, using the same margins as a drag, and
	 * raises the image above its siblings.
	 */
	public void mueveObjeto(int X, int Y) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) Imagen.getLayoutParams();
		layoutParams.leftMargin = X;
		layoutParams.topMargin = Y;
		layoutParams.rightMargin = -250;
		layoutParams.bottomMargin = -250;
		Imagen.setLayoutParams(layoutParams);
		Imagen.bringToFront();
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw coordinates are screen-based, so they stay consistent while the view itself moves.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			if(view.equals(Imagen))
			{
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Touching at raw X 600 with leftMargin 540 gives _xDelta 60; a move to 700 then sets
			// leftMargin 640, keeping the grabbed point under the finger.
			_xDelta = X - lParams.leftMargin;
			_yDelta = Y - lParams.topMargin;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		// A lifted second finger stops dragging until the next ACTION_DOWN; ACTION_UP leaves mode
		// unchanged because no further moves follow it.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG && view.equals(Imagen)) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
						layoutParams.leftMargin = X - _xDelta;
						layoutParams.topMargin = Y - _yDelta;
						layoutParams.rightMargin = -250;
						layoutParams.bottomMargin = -250;
						view.setLayoutParams(layoutParams);
			}
			break;
		}
		// Consuming every event, ACTION_DOWN included, is what keeps the MOVE events arriving at
		// this listener.
		return true;

	}

	
}
