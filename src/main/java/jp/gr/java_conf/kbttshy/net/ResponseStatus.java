/*
 * Interns HTTP status codes so that repeated lookups of a code string return one shared
 * ResponseStatus object. The predefined constants are built first and then put in the static table
 * when the class loads. getInstance returns the stored object, or creates one with an empty reason
 * phrase and stores it. Each instance keeps the code as text for toString and as an int for
 * ordering through compare.
 */
package jp.gr.java_conf.kbttshy.net;

import java.util.Hashtable;

public class ResponseStatus {
	// ///// クラス変数 /////////////////////////////////////////////////////////
    // ResponseStatus用HashTable。全オブジェクトの管理とHashTable化によるオブジェクト共有の為
	private static Hashtable statusTable = new Hashtable();

    // ResponseClassのオブジェクト。サンプルインスタンスと生成済みステータスを保存
    public final static ResponseStatus INITIAL = new ResponseStatus("0");
    /**
     * Constants built with one argument, such as 301 and 304, get "" as their reason phrase.
     */
    public final static ResponseStatus OK = new ResponseStatus("200", "OK");
    public final static ResponseStatus NOCONTENT = new ResponseStatus("204", "No Content");
    public final static ResponseStatus PARTIALCONTENT = new ResponseStatus("206", "Partial Content");
    public final static ResponseStatus MOVEDPERMANENT = new ResponseStatus("301");
    public final static ResponseStatus MOVEDTMP = new ResponseStatus("302", "Moved Temporarily");
    public final static ResponseStatus NOTMODIFIED = new ResponseStatus("304");
    public final static ResponseStatus BADREQUEST = new ResponseStatus("400", "Bad Request");
    public final static ResponseStatus NOTFOUND = new ResponseStatus("404", "Not Found");
    public final static ResponseStatus INTERNALSERVERERROR = new ResponseStatus("500", "Internal Server Error");
    public final static ResponseStatus BADGATEWAY = new ResponseStatus("502", "Bad Gateway");
    public final static ResponseStatus ABNORMAL = new ResponseStatus("999");
    
    static {
        // HashTableのInitialize処理
    	statusTable.put(INITIAL.statusCode, INITIAL);
    	statusTable.put(OK.statusCode, OK);
    	statusTable.put(NOCONTENT.statusCode, NOCONTENT);
    	statusTable.put(PARTIALCONTENT.statusCode, PARTIALCONTENT);
    	statusTable.put(MOVEDPERMANENT.statusCode, MOVEDPERMANENT);
    	statusTable.put(MOVEDTMP.statusCode, MOVEDTMP);
    	statusTable.put(NOTMODIFIED.statusCode, NOTMODIFIED);
    	statusTable.put(BADREQUEST.statusCode, BADREQUEST);
    	statusTable.put(NOTFOUND.statusCode, NOTFOUND);
    	statusTable.put(INTERNALSERVERERROR.statusCode, INTERNALSERVERERROR);
    	statusTable.put(BADGATEWAY.statusCode, BADGATEWAY);
    	statusTable.put(ABNORMAL.statusCode, ABNORMAL);
    }
    
    
	// ///// インスタンス変数 /////////////////////////////////////////////////////////
	private String statusCode;
    private String reasonPhrase;
	
    /**
     * The parsed status code, e.g. "404" becomes 404.
     */
    private int valueForSort;	// 比較用の数字


	// ///// ファクトリ /////////////////////////////////////////////////////////
    // ステータスコードからResponseStstusを生成
	public static ResponseStatus getInstance(String statusCode) {
		// The key is the exact string, so "200" and " 200" are separate entries.
		ResponseStatus responseStatus = (ResponseStatus)statusTable.get(statusCode);
		if (responseStatus == null) {	// 生成されていないステータス
			// The constructor parses the code, so a non-numeric string such as "abc" throws
			// NumberFormatException before anything is stored.
			responseStatus = new ResponseStatus(statusCode);
            // Later calls with the same code get this object back, and its reason phrase stays "".
            statusTable.put(statusCode, responseStatus);
		}
        return responseStatus;
	}

    
	// ///// コンストラクタ /////////////////////////////////////////////////////////
    // Instance行き防止のコンストラクタ
	private ResponseStatus(String statusCode) {
		this(statusCode, "");
	}
	
    private ResponseStatus(String statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        // Integer.parseInt throws NumberFormatException for "" or null, so no instance is ever
        // made from them.
        this.valueForSort = Integer.parseInt(statusCode);
    }

    
	// ///// アクサスマソッド /////////////////////////////////////////////////////////
	public String getReasonPhrase() {
        return reasonPhrase;
    }

    
	// ///// その他アクサスマソッド /////////////////////////////////////////////////////////
	public String toString() {
        // Gives the bare code, e.g. "404", not the reason phrase.
        return statusCode;
    }

	public int compare(ResponseStatus another) {
        // Negative, zero or positive like Comparator, e.g. 200 against 404 gives -204; the
        // subtraction cannot overflow for three-digit codes.
        return this.valueForSort - another.valueForSort;
    }

}
