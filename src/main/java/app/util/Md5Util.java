/*
 * Hashes a string's bytes with MD5 and returns the 16-byte digest as 32 hex characters, lower case
 * from md5Lower and upper case from md5Upper. Bytes come from getBytes with the platform default
 * charset.
 */
package app.util;

import android.annotation.SuppressLint;

import java.security.MessageDigest;

@SuppressLint("DefaultLocale")
public class Md5Util {
    public static String md5Lower( final String s ) {
        final String MD5 = "MD5";
        String result = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance( MD5 );
            digest.update( s.getBytes() );
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for( byte aMessageDigest : messageDigest ) {
                // Masking with 0xFF turns a negative byte into 0 to 255, and the loop pads to two
                // digits: byte -1 gives "ff", byte 10 gives "a", padded to "0a".
                String h = Integer.toHexString( 0xFF & aMessageDigest );
                while( h.length() < 2 )
                    h = "0" + h;
                hexString.append( h );
            }
            result = hexString.toString();

        } catch( Exception e ) {
            e.printStackTrace();
        }
        return result.toLowerCase();
    }

    public static String md5Upper(String src){
        char hexDigits[]= {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(src.getBytes());
            byte[] messageDigest = md.digest();
            // Create Hex String
            char str[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = messageDigest[i];
                // The shift binds tighter than &, so this takes the high four bits, then the low
                // four; & 0xf drops the sign bits from promotion, so byte -16 gives 'F' then '0'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toUpperCase();
    }
}
