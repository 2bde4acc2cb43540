/*
 * Filter that handles the add-to-reserve-list action, doing all its work in the constructor. It
 * builds a download URL from the request and its action parameters, wraps it in an AutoDownload
 * item, then adds the item to the chosen URL list and saves that list. The reply is a fixed 204 No
 * Content page, and getBodyLength is only set once getBodyInputStream has built that page.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;

public class AddReserveList extends Filter {
	private PPSDProperties prop;
    private ResponseOut responseOut;
    private ResponseHeader responseHeader;
    private long bodyLength;
	
	public AddReserveList(PPSDProperties prop, PPSDRequest request, ResponseOut responseOut) {
		this.prop = prop;
		this.responseOut = responseOut;
		responseHeader = new ResponseHeader(ResponseStatus.NOCONTENT);

		Properties actionProp = request.getActionProp();
		// When this returns, nothing is added and the reply is still 204.
		if (actionProp == null) return;	// 実際には通らない

        // paramaterにもないのでnullが帰ってくるはず
		actionProp.remove("action");
		
        // 追加するURLリストの指定 ＜指定なし＞or＜指定あり＞で場合分け
		String reserveListFileName = actionProp.getProperty("reserveListFile");
        // Removed so that the loop below does not append it as a URL parameter.
        if (reserveListFileName != null)
		    actionProp.remove("reserveListFile");
        else
            reserveListFileName = "";

        // タイトルをJISで変換し直す
		String title = actionProp.getProperty("title");
		if (title != null) {
			// Round-trips the title through the JIS charset; characters it cannot encode are
			// replaced during getBytes.
			title = toJ(title);
			actionProp.remove("title");	// あると下の処理でURLに加えられる
		}
		else title = "";
		
		// ダウンロード用URLの生成
		StringBuffer addLine = new StringBuffer();
		
		// The stored URL starts as the request's absolute URL.
		addLine.append(request.getURLString());

		// Only an exact "down=true" adds the LinkDown action and parameters; otherwise the item is
		// the bare request URL. With title "A B" and x=1 the line gains action string +
		// "?action=LinkDown&title=A+B", then "&down=true&x=1" in Properties order.
		if (actionProp.getProperty("down") != null && actionProp.getProperty("down").equals("true")) {
			addLine.append(new StringBuffer().append(prop.getHtmlActionString()).append("?action=LinkDown").toString());
		addLine.append("&title=");
		// 値は Forwarder と同じく符号化する (空白で URL が切れないように)
		addLine.append(URLEncoder.encode(title));
		
			Enumeration e = actionProp.propertyNames();
			while (e.hasMoreElements()){
				String key = (String)e.nextElement();
				addLine.append("&");
				String value = actionProp.getProperty(key);	// nullはありえない
				addLine.append(new StringBuffer().append(key).append("=").append(URLEncoder.encode(value)).toString());
			}
			
		}

        URLItem urlItem;
		try {
			// The IOException becomes a PPSDProgramErrorException; the constructor declares no
			// checked exception, so this is unchecked and nothing is added.
			urlItem = new AutoDownload(prop, new String(addLine), title);
		}
		catch (IOException e) {
			throw new PPSDProgramErrorException(new StringBuffer().append("AddReserveList: AutoDownload create missed. urlString = ").append(addLine).toString());
		}
		
        // URLリストFileに現URLを登録
        URLList urlList;
        if (reserveListFileName.equals(""))
            urlList = PermanentObject.getDefaultURLList();
        else {
            // Null when listFile refuses the name, and the default list is used.
            File file = listFile(reserveListFileName);
            if (file == null)
                urlList = PermanentObject.getDefaultURLList();
            else
                urlList = new URLListFile(prop, file.getName(), file);    // AllURLListを生成するときに生成したURLListFileインスタンスと重複するが、..
        }
        
		urlList.put(urlItem);
		// put only changes the list in memory; save writes it out.
		urlList.save();
	}

	/**
	 * Accepts the name if its canonical path equals the reserve-list or bookmark file. Otherwise
	 * it keeps only the last name part and requires it to resolve directly inside the reserve-list
	 * directory: "../x" becomes "<dir>/x", while ".." resolves to the parent and is refused. An
	 * IOException also gives null.
	 */
	private File listFile(String fileName) {
		File file = new File(fileName);
		try {
			String path = file.getCanonicalPath();
			if (path.equals(prop.getReserveListFile().getCanonicalPath())
					|| path.equals(prop.getBookmarkFile().getCanonicalPath())) return file;
			File directory = prop.getReserveListDirectory().getCanonicalFile();
			File candidate = new File(directory, file.getName()).getCanonicalFile();
			if (directory.equals(candidate.getParentFile())) return candidate;
		}
		catch (IOException e) {}
		return null;
	}

    // 直接取り込んだ文字列を変換できないという意味で、ボタンを使ってフィルタする時に必要

	private String toJ(String in) {
		byte[] dest = new byte[in.length()];
		String jstring;
		try {
			dest = in.getBytes("JIS");
			jstring = new String(dest, "JIS");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			jstring = "";		// 形式上の事なので、詰り経験したことはない。
		}
		
		return jstring;
	}


	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}
	
	public InputStream getBodyInputStream() {
		StringBuffer message = new StringBuffer("");
		message.append("<HTML><HEAD><TITLE>204</TITLE></HEAD><BODY><BR>");
		message.append("<H1>No Response</H1>");
		message.append(bodySignature());
		
		// Uses the platform default charset, and bodyLength counts bytes, staying 0 until this
		// runs.
		byte[] byteMessage = (new String(message)).getBytes();
		bodyLength = byteMessage.length;
		return new ByteArrayInputStream(byteMessage);
	}

	public void close() throws IOException {
        responseOut.close();
	}

	public long getBodyLength() {
		return bodyLength;
    }

	public URLList getURLList() {
        return null;
	}

}
