/*
 * Keeps one shared instance per process. The store reports an order through insertOrder. The game
 * and the payment server each ask queryAllPurchasedItems for the oldest order they lack, then mark
 * it with userReceivedItem or serverReceivedItem. Every changing call is synchronized on the
 * instance and rewrites the file before it returns.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * The orders the store reported, kept in a private app file so that an order survives a restart until the game
 * (userRecv) and the payment server (serverRecv) have both received it. Stored like MoneyLog: an in-memory list
 * that every change writes out whole.
 */
public class PurchaseDatabase
{
	/**
	 * The file lives in the app's private storage; renaming it leaves the orders already stored
	 * unread.
	 */
	private static final String FILE_NAME = "mc_pdb.bin";

	private static PurchaseDatabase sInstance;

	private final Context mContext;
	/**
	 * Records stay in insertion order, so the oldest order comes first. No code here removes a
	 * record.
	 */
	private final Vector<FileDBRecord> fileRecords = new Vector<FileDBRecord>(10);

	/**
	 * The open database; after close() the next call reads the file again.
	 */
	public static synchronized PurchaseDatabase GetInstance(Context context)
	{
		// Holds the application context, so the instance keeps no activity alive.
		if (sInstance == null)
			sInstance = new PurchaseDatabase(context.getApplicationContext());
		return sInstance;
	}

	private PurchaseDatabase(Context context)
	{
		mContext = context;
		// Loads stored orders before the instance is handed out, so queries see orders from
		// earlier runs.
		ReadFile();
	}

	/**
	 * One order. state is the ordinal of Consts.PurchaseState as text; purchaseTime is in milliseconds.
	 */
	public class FileDBRecord
	{
		/**
		 * Starts at 0. userReceivedItem sets it to 1, and serverReceivedItem does the same for
		 * serverRecv.
		 */
		public int userRecv;
		public int serverRecv;
		public String orderID;
		public String productID;
		public String developerPayload;
		public String purchaseTime;
		public String state;
	}

	/**
	 * Layout is an int count, then for each record userRecv and serverRecv as ints and the five strings as objects
	 * (developerPayload may be null). This order must match UpdateFile.
	 */
	private void ReadFile()
	{
		// The list is emptied first, so a file that fails partway leaves only the records read
		// before the failure.
		fileRecords.removeAllElements();
		try
		{
			FileInputStream inputStream = mContext.openFileInput(FILE_NAME);
			ObjectInputStream objInput = new ObjectInputStream(inputStream);
			// The count comes first so the loop knows how many records follow.
			int itemCnt = objInput.readInt();
			for (int i = 0; i < itemCnt; i++)
			{
				FileDBRecord newRecord = new FileDBRecord();
				newRecord.userRecv = objInput.readInt();
				newRecord.serverRecv = objInput.readInt();
				newRecord.orderID = (String) objInput.readObject();
				newRecord.productID = (String) objInput.readObject();
				newRecord.developerPayload = (String) objInput.readObject();
				newRecord.purchaseTime = (String) objInput.readObject();
				newRecord.state = (String) objInput.readObject();
				fileRecords.add(newRecord);
			}
			objInput.close();
			inputStream.close();
		}
		catch (FileNotFoundException e1)
		{
			// no orders stored yet
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opened without append, so each call replaces the whole file with the current list, count
	 * first.
	 */
	private void UpdateFile()
	{
		try
		{
			FileOutputStream outputStream = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream objOutputStream = new ObjectOutputStream(outputStream);
			objOutputStream.writeInt(fileRecords.size());
			for (FileDBRecord aRecord : fileRecords)
			{
				objOutputStream.writeInt(aRecord.userRecv);
				objOutputStream.writeInt(aRecord.serverRecv);
				objOutputStream.writeObject(aRecord.orderID);
				objOutputStream.writeObject(aRecord.productID);
				objOutputStream.writeObject(aRecord.developerPayload);
				objOutputStream.writeObject(aRecord.purchaseTime);
				objOutputStream.writeObject(aRecord.state);
			}
			objOutputStream.flush();
			objOutputStream.close();
			outputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Linear search; returns the first record with that order id, or null.
	 */
	private FileDBRecord find(String orderId)
	{
		for (FileDBRecord aRecord : fileRecords)
			if (aRecord.orderID.equals(orderId))
				return aRecord;
		return null;
	}

	/**
	 * Records an order that neither side has received yet. An order already recorded stays as it is, so that an
	 * order the store reports again is not given twice.
	 */
	public synchronized void insertOrder(String orderId, String productId, Consts.PurchaseState state, long purchaseTime, String developerPayload)
	{
		// Example: the store reporting order X twice leaves one record, with the flags it already
		// had.
		if (find(orderId) != null)
			return;
		FileDBRecord newRecord = new FileDBRecord();
		newRecord.orderID = orderId;
		newRecord.productID = productId;
		// Example: a state with ordinal 2 is stored as "2", and a time of 1500 ms as "1500".
		newRecord.state = "" + state.ordinal();
		newRecord.purchaseTime = "" + purchaseTime;
		newRecord.developerPayload = developerPayload;
		fileRecords.add(newRecord);
		UpdateFile();
	}

	/**
	 * The oldest order the game (updateUser) or else the payment server has not received yet, or null.
	 */
	public synchronized FileDBRecord queryAllPurchasedItems(boolean updateUser)
	{
		// Example: with records A (userRecv 1, serverRecv 0) and B (0, 0), true returns B and
		// false returns A. The record returned is the one in the list, not a copy.
		for (FileDBRecord aRecord : fileRecords)
			if ((updateUser ? aRecord.userRecv : aRecord.serverRecv) == 0)
				return aRecord;
		return null;
	}

	/**
	 * An unknown order id changes nothing and writes nothing.
	 */
	public synchronized void userReceivedItem(String orderId)
	{
		FileDBRecord aRecord = find(orderId);
		if (aRecord != null)
		{
			aRecord.userRecv = 1;
			UpdateFile();
		}
	}

	public synchronized void serverReceivedItem(String orderId)
	{
		FileDBRecord aRecord = find(orderId);
		if (aRecord != null)
		{
			aRecord.serverRecv = 1;
			UpdateFile();
		}
	}

	/**
	 * Every change is already in the file; this instance stays usable, and the next GetInstance reads the file anew.
	 */
	public void close()
	{
		// Uses the class lock, the same one as the static synchronized GetInstance, so clearing
		// cannot interleave with creating an instance.
		synchronized (PurchaseDatabase.class)
		{
			if (sInstance == this)
				sInstance = null;
		}
	}
}
