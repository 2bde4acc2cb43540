/*
 * Classifies how a page's stored body compares with what the user last saw. The result is one of
 * four shared, ranked instances whose display strings are empty or one to three asterisks.
 * getInstance picks the instance and smaller compares ranks.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Date;

public class PageUpdateStatus {
    
    /* ユーザがアクセスしたものと更新していないページ */
    public static final PageUpdateStatus NOMODIFIED =
                                        new PageUpdateStatus(0, "");
    /* ユーザがアクセスしたものと更新したが、コンテントは同じ */
    private static final PageUpdateStatus MODIFIED = 
                                        new PageUpdateStatus(1, "*");
    /* ユーザがアクセスしたものと更新し、コンテント長も違う */
    private static final PageUpdateStatus LENGTHMODIFIED =
                                        new PageUpdateStatus(2, "**");
    /* ユーザがアクセスしたものが現在見つからない */
    private static final PageUpdateStatus PAGENOTFOUND =
                                        new PageUpdateStatus(3, "***");
    private String displayString;
    private int rank;
    
    /**
     * Checks run in priority order: a zero stored length gives PAGENOTFOUND before lengths are
     * compared, equal lengths with no user access date count as MODIFIED, and with both dates
     * present the page is MODIFIED only when the body update is strictly after the access. For
     * example, lengths 500 and 480 give LENGTHMODIFIED whatever the dates.
     */
    public static PageUpdateStatus getInstance(Information information) {
        // ダウンロードされていない場合／削除されている
        if (information.getBodyUpdateContentLength() == 0) {
            return PAGENOTFOUND;
        }
        // ユーザアクセスのContent-Lengthと違う
        if (information.getBodyUpdateContentLength() !=
                information.getUserAccessContentLength()) {
            return LENGTHMODIFIED;
        }
        Date userAccessDate = information.getUserAccessDate();
        if (userAccessDate == null) {
            return MODIFIED;
        }
        Date bodyUpdateDate = information.getBodyUpdateDate();
        if (bodyUpdateDate == null) {
            return NOMODIFIED;
        }
        if (bodyUpdateDate.after(userAccessDate)) {
            return MODIFIED;
        } else {
            return NOMODIFIED;
        }
    }
        
    private PageUpdateStatus (int rank, String displayString) {
        this.rank = rank;
        this.displayString = displayString;
    }
    
    public String toString() {
        return displayString;
    }
    
    /**
     * True only for a strictly lower rank, so equal statuses are not smaller; NOMODIFIED ranks 0
     * and PAGENOTFOUND 3.
     */
    public boolean smaller(PageUpdateStatus pageUpdateStatus) {
        if (rank < pageUpdateStatus.rank) {
            return true;
        } else {
            return false;
        }
    }

}
