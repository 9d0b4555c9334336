/*
 * Decides whether a local server is already up by fetching a status servlet and looking for a
 * role-specific marker line, and binds server sockets to the configured host. Class loading first
 * reads the port properties file, then resolves the host from the nms.server.host system property
 * or the SERVER_HOST property. The server role comes from an interface configuration file that is
 * read once and cached in a static field. The logger is set only when getInstance first builds the
 * singleton.
 */
package com.me.opmanager.migration.applypatch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ServerStatusChecker
{
    private  String servlet = "/servlet/com.adventnet.me.opmanager.servlet.ServerStatusServlet";
    private static final int MAX_COUNT = 3;
    /**
     * Counts failed attempts across all calls to isServerAlreadyRunning and is not reset in this
     * class.
     */
    static int currentCount = 0;
    private static String serverRole;
    private static String fs = File.separator;
    private static String host = System.getProperty("nms.server.host");
    private static InetAddress adds = null;
    Element rootElement = null;
    private static Logger logger = null;
    private static ServerStatusChecker serverStatusChecker = null;
    /**
     * Static fields are set in source order, so this runs after host is read and before the static
     * block. At that point getPortProperties sees portProps and logger still null, reads the file,
     * and cannot log a failure.
     */
    public static Properties portProps = getPortProperties();
    
    static {
        host = host != null ? host : portProps.getProperty("SERVER_HOST", "0.0.0.0");
        try {
            adds = InetAddress.getByName(host);
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
    
    private ServerStatusChecker(){
        logger = PatchLogger.getInstance().getLoggerInstance();
    }
    
    public static synchronized ServerStatusChecker getInstance(){
        if(serverStatusChecker == null){
            serverStatusChecker = new ServerStatusChecker();
        }
        return serverStatusChecker;
    }
    
    public static String getServerHost() {
        return host;
    }
    
    /**
     * Binds to the resolved host address when there is one, otherwise to all local addresses.
     */
    public static ServerSocket createTCPServerSocket(final int port, final int backlog) throws IOException {
        if (ServerStatusChecker.adds != null) {
            return new ServerSocket(port, backlog, ServerStatusChecker.adds);
        }
        return new ServerSocket(port, backlog);
    }
    
    /**
     * After class initialization this returns the cached properties; a missing or unreadable file
     * yields empty properties.
     */
    public static Properties getPortProperties() {
        if (ServerStatusChecker.portProps != null) {
            return ServerStatusChecker.portProps;
        }
        final Properties prop = new Properties();
        final String filePath = PatchFileConstants.PORT_PROPERTIES;
        try {
            final FileInputStream fis = new FileInputStream(new File(filePath));
            prop.load(fis);
            fis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            // the logger is not yet set while the class is being initialized
            if (ServerStatusChecker.logger != null) {
                ServerStatusChecker.logger.log(Level.INFO,"ServerStatusChecker - getPortProperties - Problem in Loading Properties file : ", e);
            }
        }
        return prop;
    }
    
    /**
     * Returns true only if some response line contains the marker for this server's role; a
     * refused connection returns false at once.
     */
    public boolean isServerAlreadyRunning(final String url) {
        BufferedInputStream is = null;
        boolean toReturn = false;
        URLConnection connection = null;
        final HostnameVerifier hv = new HostnameVerifier() {
            @Override
            public boolean verify(final String urlHostName, final SSLSession session) {
                return true;
            }
        };
        try {
            final String finalURL = url+ this.servlet;
            final URL checkURL = new URL(finalURL);
            connection = checkURL.openConnection();
            if (connection == null) {
                return false;
            }
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(hv);
            }
            is = new BufferedInputStream(connection.getInputStream());
            final BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line = null;
            final String serverRoleClass = getOpManagerServerRole();
            String searchFor = "OpManagerServerRunning";
            // A probe role class or a central role class selects its own marker; any other role,
            // including the empty role, keeps the default.
            if (serverRoleClass.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
                searchFor = "OpManagerProbeServerRunning";
            }
            else if (serverRoleClass.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")) {
                searchFor = "OpManagerCentralServerRunning";
            }
            while ((line = in.readLine()) != null) {
                if (line.indexOf(searchFor) != -1) {
                    toReturn = true;
                }
            }
        }
        catch (ConnectException ce) {
            // server is not running
        }
        catch (IOException ie) {
            // retry a limited number of times
            ++ServerStatusChecker.currentCount;
            // currentCount is static and grows on each IOException, so the three-try limit is
            // shared by all calls. After the third failure canCheckAgain returns false and the
            // result stays false. Each retry waits 500 ms and calls this method again.
            if (this.canCheckAgain()) {
                try {
                    Thread.sleep(500L);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                toReturn = this.isServerAlreadyRunning(url);
            }
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (Exception ex) {}
        }
        return toReturn;
    }
    
    /**
     * Reads the role once. Both a found value and the empty fallback are cached, so later calls
     * return without reading the file again, even after a failure.
     */
    public String getOpManagerServerRole() {
        if (ServerStatusChecker.serverRole != null) {
            return ServerStatusChecker.serverRole;
        }
        try {
            final String nmsIfcConfFile = PatchFileConstants.NMSINTERFACES_CONF;
            rootElement = ConfFileChanges.getInstance().getRootElement(new File(nmsIfcConfFile));
            ServerStatusChecker.serverRole = "";
            final NodeList interfaceNodeList = rootElement.getElementsByTagName("INTERFACES");
            for (int i = 0; i < interfaceNodeList.getLength(); ++i) {
                final Node parentNode = interfaceNodeList.item(i);
                // The first non-empty serverRole attribute ends the search.
                if (parentNode.getNodeType() == Node.ELEMENT_NODE) {
                    final Element propertyElement = (Element)parentNode;
                    if (propertyElement.hasAttribute("serverRole") && !"".equals(propertyElement.getAttribute("serverRole"))) {
                        ServerStatusChecker.serverRole = propertyElement.getAttribute("serverRole");
                        return ServerStatusChecker.serverRole;
                    }
                    ServerStatusChecker.serverRole = "";
                }
            }
        }
        catch (Exception ex) {
            ServerStatusChecker.serverRole = "";
        }
        return ServerStatusChecker.serverRole;
    }
    
    private boolean canCheckAgain() {
        return ServerStatusChecker.currentCount < MAX_COUNT;
    }
}
