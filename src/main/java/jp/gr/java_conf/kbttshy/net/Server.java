/*
 * Accepts TCP connections on a fixed port in its own thread and hands each socket to the
 * subclass's service, one at a time on this thread. close shuts the listening socket, which makes
 * the blocked accept throw and ends run.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class Server extends Thread {
	private int portNo;
	protected ServerSocket serverSocket;
	private volatile boolean actionFlag = true;
	
	protected abstract void service(Socket socket);		// サービスの開始

	public Server(int port) {
		portNo = port;
	}

	public void run() {
		try {
			serverSocket = new ServerSocket(portNo);
			while (actionFlag) {
				Socket socket = serverSocket.accept();
				service(socket);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			serverSocket.close();
			actionFlag = false;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}
}
