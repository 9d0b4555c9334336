package com.me.opmanager.migration.applypatch;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A test product home: a copy of stubs/home with a free web-server port in Ports.properties.
 * create() must run before the tool's classes are first used, since they read the home from
 * user.dir when they load.
 */
final class TestHome
{
    static int webServerPort;

    static File create() throws Exception {
        File home = Files.createTempDirectory("producthome").toFile();
        FileUtils.copyDirectory(new File("stubs/home"), home);
        webServerPort = freePort();
        FileUtils.writeStringToFile(new File(home, "conf/OpManager/Ports.properties"),
                "WEBSERVER_PORT=" + webServerPort + "\nSERVER_HOST=localhost\n", "UTF-8");
        System.setProperty("user.dir", home.getPath());
        // as the constructor does first, so that showErrorMessage can log while no window is built
        ApplyConsolidatedPatch.logger = PatchLogger.getInstance().getLoggerInstance();
        return home;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
