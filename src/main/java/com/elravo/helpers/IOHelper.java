/*
 * Keeps small pieces of app state in the app's private file area using Java object serialization,
 * and reads HTTP response bodies into strings. loadData and saveData share one fixed record
 * layout: a long time, an int count and a boolean, written and read in that order, so the two must
 * change together. saveString and loadString store a single String object, and saveObjectToFile
 * and loadObjectFromFile store any single serializable object. Read failures are logged and never
 * thrown; callers get a partial or empty map, null, or a fresh instance.
 */
package com.elravo.helpers;

import android.content.Context;
import android.util.Log;

import com.elravo.gistat2.log.CustomLog;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class IOHelper {

	public static final String TAG = IOHelper.class.getSimpleName();
	
	public static Map<String,Object> loadData(Context context, String filename){
		
		InputStream inputStream = null; 
        ObjectInputStream input = null; 
        Map<String,Object> oRet = new HashMap<String,Object>();
        File f = context.getFileStreamPath(filename);
		
		try {
		   
		   inputStream = new FileInputStream(f);
                  
		   input = new ObjectInputStream(inputStream);

	            // The reads must stay in the same order as the writes in saveData, or the values
	            // come back wrong or reading throws. On EOFException the map keeps only the keys
	            // read so far; for example, a file holding just the long gives a map with "time"
	            // only.
	            oRet.put("time", input.readLong());
	            oRet.put("count", input.readInt());
	            oRet.put("ischeater", input.readBoolean());
	            
	          
		} catch (FileNotFoundException ex) { 
			
		    /* 
	         * Thrown if the file could not be opened: 
	         * write the defaults and read them back */
			saveData(context, filename, Long.MIN_VALUE, 0, false);
			// The recursive result replaces the empty map, so on first use the caller sees time
			// Long.MIN_VALUE, count 0 and ischeater false.
			oRet = loadData(context, filename);         
		} catch (StreamCorruptedException ex) { 
	          Log.e(TAG, "StreamCorruptedException"); 
	         /* Thrown when a corrupt header is read. */ 

		} catch (EOFException ex) { 
			
		
         /* Usually when the stream ends unexpectedly */  
			
		} catch (IOException ex) { 	         
	          Log.e(TAG, "IOException while reading");
	      
		} finally { //we close the file
	         	  
			try {
			    
				// Closing the ObjectInputStream also closes the FileInputStream it wraps, so only
				// one is closed. The else branch covers a failure while the object stream header
				// was being read, when input is still null.
				if (input != null) { //close the file
			        input.close();
			     } 
		         else if (inputStream != null) {
		            inputStream.close(); // close the stream
		         }
		   } 
		   catch (IOException ex) { 
		       Log.e(TAG, "IOException while cleaning up"); 
		   } 
		} 
        
        return oRet;
		
	}
	
	public static String loadString(File f){
		
		InputStream inputStream = null; 
        ObjectInputStream input = null; 
        
		
		try {
		   
		   inputStream = new FileInputStream(f);
                  
	        input = new ObjectInputStream(inputStream);
	
	        Object object = input.readObject(); 
	        // A non-String object or any caught failure falls through to the null returned at the
	        // end, so callers must check for null.
	        if (object != null && object instanceof String) {
	        	return (String) object;
	        }
	      
		} catch (FileNotFoundException ex) { 
			Log.e(TAG, "Couldn't open " + f.getName());
		} catch (StreamCorruptedException ex) { 
	          Log.e(TAG, "StreamCorruptedException"); 
	         /* Thrown when a corrupt header is read. */ 

		} catch (IOException ex) { 	         
	          Log.e(TAG, "IOException while reading");
	      
		} catch (ClassNotFoundException ex) {
			Log.e(TAG, "ClassNotFoundException");
		} finally { //we close the file
	         	  
			try {
			    
				if (input != null) { //close the file
			        input.close();
			     } 
		         else if (inputStream != null) {
		            inputStream.close(); // close the stream
		         }
		   } 
		   catch (IOException ex) { 
		       Log.e(TAG, "IOException while cleaning up"); 
		   } 
		} 
		
		return null;
	}
	
	/**
	 * The arguments must not be null, because unboxing null throws a NullPointerException that the
	 * IOException handler does not catch.
	 */
	public static void saveData(Context context, String filename, Long time, Integer count, Boolean ischeater){
		
		OutputStream outputStream = null; 
        ObjectOutputStream output = null; 
		
		try { 
            
			// MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
			outputStream = 
	          context.openFileOutput(filename, Context.MODE_PRIVATE); 
             
	         output = new ObjectOutputStream(outputStream); 
	        
	         
	         output.writeLong(time.longValue());            
	         output.writeInt(count.intValue());
	         output.writeBoolean(ischeater.booleanValue());
	         
      } catch (IOException ex) { 	         
	         Log.e(TAG, "Couldn't open " + filename + " for writing");  
	         ex.printStackTrace();
      } finally { //we close the file 
         try { 
            if (output != null) { 
               output.close();
            } 
	        else if (outputStream != null) { 
	           outputStream.close(); 
	        } 
         } catch (IOException ex) { 
        	 Log.e(TAG, "IOException while cleaning up");
        	 ex.printStackTrace();
         } 
      }
	}
	
	public static void saveString(Context context, String filename, String value){
		
		OutputStream outputStream = null; 
        ObjectOutputStream output = null; 
		
		try { 
            
			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE); 
             
	         output = new ObjectOutputStream(outputStream); 
	        
	         
	         // The value is written as an object, not with writeUTF, so loadString's readObject
	         // and String check accept it.
	         output.writeObject(value);                 
	         
            
      } catch (IOException ex) { 	         
	         Log.e(TAG, "Couldn't open " + filename + " for writing");  
	         ex.printStackTrace();
      } finally { //we close the file 
         try { 
            if (output != null) { 
               output.close();
            } 
	        else if (outputStream != null) { 
	           outputStream.close(); 
	        } 
         } catch (IOException ex) { 
        	 Log.e(TAG, "IOException while cleaning up");
        	 ex.printStackTrace();
         } 
      }
	}
	
	/**
	 * readLine drops line terminators, so lines are joined with nothing between them; "a\nb"
	 * becomes "ab". An exception stops the reading and returns whatever text was collected up to
	 * that point.
	 */
	public static String inputStreamToString(InputStream is) {
		
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    try {
	    	// InputStreamReader with no charset decodes with the platform default charset.
	    	BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		    
		    // Read response until the end
		    while ((line = rd.readLine()) != null) { 
		        total.append(line); 
		    }

	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	   
	    // Return full string
	    return total.toString();
	}

	public static String httpResponseHTML(HttpResponse response) {
		String result = null;
		try {
			// A missing entity or a failing getContent is caught below and leaves result as null.
			// The stream is closed only when reading succeeds.
			InputStream in = response.getEntity().getContent();

			result = inputStreamToString(in);

			in.close();

		} catch (Exception e) {
			// ignored, the result stays null
		}
		return result;
	}
	
	public static void saveObjectToFile(Context context, Object object, String fileName, int mode){
	
	    FileOutputStream fos = null;
	    // This is the same directory that openFileOutput writes to, so the delete removes any
	    // earlier copy before the new write.
	    File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName);
	    if(f.exists()) {
	        f.delete();
	    }
	
	    try {
	        // mode goes straight to openFileOutput, for example Context.MODE_PRIVATE.
	        fos = context.openFileOutput(fileName, mode);
	    } catch (FileNotFoundException e) {
	        CustomLog.e(TAG, "", e);
	    }
	
	    ObjectOutputStream os = null;
	    try {
	        os = new ObjectOutputStream(fos);
	        os.writeObject(object);
	        os.reset();
	    } catch (IOException e) {
	        CustomLog.e(TAG, "", e);
	    }
	
	    if(fos != null) {
	        try {
	            fos.close();
	        } catch (IOException e) {
	            CustomLog.e(TAG, "", e);
	        }
	    }
	
	    if(os != null) {
	        try {
	            fos.close();
	        } catch (IOException e) {
	            CustomLog.e(TAG, "", e);
	        }
	    }
	}
	
	/**
	 * Returns a new instance of pClass when the file is missing, unreadable or holds another type.
	 * The file is consumed by a successful read.
	 */
	public static <T> T loadObjectFromFile(Context context, String filename, Class<T> pClass) {
	    Object object = null;
	    File f = null;
	
	    FileInputStream fis = null;
	    ObjectInputStream is = null;
	
	    try{
	        f = new File(context.getFilesDir().getAbsolutePath() + File.separator + filename);
	        if(!f.exists()) {
	            // An empty file is created here. On the next call the ObjectInputStream on that
	            // empty file throws, the finally block deletes the file, and object stays null, so
	            // getNew runs again.
	            f.createNewFile();
	            return getNew(pClass);
	        }
	
	        fis = context.openFileInput(filename);
	
	        try{
	            is = new  ObjectInputStream(fis);
	            // If reading fails, the error is logged, object stays null, and the file is still
	            // deleted below, so a corrupt file is discarded.
	            object = is.readObject();
	        } catch (Exception e) {
	            CustomLog.e(TAG, "", e);
	        } finally {
	            // the file is removed once it has been read
	            try{
	                if (is != null) is.close();
	                if (fis != null) fis.close();
	                if (f != null) f.delete();
	            } catch (IOException e) {
	                CustomLog.e(TAG, "", e);
	            }
	        }
	    }
	    catch (FileNotFoundException e) {
	        CustomLog.e(TAG, "", e);
	        return getNew(pClass);
	    }
	    catch (IOException e) {
	        CustomLog.e(TAG, "", e);
	        return getNew(pClass);
	    }
	
	    T retValue;
	    try{
	        // cast throws when the stored object is not a T. For example, a stored String
	        // requested as HashMap.class yields a new empty HashMap.
	        retValue = object == null ? getNew(pClass)  : pClass.cast(object);
	    } catch (ClassCastException e) {
	        retValue = getNew(pClass);
	    }
	
	    return retValue;
	}
	
	/**
	 * Needs an accessible no-argument constructor. Otherwise the error is logged and null is
	 * returned, so loadObjectFromFile can also return null.
	 */
	private static <T> T getNew(Class<T> pClass) {
	    try
	    {
	        return pClass.newInstance();
	    }
	    catch (InstantiationException e)
	    {
	        CustomLog.e(TAG, "", e);
	    }
	    catch (IllegalAccessException e)
	    {
	        CustomLog.e(TAG, "", e);
	    }
	    return null;
	}
	
}
