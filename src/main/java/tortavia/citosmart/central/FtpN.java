/*
 * Runs one FTP session on an AsyncTask while the caller blocks on its Boolean result, in the same
 * way as Ftp but checking the server greeting first. After a positive reply code it logs in. Tipo
 * 0 enters the folder named Utilidades.IMEI and downloads ArchivoOrigen to ArchivoDestino. Tipo 1
 * picks "Desafios" or the IMEI folder from the file name and uploads a file taken from
 * Utilidades.PathMultimedia. The task replaces the shared mFTPClient field, and ftpDisconnect on
 * the outer object ends each transfer path.
 */
package tortavia.citosmart.central;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpN
{
	Handler HandlerEstado;
    /**
     * Null until a task runs; a second task on the same instance replaces the client of the first.
     */
    public FTPClient mFTPClient = null;
	
    /** Constructor vacío para la declaración de la clase */
    public FtpN()
    {
    }
    
    /**Envío el estado de la autenticación con el FTP*/
	public boolean connect(String host, String username, String password, int port, String ArchivoOrigen, String ArchivoDestino, String Proyecto, String Aplicacion, int Tipo) {

		boolean status = false;
		//Se crea la tarea asincrona que se conectará con el FTP
		asyncConnexion task;
		// Exceptions from the task or from waiting on get(), including interruption, become false.
		try {
			task = new asyncConnexion(host, username, password, port, ArchivoOrigen, ArchivoDestino, Proyecto,Aplicacion, Tipo);
			//la autenticación por asincronismo
			status = task.execute().get();
		} catch (Exception e) {
			status = false;
		}
		return status;
	}
	
	/**Método para cerrar conexión con el FTP*/
	public boolean ftpDisconnect() {
		 // True also when nothing was connected; false only if logout or disconnect throws, or the
		 // client is null.
		 try {
			 if(mFTPClient.isConnected()){
			 mFTPClient.logout();
			 mFTPClient.disconnect();
			 }
	            return true;
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }catch (Exception e) {
				e.printStackTrace();
			}
	        return false;
	    }
	
	/**Clase asincrona para realizar la autenticación con el FTP*/
	public class asyncConnexion extends AsyncTask<Void, Void, Boolean> {
		
		/**Propiedades de la clase
		 */
		private String host;
		private String password;
		private int port;
		private String username;
		private String ArchivoOrigen;
		private String ArchivoDestino;
		private String Proyecto;
		private String Aplicacion;
		private int Tipo;
        /** Constructror donde que asigna los valores pasados a la tarea asincrona*/
        asyncConnexion(String host, String username, String password, int port,String ArchivoOrigen,String ArchivoDestino, String Proyecto, String Aplicacion, int Tipo) {

          this.host = host;
          this.password = password;
          this.port = port;
          this.username = username;
          this.ArchivoOrigen = ArchivoOrigen;
          this.ArchivoDestino = ArchivoDestino;
          this.Proyecto = Proyecto;
          this.Aplicacion = Aplicacion;
          this.Tipo =  Tipo;
        }

        /** Método que ejecuta la tarea asincrona que me conecta con el servidor*/
        @Override
        protected Boolean doInBackground(Void... v) {
      	  // Starts false because a negative greeting skips every assignment below.
      	  boolean status = false;

          try 
          {
          	mFTPClient = new FTPClient();
          	mFTPClient.setConnectTimeout(5000); // 5 seconds
          	// connecting to the host
          	mFTPClient.connect(host,port);
          	// connect returns once the greeting arrives; only a 2xx reply code leads to a login,
          	// otherwise the task returns false with no login attempted.
          	if(FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
          		// now check the reply code, if positive mean connection success
          		status = mFTPClient.login(username, password);
          		mFTPClient.setDataTimeout(60000);

          		if(Tipo==0)
          		{
          			// The result is ignored, so if the IMEI folder cannot be entered the download
          			// is tried relative to the login directory.
          			ftpChangeDirectory(Utilidades.IMEI);
          			status  = ftpDownload(ArchivoOrigen,ArchivoDestino);
          		} 
          		else{
          			if(Tipo==1)
          			{
          				// A match anywhere in the name counts, e.g. "x_Desafio_2.mp4" also goes to
          				// "Desafios". Every other file goes to the IMEI folder.
          				if(ArchivoOrigen.indexOf("Desafio_")>=0)
          					status = ftpChangeDirectory("Desafios");
          				else
          					status = ftpChangeDirectory(Utilidades.IMEI);

          				// Solo sube si llegó a su carpeta
          				status = status && ftpUpload(ArchivoOrigen);
          				// Ends the session when the directory change failed and no upload ran;
          				// after an upload ftpUpload has already disconnected.
          				ftpDisconnect();
          			}
          		}
          	}
          } 
          catch (Exception e) {
              e.printStackTrace();
              ftpDisconnect();
              return false;
          }
          return status;
      }   
        
        /**
         * Binary transfer into a local file that is created or truncated on open, so a failed
         * retrieve can leave it empty or partial; the stream is closed before disconnecting.
         */
        private boolean ftpDownload(String ArchivoOrigen, String ArchivoPathDestino) {
            boolean status = false;
            try 
            {
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);

                try (FileOutputStream desFileStream = new FileOutputStream(ArchivoPathDestino)) {
                    status = mFTPClient.retrieveFile(ArchivoOrigen, desFileStream);
                }
    
                ftpDisconnect();
            } catch (Exception e) {
                ftpDisconnect();
            }
            return status;
        }
        
        /**
         * The local path is PathMultimedia and Archivo concatenated directly, and the remote name
         * is Archivo in whichever directory doInBackground entered.
         */
        public boolean ftpUpload( String Archivo) {
            boolean status= false;
            try {
                // The inner catch disconnects on failure and the outer finally disconnects again;
                // the second call finds the client closed and only returns true.
                try {
                	mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                	String ArchivoLocal = Utilidades.PathMultimedia + Archivo;
                	try (FileInputStream srcFileStream = new FileInputStream(ArchivoLocal)) {
                		status = mFTPClient.storeFile(Archivo, srcFileStream);
                	}
                	} 
            	catch (Exception e) 
            	{
                	ftpDisconnect();
            	}
             } finally {
            	ftpDisconnect();
            }
            return status;
        }
    
        /**
         * Exceptions are swallowed, so both a refused change and an error give false.
         */
        public boolean ftpChangeDirectory(String Directorio) {
            boolean Cambiar = false;
            try {
            	Cambiar = mFTPClient.changeWorkingDirectory(Directorio);
            }
            catch (Exception e) {       
            }
            return Cambiar;
        }
    
	}
}
