/*
 * Encodes header text into a MIME encoded word in ISO-2022-JP with Base64, and decodes one back.
 * mimeenc converts the text to JIS bytes and leaves pure ASCII alone. Otherwise it makes the byte
 * run end in ASCII mode, Base64-encodes it with encode64 and wraps it in mimehead and ?=. mimedec
 * cuts out the first encoded word, and basedec maps its characters through reverse64, packs every
 * four 6-bit values into three bytes and decodes them as JIS. indexOf, lastIndexOf and matchBytes
 * find the escape sequences.
 */
package jp.gr.java_conf.kbttshy.util;

import java.io.UnsupportedEncodingException;

public class Mime {

    /**
     * A character's position in this string is the 6-bit value it encodes; encode64 reads it
     * directly and reverse64 is built from it.
     */
    static final String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                               + "abcdefghijklmnopqrstuvwxyz"
                               + "0123456789+/";

    /* ISO-2022-JP のエスケープシーケンス
       SI: ESC $ B (漢字の開始), SO: ESC ( B (ASCIIへ戻る), SO2: ESC ( */
    static final String mimehead = "=?ISO-2022-JP?B?";
    static final byte[] SI = {'\033','$','B'};
    static final byte[] SO = {'\033','(','B'};
    static final byte[] SO2 = {'\033','('};


    // mimeエンコード
    public static String mimeenc(String line) {
        byte[] jis = null;
        try {
            jis = line.getBytes("JIS");
        } catch (UnsupportedEncodingException ignored) {}

        if ( indexOf(jis, 0, SI) == -1 ) {
            return line; // ASCIIだけなら何もしない
        }

        /* shift属性のRESET
           MimeのB部分が閉じられていない場合 */

        if ( lastIndexOf(jis, SI) >= lastIndexOf(jis, SO2) ) {
            // 最後のshift-Inが最後のshift-out文字列(ESC ()よりも後ろ
            byte[] jis2 = new byte[jis.length + 3];
            // If the last shift-in is at or after the last ESC (, the text ends in kanji mode and
            // SO is appended; i outlives the first loop so copying continues at jis.length.
            int i;
            for ( i = 0; i < jis.length; i++ ) {
                jis2[i] = jis[i];
            }
            for ( int j = 0; j < SO.length; j++) {
                jis2[i++] = SO[j];    // すべてのshift屬性をリセットするため、ESC (Bをつける
            }
            jis = jis2;
        }

        /* shift属性をすべてリセットしたい場合
             ASCIIでMIMEを終るため、ESC ( B の文字列を取り除きたい */

        if ( jis.length >= 6 )
            if ( lastIndexOf(jis, SO2) == jis.length-3 )
                if ( matchBytes(jis, jis.length-6, SO2) == SO2.length ) {
            // Reached when the last ESC ( sits in the final three bytes and another ESC ( starts
            // three bytes before it; those final three bytes are dropped.
            byte[] jis2 = new byte[jis.length-3];
            for ( int i = 0; i < jis2.length; i++ ) {
                jis2[i] = jis[i];
            }
            jis = jis2;
        }

        String out64 = encode64(jis, 0, jis.length);
        return mimehead + out64 + "?=";
    }

    // 75文字を超えるMIME文字列を68文字目で分割する
    private static String checkLength(String mimei) {

        // Recursively cuts strings over 75 characters after character 68, closing that piece with
        // a fixed tail and opening the rest with a fixed encoded-word prefix.
        if ( mimei.length() > 75 ) {
            String head = mimei.substring(0, 68) + "GyhC?= ";
            String rest = "=?ISO-2022-JP?B?GyRC" + mimei.substring(68);
            return head + checkLength(rest);
        }
        else {
            return mimei;
        }
    }

    // base64 エンコード
    private static String encode64(byte[] jis, int start, int stop) {

        int ilen = stop - start;
        // Rounds up to a whole number of 3-byte groups, e.g. ilen 4 gives 6; cs entries past ilen
        // stay 0, so the last group reads zero bits.
        int maxlen = (ilen+2) / 3 * 3;
        int[] cs = new int[maxlen];
        for ( int i = 0, j = start; i < ilen; i++ ) {
          try {
            cs[i] = jis[j++] & 0x00ff;
          } catch (IndexOutOfBoundsException e) {
            cs[i] = SO[j-jis.length-1]; // ESC 文字列の途中で end-of-buffer時にASCIIに戻す
          }
        }

        char[] c4 = new char[4];
        StringBuffer sbuf = new StringBuffer(100);
        for ( int i = 0; i < ilen; i += 3 ) {
            c4[0] = base64.charAt( cs[i] >> 2 );
            c4[1] = base64.charAt( ((cs[i] << 4) | (cs[i+1] >> 4)) & 0x3f );
            c4[2] = base64.charAt( ((cs[i+1] << 2) | (cs[i+2] >> 6)) & 0x3f );
            c4[3] = base64.charAt( cs[i + 2] & 0x3f );
            // Padding for a short last group: ilen 4 leaves one byte at i 3, so both c4[2] and
            // c4[3] become '='; ilen 5 leaves two bytes, so only c4[3] does.
            if ( ilen <= i + 2 ) {
              if ( ilen < i + 2 ) {
                c4[2] = '=';
              }
              c4[3] = '=';
            }
            sbuf.append( c4 );
        }
        return sbuf.toString();
    }

    private static int indexOf(byte[] src, int start, byte[] match) {
        int imax = src.length - match.length;
        for ( int i = start; i <= imax; i++ ) {
            if ( matchBytes(src, i, match) == match.length ) {
                return i;
            }
        }
        return -1;
    }

    private static int lastIndexOf(byte[] src, byte[] match) {
        int imax = src.length - match.length;
        for ( int i = imax; i >= 0; i-- ) {
            if ( matchBytes(src, i, match) == match.length ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns how many leading bytes of match appear at src[start]; only match.length means a full
     * match, and running off src returns one less than the number matched.
     */
    private static int matchBytes(byte[] src, int start, byte[] match) {
        int i = 0;
        try {
            for ( int j = start; i < match.length; ) {
                if ( src[ j++ ] != match[ i ] ) {
                    break;
                }
                i++;
            }
        }
        catch (IndexOutOfBoundsException e) { // srcの大きさを超えないこと
            return i - 1;
        }
        return i;
    }

    private static void append(StringBuffer sb, byte[] bs, int start, int stop) {
        for ( int i = start; i < stop; i++ ) {
            sb.append( (char)(bs[i] & 0xff) );
        }
    }

    private static void appendSpc(StringBuffer sbuf, byte[] jis, int start) {

        try {
            int c1 = jis[start - 1] & 0x00ff;
            int c2 = jis[start] & 0x00ff;
            // MIME展開結果を空白でつなぐ 凡例："Z",32,27,32
            if ( (c1 > 32) && (c2 > 32 || c2 == 27) ){ 
                sbuf.append(" ");
            }
        }
        catch (IndexOutOfBoundsException ignored) {}
    }

    private static void debug(String str) { System.out.println(str); }
    private static void debug(byte[] word) {
        for ( int i = 0; i < word.length; i++ ) {
            // Setting bit 0x100 forces three hex digits, so substring(1) yields two zero-padded
            // digits: 0x0A becomes 10a and is printed as 0a.
            int ci = (word[i] & 0x00ff) | 0x100;
            System.out.print(" " + Integer.toString(ci, 16).substring(1));
        }
        System.out.println("");
    }


    // MIME展開
    // MIMEヘッダーからISO-2022-JP の取り出し
    // 「=?ISO-2022-JP?B?*BASE64エンコード文字列*?=」を検索し、
    // *BASE64エンコード文字列* をデコードすればよい

    // ASCII コード -> BASE64 の数値変換テーブル
    static final int[] reverse64 = new int[123];
    static { // 変換テーブルの作成
      // The table is 123 long because 'z', the highest alphabet character, is 122; any other
      // character in that range maps to 0.
      for ( int i = 0; i < base64.length(); i++ ) {
        reverse64[ base64.charAt(i) ] = i;
      }
    }

    public static String mimedec(String str) {

        // The uppercased copy makes the header search case-insensitive while the pieces are cut
        // from the original text; any later encoded words stay undecoded.
        String upstr = str.toUpperCase();
        int start = upstr.indexOf(mimehead);
        int end = upstr.indexOf("?=", start);
        if ( (start < 0) || ( end <= start) ) {
            return str;
        }
        String pre = str.substring(0, start);
        String b64 = str.substring(start + mimehead.length(), end);
        String post = str.substring(end + 2);
        return pre + basedec(b64) + post;
    }
    
    // BASE64文字列をデコードし、JISコードとして文字列にする
    private static String basedec(String str) {

        int inlen = str.length();
        int tail = str.indexOf('=');
        if ( tail >= 0 ) {
            inlen = tail;
        }
        // For example, 6 characters give inlen2 8 and outlen 4; the second group writes outbuf[3],
        // then outbuf[4] throws and the loop breaks, leaving 4 bytes.
        int inlen2 = (inlen+3) & ~3; // 自動パディングのため(4の倍数にパディング)
        int outlen = inlen * 3 / 4; // デコード済みのバイト数
        byte[] outbuf = new byte[outlen]; // デコード結果バッファ
        int j = 0; // 出力位置

        int[] dec4 = new int[4];
        for ( int i = 0; i < inlen2; i++ ) {
            int i4 = i & 3;
            // テーブル範囲外の文字は0として扱う
            try {
              dec4[i4] = i < inlen ? reverse64[ str.charAt(i) ] : 0;
            }
            catch (IndexOutOfBoundsException e) {
              dec4[i4] = 0;
            }

            if ( i4 == 3 ) {
                try {
                    outbuf[j++] = (byte)((dec4[0] << 2) | (dec4[1] >> 4));
                    outbuf[j++] = (byte)((dec4[1] << 4) | (dec4[2] >> 2));
                    outbuf[j++] = (byte)((dec4[2] << 6) | dec4[3]);
                }
                catch (IndexOutOfBoundsException e) {
                    break;
                }
            }
        }

        // 後処理
        try {
            return new String(outbuf, "JIS");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
