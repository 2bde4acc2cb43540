package JP.ac.calneria.shugo.net;

/**
 * RFC959で定義されたFTPにおける例外クラス
*/
public class FTPException extends Exception {

	/**
　　* 引数で与える文字列を表現する。
　　* @param msg メッセージ
　　*/
	public FTPException(String msg){
		super(msg);
	}
		
	/**
	 * コンストラクタ
	 * 例外の概要を表すための引数なしのコンストラクタ。
	 */
	public FTPException() {
		super();
	}
}
