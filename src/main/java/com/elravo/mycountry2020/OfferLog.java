/*
 * Keeps a log of offerwall transactions, both in memory and in the app-private file mc_ol.bin. The
 * constructor loads the file into fileRecords. insert appends a record built from a TransactionObj
 * and then rewrites the whole file. The file holds a record count followed by gameId,
 * transactionId, money and completed for each record, and ReadFile reads them back in that same
 * order. All file access goes through SDLActivity.mSingleton, so it must exist before any of these
 * methods run.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import com.seventeenbullets.offerwall.TransactionObj;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class OfferLog
{
    /**
     * In-memory copy of the file: ReadFile clears and refills it, and UpdateFile writes all of it
     * out.
     */
    public Vector<Transaction> fileRecords;

    /**
     * One logged offer; completed only becomes true when a stored record says so.
     */
    public class Transaction
    {
        public String gameId;
        public String transactionId;
        public int money = 0;
        public boolean completed = false;

        public Transaction()
        {
        }

        /**
         * Copies gameId, transactionId and money from the offer; completed keeps its default of
         * false.
         */
        public Transaction(TransactionObj offer)
        {
            gameId = offer.gameId;
            transactionId = offer.transactionId;
            money = offer.money;
        }
    }

    public void ReadFile()
    {
        // Cleared first so repeated reads never duplicate records; a failure partway leaves only
        // the records read so far.
        fileRecords.removeAllElements();
        // A missing file, as on first run, is caught silently and leaves the list empty; any other
        // error is printed.
        try
        {
            FileInputStream fis = SDLActivity.mSingleton.openFileInput("mc_ol.bin");
            ObjectInputStream in = new ObjectInputStream(fis);
            if (in.available() != 0)
            {
                // The leading count written by UpdateFile says how many records follow, and each
                // field must be read in the order it was written.
                int iCount = in.readInt();
                for (int i = 0; i < iCount; i++)
                {
                    Transaction x = new Transaction();
                    x.gameId = (String) in.readObject();
                    x.transactionId = (String) in.readObject();
                    x.money = in.readInt();
                    x.completed = in.readBoolean();
                    fileRecords.add(x);
                }
                in.close();
                fis.close();
            }
        }
        catch (FileNotFoundException e1)
        {
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void UpdateFile()
    {
        try
        {
            // MODE_PRIVATE replaces the existing file, so the full list is written out on every
            // update.
            FileOutputStream fileOut = SDLActivity.mSingleton.openFileOutput("mc_ol.bin",
                    Context.MODE_PRIVATE);
            ObjectOutputStream ObjOut = new ObjectOutputStream(fileOut);
            // The count goes first so ReadFile knows how many records to read back.
            ObjOut.writeInt(fileRecords.size());
            for (Transaction x : fileRecords)
            {
                ObjOut.writeObject(x.gameId);
                ObjOut.writeObject(x.transactionId);
                ObjOut.writeInt(x.money);
                ObjOut.writeBoolean(x.completed);
            }
            ObjOut.flush();
            fileOut.flush();
            ObjOut.close();
            fileOut.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public OfferLog()
    {
        try
        {
            // The Vector must exist before ReadFile runs, because ReadFile starts by clearing it.
            fileRecords = new Vector<Transaction>(10);
            ReadFile();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void insert(TransactionObj tran)
    {
        try
        {
            // The record is saved at once to keep the file in step with memory; if the write
            // fails, the error is printed and the record lives only in memory.
            fileRecords.add(new Transaction(tran));
            UpdateFile();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
