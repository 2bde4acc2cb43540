/*
 * Keeps a per-URL running count of text/html accesses in a plain-text log file, one line per URL
 * in the form "URL count content-type status". The constructor reads any existing file into the
 * shared table, merging repeated URLs by adding their counts. write appends single entries as they
 * happen. writeAll rewrites the whole file from the table in sorted order. Both writers share one
 * PrintWriter, and writeAll closes it when it finishes.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.util.Compare;
import jp.gr.java_conf.kbttshy.util.Sort;

public class LogFile {
	// ppsdトラフィックログのHTTPアクセスファイルの累積カウント数をつまり、トラフィック量を調べるために。
	private File file;
	/**
	 * Table shared with the caller, keyed by URL string, holding CumulativeLogData values; it is
	 * filled here and read back by writeAll.
	 */
	private Hashtable logHashtable;
	/**
	 * Opened lazily by the first write; FileWriter without an append flag truncates the file at
	 * that moment.
	 */
	private PrintWriter logWriter;
	
	LogFile(File f,  Hashtable logTable) throws IOException {
		this.file = f;
		this.logHashtable = logTable;
		
		// ファイルを読み込む。
		try {
			// A missing or unreadable file raises IOException, which is caught below, so the table
			// keeps only what was loaded before the failure.
			BufferedReader readFile 
				= new BufferedReader(new FileReader( f ));
			
			String line;
			while ((line = readFile.readLine()) != null ) {
				// content-typeがtext/htmlでない行 (空行、URLだけの行も) は読み飛ばす。
				CumulativeLogData cld = new CumulativeLogData(line);
				if (cld.urlLogData == null || cld.getContentType() == null || ! cld.getContentType().isTextHtml())
					continue;
				// The first line for a URL becomes the stored entry, and later lines only add
				// their counts to it, so "u 3" then "u 2" leaves u at 5.
				CumulativeLogData storedCld 
					= (CumulativeLogData)logTable.get(cld.getURL());
				if (storedCld == null) {
					logTable.put(cld.getURL(), cld);
				}
				else {
					storedCld.plus(cld.getCumulativeNumber());
				}
			}
			readFile.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Each call logs a count of 1 for the item; the autoflush PrintWriter pushes every println to
	 * the file at once.
	 */
	void write(URLItem urlItem) {
		CumulativeLogData fileCumulativeData = new CumulativeLogData(urlItem);
		try {
			if (logWriter == null) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)),true);
			}
			logWriter.println(fileCumulativeData.toString());
		} catch (IOException e) {
		}
	}
	
	void writeAll() {
		try {
			// ステータス、コンテントタイプ、累積数の順にソートして書き出す。
			Vector vector = new Vector();
			// Copies the table's values into a Vector because Sort works on a Vector.
			for (Enumeration e = logHashtable.elements(); e.hasMoreElements();) {
				vector.addElement((CumulativeLogData)e.nextElement());
			}
			// Orders entries by status, then puts text/html before other content types, then by
			// count with the highest first, and finally by URL when counts tie.
			final Compare compare = new Compare() {
				public int compare(Object o1, Object o2) {
					CumulativeLogData c1 = (CumulativeLogData)o1;
					CumulativeLogData c2 = (CumulativeLogData)o2;
					
					// ステータスでまず比較する。
					int statusOrder = c1.getStatusCode().compare(c2.getStatusCode());
					if ( statusOrder != 0 ) return statusOrder;
					
					// コンテントタイプの分類。text/htmlを先にする。
					int typeOrder = c1.getContentType().toString().compareTo(c2.getContentType().toString());
					if ( typeOrder != 0 ) { // 異なるコンテントタイプ。
						if (c1.getContentType().isTextHtml()) return -1;
						if (c2.getContentType().isTextHtml()) return 1;
						return typeOrder;
					} 
					
					// 累積数が同じだったら、URLの大きさだけで決まる。
					if (c1.getCumulativeNumber() == c2.getCumulativeNumber()) {
						return c1.getURL().compareTo(c2.getURL());
					}
					
					// 同じコンテントタイプのときだけ累積回数の多い順で比較する。
					return c2.getCumulativeNumber() - c1.getCumulativeNumber();
				}
			};
			
			Sort sort = new Sort(vector, compare);
			// Closes the writer left open by write so the file can be reopened and truncated, then
			// filled with the sorted entries only.
			if (logWriter != null) logWriter.close();
			logWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)), true);
			for (Enumeration e = sort.getSortedEnumeration(); e.hasMoreElements();) {
				String s = ((CumulativeLogData)e.nextElement()).toString();
				logWriter.println(s);
			}
			logWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class CumulativeLogData {
		/**
		 * Null when the parsed log line was empty; the constructor of LogFile skips such entries.
		 */
		@SuppressWarnings("hiding")
		private URLItem urlLogData;
		private int cumulativeNumber;
		
		/**
		 * An entry built from a live item always starts with a count of 1.
		 */
		CumulativeLogData( URLItem urlLogData ) {
			this(urlLogData, "1");
		}
		
		CumulativeLogData( URLItem urlLogData, String cumulativeNumber) {
			this.urlLogData = urlLogData;
			this.cumulativeNumber = Integer.parseInt(cumulativeNumber);
		}
		
		String getMethod() {
			return urlLogData.getMethod();
		}
		
		String getURL() {
			return urlLogData.getURLString();
		}
		
		String getVersion() {
			return urlLogData.getVersion();
		}
		
		byte[] getBodyBuffer() {
			return urlLogData.getBody();
		}
		
		ContentType getContentType() {
			return urlLogData.getContentType();
		}

		ResponseStatus getStatusCode() {
			return urlLogData.getResponseStatus();
		}
		
		int getCumulativeNumber() {
			return this.cumulativeNumber;
		}
		
		void plus(int addedNumber) {
			this.cumulativeNumber += addedNumber;
		}
		
		/**
		 * Parses "URL [count [content-type [status]]]" split on spaces, so a line's fields are
		 * read back in the same order toString writes them.
		 */
		CumulativeLogData(String logLine) {
			// ログの1行から作る。
			String url = "";
			String cn = "";
			
			StringTokenizer tk = new StringTokenizer(logLine, " ");
			// An empty or all-space line returns here, leaving urlLogData null and the count at 0.
			if (! tk.hasMoreTokens()) return;
			url = tk.nextToken();
			if (tk.hasMoreTokens()) {
				cn = tk.nextToken();
				try {
					cumulativeNumber = Integer.parseInt(cn);
				} catch (NumberFormatException e) {
					// A count that is not a number, such as "abc", falls back to 1.
					cumulativeNumber = 1;
				}
				if (tk.hasMoreTokens()) {
					ContentType contentType = ContentType.getInstance(tk.nextToken());
					ResponseStatus statusCode;
					if (tk.hasMoreTokens()) {
						statusCode = ResponseStatus.getInstance(tk.nextToken());
					}
					else {
						// A line with three fields gets an OK status.
						statusCode  = ResponseStatus.OK;
					}
					urlLogData = new URLLogData("GET", url, "1.0", null, contentType, statusCode, "");
				}
				else {
					// A line with only URL and count is given text/plain and OK.
					urlLogData = new URLLogData("GET", url, "1.0", null, ContentType.TEXT_PLAIN, ResponseStatus.OK, "");
				}
			}
			else {
				cumulativeNumber = 1;
				// A line with only a URL counts once and relies on URLLogData's one-argument
				// constructor for its other fields.
				urlLogData = new URLLogData(url);
			}
		}
		
		/**
		 * Writes exactly the fields that the String constructor parses, so writeAll's output can
		 * be reloaded by the LogFile constructor.
		 */
		public String toString() {
			return getURL() + " " 
					+ Integer.toString(this.cumulativeNumber) + " "
					+ getContentType().toString() + " "
					+ getStatusCode().toString();
		}
	}
}
