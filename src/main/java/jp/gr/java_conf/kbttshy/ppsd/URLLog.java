package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

public class URLLog {

    private PPSDProperties prop;
    private Hashtable cumulativeLog = new Hashtable();
    private LogFile logFile;

    /**
     * A log file that cannot be read gives an empty log; one that cannot be emptied prints the
     * error. logFile is set either way.
     */
    URLLog(PPSDProperties prop) {
        this.prop = prop;
        try {
            File file = prop.getLogFile();
            logFile = new LogFile(file, cumulativeLog);
            // 読んだログは累積ログに入るので空にして、次の起動で二重に数えないようにする
            if(prop.isCumulativeLogFileWrite()) {
                new FileWriter(file).close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    public void writeCumulativeLogFile() {

        // 累積ログファイルへの書き込みが無効なら何もしない
        if(!prop.isCumulativeLogFileWrite()) {
            return;
        }
        
        // ログファイルに書き込み
        try {
            // The cumulative log is cleared after every attempt, so an entry reaches the
            // cumulative file at most once.
            File file = prop.getCumulativeLogFile();
            LogFile cumulativeLogFile = new LogFile(file, cumulativeLog);
            cumulativeLogFile.writeAll();
        } catch(IOException e) {
            //例外時でも累積ログをリセットする
        }
        
        // 累積ログをリセット
        cumulativeLog.clear();
        
    }

    public void write(URLItem urlItem) {
        logFile.write(urlItem);
    }

}
