/*
 * Registry of URL lists keyed by list code. The fixed codes "reserveListFile" and "bookmarkFile"
 * map to files named in PPSDProperties, any other code names a file in the reserve-list directory,
 * and lists given through put without a file live only in memory. get loads lists from disk lazily
 * and caches them in urlListTable, and select moves the default, which starts at the reserve list.
 * getFileCodes orders codes as the fixed ones first, then directory files sorted, then in-memory
 * codes sorted.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.util.Compare;
import jp.gr.java_conf.kbttshy.util.Sort;

public class AllURLList {
	private PPSDProperties prop;
	private URLList defaultURLList;
	private Hashtable urlListTable = new Hashtable();
	/**
	 * Each pair maps a code to the file key that getFile branches on; here both codes map to
	 * themselves.
	 */
	private String[][] fileCode = {{"reserveListFile", "reserveListFile"}, {"bookmarkFile", "bookmarkFile"}};
	private Hashtable fileCodeTable = new Hashtable();
	private Vector noFileURLListVector = new Vector();
	
	
	public AllURLList(PPSDProperties prop) {
		this.prop = prop;
		for (int i = 0; i < fileCode.length; i++) {
			fileCodeTable.put(fileCode[i][0], fileCode[i][1]);
		}
		Enumeration e = getFileCodes();
		while (e.hasMoreElements()) {
			String urlListCode = (String)e.nextElement();
			File file = getFile(urlListCode);
			// Preloads every code whose file exists; getFile creates the reserve-list file if
			// missing, so it normally loads here.
			if (file.exists()) {
				urlListTable.put(urlListCode, new URLListFile(prop, urlListCode, file));
			}
		}
		
		// Null if the reserve-list file neither existed nor could be created.
		defaultURLList = get(fileCode[0][0]);		// 最初に選択リストにあるURLのリスト
	}

	public URLList select(String urlListCode) {
		URLList urlList = get(urlListCode);
		// An unknown code returns null and leaves the default as it was.
		if (urlList != null) defaultURLList = urlList;
		
		return urlList;
	}
	
	public void put(String urlListCode, URLList urlList) {
		// Only codes not yet in the table count as file-less, so putting the same new code twice
		// lists it once.
		if (urlListTable.get(urlListCode) == null) noFileURLListVector.addElement(urlListCode);
		urlListTable.put(urlListCode, urlList);
	}
	
	
	public URLList get(String urlListCode) {
		URLList urlList = (URLList)urlListTable.get(urlListCode);
		// A miss builds the list from its file and caches it; a missing file gives null and caches
		// nothing, so the next call will see a file created later.
		if (urlList == null) {
			File file = getFile(urlListCode);
			if (file.exists()) {
				URLList tmpURLList = new URLListFile(prop, urlListCode, file);
				urlListTable.put(urlListCode, tmpURLList);
				urlList = tmpURLList;
			}
			else urlList = null;
		}
		return urlList;
	}

	public Enumeration getFileCodes() {
		Vector fileCodeVector = new Vector();
		for (int i = 0; i < fileCode.length; i++) {
			fileCodeVector.addElement(fileCode[i][0]);
		}

		File directory = prop.getReserveListDirectory();
		// mkdirs creates the directory when missing; if it cannot be read, only the fixed and
		// in-memory codes are returned.
		if (directory.exists() || directory.mkdirs()) {
			if (directory.canRead()) {
				String[] name = directory.list();
				new Sort(name, new Compare() {
					public int compare(Object o1, Object o2) {
						return ((String)o1).compareTo((String)o2);
					}
				});
				for (int i = 0; i < name.length; i++) {
					fileCodeVector.addElement(name[i]);
				}
			}
		}

		Sort sortData = new Sort(noFileURLListVector, new Compare() {
			public int compare(Object o1, Object o2) {
				return ((String)o1).compareTo((String)o2);
			}
		});
		Object[] noFileURLList = sortData.getArray();
		for (int i = 0; i < noFileURLList.length; i++) {
			fileCodeVector.addElement(noFileURLList[i]);
		}
		
		return fileCodeVector.elements();
	}
	
	public URLList getDefaultURLList() {
		return defaultURLList;
	}

	private File getFile(String urlListCode) {
		String fileName;
		File file;
		// A code outside the fixed table is taken as a file name in the reserve-list directory,
		// e.g. "news" gives "<dir>/news".
		if ((fileName = (String)fileCodeTable.get(urlListCode)) != null) {
			if (fileName.equals("reserveListFile")) {
				file = prop.getReserveListFile();
				try {
					// Creates an empty file so the reserve list always exists; an error is ignored
					// and then exists() stays false.
					if (!file.exists()) {
						OutputStream out = new FileOutputStream(file);
						out.close();
					}
				}
				catch (IOException e) {}	
			}
			else if (fileName.equals("bookmarkFile")) file = prop.getBookmarkFile();
			else file = prop.getReserveListFile();
		}
		else file = new File(prop.getReserveListDirectory(), urlListCode);
		
		return file;
	}

}
