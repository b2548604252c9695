/*
 * Wraps AES in CBC mode with PKCS5 padding. encrypt turns UTF-8 text into Base64 ciphertext and
 * decrypt reverses it, both taking the key and IV as strings; Hash returns a hex digest of a
 * string. Cifrar runs one encrypt–decrypt round trip and one hash with Utilidades.Key and
 * Utilidades.initVector, and keeps none of the results.
 */
package tortavia.citosmart.central;

import android.content.Context;
import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cifrado {
    public  void Cifrado(Context Contexto1){
    }
    public static void Cifrar (){
        String Datos="";
        String DataCifrada="";
        String DataOriginal="";
        Datos="INSERT INTO maestro_consultas(IdCliente,IdProyecto,IdAplicacion,Datos,Fecha,Hora) VALUES('40','1','1','+570000000000 PORTERO EJEMPLO|0|0|0|0|-portero@ejemplo.example',DATE('NOW'),DATE('NOW'))\n" +
                "";
        DataCifrada= encrypt(Utilidades.Key,Utilidades.initVector,Datos);
        DataOriginal=decrypt(Utilidades.Key,Utilidades.initVector,DataCifrada);

        String s="000000000000000";
        s=Hash(s,"SHA-1");
    }
    /**
     * The key and IV bytes are the UTF-8 bytes of the strings, so their lengths decide validity:
     * AES needs 16, 24 or 32 key bytes and a 16-byte IV. Any failure prints the stack trace and
     * returns null.
     */
    public static String encrypt(String key, String initVector, String DataOriginal) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec myKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, myKey, iv);

            byte[] encrypted = cipher.doFinal(DataOriginal.getBytes("UTF-8"));

            return Base64.encodeToString(encrypted,Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Expects Base64 produced by encrypt with the same key and IV; a wrong key, IV or padding
     * makes doFinal throw, and the method then returns null.
     */
    public static String decrypt(String key, String initVector, String DataCifrada) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec myKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, myKey, iv);

            byte[] encrypted = Base64.decode(DataCifrada,Base64.DEFAULT);

            byte[] plainText = decipher.doFinal(encrypted);

            return new String(plainText, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static String Hash(String Data,String Tipo){
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance(Tipo);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(Data.getBytes());
        // Zero-pads the hex to twice the digest length, e.g. 40 characters for SHA-1's 20 bytes,
        // because BigInteger drops leading zeros.
        return String.format("%0" + (m.getDigestLength() * 2) + "x", new BigInteger(1, m.digest()));
    }
}
