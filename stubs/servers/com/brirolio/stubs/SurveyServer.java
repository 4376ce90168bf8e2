package com.brirolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the survey server https://www.survey.example (the game's extern actions, Action
 * ACT_EXTERN). It keeps, in memory, per prop and game, the list of variables sent:
 *   /surveyinsertkb.php?prop=&game=&var=&value=   (SEND)   adds the pair (var, value)
 *   /surveychange.php?prop=&game=&var=&value=     (AFFECT) the var's pairs give way to this one
 *   /surveydelete.php?prop=&game=                 (RESET)  empties the list
 *   /surveylist.php?prop=&game=                   (GETADD) [{"Var":..,"Value":..}, ...] in the order sent
 * The first three answer "OK". State lasts as long as the JVM.
 */
public class SurveyServer implements HttpHandler
{
    private final Map<String, List<String[]>> lists = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServers.query(exchange.getRequestURI().getRawQuery());
        List<String[]> list = lists.computeIfAbsent(q.get("prop") + "\n" + q.get("game"), k -> new ArrayList<>());
        String var = q.get("var");
        switch (path)
        {
            case "/surveyinsertkb.php":
                list.add(new String[]{var, q.get("value")});
                break;
            case "/surveychange.php":
                list.removeIf(pair -> pair[0].equals(var));
                list.add(new String[]{var, q.get("value")});
                break;
            case "/surveydelete.php":
                list.clear();
                break;
            case "/surveylist.php":
                JSONArray tab = new JSONArray();
                try
                {
                    for (String[] pair : list)
                        tab.put(new JSONObject().put("Var", pair[0]).put("Value", pair[1]));
                }
                catch (JSONException e)
                {
                    throw new IOException(e);
                }
                StubServers.answer(exchange, 200, tab.toString().getBytes(StandardCharsets.UTF_8));
                return;
            default:
                StubServers.answer(exchange, 404, null);
                return;
        }
        StubServers.answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }
}
