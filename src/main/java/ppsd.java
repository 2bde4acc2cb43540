import jp.gr.java_conf.kbttshy.ppsd.PersonalProxyServerDaemon;

/**
 * PersonalProxyServerDaemon のメインクラスをラップしたクラス
 */
public class ppsd {
    
    /**
     * プロキシサーバーを起動するだけのメインメソッド
     * @param argv コマンド引数
     */
    public static void main(String[] argv){
        PersonalProxyServerDaemon.main(argv);
    }

}
