/*
 * Supplies the two SMTP endpoints the mail tests talk to: a GreenMail server that stores what it
 * receives, and a Responder thread that records every line the client sends. Both listen on
 * loopback ports chosen by the system. server() wraps such a port in an SMTPServer for
 * SMTPMail.send.
 */
package com.fenmeto.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * GreenMail as the SMTP server on a loopback port, and a scripted loopback SMTP responder that
 * records the client's commands and answers 550 to recipients containing "reject".
 */
public class MailTestSupport {

    static GreenMail startGreenMail() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; this probe socket is closed before
        // GreenMail binds the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        return greenMail;
    }

    static SMTPServer server(int port) throws Exception {
        SMTPServer server = new SMTPServer("127.0.0.1");
        server.setPort(port);
        return server;
    }

    static class Responder extends Thread {
        /**
         * Bound at construction, so the port is known before the thread starts, and callers read
         * it from socket.getLocalPort().
         */
        final ServerSocket socket = new ServerSocket(0);
        /**
         * Synchronized because the responder thread appends lines while the test thread may read
         * the list.
         */
        final List<String> commands = Collections.synchronizedList(new LinkedList<String>());

        Responder() throws Exception {
            // Daemon, so a responder whose socket is never closed does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        /**
         * Any exception, including the one accept throws once a test closes the socket, ends the
         * thread silently.
         */
        public void run() {
            try {
                while (true) {
                    // Serves one client at a time; each connection gets the 220 greeting first,
                    // because SMTP clients wait for it before sending EHLO.
                    try (Socket client = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                        OutputStream out = client.getOutputStream();
                        reply(out, "220 responder");
                        String line;
                        while ((line = in.readLine()) != null) {
                            commands.add(line);
                            // Upper-casing the first four characters gives the verb, so lowercase
                            // commands match too; lines shorter than four characters are compared
                            // whole.
                            String verb = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line;
                            if (verb.equals("RCPT") && line.contains("reject")) {
                                reply(out, "550 no such user");
                            } else if (verb.equals("DATA")) {
                                reply(out, "354 go on");
                                // Message lines up to the lone dot terminator are recorded as
                                // well, which is how tests see the headers that were sent; lines
                                // are stored exactly as received.
                                while ((line = in.readLine()) != null && !line.equals(".")) {
                                    commands.add(line);
                                }
                                reply(out, "250 queued");
                            } else if (verb.equals("QUIT")) {
                                reply(out, "221 bye");
                                break;
                            } else {
                                reply(out, "250 ok");
                            }
                        }
                    }
                }
            } catch (Exception closed) {
            }
        }

        private static void reply(OutputStream out, String line) throws Exception {
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
