/*
 * Keeps per-page information as an HTTP message. It holds request details copied at creation and
 * an InformationHeader with access and update stamps, title and fixed state. Its body is always
 * empty, so written out it is only the header text. The current time is taken once at construction
 * and used for every stamp. Call setInputStream before stamping, because it replaces the header
 * and drops earlier changes.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.HTTPMessage;
import jp.gr.java_conf.kbttshy.net.Header;
import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

/**
 * ページのファイルサイズや更新日などの情報ヘッダを管理するクラス。
 * <BR>
 * 情報はInformationHeaderに保持され、toString()で出力される。
 *
 */
public class Information extends HTTPMessage implements URLItem {
    private PPSDProperties prop;
    private InformationHeader informationHeader;
    private String method = "";
    private String urlString = "";
    private String version = "";
    private byte[] body;
    private String originalURLString = "";
    private ResponseStatus responseStatus = ResponseStatus.INITIAL;
    private ContentType contentType;
    private Date currentDate;
    private String currentDateString; // 参照することが多いので現在日時は保存しておく。
    private long fileLastModified;
    private boolean writeLogFlag;
    private boolean updateFlag = false; //変更があった場合Trueとなる

    /**
     * Starts with an empty header so stamps work even when no stored information is loaded.
     * Method, URL, version, body and original URL are copied from the request once.
     */
    public Information(Request request) {
        informationHeader = new InformationHeader();

        method = request.getMethod();
        urlString = request.getURLString();

        version = request.getVersion();

        body = request.getBody();
        originalURLString = request.getOriginalURL();

        currentDate = new Date();
        currentDateString = formatHTTPDate(currentDate);
    };

    // ファイルの情報を取得している。
    public void setInputStream(InputStream in) {
        // Parses a stored header from the stream; the new header replaces the current one, so
        // stamps made before are lost.
        DataInputStream input = new DataInputStream(new BufferedInputStream(in));
        informationHeader = new InformationHeader(input);
    }

    public Header getHeader() {
        return getInformationHeader();
    }

    public InformationHeader getInformationHeader() {
        return informationHeader;
    }

    public void setInformationHeader(InformationHeader newInformationHeader) {
        informationHeader = newInformationHeader;
    }

    public InputStream getBodyInputStream() {
        // サイズ 0 のバイトストリームを返す。
        return new NullInputStream();
    }

    /**
     * Zero, matching the empty stream from getBodyInputStream.
     */
    public long getBodyLength() {
        return 0L;
    }

    /**
     * Stamps the access date and length and bumps the counter. For example, Access-Counter 4
     * becomes 5, and a missing counter reads as 0 and becomes 1.
     */
    public void userAccess(long contentLength) {
        informationHeader.setUserAccessDate(currentDateString);
        informationHeader.setUserAccessContentLength(contentLength);
        long accessCountrer = informationHeader.getAccessCounter();
        informationHeader.setAccessCounter(++accessCountrer);
    }

    /**
     * Stamps the body update and sets updateFlag; this is the only place that flag turns true.
     */
    public void bodyUpdateAccess(long contentLength) {
        informationHeader.setBodyUpdateDate(currentDateString);
        informationHeader.setBodyUpdateContentLength(contentLength);
        updateFlag = true;
    }

    public void setTitle(String title) {
        informationHeader.setTitle(title);
    }

    public void clearTitle() {
        informationHeader.clearTitle();
    }

    /**
     * Goes to a value InformationHeader keeps as a plain field rather than a header field, so it
     * is not part of the header text.
     */
    public void setBodyUpdateContentLength(long contentLength) {
        informationHeader.setBodyUpdateContentLength(contentLength);
    }

    public long getBodyUpdateContentLength() {
        return informationHeader.getBodyUpdateContentLength();
    }

    public Date getBodyUpdateDate() {
        return informationHeader.getBodyUpdateDate();
    }

    public Date getUserAccessDate() {
        return informationHeader.getUserAccessDate();
    }

    public long getUserAccessContentLength() {
        return informationHeader.getUserAccessContentLength();
    }

    public String getOriginalURLString() {
        return originalURLString;
    }

    public String getTitle() {
        return informationHeader.getTitle();
    }

    /**
     * The update status is derived by PageUpdateStatus from this whole object.
     */
    public PageUpdateStatus getUpdateState() {
        return PageUpdateStatus.getInstance(this);
    }

    public boolean dataExist() {
        return informationHeader.dataExist();
    }

    // ヘッダ情報を返す。
    public String toString() {
        return informationHeader.toString();
    }

    public String getOriginalTitle() {
        return null;
    }

    public boolean isUpdate() {
        return updateFlag;//bodyの変更があった場合Trueとなる
    }

    /**
     * Held only in this object, not in the header.
     */
    public void setFileLastModified(long newFileLastModified) {
        fileLastModified = newFileLastModified;
    };

    public long getFileLastModified() {
        return fileLastModified;
    };

    /**
     * The fixed state is written into the header's Fix field, so it is part of the header text.
     */
    public void setFixed(boolean fixed) {
        informationHeader.setFixed(fixed);
    }

    public boolean isFixed() {
        return informationHeader.isFixed();
    }

    public String getMethod() {
        return method;
    }

    public String getURLString() {
        return urlString;
    }

    public String getVersion() {
        return version;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Response status starts as INITIAL and content type as null; both are held here only.
     */
    public void setResponseStatus(ResponseStatus newResponseStatus) {
        responseStatus = newResponseStatus;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setContentType(ContentType newContentType) {
        contentType = newContentType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Date getCurrentDate() {
        return currentDate;
    }
}
