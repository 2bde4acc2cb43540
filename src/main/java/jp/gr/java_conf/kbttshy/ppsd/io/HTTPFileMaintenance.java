/*
 * Walks a cached HTTP tree and removes files whose body-update and user-access dates are both no
 * later than a base date and whose access counter does not exceed a limit, then removes
 * directories left empty. Fixed entries are skipped unless plusFixedMode is set, and
 * backupOnlyMode limits the work to backup files. In debug mode, which is the default for the
 * constructors, nothing is deleted: candidates are only logged and their sizes summed. The main
 * method builds one from command-line arguments after loading the configuration and initializing
 * HTTPFile.
 */
package jp.gr.java_conf.kbttshy.ppsd.io;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;

import jp.gr.java_conf.kbttshy.ppsd.InformationHeader;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.ResponseErrorException;

/**
 * HTTPFileMaintenance class
 */
public class HTTPFileMaintenance extends RecursiveHTTPDirTool {
	private Date baseDate;
	private int baseCounter;
	private boolean backupOnlyMode = false;
	private boolean plusFixedMode = false;
	private boolean debugMode = true;
	private PrintWriter logWriter;
	private long totalDeleteFileSize;

	public HTTPFileMaintenance(
		HTTPFile baseDirectory,
		Date baseDate,
		int baseCounter,
		boolean backupOnlyMode,
		boolean plusFixedMode)
	{
		super(baseDirectory);
		this.baseDate = baseDate;
		this.baseCounter = baseCounter;
		this.backupOnlyMode = backupOnlyMode;
		this.plusFixedMode = plusFixedMode;
	}

	public HTTPFileMaintenance(
		HTTPFile baseDirectory,
		int beforeDay,
		int baseCounter,
		boolean backupOnlyMode,
		boolean plusFixedMode)
	{
		super(baseDirectory);
		// The long cast keeps the millisecond product from overflowing int: 30 days gives
		// 2,592,000,000, which is above the int limit. With the cast, 7 days moves the base date
		// back 604,800,000 ms.
		this.baseDate =
			new Date(
				(new Date()).getTime() -
					((long)beforeDay)*24*60*60*1000
			);
		this.baseCounter = baseCounter;
		this.backupOnlyMode = backupOnlyMode;
		this.plusFixedMode = plusFixedMode;
	}

	public Date getBaseDate(){
		return baseDate;
	}

	public void setPrintWriter(PrintWriter logWriter){
		this.logWriter = logWriter;
	}

	public void setDebugMode(boolean debugMode){
		this.debugMode = debugMode;
	}

	public boolean isDebugMode(){
		return debugMode;
	}

	public boolean initCheck(HTTPFile directory){
		if(plusFixedMode){
			return true;
		}
		// 親ディレクトリに固定されたものがあれば対象外
		HTTPFile pDir = directory;
		// Climbs from the start directory to the root; any fixed directory on the way, root
		// excluded, vetoes the whole run.
		while(true){
			if(pDir.isRootDirectory()){
				break;
			} else {
				if(pDir.isFixed()){
					return false;
				}
			}
			pDir = pDir.getParent();
		}
		return true;
	}

	public boolean directoryFrontExec(HTTPFile directory){
		if(plusFixedMode){
			return true;
		}

		// Returning false makes the traversal skip this fixed directory's contents and its own
		// removal step.
		if(directory.isFixed()){
			return false;
		}
		return true;
	}

	public void directoryBackExec(HTTPFile directory){
		if(directory.exists()){
			Enumeration enumeration = directory.elements();
			if(enumeration.hasMoreElements()){
				// 子要素が存在する場合は消さない
				return;
			}
			if(!debugMode){
				directory.delete();
			}
			// The log line is written in debug mode too, listing what would be removed.
			if(logWriter != null){
				logWriter.println("Directory delete: " + directory);
			}
		}
	}

	public void fileExec(HTTPFile file){
		if(!file.exists()){
			return;
		}
		File headerFile = file.getHeaderFile();
		if(!headerFile.exists()){
			return;
		}
		if(backupOnlyMode && (!file.isBackup())){
			return;
		}
		try{
			// A ResponseErrorException while reading the headers leaves the file untouched,
			// because the empty catch below drops it.
			file.getResponseHeader();
			// ヘッダ情報を調べる
			InformationHeader informationHeader =
				file.getInformationHeader();
			// 全てBaseDate以前である場合のみ削除対象とする
			Date bodyUpdateDate =
				informationHeader.getBodyUpdateDate();
			// A missing date does not block deletion; only a date after baseDate keeps the file.
			if(bodyUpdateDate != null){
				if(bodyUpdateDate.after(baseDate)){
					return;
				}
			}
			Date userAccessDate =
				informationHeader.getUserAccessDate();
			if(userAccessDate != null){
				if(userAccessDate.after(baseDate)){
					return;
				}
			}
			// BaseCounterを上回っていた場合は対象外
			if(informationHeader.getAccessCounter() > baseCounter){
				return;
			}
			if(
				(!plusFixedMode)
				&& informationHeader.isFixed()
			){
				return;
			}
			// Counted before the debug check, so the total reports what would be freed even when
			// nothing is deleted.
			totalDeleteFileSize += file.length();
			if(!debugMode){
				file.delete();
			}
			if(logWriter != null){
				logWriter.println("File delete: " + file);
			}
		} catch (ResponseErrorException e){
		}
	}

	public long getTotalDeleteFileSize(){
		return totalDeleteFileSize;
	}

	/**
	 * main
	 */
	public static void main(String args[]){
		boolean debugMode = false;
		String parm[] = new String[3];
		int j = 0;
		for(int i = 0; i < args.length; i++){
	// Hyphenで始まるものはParameter
			if(args[i].charAt(0) == '-'){
				if(args[i].equals("-d")){
					debugMode = true;
				} else {
					usage();
				}
			} else {
				// A fourth positional argument prints usage and exits with status 1.
				if(j >= 3){
					usage();
				}
				parm[j] = args[i];
				j++;
			}
		}
		if(j != 3){
			usage();
		}

		// Confファイルの情報を読みだす
		File confFile = getConfFile();
		PPSDProperties ppsdProp
			 = new PPSDProperties(
				"ppsd("+confFile.getAbsolutePath()+")",
				confFile.getPath()
			);
		try{
			ppsdProp.load();
		} catch (Exception e) {
			// A failed load is only printed; HTTPFile is still initialized from whatever the
			// properties hold.
			e.printStackTrace();
		}
		HTTPFile.init(
			0,
			ppsdProp.getDataDir().toString(),
			ppsdProp.getDataDirs(),
			ppsdProp.getSeparatePortNo()
		);

		HTTPFile httpFile = HTTPFile.getHTTPFile(parm[0]);
		int beforeDays = Integer.parseInt(parm[1]);
		int accessCounter = Integer.parseInt(parm[2]);

		HTTPFileMaintenance httpFileMaintenance =
			new HTTPFileMaintenance(
				// 基準位置
				httpFile,
				// 指定日数
				beforeDays,
				// カウンター数
				accessCounter,
				// バックアップ以外も対象とする
				false,
				// 固定されたものは対象外
				false
			);
		httpFileMaintenance.setDebugMode(debugMode);
		httpFileMaintenance.exec();
		System.err.println(
			"TotalDeleteFileSize= "
				+ httpFileMaintenance.getTotalDeleteFileSize()
		);
	}

	/**
	 * Prefers ~/.ppsd/ppsd.conf, then ~/ppsd/ppsd.conf, and falls back to the first path even when
	 * neither exists.
	 */
	private static File getConfFile(){
		String homeDir = System.getProperty("user.home");
		String fileName = "ppsd.conf";
		File confFile1 = new File(homeDir + File.separator + ".ppsd",fileName);
		if(confFile1.exists()){
			return confFile1;
		}
		File confFile2 = new File(homeDir + File.separator + "ppsd",fileName);
		if(confFile2.exists()){
			return confFile2;
		}
		return confFile1;
	}

	private static void usage(){
		System.err.println("Usage: java jp.gr.java_conf.kbttshy.ppsd.io.HTTPFileMaintenance [-d] URL beforeDays counter");
		System.exit(1);
	}
}
