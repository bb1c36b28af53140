/*
 * Protects byte arrays with AES-GCM, either under a caller-supplied key or under a key derived
 * from a password. encrypt and decrypt convert between the cipher's ciphertext-then-tag output and
 * a nonce, tag, ciphertext layout. passwordEnvelope derives a PBKDF2 key from the password and a
 * salt, calls one of those two with a fixed associated-data label, and adds or checks a
 * magic-and-salt header.
 */
package ru.zalnerio.android;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class WindowsEnvelope{
    /**
     * Eight-byte ASCII marker that starts every password container; opening a container fails
     * unless its first eight bytes equal it.
     */
    private static final byte[]MAGIC="C2SENC01".getBytes(StandardCharsets.US_ASCII);
    // Envelope layout: 12-byte nonce, 16-byte GCM tag, then the ciphertext.
    static byte[]encrypt(byte[]plain,byte[]key,String aad)throws Exception{Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");byte[]n=new byte[12];new SecureRandom().nextBytes(n);cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,n));cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));byte[]sealed=cipher.doFinal(plain);byte[]out=new byte[12+sealed.length];System.arraycopy(n,0,out,0,12);System.arraycopy(sealed,plain.length,out,12,16);System.arraycopy(sealed,0,out,28,plain.length);return out;}
    /**
     * Reverses encrypt: input under 28 bytes cannot hold a nonce and a tag, so it is rejected.
     * Otherwise the tag at offsets 12–27 is moved behind the ciphertext, which is the order Cipher
     * expects. A wrong key, altered bytes or a different aad make doFinal throw.
     */
    static byte[]decrypt(byte[]envelope,byte[]key,String aad)throws Exception{if(envelope.length<28)throw new GeneralSecurityException("Повреждённый конверт Windows");byte[]cipherAndTag=new byte[envelope.length-12];System.arraycopy(envelope,28,cipherAndTag,0,envelope.length-28);System.arraycopy(envelope,12,cipherAndTag,envelope.length-28,16);Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,Arrays.copyOf(envelope,12)));cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));return cipher.doFinal(cipherAndTag);}
    /**
     * A container is magic (8) + salt (32) + encrypt envelope, so 68 bytes is the smallest
     * accepted input; a 5-byte plaintext gives 40 + 12 + 16 + 5 = 73 bytes. The 12-character
     * minimum is checked only when encrypting. The finally block wipes the derived key and zeroes
     * the caller's password array in both modes, so callers cannot reuse that array afterwards.
     */
    static byte[]passwordEnvelope(byte[]input,char[]password,boolean encrypt)throws Exception{if(encrypt&&password.length<12)throw new IllegalArgumentException("Нужно минимум 12 символов");if(!encrypt&&(input.length<68||!Arrays.equals(MAGIC,Arrays.copyOf(input,8))))throw new GeneralSecurityException("Неизвестный контейнер Windows");byte[]salt=new byte[32];if(encrypt)new SecureRandom().nextBytes(salt);else System.arraycopy(input,8,salt,0,32);PBEKeySpec spec=new PBEKeySpec(password,salt,600_000,256);byte[]key=null;try{key=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();if(!encrypt)return decrypt(Arrays.copyOfRange(input,40,input.length),key,"ZalneRio/password-envelope/v1");byte[]body=encrypt(input,key,"ZalneRio/password-envelope/v1");byte[]out=new byte[40+body.length];System.arraycopy(MAGIC,0,out,0,8);System.arraycopy(salt,0,out,8,32);System.arraycopy(body,0,out,40,body.length);return out;}finally{spec.clearPassword();Arrays.fill(password,'\0');if(key!=null)Arrays.fill(key,(byte)0);}}
}
