/*
 * Turns an HttpCookie into a hex string and back. encodeCookie writes the cookie's fields in a
 * fixed order to an ObjectOutputStream and hex-encodes the bytes, and decodeCookie decodes the hex
 * and reads the fields back in that same order. readCookie and writeCookie must keep the same
 * sequence and types, or decoding reads the wrong values or fails. The httpOnly flag is read and
 * written by reflection on a field named "httpOnly". When that fails, the flag is written as false
 * and dropped on read. Failures are logged and give null.
 */
package com.elravo.fzmobile.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CookieCodec implements Serializable
{
    private static final long serialVersionUID = 6374381323722046732L;

    private static final Logger LOG = Logger.getLogger("SerializableCookie");

    /**
     * Null in the codec that decodeCookie creates, until readCookie assigns it.
     */
    private transient HttpCookie cookie;
    
    /**
     * Looked up again by initHttpOnlyField on every read or write of the flag.
     */
    private Field httpOnlyField;

    public CookieCodec(HttpCookie cookie)
    {
        this.cookie = cookie;
    }

    /**
     * Each byte becomes two lowercase hex digits: byte -1 becomes 255 and then "ff", and 0x0A
     * becomes 10, which is below 16, so it is padded to "0a".
     */
    private String bytesToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            int n = b & 0xFF;
            if (n < 0x10)
            {
                sb.append('0');
            }
            sb.append(Integer.toHexString(n));
        }
        return sb.toString();
    }

    public static HttpCookie decodeCookie(String hexCookie)
    {
        byte[] bytes = hexToBytes(hexCookie);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        HttpCookie cookie = null;

        try
        {
            // The constructor reads the stream header, so an empty string fails here with an
            // IOException, which is logged and gives null.
            ObjectInputStream ois = new ObjectInputStream(bis);
            CookieCodec codec = new CookieCodec(null);
            codec.readCookie(ois);
            // Assigned only after readCookie finishes, so a partly read cookie is never returned.
            cookie = codec.cookie;
        }
        catch (IOException ex)
        {
            LOG.log(Level.SEVERE, ex.getClass().getName() + " in decodeCookie", ex);
        }
        catch (ClassCastException ex)
        {
            // Raised when a stored field is not a String where one is expected.
            LOG.log(Level.SEVERE, ex.getClass().getName() + " in decodeCookie", ex);
        }
        catch (ClassNotFoundException ex)
        {
            LOG.log(Level.SEVERE, ex.getClass().getName() + " in decodeCookie", ex);
        }

        return cookie;
    }

    private void readCookie(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        // The HttpCookie constructor checks the name, and an IllegalArgumentException from it is
        // not caught by decodeCookie.
        cookie = new HttpCookie(name, value);
        cookie.setComment((String) in.readObject());
        cookie.setCommentURL((String) in.readObject());
        cookie.setDomain((String) in.readObject());
        // Max age is read as a long and version as an int, matching the write calls.
        cookie.setMaxAge(in.readLong());
        cookie.setPath((String) in.readObject());
        cookie.setPortlist((String) in.readObject());
        cookie.setVersion(in.readInt());
        cookie.setSecure(in.readBoolean());
        cookie.setDiscard(in.readBoolean());
        setHttpOnly(in.readBoolean());
    }

    private void writeCookie(ObjectOutputStream out) throws IOException
    {
        // Must stay in the same order as readCookie.
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
        out.writeBoolean(isHttpOnly());
    }

    /**
     * Any failure, such as the field not existing, is swallowed, and the cookie keeps the flag it
     * was built with.
     */
    private void setHttpOnly(boolean isHttpOnly)
    {
        try
        {
            initHttpOnlyField();
            httpOnlyField.set(cookie, isHttpOnly);
        }
        catch (Exception ex)
        {
        }
    }

    private boolean isHttpOnly()
    {
        boolean httpOnly = false;
        try
        {
            initHttpOnlyField();
            // Field.get boxes a primitive boolean, so the cast holds. Any failure leaves the
            // result false.
            httpOnly = ((Boolean) httpOnlyField.get(cookie)).booleanValue();
        }
        catch (Exception ex)
        {
        }
        return httpOnly;
    }

    private static byte[] hexToBytes(String str)
    {
        int length = str.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2)
        {
            // "0a" gives (0 << 4) + 10 = 10, and "ff" gives 255, cast to byte -1. An odd-length
            // string throws StringIndexOutOfBoundsException at charAt(i + 1), which decodeCookie
            // does not catch.
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(
                    str.charAt(i + 1), 16));
        }

        return bytes;
    }

    private void initHttpOnlyField() throws NoSuchFieldException
    {
        // getDeclaredField searches only the cookie's runtime class, not its superclasses.
        httpOnlyField = cookie.getClass().getDeclaredField("httpOnly");
        httpOnlyField.setAccessible(true);
    }

    public String encodeCookie()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try
        {
            oos = new ObjectOutputStream(bos);
            writeCookie(oos);
            // Flushing pushes the stream's buffered block data into bos before its bytes are read
            // below.
            oos.flush();
        }
        catch (IOException ex)
        {
            LOG.log(Level.SEVERE, "IOException in encodeCookie", ex);
            return null;
        }
        return bytesToHex(bos.toByteArray());
    }
}
