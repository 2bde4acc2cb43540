/*
 * Holds one FTP listing entry: its name, whether it is a directory, and its size, all fixed by the
 * constructor.
 */
package jp.gr.java_conf.kbttshy.net;

/**
 * FTP のファイル情報<br />
 * 
 */
public class FtpFileData {

	// ファイル名
	private String name;
	// ディレクトリかどうか
	private boolean directoryFlag;
	// ファイルサイズ
	private long size;

	public FtpFileData(String name, boolean directory, long size) {
		this.name = name;
		this.directoryFlag = directory;
		this.size = size;
	}

	public String getName() {
		return this.name;
	}

	public boolean isDirectory() {
		return this.directoryFlag;
	}

	public long getSize() {
		return this.size;
	}

}
