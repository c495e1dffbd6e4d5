// Stand-in for the app's API server (http://api.example:1234/), which commands other machines and can't
// be had here: HTTP on 127.0.0.1:1234, its state in memory, loaded from stubs/api-data.json. The hosts
// file stubs/hosts points api.example at it.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer
{
    public static final String DATA_FILE = "stubs/api-data.json";

    /** The server's state: VersionMinimum, News, AppID, Users and the users' App. */
    public final JSONObject data;
    /** Every path received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> tokens = new HashMap<>();
    private final HttpServer http;

    private ApiServer(JSONObject data) throws Exception
    {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 1234), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start() throws Exception
    {
        return new ApiServer(new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
    }

    public void stop()
    {
        http.stop(0);
    }

    /** The app's value with that AppValueID. */
    public synchronized JSONObject value(int appValueID) throws Exception
    {
        JSONArray values = app().getJSONArray("Values");
        for (int i = 0; i < values.length(); ++i)
        {
            if (values.getJSONObject(i).getInt("AppValueID") == appValueID)
            {
                return values.getJSONObject(i);
            }
        }
        return null;
    }

    public JSONObject app() throws Exception
    {
        return data.getJSONObject("App");
    }

    private void handle(HttpExchange exchange)
    {
        String path = exchange.getRequestURI().getRawPath();
        received.add(path);
        try
        {
            JSONObject answer;
            synchronized (this)
            {
                answer = answer(path.substring(1).split("/", -1));
            }
            byte[] body = (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exchange.close();
        }
    }

    private JSONObject answer(String[] p) throws Exception
    {
        String call = p[0];
        switch (call)
        {
            case "AppVersionNews":
                return appID(p[1]) ? new JSONObject().put("VersionMinimum", data.getInt("VersionMinimum")).put("News", data.getString("News")) : null;
            case "UserLoginGoogle":
                String token = userID(p[1]) == 0 ? "" : UUID.randomUUID().toString();
                if (!token.isEmpty())
                {
                    tokens.put(p[1], token);
                }
                return new JSONObject().put("Token", token);
            case "UserLoginToken":
                return new JSONObject().put("UserID", p[2].equals(tokens.get(p[1])) ? userID(p[1]) : 0);
        }
        if (!signedIn(p[1], p[2]))
        {
            return null;
        }
        switch (call)
        {
            case "AppInit":
                return appID(p[3]) ? app() : null;
            case "ActionStart":
            case "ActionStop":
                return appID(p[3]) ? app().put("Status", call.equals("ActionStart")) : null;
            case "ActionSetValue":
                JSONObject value = value(Integer.parseInt(p[3]));
                return value == null ? null : value.put("Value", new String(Base64.getDecoder().decode(p[4].replace("-", "/")), StandardCharsets.UTF_8));
            case "PurchaseGoogle":
                boolean verified = false;
                JSONArray iaps = app().getJSONArray("AppIAP");
                for (int i = 0; i < iaps.length(); ++i)
                {
                    verified |= iaps.getJSONObject(i).getString("GoogleID").equals(p[4]);
                }
                return appID(p[3]) ? new JSONObject().put("Verified", verified) : null;
        }
        return null;
    }

    private boolean appID(String appID) throws Exception
    {
        return String.valueOf(data.getInt("AppID")).equals(appID);
    }

    private int userID(String email) throws Exception
    {
        JSONArray users = data.getJSONArray("Users");
        for (int i = 0; i < users.length(); ++i)
        {
            if (users.getJSONObject(i).getString("Email").equals(email))
            {
                return users.getJSONObject(i).getInt("UserID");
            }
        }
        return 0;
    }

    private boolean signedIn(String userID, String token) throws Exception
    {
        for (Map.Entry<String, String> entry : tokens.entrySet())
        {
            if (entry.getValue().equals(token) && String.valueOf(userID(entry.getKey())).equals(userID))
            {
                return true;
            }
        }
        return false;
    }
}
