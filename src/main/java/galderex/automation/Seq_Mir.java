/*
 * Lazily creates one shared instance and fills two static maps, sequence to name and name to
 * sequence, from data/seq2mir.tab beside the code location. getInstance loads the table before
 * returning, and both lookups return null for unknown keys.
 */
package galderex.automation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.util.HashMap;

public class Seq_Mir // modified and immutable singleton
{
	private static Seq_Mir instance = null;

	private Seq_Mir()
	{

	}

	public static synchronized Seq_Mir getInstance()
	{
		if (instance == null)// only needed in very first call
		{
			instance = new Seq_Mir();
		}
		// Loading is keyed on an empty map, so if the file is missing or empty every call retries
		// the read.
		if (mir2seq.isEmpty())// fill with data as soon as instance creation is
								// required
		{
			fillWithData();
		}
		return instance;
	}

	private static HashMap<String, String> seq2mir = new HashMap<String, String>();
	private static HashMap<String, String> mir2seq = new HashMap<String, String>();

	private static void fillWithData()
	{
		try
		{	
			String dtaDir = new File(URI.create(Seq_Mir.class.getProtectionDomain()
									.getCodeSource().getLocation().toString())).getParent() + File.separatorChar + "data";
			
			File convFile = new File(dtaDir + File.separatorChar +"seq2mir.tab");
			FileReader fr = new FileReader(convFile);
			BufferedReader br = new BufferedReader(fr);
			String line = "";
			String[] arr = null;
			while((line = br.readLine()) != null)
			{
				// Each line splits on a single space or tab into sequence then name; a repeated
				// key keeps the last line, and a line without a second token ends loading with the
				// maps partly filled.
				arr = line.split("[ \t]");
				seq2mir.put(arr[0], arr[1]);
				mir2seq.put(arr[1], arr[0]);
			}
			br.close();
		}
		catch(Exception e){}
	}

	public String getSequence(String miRNAName)
	{
		return mir2seq.get(miRNAName);
	}

	public String getMiRNAName(String sequence)
	{
		return seq2mir.get(sequence);
	}

}
