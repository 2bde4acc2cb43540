/*
 * Handles one client connection of the proxy. When address checking is on it rejects peers whose
 * address differs from the configured address, and it lazily builds a PPSDResponse for the parsed
 * request. The userSessionFlag, fixed per listening port, decides whether the request counts as a
 * user session.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.net.Socket;
import java.util.Date;

import jp.gr.java_conf.kbttshy.net.Request;

public class PPSDServerService extends HTTPProxyStandardServerService {
    
    private PPSDProperties prop;
    private boolean userSessionFlag;
    private Response response;
    
    public PPSDServerService(Socket socket, boolean userSessionFlag) {
        super(socket);
        this.userSessionFlag = userSessionFlag;
        prop = PersonalProxyServerDaemon.prop;
    }
        
    /**
     * With checking off every peer passes; otherwise the remote host address string must equal the
     * configured one exactly, and a mismatch is logged to stderr.
     */
    protected boolean securityCheckOk(Socket socket) {
        if (prop.isAddressCheckMode()) {
            if (! prop.getAllPowerAddress().equals(
                     socket.getInetAddress().getHostAddress())) {
                System.err.println("SecurityCheck error: Remote Address = "
                                + socket.getInetAddress().getHostAddress());
                return false;
            }
        }
        return true;
    }
    
    /**
     * Builds the response once and caches it; if construction throws, the error is logged, null is
     * returned, and a later call tries again.
     */
    public synchronized Response getResponse() {
        if (response == null) {
            Request request = getRequest();
            String requestLine = request.getRequestLine();
            System.err.println("[" + new Date() + "] " +
                          requestLine);
            try {
                response = new PPSDResponse(
                                    prop, request, userSessionFlag);
            } catch (Exception e) {
                System.err.println("Error:" + requestLine);
                e.printStackTrace();
            }
        }
        return response;
    }            
}
