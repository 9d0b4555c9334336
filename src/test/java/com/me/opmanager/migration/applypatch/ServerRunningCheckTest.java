/*
 * Checks ApplyPatchUtil.isServerRunning against the web-server port that TestHome wrote into
 * Ports.properties. A log handler, added once, collects every message from the tool's logger into
 * a static list that is cleared before each test. The tests that expect a running server start an
 * HttpServer on that exact port and look for the showErrorMessage log line naming it.
 */
package com.me.opmanager.migration.applypatch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The check the start rests on, with no window built, so the message it would show is only
 * logged: a server on the web-server port of the test home, or none.
 */
class ServerRunningCheckTest
{
    /**
     * Static because the handler added in the setup outlives each test instance.
     */
    private static final List<String> messages = new ArrayList<String>();

    @BeforeAll
    static void createHome() throws Exception {
        TestHome.create();
        PatchLogger.getInstance().getLoggerInstance().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @BeforeEach
    void clearMessages() {
        messages.clear();
    }

    @Test
    void notRunningWhenNothingListensOnThePort() {
        // TestHome chose a port that was free when the home was made, and no test leaves a server
        // on it.
        assertFalse(ApplyPatchUtil.getInstance().isServerRunning());
    }

    @Test
    void runningWhenTheStatusServletAnswersWithTheMarker() throws Exception {
        HttpServer server = startServer();
        server.createContext("/", exchange -> {
            // The body carries the marker on a line of its own.
            byte[] body = "status\nOpManagerServerRunning\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            assertTrue(ApplyPatchUtil.getInstance().isServerRunning());
            assertTrue(shown("Server is already running in WebServer port " + TestHome.webServerPort));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void runningWhenAnotherProcessHoldsThePort() throws Exception {
        // answers 404 to every path, so the status check fails and the port check decides
        HttpServer server = startServer();
        try {
            assertTrue(ApplyPatchUtil.getInstance().isServerRunning());
            assertTrue(shown("WebServer Port -  " + TestHome.webServerPort + " is occupied"));
        } finally {
            server.stop(0);
        }
    }

    private static HttpServer startServer() throws Exception {
        // Binds the exact configured port rather than a free one, since the check looks only
        // there.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", TestHome.webServerPort), 0);
        server.start();
        return server;
    }

    /**
     * Matches only lines logged by showErrorMessage, so other log output that names the port does
     * not count.
     */
    private static boolean shown(String text) {
        for (String message : messages) {
            if (message.startsWith("showErrorMessage - ") && message.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
