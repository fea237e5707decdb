/*
 * Stores string key/value pairs in one of two places, plus a second store reached through Signer
 * and keyed by the FzUDID. The first place is an in-memory map until a preferences name is set,
 * then Android SharedPreferences under that name. getProperty reads the local store and, on a
 * miss, pulls the value from the Signer store and moves it across. getProperty2 does the same in
 * the other direction. Objects are Java-serialized, turned into a string of letters 'a' to 'p',
 * and kept as ordinary properties under the "object_" prefix. Calling setSharedPreferencesName
 * flushes anything buffered in memory into the named preferences.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class IoHelper {

    private final static Logger logger = Logger.getLogger("IOHelper");
    private static final String OBJECT_PREFERENCES_PREFIX = "object_";
    /**
     * While null, every local read and write goes to tempStorage instead of SharedPreferences.
     */
    private static String SharedPreferencesName = null;
    /**
     * Holds entries written before a preferences name exists; setSharedPreferencesName copies them
     * out and empties it.
     */
    private static Map<String, String> tempStorage = Collections.synchronizedMap(new HashMap<String, String>());
    private static final String SHARED_PREFERENCES_DEFAULT_NAME = "default";
    
    /**
     * Looks in the local store first. If the key is missing there, it asks the Signer store; a hit
     * is written locally and null is then handed to the Signer store for that key. If the UDID is
     * not ready, defaultValue is returned.
     */
    public static String getProperty(Context context,String key, String defaultValue) {
    	String value = null;
    	if (SharedPreferencesName == null) {
    		value = tempStorage.get(key);
    	} else {
    		SharedPreferences preferences = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        	value = preferences.getString(key, null);
    	}
    	if (value == null) {
    		try{
	    		value = new Signer().getStoredValue(FzUDID_manager.getFzUDID(),key,null,context);
	    		if(value!=null) {
	    			setProperty(context,key,value);
	    			// Runs after the local write, so the value is already saved locally before the
	    			// Signer copy is overwritten with null.
	    			setProperty2(context,key,null);		
	    		} else {
	    			value = defaultValue;
	    		}
    		} catch (FzNotReadyException ex){
        			value = defaultValue;
    		}
    	}
    	return value;
    }
    
    
    
    /**
     * Mirror of getProperty: Signer store first, and on a miss the local store. A local hit is
     * copied to the Signer store and the local key is set to null; for SharedPreferences,
     * putString with null removes the key.
     */
    public static String getProperty2(Context context,String key, String defaultValue) {
    	String value = new Signer().getStoredValue(SystemHelper.getFzUDID(),key,null,context);
    	if(value==null)
    	{	  		
	    	if (SharedPreferencesName == null) {
	    		value = tempStorage.get(key);
	    	} else {
	    		SharedPreferences preferences = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
	        	value = preferences.getString(key, null);		    	
	    	}
	    	if(value!=null){
	    		setProperty2(context, key, value);
	    		setProperty(context, key, null);
	    	} else {	
	    		value = defaultValue;
	    	}	
    	}	
    	return value;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T extends Serializable> T loadObject(Context context,String objectName) throws FileNotFoundException, IOException, ClassNotFoundException {
    	// Goes through getProperty, so an object found only in the Signer store is migrated to the
    	// local store here.
    	String loadedValue = getProperty(context, OBJECT_PREFERENCES_PREFIX + objectName, null);
    	if (loadedValue == null || loadedValue.equals("")) {
    		throw new FileNotFoundException("Object " + objectName + " not found");
    	}
		T object = null;
		try {
			// Two letters make one byte: high nibble then low nibble, each letter minus 'a'. An
			// odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException, which these
			// catch blocks do not handle.
			byte bytes[] = new byte[loadedValue.length() / 2];
			for (int i = 0; i < loadedValue.length(); i+=2) {
				char c = loadedValue.charAt(i);
				bytes[i / 2] = (byte) ((c - 'a') << 4);
				c = loadedValue.charAt(i + 1);
				// Compound assignment narrows back to byte. For "km", 'k' gives 10 << 4 = 0xA0
				// (-96 as a byte), then 'm' adds 12 to give -84, which is 0xAC. The low four bits
				// were zero, so no carry occurs.
				bytes[i / 2] += (c - 'a');
			}
			InputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream is = new ObjectInputStream(bis);
			object = (T) is.readObject();
			is.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Unable to load object", e);
			throw e;
		} catch (ClassNotFoundException e) {
			logger.log(Level.SEVERE, "Unable to load object", e);
			throw e;
		}
		return object;
    }

    
    public static void removeObject(Context context,String objectName) {
       removeProperty(context,OBJECT_PREFERENCES_PREFIX + objectName);
    }
    
    
    /**
     * Acts on whichever store is current, the map or the named preferences; commit writes
     * synchronously.
     */
    public synchronized static void removeProperty(Context context,String key) {
    	if (SharedPreferencesName == null) {
    		tempStorage.remove(key);
    	} else {
	    	SharedPreferences preferences = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
	    	preferences.edit().remove(key).commit();    
    	}
    }
    
    /**
     * Inverse of loadObject. Byte -84 (0xAC) gives ((-84 >> 4) & 0xf) = 10, which is 'k', and (-84
     * & 0xf) = 12, which is 'm'. On IOException nothing is stored and the error is only logged.
     * Only the local store is written, not the Signer store.
     */
    public static void saveObject(Context context,String objectName, Serializable object) {
    	try {
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(object);
            os.close();
            byte[] bytes = bos.toByteArray();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
            	strBuf.append((char) (((bytes[i] >> 4) & 0xf) + 'a'));
            	strBuf.append((char) ((bytes[i] & 0xf) + 'a'));
            }
            setProperty(context, OBJECT_PREFERENCES_PREFIX + objectName, strBuf.toString());
        } catch (IOException e) {
        	logger.log(Level.SEVERE, "Unable to save object", e);
		}
    }
    
    public static void setDefaultSharedPreferencesName(Context context)  {
    	setSharedPreferencesName(context, SHARED_PREFERENCES_DEFAULT_NAME);
    }
    
    /**
     * Synchronized on the class, together with removeProperty, setProperty2 and
     * setSharedPreferencesName.
     */
    public synchronized static void setProperty(Context context,final String key, final String value) {
    	if (SharedPreferencesName == null) {
    		tempStorage.put(key, value);
    	} else {
	    	SharedPreferences preferences = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
	    	preferences.edit().putString(key, value).commit();    
    	}
    }
    
    /**
     * If the UDID is not ready, the write moves to a new thread that uses SystemHelper.getFzUDID,
     * which waits for data first. The caller then returns before the write happens, outside this
     * method's lock.
     */
    public synchronized static void setProperty2(final Context context,final String key, final String value) {
    	try{
    		new Signer().setStoredValue(FzUDID_manager.getFzUDID(), key, value, context);    		    		
    	} catch (FzNotReadyException ex)
    	{
    		Thread waitUDID = new Thread(new Runnable() {				
				@Override
				public void run() {
					
					new Signer().setStoredValue(SystemHelper.getFzUDID(), key, value, context);
				}
			});
    		waitUDID.start();    		
    	}
    }
    
    /**
     * Setting a name moves every buffered entry into that preferences file in one commit and then
     * clears the buffer. Setting null sends later calls back to the in-memory map.
     */
    public synchronized static void setSharedPreferencesName(Context context, String preferencesName) {
    	SharedPreferencesName = preferencesName;
    	if (tempStorage.size() > 0 && SharedPreferencesName != null) {
    		// Iterating a synchronizedMap requires holding its own lock, as the Collections
    		// documentation states.
    		synchronized (tempStorage) {
	    		SharedPreferences preferences = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = preferences.edit();
	    		Iterator<Map.Entry<String,String>> it = tempStorage.entrySet().iterator();
	    		while (it.hasNext()) {
	    			Map.Entry<String,String> pair = it.next();
	    			editor.putString(pair.getKey(), pair.getValue());
	    		}
	    		editor.commit();
	    		tempStorage.clear();
    		}
    	}
    }
}
