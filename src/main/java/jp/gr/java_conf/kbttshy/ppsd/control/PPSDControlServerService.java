/*
 * Handles each connection of the local control server on top of HTTPProxyStandardServerService.
 * securityCheckOk can refuse the socket, and getResponse builds a PPSDControlResponse for the
 * connection's request.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.net.Socket;

import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.ppsd.HTTPProxyStandardServerService;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.Response;


public class PPSDControlServerService extends HTTPProxyStandardServerService {

  private PPSDProperties prop;
  private boolean userSessionFlag;

  private Response response;

  public PPSDControlServerService(boolean userSessionFlag
                                  , PPSDProperties prop){

    super();
    this.userSessionFlag = userSessionFlag;
    this.prop = prop;
  }

  public PPSDControlServerService(java.net.Socket socket
                                  , boolean userSessionFlag
                                  , PPSDProperties prop){
    super(socket);
    this.userSessionFlag = userSessionFlag;
    this.prop = prop;
  }


  /**
   * With address checking on, only a client whose textual IP exactly equals getAllPowerAddress
   * passes; every other client is logged and refused.
   */
  protected boolean securityCheckOk(Socket socket) {
    if (prop.isAddressCheckMode()
        && !prop.getAllPowerAddress().equals(
            socket.getInetAddress().getHostAddress())) {
      System.err.println("SecurityCheck error: Remote Address = " +
                         socket.getInetAddress().getHostAddress());
      return false;
    }
    return true;
  }


  /**
   * Built once per service. If construction throws, the error is logged and null is returned, and
   * the next call tries again because response is still null.
   */
  public synchronized Response getResponse() {
    if (response == null) {
      Request request = getRequest();
      String requestLine = request.getRequestLine();
      try {
        response = new PPSDControlResponse(prop, request, userSessionFlag);
      } catch (Exception e) {
        System.err.println("Error:" + requestLine);
        e.printStackTrace();
      }
    }
    return response;
  }

}
