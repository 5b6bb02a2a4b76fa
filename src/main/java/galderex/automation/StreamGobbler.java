package galderex.automation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import galderex.Array;

/**
 * Collects a stream line by line; once more than 1000 lines accumulate they are appended to
 * outFile, if one is given, and the buffer restarts.
 */
public class StreamGobbler extends Thread
{
	InputStream is = null;
	String lastLine = null;
	File outFile = null;
	ArrayList<String> lines = null;

	public StreamGobbler(InputStream is, File outFile)
	{
		lines = new ArrayList<>();
		this.is = is;
		this.outFile =outFile;
	}

	public StreamGobbler(InputStream is)
	{
		lines = new ArrayList<>();
		this.is = is;
		this.outFile = null;
	}

	public String[] getResult()
	{
		return Array.toStringArray(lines);
	}

	/**
	 * The argument is ignored; the live buffer is returned, which with a null outFile holds every
	 * line.
	 */
	public ArrayList<String> getResult(ArrayList<String> res)
	{
		return lines;
	}

	public void run()
	{
		try
		{
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			while ((lastLine = br.readLine()) != null)
			{
				lines.add(lastLine);
				// At 1001 lines the buffer moves to outFile; without outFile every line is kept.
				if(lines.size() > 1000 && outFile != null)
				{
					store(lines, outFile);	
					lines = new ArrayList<>();
					
				}
			}
		} catch (Exception ioe)
		{
			ioe.printStackTrace();
		}
	}

	private void store(ArrayList<String> lines, File f)
	{
		if(f == null)
		{
			return;
		}
		try
		{
			FileWriter fw = new FileWriter(f,true);
			BufferedWriter bw = new BufferedWriter(fw);
			for(String line : lines)
			{
				bw.write(line);
				bw.newLine();
			}
			bw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
