/*
 * Keeps money records of action, value, cost and time in memory, mirrored in the private file
 * "mc_ml.bin". The constructor loads the file. insert appends a record and removeEntries drops the
 * oldest ones, and both then rewrite the whole file. The file holds an int count, then three ints
 * and a long for each record, so ReadFile and UpdateFile must keep the same field order.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/*
 * Handles insert/delete of money log records,
 * kept in a private app file.
 * */
public class MoneyLog
{
    /**
     * Ordered oldest first, since insert appends and removeEntries removes from index 0.
     */
    private Vector<FileDBRecord> fileRecords;
    
    public MoneyLog()
    {
        try
        {
            fileRecords = new Vector<FileDBRecord>(10);

            ReadFile();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public class FileDBRecord
    {
        public FileDBRecord(int iAction, int iValue, int iCost, long iTime)
        {
            action = iAction;
            value = iValue;
            cost = iCost;
            time = iTime; 
        }
        public FileDBRecord()
        {
            action = 0;
            value = 0;
            cost = 0;
            time = 0;
        }
        public int action;
        public int value;
        public int cost;
        /* timestamp */
        public long time;
    }
    
    private void ReadFile()
    {
        FileInputStream inputStream = null;
        ObjectInputStream objInput = null;
        
        // Clearing first makes a read replace the list instead of adding to it.
        fileRecords.removeAllElements();
        
        try
        {
            inputStream = SDLActivity.mSingleton.openFileInput("mc_ml.bin");
            objInput = new ObjectInputStream(inputStream);
            
            //iterate
            int itemCnt = objInput.readInt();
            int i;
            
            for(i=0;i<itemCnt;i++)
            {
                FileDBRecord newRecord = new FileDBRecord();
               
                newRecord.action = objInput.readInt();
                newRecord.value = objInput.readInt();
                newRecord.cost = objInput.readInt();
                newRecord.time = objInput.readLong();
                
                fileRecords.add(newRecord);
            }
            
            objInput.close();
            inputStream.close();
            
        }
        catch(FileNotFoundException e1){
            //no log stored yet
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * openFileOutput in MODE_PRIVATE truncates the file, so each call writes every record again;
     * on error the in-memory list is kept and only a stack trace is printed.
     */
    private void UpdateFile()
    {
        FileOutputStream outputStream = null;
        ObjectOutputStream objOutputStream = null;
        
        try
        {
            outputStream = SDLActivity.mSingleton.openFileOutput("mc_ml.bin", Context.MODE_PRIVATE);
            objOutputStream = new ObjectOutputStream(outputStream);
        

                //save number of items in this vector
                objOutputStream.writeInt(fileRecords.size());
                
                for(FileDBRecord aRecord : fileRecords)
                {
                    objOutputStream.writeInt(aRecord.action);
                    objOutputStream.writeInt(aRecord.value);
                    objOutputStream.writeInt(aRecord.cost);
                    objOutputStream.writeLong(aRecord.time);
                }
                
                objOutputStream.flush();
                outputStream.flush();
                objOutputStream.close();
                outputStream.close();
                
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public boolean HasRecords()
    {
        return fileRecords.size()>0;
    }
    /**
     * Returns null for a position at or past the end; a negative position makes elementAt throw.
     */
    public FileDBRecord getEntry(int position)
    {
        if(fileRecords.size() > position)
            return fileRecords.elementAt(position);
        else
            return null;
    }
    
    public void insert(int action, int value, int cost, long time)
    {
        try
        {
            fileRecords.add(new FileDBRecord(action, value, cost, time));
            //update file to store it
            UpdateFile();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Removes up to cnt records from the front, then saves. For example, 5 records with cnt 3
     * leave the newest 2; a cnt above the size empties the log, and a cnt of zero or less removes
     * nothing but still rewrites the file.
     */
    public void removeEntries(int cnt)
    {
        try
        {
        //will delete entries
            for(int i=0;i<cnt && fileRecords.size()>0;i++)
            {
                fileRecords.removeElementAt(0);
            }
            //and save 
            UpdateFile();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
}
