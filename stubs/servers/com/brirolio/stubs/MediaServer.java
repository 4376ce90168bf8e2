package com.brirolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the media server https://media.example, where the remote pictures a point names
 * (Waypoint.hashttpname, Common.imagefromhttp) are found: GET /a/b.jpg sends <folder>/a/b.jpg,
 * 404 when the folder has no such file.
 */
public class MediaServer implements HttpHandler
{
    private final File folder;

    public MediaServer(File folder)
    {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        StubServers.sendfile(exchange, StubServers.file(folder, exchange.getRequestURI().getPath()));
    }
}
