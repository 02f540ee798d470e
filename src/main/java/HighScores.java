/*
 * Keeps several ranked tables of name and score pairs in memory and moves all of them to and from
 * a single record. The constructor opens the store, fills every table from record 1 if the store
 * holds any record, or with the default name and score if it holds none, and then closes the
 * store. save writes the tables back in the same order, table by table and entry by entry, each as
 * a UTF name followed by an int score. qualifies and addScore change only the arrays, so a change
 * lasts only if save is called afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Tables of names and scores, each kept highest first; all tables are stored together as record 1
 * of the record store.
 */
public class HighScores
{
	/**
	 * Record store name; the constructor reads it and save writes it.
	 */
	private String storeName;
	private String [][] names;
	private int [][] scores;

	public HighScores(String storeName,String defaultName,int defaultScore,int tables,int entries,boolean create) throws Exception
	{
		this.storeName=storeName;
		names=new String[tables][entries];
		scores=new int[tables][entries];

		RecordStore store=RecordStore.openRecordStore(storeName,create);
		try
		{
			DataInputStream input=null;
			// An empty store leaves input null, so every entry takes the defaults. A record too
			// short for tables times entries makes readUTF or readInt throw, and the finally block
			// still closes the store.
			if (store.getNumRecords()>0)
				input=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

			for (int table=0;table<tables;table++)
				for (int i=0;i<entries;i++)
				{
					names[table][i]=input==null ? defaultName : input.readUTF();
					scores[table][i]=input==null ? defaultScore : input.readInt();
				}
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	public int count()
	{
		// The constructor gives every table the same entry count, so the first table's length
		// serves for all of them.
		return names[0].length;
	}

	public String getName(int table,int index)
	{
		return names[table][index];
	}

	public int getScore(int table,int index)
	{
		return scores[table][index];
	}

	public boolean qualifies(int table,int score)
	{
		// Only a score strictly above the last entry gets in. With a last entry of 0, a score of 0
		// fails and 1 passes.
		return score>scores[table][count()-1];
	}

	/**
	 * The entry goes above the first lower score, so an equal score stays below the one already
	 * there; the last entry drops out.
	 */
	public void addScore(int table,String name,int score)
	{
		int index=0;
		// Skips every entry at or above the new score. In the table 9,5,5 a score of 7 stops at
		// index 1, and a score of 5 runs on to index 3.
		while (index<count() && scores[table][index]>=score)
			index++;

		// Moves the entries from index onward down one place, starting from the bottom so that
		// none is overwritten before it is copied; the old last entry is lost.
		for (int i=count()-1;i>index;i--)
		{
			names[table][i]=names[table][i-1];
			scores[table][i]=scores[table][i-1];
		}

		// index equals count when no entry is lower. The shift loop has then done nothing, and the
		// table stays as it was.
		if (index<count())
		{
			names[table][index]=name;
			scores[table][index]=score;
		}
	}

	public void save() throws Exception
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream output=new DataOutputStream(bytes);
		for (int table=0;table<names.length;table++)
			for (int i=0;i<count();i++)
			{
				output.writeUTF(names[table][i]);
				output.writeInt(scores[table][i]);
			}
		byte [] data=bytes.toByteArray();

		RecordStore store=RecordStore.openRecordStore(storeName,true);
		try
		{
			// Adds the record the first time and overwrites record 1, the one the constructor
			// reads, after that.
			if (store.getNumRecords()==0)
				store.addRecord(data,0,data.length);
			else
				store.setRecord(1,data,0,data.length);
		}
		finally
		{
			store.closeRecordStore();
		}
	}
}
