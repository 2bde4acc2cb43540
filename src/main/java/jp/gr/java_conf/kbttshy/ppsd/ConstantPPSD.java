package jp.gr.java_conf.kbttshy.ppsd;

/**
	対ユーザ対プログラムとして定数を定義するインターフェース
 */
 
 
interface ConstantPPSD {
	
  // プログラム名
	String progName = "ppsd";
	
	// プログラム名(省略形に対する長い表記)
	String longProgName = "PersonalProxyServerDaemon";

  // サーバーのURL
	String indexPage = "http://www.ppsd-home.example/software/ppsd/index.html";

  // 作者のe-mail address
	String autherAddress = "author@ppsd-home.example";
	
}
