package com.OBDELIN.android.PBGM;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the download server http://downloads.example/ (index, meter resource info, profile
 * library, helper file and document zips). Serves the files of a folder (stubs/downloads) over
 * plain HTTP on 127.0.0.1:80; runs point the host name here with -Djdk.net.hosts.file=stubs/hosts.
 * A request for X.zip where only the folder X exists gets that folder zipped.
 */
public class DownloadServer implements HttpHandler {
    private final File root;
    private HttpServer server;

    public DownloadServer(File root) {
        this.root = root;
    }

    public DownloadServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        File dir = new File(root, path.replaceAll("\\.zip$", ""));
        byte[] body = null;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else if (path.endsWith(".zip") && dir.isDirectory()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (File f : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
            zip.close();
            body = bytes.toByteArray();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
