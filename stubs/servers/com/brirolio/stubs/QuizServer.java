package com.brirolio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the quiz server that a game's LOCAL web display looks for on the wifi network
 * (Display.displaywv, Game.getConnectedDevices, the rspro:photo# upload). It works from a folder.
 * Port 3000 (page): the quiz pages, files of the folder; "/" is index.html, or when the folder has
 * none a page listing the folder's files (the photos received).
 * Port 8080 (save): POST /save?name=photoN.jpg, whose body is the photo in base64 (the app sends
 * Base64.NO_WRAP text), decodes it and stores it as <folder>/<name>; answers "OK".
 * StubServers.quiz opens both ports on 127.0.0.1, the wifi address the run gives the app.
 */
public class QuizServer
{
    private final File folder;

    public QuizServer(File folder)
    {
        this.folder = folder;
    }

    void page(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/") || new File(folder, "index.html").isFile())
        {
            StubServers.sendfile(exchange, StubServers.file(folder, path.equals("/") ? "index.html" : path));
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Quiz</h1><ul>");
        String[] names = folder.list();
        if (names != null)
            for (String name : names)
                html.append("<li><a href=\"").append(name).append("\">").append(name).append("</a></li>");
        html.append("</ul></body></html>");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        StubServers.answer(exchange, 200, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    void save(HttpExchange exchange) throws IOException
    {
        String name = StubServers.query(exchange.getRequestURI().getRawQuery()).get("name");
        if (!exchange.getRequestURI().getPath().equals("/save") || !exchange.getRequestMethod().equals("POST")
                || name == null || name.isEmpty() || name.contains("/"))
        {
            StubServers.answer(exchange, 404, null);
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody())
        {
            body = in.readAllBytes();
        }
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), Base64.getMimeDecoder().decode(body));
        StubServers.answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }
}
