package com.ixdalio.rx.network;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static final String CHARSET = "UTF-8";

    public static String encrypt(String clear) {
        try {
            final String dateString = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            final String key = dateString + dateString;

            final IvParameterSpec iv_spec = new IvParameterSpec(key.getBytes());
            final SecretKeySpec np_key = new SecretKeySpec(key.getBytes(), "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, np_key, iv_spec);
            final byte[] encrypted = cipher.doFinal(clear.getBytes(CHARSET));

            final StringBuilder builder = new StringBuilder(encrypted.length);
            for (byte b : encrypted) {
                builder.append(String.format("%02X ", b).trim());
            }

            return builder.toString();
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidAlgorithmParameterException |
                InvalidKeyException |
                IllegalBlockSizeException |
                BadPaddingException |
                UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String decrypt(String encrypted) {
        try {
            final String dateString = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            final String key = dateString + dateString;

            final byte[] byte_encrypted = hex2byte(encrypted);
            final IvParameterSpec iv_spec = new IvParameterSpec(key.getBytes());
            final SecretKeySpec np_key = new SecretKeySpec(key.getBytes(), "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, np_key, iv_spec);
            final byte[] clear = cipher.doFinal(byte_encrypted);

            return new String(clear, CHARSET);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidAlgorithmParameterException |
                InvalidKeyException |
                BadPaddingException |
                IllegalBlockSizeException |
                UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    private static byte[] hex2byte(String hex) throws IllegalArgumentException {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException();
        }
        char[] arr = hex.toCharArray();
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0, j = 0, l = hex.length(); i < l; i++, j++) {
            String swap = "" + arr[i++] + arr[i];
            int byteInt = Integer.parseInt(swap, 16) & 0xFF;
            b[j] = Integer.valueOf(byteInt).byteValue();
        }
        return b;
    }
}
