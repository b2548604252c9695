/*
 * Shows a user and password screen that, depending on the "Accion" extra of the starting intent,
 * either acts at once or waits for input. With "Soporte" it launches a remote-support app by
 * package name and closes; with "Ajustes" it opens the system's application settings list straight
 * away. Otherwise the Entrar button opens the same settings only when both fields match fixed
 * values, and either button then closes the screen.
 */
package tortavia.citosmart.central;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;

public class DialogEntrada extends Activity {

    EditText edtUsuario;
    EditText edtClave;
    TextView textVClave;
    ImageButton imgBtnEntrar;
    ImageButton imgBtnCancelar;
    static String Usuario="";
    static String Clave="";
    private BufferedReader bufferedReader;
    int textVisiblePassword =InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ;
    int textPassword =InputType.TYPE_TEXT_VARIATION_PASSWORD ;
    int typeClassText = InputType.TYPE_CLASS_TEXT;
    boolean Oculto=false;
    @Override
    public void onCreate(Bundle EdoActividadAnterior) {
        super.onCreate(EdoActividadAnterior);
        setContentView(R.layout.entrada);
        edtUsuario = (EditText) findViewById(R.id.edtUsuario);
        edtClave = (EditText) findViewById(R.id.edtClave);
        textVClave = (TextView) findViewById(R.id.textVClave);
        imgBtnEntrar=(ImageButton) findViewById(R.id.imgBtnEntrar);
        imgBtnEntrar.setOnClickListener(clickListenertimgBtnEntrar);
        imgBtnCancelar=(ImageButton) findViewById(R.id.imgBtnCancelar);
        imgBtnCancelar.setOnClickListener(clickListenertimgBtnCancelar);

        // The password label is pinned to the right edge and the field is placed below it. The
        // ALIGN_LEFT rule is added to the label only after the field has its params, and the
        // params are set again so the label lines up with the field's left edge.
        RelativeLayout.LayoutParams ParametrosTViewClave = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT );
        ParametrosTViewClave.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textVClave.setLayoutParams(ParametrosTViewClave);

        RelativeLayout.LayoutParams ParametrosEditClave = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT );
        ParametrosEditClave.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ParametrosEditClave.addRule( RelativeLayout.BELOW,R.id.textVClave);
        edtClave.setLayoutParams(ParametrosEditClave);

        ParametrosTViewClave.addRule(RelativeLayout.ALIGN_LEFT,R.id.edtClave);
        textVClave.setLayoutParams(ParametrosTViewClave);

        // Starting intents must carry an "Accion" extra, since equals is called on it directly.
        String Extras=this.getIntent().getStringExtra("Accion");
        if (Extras.equals("Soporte")){
            lanzaAplicacion("com.carriez.flutter_hbb");
            this.finish();
        }else if(Extras.equals("Ajustes")){
            EjecuteAjustes();
        }
    }
    private View.OnClickListener clickListenertimgBtnEntrar = new View.OnClickListener() {
        public void onClick(View Arg0) {
            // These locals shadow the static fields of the same name, which are left untouched
            // here.
            String Usuario=edtUsuario.getText().toString();
            String Clave=edtClave.getText().toString();
            // The screen closes whether or not the check passes.
            if (!Usuario.equals("") & !Clave.equals("")){
                if (Usuario.equals("cito") & Clave.equals("movil0204060800")){
                    EjecuteAjustes();
                }
            }
            DialogEntrada.this.finish();
        }

    };
    private View.OnClickListener clickListenertimgBtnCancelar = new View.OnClickListener() {
        public void onClick(View Arg0) {
            DialogEntrada.this.finish();
        }
    };
    public void EjecuteAjustes(){
        Intent IntentAppSistema = new Intent("android.settings.APPLICATION_SETTINGS");
        startActivity(IntentAppSistema);
    }
    /**
     * Gets the package's launcher intent and starts it in a new task. A missing package gives a
     * null intent and a toast, as does an ActivityNotFoundException.
     */
    public void lanzaAplicacion(String NombrePaquete){
        PackageManager packageManager = getPackageManager();
        Intent intent;
        try {
            intent = packageManager.getLaunchIntentForPackage(NombrePaquete);
            if(intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else Toast.makeText(this, "Debe instalar QuickSupport", Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Debe instalar QuickSupport", Toast.LENGTH_LONG).show();
        }
    }
    boolean ArchivoCargado=false;
}
