/*
 * Keeps one ContentType per type string in a static table, so instances can be compared with ==,
 * and maps a few file extensions to types, falling back to application/octet-stream.
 */
package jp.gr.java_conf.kbttshy.net;

import java.util.Hashtable;

public class ContentType {

	private static Hashtable fileTypeTable;
	/**
	 * Must stay initialized before the constants below, since their getInstance calls run in
	 * declaration order and use this table.
	 */
	private static Hashtable typeTable = new Hashtable();

	public final static ContentType TEXT_HTML = getInstance("text/html");
	public final static ContentType TEXT_PLAIN = getInstance("text/plain");
	public final static ContentType APPLICATION_OCTETSTREAM = getInstance("application/octet-stream");

	private String typeCode;

	public static ContentType getInstanceByFile(String filename) {
		String extension = "";
		// Without a dot the whole name is used as the extension, and lookup ignores case, so
		// "page.HTML" gives text/html and "README" gives application/octet-stream.
		int index = filename.lastIndexOf('.');
		if (index == -1) {
			extension = filename;
		} else{
			extension = filename.substring(index + 1);
		}

		ContentType type = (ContentType) fileTypeTable.get(extension.toLowerCase());
		if (type == null) {
			return APPLICATION_OCTETSTREAM;
		} else{
			return type;
		}
	}

	static {
		fileTypeTable = new Hashtable();
		fileTypeTable.put("html", TEXT_HTML);
		fileTypeTable.put("htm", TEXT_HTML);
		fileTypeTable.put("cgi", TEXT_HTML);
		fileTypeTable.put("header", TEXT_PLAIN);
	}

	public static ContentType getInstance(String typeCode) {
		ContentType instance = (ContentType) typeTable.get(typeCode);
		if (instance == null) {
			instance = new ContentType(typeCode);
			typeTable.put(typeCode, instance);
		}
		return instance;
	}

	private ContentType(String typeCode) {
		this.typeCode = typeCode;
	}

	public boolean isTextHtml() {
		return this == TEXT_HTML;
	}

	public boolean isText() {
		return this == TEXT_HTML || this == TEXT_PLAIN;
	}

	public String toString() {
		return typeCode;
	}

}
