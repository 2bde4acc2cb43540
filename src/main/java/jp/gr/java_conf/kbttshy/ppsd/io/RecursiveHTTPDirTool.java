package jp.gr.java_conf.kbttshy.ppsd.io;

import java.util.Enumeration;

/**
 * To maintenance HTTP directory.
 */
public abstract class RecursiveHTTPDirTool {
	private HTTPFile baseDirectory;
	/**
	 * At the beginning, checks whether processing should start.
	 */
	abstract public boolean initCheck(HTTPFile directory);

	/**
	 * In the front of directory process,
	 * inspect whether the specific code should be implemented or not.
	 */
	abstract public boolean directoryFrontExec(HTTPFile directory);

	/**
	 * In the back of directory process,
	 * inspect whether the specific code should be implemented or not.
	 */
	abstract public void directoryBackExec(HTTPFile directory);

	/**
	 * The processing of the file is described.
	 */
	abstract public void fileExec(HTTPFile file);

	/**
	 * An indicated directory is specified.
	 */
	public RecursiveHTTPDirTool(HTTPFile baseDirectory){
		this.baseDirectory = baseDirectory;
	}

	/**
	 * It starts Maintenance.
	 */
	public void exec(){
		if(initCheck(baseDirectory)){
			subExec(baseDirectory);
		}
	}

	/**
	 * A file object to process next is processed with recursive call
	 */
	private void subExec(HTTPFile file){
		if(file.isDirectory()){
			// Before the directory's contents
			if(directoryFrontExec(file)){
				Enumeration enumeration = file.elements();
				while(enumeration.hasMoreElements()){
					HTTPFile enumFile = (HTTPFile)enumeration.nextElement();
					subExec(enumFile);
				}
				// After the directory's contents
				directoryBackExec(file);
			}
		} else {
			if(file.isFile()){
				fileExec(file);
			}
		}
	}
}
