/*
 * Replacement for the weather backend that WeatherBackgroundReceiver fetches, which can't be had
 * here. It runs with `java stubs/weather-server/WeatherServer.java PORT READINGS.csv` (port 0 takes
 * any free one), listens on 127.0.0.1 and answers GET /api/weather.php with JSON worked out from the
 * hourly readings in the CSV file (hour, temperature °C, relative humidity %, precipitation mm, rain
 * probability %, condition), read anew on every request:
 *   current  {temp, heatIndex, precipitation, condition} for the present local hour;
 *   advisory {todayHeatMax, isRainImminent, maxUpcomingRainProb}: the day's highest heat index, rain
 *            next hour (at least 1 mm or at least 80 %), and the highest rain probability over the
 *            next three hours.
 * A file that can't be read or parsed gives HTTP 500.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    record Reading(double temp, double humidity, double precipitation, double rainProb, String condition) {}

    public static void main(String[] args) throws IOException {
        Path readings = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/weather.php", exchange -> answer(exchange, readings));
        server.start();
        System.out.println("Weather backend on http://127.0.0.1:" + server.getAddress().getPort() + "/api/weather.php");
    }

    private static void answer(HttpExchange exchange, Path readings) throws IOException {
        int code = 200;
        String body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            code = 405;
            body = "{\"error\":\"GET only\"}";
        } else {
            try {
                body = weatherJson(read(readings), LocalTime.now().getHour());
            } catch (Exception e) {
                code = 500;
                body = "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Lines of "hour,temp,humidity,precipitation,rainProb,condition"; a header line and blank lines are skipped. */
    static Map<Integer, Reading> read(Path file) throws IOException {
        Map<Integer, Reading> byHour = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split(",", 6);
            if (line.isBlank() || !Character.isDigit(line.trim().charAt(0))) continue;
            byHour.put(Integer.parseInt(f[0].trim()), new Reading(Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim()),
                    Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()), f[5].trim()));
        }
        return byHour;
    }

    static String weatherJson(Map<Integer, Reading> byHour, int hour) {
        Reading now = byHour.get(hour);
        if (now == null) throw new IllegalStateException("No reading for hour " + hour);
        double heatMax = Double.NEGATIVE_INFINITY;
        for (Reading r : byHour.values()) heatMax = Math.max(heatMax, heatIndex(r.temp(), r.humidity()));
        Reading next = byHour.get((hour + 1) % 24);
        boolean imminent = next != null && (next.precipitation() >= 1 || next.rainProb() >= 80);
        double upcoming = 0;
        for (int i = 1; i <= 3; i++) {
            Reading r = byHour.get((hour + i) % 24);
            if (r != null) upcoming = Math.max(upcoming, r.rainProb());
        }
        return String.format(Locale.US, "{\"current\":{\"temp\":%.1f,\"heatIndex\":%.1f,\"precipitation\":%.1f,\"condition\":\"%s\"},"
                        + "\"advisory\":{\"todayHeatMax\":%.1f,\"isRainImminent\":%b,\"maxUpcomingRainProb\":%d}}",
                now.temp(), heatIndex(now.temp(), now.humidity()), now.precipitation(), now.condition().replace("\"", "'"),
                heatMax, imminent, Math.round(upcoming));
    }

    /** The US National Weather Service heat index (Rothfusz regression with its adjustments), in °C. */
    static double heatIndex(double celsius, double rh) {
        double t = celsius * 9 / 5 + 32;
        double hi = 0.5 * (t + 61.0 + (t - 68.0) * 1.2 + rh * 0.094);
        if ((hi + t) / 2 >= 80) {
            hi = -42.379 + 2.04901523 * t + 10.14333127 * rh - 0.22475541 * t * rh - 0.00683783 * t * t
                    - 0.05481717 * rh * rh + 0.00122874 * t * t * rh + 0.00085282 * t * rh * rh - 0.00000199 * t * t * rh * rh;
            if (rh < 13 && t >= 80 && t <= 112) {
                hi -= (13 - rh) / 4 * Math.sqrt((17 - Math.abs(t - 95)) / 17);
            } else if (rh > 85 && t >= 80 && t <= 87) {
                hi += (rh - 85) / 10 * ((87 - t) / 5);
            }
        }
        return (hi - 32) * 5 / 9;
    }
}
