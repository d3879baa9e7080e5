// Stand-in for the online exchange-rate quote service that ExchangeUpdateThread calls: a small HTTP
// server (JDK com.sun.net.httpserver) that answers GET /quotes.csv?s=USDEUR=X+USDJPY=X with one line
// "USDEUR=X",0.92 per symbol found in a rates table file (lines CODE,RATE per 1 USD); an unknown
// symbol gets no line.
package com.t2.t2expense.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ExchangeRateServer {

    public static final int PORT = 8765;

    /** Serves the rates in the given file on the port; stop() the returned server to end it. */
    public static HttpServer start(int port, File rates) throws IOException {
        final Map<String, String> table = new HashMap<String, String>();
        for (String line : Files.readAllLines(rates.toPath())) {
            String[] field = line.trim().split(",");
            if (field.length == 2) {
                table.put(field[0].trim(), field[1].trim());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/quotes.csv", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder body = new StringBuilder();
                String query = exchange.getRequestURI().getRawQuery();
                // The symbols arrive joined by a raw '+': s=USDEUR=X+USDJPY=X
                for (String symbol : query.substring(query.indexOf("s=") + 2).split("\\+")) {
                    String rate = symbol.length() == 8 ? table.get(symbol.substring(3, 6)) : null;
                    if (rate != null) {
                        body.append('"').append(symbol).append("\",").append(rate).append('\n');
                    }
                }
                byte[] bytes = body.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /** java -cp target/classes com.t2.t2expense.stub.ExchangeRateServer [stubs/rates.csv] */
    public static void main(String[] args) throws IOException {
        File rates = new File(args.length > 0 ? args[0] : "stubs/rates.csv");
        start(PORT, rates);
        System.out.println("Exchange rates from " + rates + " on http://localhost:" + PORT + "/quotes.csv");
    }
}
