package galderex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * This class can be used to read and handel *.csv and *.txt format
 * 
 */
public class FileHandler {
    private ArrayList<String> headers = new ArrayList<String>();
    private ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
    private File filePath = null;
    private String splitter = "\t";
    private boolean isModified = false;
    private boolean printHeaders = true;
    
    public boolean parseFile(String filePath) {
        return parseFile(new File(filePath));
    }

    public boolean parseFile(File file) {
        filePath = file;
        return parseFile();
    }
    
    private boolean parseFile() {
        try {
            FileReader fr = new FileReader(filePath);
            BufferedReader br = new BufferedReader(fr);
            boolean ret = parseInput(br);
            br.close();
            return ret;
        } catch (Exception e) {
        	return false;
        }
    }
    
    public boolean parseInput(BufferedReader br) {
        try {
            String line = br.readLine();
            // All double quotes are stripped, so quoted fields that contain the splitter are still
            // split.
            line = line.replaceAll("[\"]", "");
            // The splitter goes inside a regex character class, so each character of a
            // multi-character splitter acts as its own separator.
            String[] arr = line.split("[" + splitter + "]");
            // An empty file makes line null, and replaceAll then throws; the catch turns this into
            // false.
            headers = Array.toArrayList(arr, true);
            data = new ArrayList<ArrayList<String>>();
            int width = headers.size();
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped and never become rows.
                if (line.isEmpty()) {
                    continue;
                }
                line = line.replaceAll("[\"]", "");
                // The limit of width keeps any splitters past the last column inside the final
                // field. Rows with fewer fields are filled up with empty fields.
                arr = line.split("[" + splitter + "]", width);
                // Headers and rows are replaced each time a file is parsed.
                ArrayList<String> row = Array.toArrayList(arr, true);
                while (row.size() < width) {
                    row.add("");
                }
                data.add(row);
            }
            br.close();
        } catch (Exception e) {
            return false;
        }
        isModified = false;
        return true;
    }
    
    public boolean writeFile(String filePath) {
        return writeFile(new File(filePath));
    }
    
    public boolean writeFile(File file) {
        boolean success = false;
        try {
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            if (writeFile(bw)) {
                success = true;
            }
            bw.close();
        } catch (Exception e) {
        	e.printStackTrace();
        	// Any failure from write or close returns false.
        	return success;
        }
        // A failed write leaves the table marked as changed.
        if (success) {
            isModified = false;
        }
        return success;
    }

    public boolean writeFile(BufferedWriter bw) {
        try {
            if (printHeaders) {
                // A null cell becomes an empty field, because implode skips nulls. An empty row is
                // written as an empty line.
                bw.write(Array.implode(Array.toStringArray(headers), splitter));
                bw.newLine();
            }
            for (ArrayList<String> row : data) {
                bw.write(Array.implode(Array.toStringArray(row), splitter));
                bw.newLine();
            }
            bw.flush();
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        } 
        isModified = false;
        return true;
    }
    
    public String getSplitter() {
        return splitter;
    }
    
    /**
     * Default is \t
     * @param splitter 
     */
    public void setSplitter(String splitter){
        this.splitter = splitter;
    }
    
    /**
     * Look if column with name naem exist, if so it returns values
     * @param name
     * @return Column as array, if column does not exist it returns null
     */
    public String[] getCol(String name){
        Integer i = translateNameToCol(name);
        if(i == null)
            return null;
        return getCol(i);
    }
    
    /**
     * Test if ci is valid inxed of headers
     * @param ci
     */
    private boolean checkBounds(int ci){
        if(ci < 0 || ci >= headers.size())
            return false;
        return true;
    }
    
    /**
     * Get column at position col(c), if col dos not exist it returns null
     * @param col
     */
    public String[] getCol(int col) {
        if(!checkBounds(col))
            return null;
        String[] ret = new String[data.size()];
        int i = 0;
        for(ArrayList<String> row : data){
            ret[i++] = row.get(col);
        }
        return ret;
    }
    
    /**
     * Write all column values as double
     * @param name
     */
    public double[] getColAsDouble(String name){
        Integer i = translateNameToCol(name);
        if(i == null)
            return null;
        return getColAsDouble(i);
    }

    /**
     * Write all column values as double
     * @param col
     */
    public double[] getColAsDouble(int col){
        // A column that does not exist gives null before any parsing.
        String[] dta = getCol(col);
        if(dta == null)
            return null;
        double[] ret = new double[dta.length];
        try{
            for(int i = 0;i<dta.length;i++)
                ret[i] = Double.parseDouble(dta[i]);
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return ret;
    }
    
    /**
     * Write all column values as int
     * @param name
     */
    public int[] getColAsInt(String name){
        Integer i = translateNameToCol(name);
        if(i == null)
            return null;
        return getColAsInt(i);
    }

    /**
     * Write all column values as int
     * @param col
     */
    public int[] getColAsInt(int col){
        String[] dta = getCol(col);
        if(dta == null)
            return null;
        int[] ret = new int[dta.length];
        try{
            for(int i = 0;i<dta.length;i++)
                ret[i] = Integer.parseInt(dta[i]);
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return ret;
    }
    
    /**
     * Matching is case-insensitive and ignores surrounding whitespace, and the first match wins. A
     * null name throws.
     */
    private Integer translateNameToCol(String name){
        for(int  i = 0; i < headers.size();i++){
            if(headers.get(i).trim().toLowerCase().equals(name.trim().toLowerCase()))
                return i;
        }
        return null;
    }
    
    /**
     * Adds the column newCol to position index and names the header of col title.
     * @param newCol
     * @param title
     * @param index
     * @return if adding the column has been sucessful, newCol.length must match note rows, note headers, else false. If title is empty characters is empty, blank or null it will also return false.
     */
    public boolean addCol(String[] newCol, String title, int index) {
    	// A title that starts with whitespace is rejected, even if other characters follow.
    	if(title == null || title.isEmpty() || Character.isWhitespace(title.charAt(0))){
        	return false;
        }
        Integer ind = translateNameToCol(title);
        if(ind != null){
            // An existing title is replaced in place, whatever the index.
            return replaceCol(newCol, title);
        }
        if(index < 0){
        	return false;
        }
        // An index past the end appends, so a large value such as 1000 means "at the end".
        if(index > headers.size()){
        	return appendCol(newCol,title);
        }
        // A null newCol throws NullPointerException here.
        if(newCol.length != data.size()){
            return false;
        }
        headers.add(index, title);
        for(int i = 0; i<data.size();i++){
            data.get(i).add(index, newCol[i]);
        }
        isModified = true;
        return true;
    }
    
    /**
     * Appends the column newCol and names the header of col title.
     * @param newCol
     * @param title
     * @return if adding the column has been sucessful, newCol.length must match note rows, note headers, else false. If title is empty, characters is empty, blank or null it will also return false.
     */
    public boolean appendCol(String[] newCol, String title) {
    	ArrayList<ArrayList<String>> nt = new ArrayList<ArrayList<String>>();
        // Unlike addCol, appendCol checks newCol for null.
        if(title == null || title.isEmpty() || newCol == null || Character.isWhitespace(title.charAt(0))){
        	return false;
        }
        // An empty table accepts a column of any length and creates one row per value.
        if(newCol.length != data.size() && data.size()>0){
            return false;
        }
        Integer index = translateNameToCol(title);
        if(index != null){
            return replaceCol(newCol, title);
        }
        
        headers.add(title);
        for(int i = 0; i<newCol.length;i++){
            // getRow returns the live row, so the lists in nt are the same objects as in data. A
            // table without rows gets new rows with empty fields under the earlier headers.
            ArrayList<String> row = getRow(i);
            if(row == null)
                row = Array.toArrayList(Array.initStringArray(headers.size() - 1, ""));
            row.add(newCol[i]);
            nt.add(row);
        }
        data = nt;
        isModified = true;
        return true;
    }
    
    /**
     * Gets one row of data as arraylist
     * @param index
     * @return row at index index, null if index is invalid 
     */
    public ArrayList<String> getRow(int index) {
    	if(data == null || data.isEmpty()){
        	return null;
        }
        // The returned list is the stored row. Editing it changes the table without setting
        // isModified.
        if(index>=0 && index<data.size()){
        	return data.get(index);
        }
        return null;
    }

    /**
     * Length of value array
     * @return the data array length
     */
    public int length() {
        return data.size();
    }
    
    /**
     * Widht of header array
     * @return the headers array length
     */
    public int width() {
        return headers.size();
    }
    
    /**
     * Gets all headers as an array.
     * @return the headers array
     */
    public String[] getHeaders() {
        return Array.toStringArray(headers);
    }
    
    /**
     * Get header at position col
     * @param col of the header<
     * @return the title, if col index is invalid it "unkown" will be returned
     */
    public String getHeader(int col){
        if(!checkBounds(col))
            return "unknown";
        return headers.get(col);
    }
    
    /**
     * Appends a row of data. newRow.lengt must match "width"
     * @param newRow
     * @return if adding the row has been sucessful, else false
     */
    public boolean appendRow(String[] newRow) {
        // A null newRow throws NullPointerException.
        if(newRow.length != headers.size()){
            return false;
        }
        ArrayList<String> nd = Array.toArrayList(newRow);
        data.add(nd);
        isModified = true;
        return true;
    }
    
    /**
     * Replaces the column with the header replace. If no such header exists it returns false.
     * newCol.lengt must match length.
     * @param col
     * @param replace
     * @return if replacing the column has been sucessful, else false
     */
    public boolean replaceCol(String[] col, String replace) {
    	if(replace == null || replace.isEmpty()){
        	return false;
        }
        Integer index = translateNameToCol(replace);
        if(index != null && index >= 0){
        	// translateNameToCol only returns valid indexes, so this branch is never taken.
        	if(index > headers.size()){
        		return appendCol(col,replace);
        	}
            // A null col throws NullPointerException.
            if(col.length != data.size()){
                return false;
            }
            for(int i = 0;i<data.size();i++){
                data.get(i).set(index, col[i]);
            }
        } else {
        	return false;
        }
        isModified = true;
        return true;
    }
    
    /**
     * Removes a column, if column index is not valid or rc is null or empty it will return false.
     * Else the column rc will be removed and true will be returned
     * @param rc
     */
    public boolean removeCol(String rc) {
    	if(rc == null || rc.isEmpty()){
        	return false;
        }
        Integer index = translateNameToCol(rc);
        if(index != null && index >= 0){
    		if(index > headers.size()){
    			return false;
    		} else {
    			// The cast to int selects remove-by-index, not remove(Object).
    			headers.remove((int)index);
    			for(int ci = 0; ci<data.size();ci++){
        			data.get(ci).remove((int)index);
    			}
    			isModified = true;
    			return true;
    		}
        } else {
        	return false;
        }
    }

    public boolean replaceRow(Integer rowIndex, String[] tabRow) {
        if(rowIndex < 0 || rowIndex >= data.size()){
            return false;
        }
        if(tabRow == null || tabRow.length != headers.size()){
          return false;
        }
        // A null rowIndex throws when unboxed.
        data.set(rowIndex, Array.toArrayList(tabRow));
        isModified = true;
        return true;
    }
    
    public String getCell(int rowIndex, String col){
        Integer i = translateNameToCol(col);
        if(i != null){
            return getCell(rowIndex, i);
        }
        return null;
    }
    
    public String getCell(int rowIndex, int colIndex){
    	if(rowIndex < 0 || rowIndex >= length()){
    		return null;
    	}
    	if(colIndex < 0 || colIndex >= width()){
    		return null;
    	}
        return data.get(rowIndex).get(colIndex);
    }
    
    public boolean setCell(int rowIndex, String header, String newVal){
	    	if(rowIndex < 0 || rowIndex >= length()){
	    		return false;
	    	}
	    	Integer colIndex = translateNameToCol(header);
	    	if(colIndex == null || colIndex < 0 || colIndex >= width()){
	    		return false;
	    	}
	        data.get(rowIndex).set(colIndex, newVal);
	        isModified = true;
	        return true;
    }
    
    public void setHeaders(String[] headers) {
        // Existing rows are not resized, so width() may no longer match the row lengths.
        this.headers = Array.toArrayList(headers);
    }
    
    /**
     * Add new columns from feIn to this.
     * @param feIn a parsed FileHandler table
     */
    public void addNewCols(FileHandler feIn){
        String[] nh = feIn.getHeaders();
        for(String h : nh){
        	if(getCol(h)==null){
        		// 1000 is larger than any index addCol accepts, so new columns are appended. A
        		// null feIn throws.
        		addCol(feIn.getCol(h), h, 1000);
        	}
         }
    }
    
    /**
     * Returns true, if content has been changed.
     * @return isModified
     */
    public boolean hasChanged(){
        return isModified;
    }

    public void addNewColsByID(String idCol, FileHandler feIn) {
        HashMap<String,Integer> idMap = getHashedCol(idCol);
        if(idMap == null || feIn.getCol(idCol) == null){
            return;
        }
        // Unboxing is safe here, because getHashedCol having returned non-null means idCol exists.
        int idColIndex = translateNameToCol(idCol);
        String[] nh = feIn.getHeaders();
        for(String h : nh){
        	if(getCol(h)==null){
        		// The new column is filled with "-" for every existing row, so later setCell calls
        		// have a slot to write into.
        		appendCol(Array.initStringArray(length(), "-"),h);
        	}
        	int ci = translateNameToCol(h);
                for (int ri = 0; ri < feIn.length(); ri++) {
                    // Each id in feIn is looked up in this table's rows. An unknown id appends a
                    // "-"-filled row with its id and the value of h.
                    Integer tri = idMap.get(feIn.getCell(ri, idCol));
                    if(tri == null){
                        // The appended row enters idMap, so later headers fill the same row.
                        String[] nrow = Array.initStringArray(width(), "-");
                        nrow[idColIndex] = feIn.getCell(ri, idCol);
                        nrow[ci] = feIn.getCell(ri, h);
                        appendRow(nrow);
                        idMap.put(nrow[idColIndex], length() - 1);
                    } else {
                        setCell(tri, h, feIn.getCell(ri, h));
                    }
                }
         }
    }
    
    private HashMap<String, Integer> getHashedCol(String idCol) {
       String[] ids = getCol(idCol);
       if(ids == null)
           return null;
       HashMap<String, Integer> hids = new HashMap<String,Integer>();
       for(int i = 0; i<ids.length;i++){
    	   // If an id repeats, the later row index overwrites the earlier one, so lookups hit the
    	   // last occurrence.
    	   hids.put(ids[i],i);
       }
       return hids;
    }

    /**
     * Ändert alle Dezimaltrennzeichen auf das vorgegebene Trennzeichen
     * @param ds neues Dezimaltrennzeichen
     */
   public void consDecSep(String ds) {
        // Every cell is written back in place.
        for(int rowind = 0;rowind<data.size();rowind++){
        	for(int cellind = 0;cellind<data.get(rowind).size();cellind++){
                	String cell = data.get(rowind).get(cellind);
                	// Both "." and "," become ds, so "1,234.5" with ds "." turns into "1.234.5".
                	cell = cell.replaceAll("[\\.]", ds);
                	cell = cell.replaceAll("[,]", ds);
                data.get(rowind).set(cellind, cell);
                isModified = true;
            }
        }
    }

    /**
     * Keine Headerzeilen mehr ausgeben lassen
     * @param printHeaders
     */
    public void printHeaders(boolean printHeaders) {
        this.printHeaders = printHeaders;
    }
    
    /**
     * ersetzt alle Werte, die auf pattern passen durch replacement
     * @param pattern auf das gepasst werden soll
     * @param replacement string, der dann eingesetzt wird
     */
   public void replaceVal(String pattern, String replacement) {
        for(int rowind = 0;rowind<data.size();rowind++){
        	for(int cellind = 0;cellind<data.get(rowind).size();cellind++){
                String cell = data.get(rowind).get(cellind);
                // A whole-cell match ignores case. Otherwise every case-sensitive occurrence of
                // pattern inside the cell is replaced literally, not as a regex.
                if(cell.equalsIgnoreCase(pattern)){
                	cell = replacement;
                } else {
                	cell = cell.replace(pattern, replacement);
                }
                data.get(rowind).set(cellind, cell);
                isModified = true;
            }
        }
    }
}
