package com.brirolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the parcours catalogue https://www.maplib.example (Parcours.checkcodeuser,
 * Parcours.checkall, Parcours.loadcode). It works from a folder:
 *   catalogue.json   [{"Code":..,"Prop":..,"Name":..,"Desc":..,"Desclong":..,"Date":"yyyy-MM-dd"}, ...]
 *   <Name>.zip       the parcours, and <Name>.zipx when it has extra files
 * GET /code.php?code=X answers the entries whose Code is X (an empty array for an unknown code),
 * each with "Lien" = https://www.maplib.example/<Name>.zip and "Size" = that zip's length in bytes
 * (0 when the folder has no such zip). GET /<Name>.zip and /<Name>.zipx (Lien and Lien+"x")
 * send the files. The folder is read at each request.
 */
public class CatalogueServer implements HttpHandler
{
    private final File folder;

    public CatalogueServer(File folder)
    {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/code.php"))
        {
            String code = StubServers.query(exchange.getRequestURI().getRawQuery()).get("code");
            StubServers.answer(exchange, 200, lookup(code).toString().getBytes(StandardCharsets.UTF_8));
        }
        else if (path.endsWith(".zip") || path.endsWith(".zipx"))
            StubServers.sendfile(exchange, StubServers.file(folder, path));
        else
            StubServers.answer(exchange, 404, null);
    }

    private JSONArray lookup(String code) throws IOException
    {
        JSONArray answer = new JSONArray();
        try
        {
            String text = new String(Files.readAllBytes(new File(folder, "catalogue.json").toPath()), StandardCharsets.UTF_8);
            JSONArray entries = new JSONArray(text);
            for (int i = 0; i < entries.length(); i++)
            {
                JSONObject entry = entries.getJSONObject(i);
                if (!entry.getString("Code").equals(code)) continue;
                String name = entry.getString("Name");
                File zip = new File(folder, name + ".zip");
                JSONObject parcours = new JSONObject(entry.toString());
                parcours.put("Lien", "https://www.maplib.example/" + name + ".zip");
                parcours.put("Size", zip.isFile() ? (int) zip.length() : 0);
                answer.put(parcours);
            }
        }
        catch (JSONException e)
        {
            throw new IOException("catalogue.json: " + e.getMessage());
        }
        return answer;
    }
}
