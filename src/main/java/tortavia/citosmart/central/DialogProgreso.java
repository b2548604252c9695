/*
 * Copies the building's apartment list into the device contacts while showing progress. onCreate
 * sizes the progress bar to Utilidades.TelAptos.length and calls Actualiza, which starts
 * asyncActualiza on a background thread. For each entry the task takes the name from
 * Utilidades.Apartamentos and the phone from Utilidades.TelAptos. It skips numbers that are empty,
 * start with 0 or already exist in the contacts, and inserts the rest as one contact per batch.
 * Progress reaches the bar and counter through publishProgress, and Utilidades.CargaEnProceso is
 * cleared when the task ends or fails.
 */
package tortavia.citosmart.central;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogProgreso extends Activity {
    ImageButton imgBtnFin;
    TextView Titulo,Contador;
    private ProgressBar PBarProceso;
    int NContactos;
    @Override
    protected void onCreate(Bundle EdoActividadAnterior) {
        super.onCreate(EdoActividadAnterior);
        setContentView(R.layout.dialogo_progreso);
        Titulo = (TextView) findViewById(R.id.tvTituloProgreso);
        Contador = (TextView) findViewById(R.id.tvContadorProgreso);
        PBarProceso = (ProgressBar) findViewById(R.id.progressBarP);

        imgBtnFin = (ImageButton) findViewById(R.id.imgBtnFinP);
        imgBtnFin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View Vista) {
                DialogProgreso.this.finish();
            }
        });
        // NContactos is both the bar maximum and the loop count handed to the task, so
        // Apartamentos must have at least as many entries as TelAptos.
        NContactos = Utilidades.TelAptos.length;
        Contador.setText("0");
        PBarProceso.setProgress(0);
        PBarProceso.setMax(NContactos);
        Actualiza();
    }

    /**
     * Runs the contact import off the main thread. The Integer parameter is the number of entries
     * to process, progress values are 0-based entry indexes, and the String result is always
     * empty.
     */
    public class asyncActualiza extends AsyncTask<Integer, Integer, String> {
        private String Celular,PrefijoCel,Nombre;
        ContentResolver cResolver;
        ArrayList<ContentProviderOperation> cpr;
        public asyncActualiza() {
            Utilidades.IdContactoIn=0;
            cpr= new ArrayList<ContentProviderOperation>();
            cResolver = getContentResolver();
        }
        @Override
        protected void onPreExecute() {
            Titulo.setText("Actualizando contactos...");
        }
        @Override
        protected String doInBackground(Integer... params) {
            try {
                Utilidades.IdContactoIn=0;
                // IdContactoIn counts every entry looked at, including skipped ones.
                for (int i=0;i<params[0];i++){
                    Nombre=Utilidades.Apartamentos[i].substring(0,Utilidades.Apartamentos[i].indexOf("|"));
                    Celular=Utilidades.TelAptos[i];
                    Utilidades.IdContactoIn=Utilidades.IdContactoIn +1;
                    publishProgress(i);
                    // Only the part before the first "-" is used, e.g. "555-777" becomes "555".
                    if (Celular.indexOf("-")>=0){
                        Celular=Celular.substring(0,Celular.indexOf("-"));
                    }
                    // Numbers that are empty or begin with 0 are skipped; an empty number maps to
                    // "0" so it takes the same path.
                    PrefijoCel=Celular.isEmpty() ? "0" : Celular.substring(0,1);
                    if (!PrefijoCel .equals("0")){
                        if (!VerificaContacto(Celular)){
                            // The raw contact has no account and has aggregation disabled, so the
                            // system does not merge it with existing contacts.
                            cpr.add( ContentProviderOperation.newInsert(
                                    RawContacts.CONTENT_URI)
                                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                                    .withValue(RawContacts.ACCOUNT_NAME, null)
                                    .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
                                    .build());

                            // The name and phone rows use a back reference to index 0, the raw
                            // contact insert at the start of this batch. This holds only because
                            // cpr is cleared after every applyBatch.
                            if (Nombre !=null && Celular != null) {
                                cpr.add(ContentProviderOperation
                                        .newInsert(
                                                ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(
                                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                                0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                                Nombre).build());

                                cpr.add(ContentProviderOperation
                                        .newInsert(
                                                ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(
                                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                                0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                Celular)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                        .build());
                            }
                            // One batch per contact: a failed batch is dropped and CargaEnProceso
                            // is cleared, but the loop continues with the next entry.
                            try {
                                cResolver.applyBatch(ContactsContract.AUTHORITY, cpr);
                                cpr.clear();
                            } catch (Exception e) {
                                cpr.clear();
                                Utilidades.CargaEnProceso=false;
                            }
                        }
                    }
                }
                Utilidades.CargaEnProceso=false;
            } catch (Exception e) {
                String Error=String.valueOf(e.getMessage());
                Utilidades.CargaEnProceso=false;
            }
            return "";
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // The counter shows the index of the entry being processed, so it ends at NContactos -
            // 1.
            PBarProceso.setProgress(values[0]);
            Contador.setText(String.valueOf(values[0]));
        }
        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Asks the PhoneLookup filter for the number, and any returned row counts as an existing
     * contact. A null number, or any exception including a null cursor, yields false, which lets
     * the caller insert the contact.
     */
    public boolean VerificaContacto(String Celular){
        boolean Resultado=false;
        try{
            if (Celular!=null) {
                Uri lookupUri = Uri.withAppendedPath(
                        PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(Celular));

                String[] mPhoneNumberProjection = {PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME};
                Cursor cur = this.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
                try {
                    if (cur.moveToFirst()) {
                        Resultado = true;
                    } else {
                        Resultado = false;
                    }
                }finally {
                    if (cur != null)
                        cur.close();
                }
            }
        }catch (Exception e){

        }
        return Resultado;
    }

    /**
     * Starts a new task for all NContactos entries. Exceptions at start are swallowed, and the
     * method always returns an empty string.
     */
    public String Actualiza(){
        try {
            asyncActualiza TareaActualiza = new asyncActualiza();
            TareaActualiza.execute(NContactos);
        } catch (Exception e) {
        }
        return "";
    }
}
