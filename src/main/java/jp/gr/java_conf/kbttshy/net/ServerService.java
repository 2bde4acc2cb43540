package jp.gr.java_conf.kbttshy.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class ServerService extends Thread {
	protected abstract Socket getSocket();
	protected abstract boolean securityCheckOk(Socket socket);
	protected abstract void sendOpenningMessage(OutputStream clientOutput);
	protected abstract boolean isRunning();
	protected abstract void in(InputStream clientInput) throws IOException;
	protected abstract void out(OutputStream clientOutput) throws IOException;
	
	/**
	 * The security check runs before any stream is opened, and the opening message goes out before
	 * the first read. Each turn reads, then writes, until isRunning is false. Output is closed
	 * on a normal end; on an exception it is printed and the socket closed. A refused socket is
	 * closed unanswered.
	 */
	public void run() {
		Socket clientSocket = getSocket();
		if (clientSocket == null) {
			Exception e = new Exception("program bug");
			e.printStackTrace();
			return;
		}

		try {
			if (!securityCheckOk(clientSocket)) {
				clientSocket.close();
				return;
			}
			InputStream clientInput = clientSocket.getInputStream();
			OutputStream clientOutput = clientSocket.getOutputStream();

			sendOpenningMessage(clientOutput);
		
			while (isRunning()) {
				in(clientInput);
				out(clientOutput);
			}

			clientOutput.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				clientSocket.close();
			}
			catch (IOException e2) {
			}
		}
	}
	
}
