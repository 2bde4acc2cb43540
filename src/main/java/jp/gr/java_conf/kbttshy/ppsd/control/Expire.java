/*
 * Starts a low-priority background sweep over cached files and answers the request at once with
 * NOCONTENT status and an empty body of length 0. The constructor first claims the static
 * expireThread slot under the class lock, so a request that arrives while a sweep is alive returns
 * without starting another. It then opens the log file named in the properties and turns the
 * request parameters into the package fields. Last, it starts a worker thread that hands those
 * fields to HTTPFileMaintenance and logs the settings, the total deleted size and the start and
 * end times.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.io.NullOutputStream;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.URLList;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFileMaintenance;

/**
 *  キャッシュファイルの期限切れ処理を別スレッドで実行するクラスです。
 */

public class Expire
    extends LocalResponseOut {

    /**
     *  expire を実行している場合の Thread オプジェクト
     */
    private static volatile Thread expireThread;

    /**
     *  ログ出力用のメッセージファイル
     */
    static PrintWriter logPrintWriter;

    /**
     *  ResponseHeader を保持します。 常に、このオブジェクトを返します。
     */
    private ResponseHeader responseHeader;

    /**
     * Sweep settings written by the constructor and read by the worker thread. beforeDays falls
     * back to 200 and accessCounter to 0 when the parameter is missing or is not an integer.
     */
    int beforeDays, accessCounter;
    /**
     * Each flag is true only when its parameter is exactly "true". When the request has no
     * parameters at all, debugMode defaults to true and the other two flags to false.
     */
    boolean backupOnlyMode, debugMode, plusFixedMode;
    /**
     *  コンストラクタ
     */
    public Expire(PPSDProperties prop, PPSDRequest request) {
        this.prop = prop;
        this.request = request;

        // The header is set before the single-run check, so an early return still leaves a
        // complete NOCONTENT response.
        responseHeader = new ResponseHeader(ResponseStatus.NOCONTENT);

        // The class lock makes the alive-check and the claim atomic between concurrent requests.
        // Without it, two requests could both see no live thread and start two sweeps.
        synchronized (Expire.class) {
            if (expireThread != null) {
                if (expireThread.isAlive()){
                    return;
                }
            }
            // 新しいスレッドが動き出すまで、この要求のスレッドで実行中とする
            expireThread = Thread.currentThread();
        }

        try {
            // FileWriter without append truncates the log for each new sweep, and autoflush true
            // writes each println at once. If the file cannot be opened, output goes to a
            // NullOutputStream so the sweep still runs without a log.
            logPrintWriter = new PrintWriter(new BufferedWriter(new FileWriter(prop.getExpireLogFile())), true);
        } catch (IOException e) {
            logPrintWriter = new PrintWriter(new NullOutputStream());
        }

        // 前処理
        Properties parametersProp;
        parametersProp = request.getPPSDParametersProperties();
        if (parametersProp != null) {
            try {
                String days =  parametersProp.getProperty("days");
                // Integer.parseInt also throws NumberFormatException for a null argument, so an
                // absent days parameter falls back to 200 just as text like "abc" does.
                beforeDays = Integer.parseInt(days);
            }catch (java.lang.NumberFormatException e) {
                beforeDays = 200;
            }
            try {
                String counter =  parametersProp.getProperty("counter");
                accessCounter = Integer.parseInt(counter);
            }catch (java.lang.NumberFormatException e) {
                accessCounter = 0;
            }
            String backupOnly = parametersProp.getProperty("backupOnlyMode");
            if (backupOnly == null) {
                backupOnlyMode = false;
            } else if(backupOnly.equals("true")) {
                backupOnlyMode = true;
            } else {
                backupOnlyMode = false;
            }

            String plusFixed = parametersProp.getProperty("plusFixedMode");
            if (plusFixed == null) {
                plusFixedMode = false;
            } else if(plusFixed.equals("true")) {
                plusFixedMode = true;
            } else {
                plusFixedMode = false;
            }


            String debug = parametersProp.getProperty("debugMode");
            if (debug == null) {
                debugMode = false;
            } else if(debug.equals("true")) {
                debugMode = true;
            } else {
                debugMode = false;
            }
        } else {
            beforeDays = 200;
            accessCounter = 0;
            debugMode = true;
            backupOnlyMode   = false;
            plusFixedMode = false;
        }

        Thread thread = new Thread(){
            public void run() {
                // Minimum priority keeps the sweep from competing with threads that serve
                // requests.
                setPriority(Thread.MIN_PRIORITY);

                HTTPFile httpFile = HTTPFile.getHTTPFile("");

                HTTPFileMaintenance httpFileMaintenance =
                    new HTTPFileMaintenance(httpFile,
                                            beforeDays,
                                            accessCounter,
                                            backupOnlyMode,
                                            plusFixedMode);
                httpFileMaintenance.setDebugMode(debugMode);
                httpFileMaintenance.setPrintWriter(logPrintWriter);

                logPrintWriter.println("Starttime = "+new Date());
                logPrintWriter.println("days = "+beforeDays);
                logPrintWriter.println("counter = "+accessCounter);
                logPrintWriter.println("backupOnlyMode = "+backupOnlyMode);
                logPrintWriter.println("debugMode = "+debugMode);
                logPrintWriter.println("BaseDate= "+httpFileMaintenance.getBaseDate());

                // exec runs synchronously in this thread, so the total deleted size logged below
                // is read only after the sweep has finished.
                httpFileMaintenance.exec();

                logPrintWriter.println("TotalDeleteFileSize= "+httpFileMaintenance.getTotalDeleteFileSize());
                logPrintWriter.println("Endtime = "+new Date());

                // Closes the shared static writer; the next sweep assigns a new one before
                // starting its thread.
                logPrintWriter.close();
            }
        };
        thread.start();
        // Replaces the request thread recorded under the lock with the worker, so later requests
        // test whether the sweep itself is still alive.
        expireThread = thread;

    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getResponseHeader()
     */
    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getBodyInputStream()
     */
    public InputStream getBodyInputStream() {
        return new NullInputStream();
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#isValid()
     */
    public boolean isValid() {
        return true;
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#close()
     */
    public void close() throws IOException {

    }
    private PPSDProperties prop;
    private PPSDRequest request;

    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getBodyLength()
     */
    public long getBodyLength() {
        return 0;
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.PPSDSource#getURLList()
     */
    public URLList getURLList() {
        return null;
    }

}
