/*
 * Reads and writes PPSD's page information header, a Header whose first line is always the fixed
 * information line, with typed accessors over its text fields. Dates are stored as HTTP date text
 * and parsed on read, and numbers are stored as decimal text. A missing or empty field reads as
 * null for dates and 0 for numbers. The title is MIME-encoded on write and decoded on read.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

import jp.gr.java_conf.kbttshy.net.Header;
import jp.gr.java_conf.kbttshy.util.Mime;

/**
 * HTMLファイルの情報ヘッダのクラス。
 * <BR>
 * <PRE>
 * 先頭行は "PPSD PageInformation/1.0" となる。
 * Body-Update-Date: コンテントの変更があった日付。
 * User-Access-Date: ユーザがアクセスした日付。
 * User-Access-Content-Length: ユーザがアクセスしたときのサイズ。
 * Title: MIMEエンコードしたタイトル。
 * Access-Counter: アクセス数。
 * Fix: 固定されている場合にTrueとなる。
 * </PRE>
 *
 */
public class InformationHeader extends Header {
    private final String INFORMATIONLINE = "PPSD PageInformation/1.0";
    private final String BODYUPDATEDATE = "Body-Update-Date";
    private final String USERACCESSDATE = "User-Access-Date";
    private final String USERACCESSCONTENTLENGTH = "User-Access-Content-Length";
    private final String TITLE = "Title";
    private final String ACCESSCOUNTER = "Access-Counter";
    private final String FIX = "Fix";
    private long bodyUpdateContentLength;

    /**
     * Accepts any stored first line but replaces it with the information line, keeping the fields
     * that were parsed.
     */
    public InformationHeader(InputStream in) {
        super(in);

        String firstLine = getFirstLine();
        if (!firstLine.equals(INFORMATIONLINE)) {
            setFirstLine(INFORMATIONLINE);
        }
    }

    /**
     * An empty header holding only the information line.
     */
    public InformationHeader() {
        super();
        setFirstLine(INFORMATIONLINE);
    }

    public void setBodyUpdateDate(String date) {
        setField(BODYUPDATEDATE, date);
    };

    public void setUserAccessDate(String date) {
        setField(USERACCESSDATE, date);
    };

    /**
     * Stored as decimal text and read back by getUserAccessContentLength.
     */
    public void setUserAccessContentLength(long contentLength) {
        setField(USERACCESSCONTENTLENGTH, String.valueOf(contentLength));
    }

    public void setTitle(String title) {
        setField(TITLE, Mime.mimeenc(title));
    };

    public void setAccessCounter(long accessCounter) {
        setField(ACCESSCOUNTER, String.valueOf(accessCounter));
    };

    /**
     * Returns null for a missing or empty field, and also when parsing fails, after printing the
     * stack trace.
     */
    public Date getBodyUpdateDate() {
        String httpDate = getField(BODYUPDATEDATE);
        if (httpDate == null) {
            return null;
        }

        if (httpDate.equals("")) {
            return null;
        }

        Date date = null;
        try {
            date = parseHTTPDate(httpDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    };

    /**
     * Same rules as getBodyUpdateDate: null when absent, empty or unparsable.
     */
    public Date getUserAccessDate() {
        String httpDate = getField(USERACCESSDATE);
        if (httpDate == null) {
            return null;
        }

        if (httpDate.equals("")) {
            return null;
        }

        Date date = null;
        try {
            date = parseHTTPDate(httpDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    };

    /**
     * Absent or empty reads as 0. Non-numeric text lets Long.parseLong throw NumberFormatException
     * to the caller.
     */
    public long getUserAccessContentLength() {
        String length = getField(USERACCESSCONTENTLENGTH);
        if (length == null) {
            return 0;
        }

        if (length.equals("")) {
            return 0;
        }

        return Long.parseLong(length);
    };

    public String getTitle() {
        return Mime.mimedec(getField(TITLE));
    };

    /**
     * 0 when absent or empty, so the first userAccess writes 1; other text goes to Long.parseLong
     * as is.
     */
    public long getAccessCounter() {
        String accessCounter = getField(ACCESSCOUNTER);
        if (accessCounter == null) {
            return 0;
        }

        if (accessCounter.equals("")) {
            return 0;
        }

        return Long.parseLong(accessCounter);
    };

    public void clearTitle() {
        clearField(TITLE);
    }

    /**
    * PPSDでのページの固定状態を設定する。
    * 固定時はFixフィールドにTrueを設定し、解除時はフィールドを削除する。
    */
    public void setFixed(boolean fixed) {
        if (fixed) {
            setField(FIX, "True");
        } else {
            clearField(FIX);
        }
    }

    /**
     * Only the exact text True counts; the constant-first equals also gives false when the field
     * is missing.
     */
    public boolean isFixed() {
        if ("True".equals(getField(FIX))) {
            return true;
        }
        return false;
    }

    /**
     * Kept in this object only; unlike the other values it is not a header field.
     */
    public void setBodyUpdateContentLength(long contentLength) {
        bodyUpdateContentLength = contentLength;
    };

    public long getBodyUpdateContentLength() {
        return bodyUpdateContentLength;
    }
}
