/*
 * Stand-in for Facebook's Graph servers, which can't be had here: an HTTP server on 127.0.0.1
 * that holds app requests by id, answers a GET of one with its JSON, a DELETE by removing it, and
 * either with a Graph error when it holds no such id. A JVM-wide URL handler sends the SDK's https
 * requests here. The JDK fails a GET once chunked streaming is set, so the handler's connection
 * leaves that mode out; it changes nothing in what is sent.
 */
package com.daltevex.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer
{
    // The URL handler can be set once per JVM, so the port it needs is kept outside any class.
    private static final String PORT_PROPERTY = "graphserver.port";

    private final HttpServer m_pServer;
    private final Map<String, String> m_pRequests = new ConcurrentHashMap<>();
    /** "METHOD id" of each call, in order. */
    public final List<String> m_pCalls = new CopyOnWriteArrayList<>();

    public GraphServer() throws IOException
    {
        m_pServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_pServer.createContext("/", this::answer);
        m_pServer.start();

        if (System.getProperty(PORT_PROPERTY) == null)
        {
            URL.setURLStreamHandlerFactory(szProtocol -> "https".equals(szProtocol) ? new GraphHandler() : null);
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(m_pServer.getAddress().getPort()));
    }

    public void putRequest(String szId, String szData) throws JSONException
    {
        m_pRequests.put(szId, new JSONObject().put("id", szId).put("data", szData).toString());
    }

    public void stop()
    {
        m_pServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String szId = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "");
        String szMethod = exchange.getRequestMethod();
        m_pCalls.add(szMethod + " " + szId);

        String szBody = null;
        if ("GET".equals(szMethod))
        {
            szBody = m_pRequests.get(szId);
        }
        else if ("DELETE".equals(szMethod) && m_pRequests.remove(szId) != null)
        {
            szBody = "true";
        }

        int iCode = 200;
        if (szBody == null)
        {
            iCode = 404;
            szBody = "{\"error\":{\"message\":\"Unsupported request: " + szId + "\",\"type\":\"GraphMethodException\",\"code\":100}}";
        }
        byte[] body = szBody.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(iCode, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static class GraphHandler extends URLStreamHandler
    {
        @Override
        protected URLConnection openConnection(URL url)
        {
            return new GraphConnection(url);
        }
    }

    /** Opens a plain connection to the stand-in with the method, headers and output asked for. */
    private static class GraphConnection extends HttpURLConnection
    {
        private HttpURLConnection m_pConnection = null;

        GraphConnection(URL url)
        {
            super(url);
        }

        @Override
        public void connect() throws IOException
        {
            if (m_pConnection == null)
            {
                HttpURLConnection pConnection = (HttpURLConnection) new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT_PROPERTY)), url.getFile()).openConnection();
                pConnection.setRequestMethod(method);
                pConnection.setDoOutput(doOutput);
                getRequestProperties().forEach((szKey, values) -> pConnection.setRequestProperty(szKey, values.get(0)));
                m_pConnection = pConnection;
                connected = true;
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException
        {
            connect();
            return m_pConnection.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            connect();
            return m_pConnection.getInputStream();
        }

        @Override
        public InputStream getErrorStream()
        {
            return m_pConnection == null ? null : m_pConnection.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException
        {
            connect();
            return m_pConnection.getResponseCode();
        }

        @Override
        public void disconnect()
        {
            if (m_pConnection != null)
            {
                m_pConnection.disconnect();
            }
        }

        @Override
        public boolean usingProxy()
        {
            return false;
        }
    }
}
