/*
 * Fetches a JSON document over HTTP GET with a bearer token and client-description headers, then
 * saves the response text to a file. main takes the URI, token and output path from its first
 * three arguments and writes whatever GetObligations returns as UTF-8. The headers come from
 * helpers that read OS properties, the default screen size and the JVM default zone's current
 * offset. Request failures become the returned text and so land in the file, while other failures
 * are only printed.
 */
package com.talrelix;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Main {
    /**
     * @param args The main args
     */
    public static void main(String[] args) {
        try {

            // Fewer than three arguments throws ArrayIndexOutOfBoundsException, which the catch
            // below turns into a printed message.
            String uriString  = args[0];
            String accessToken  = args[1];
            String outputFile  = args[2];

            String content = GetObligations(uriString, accessToken);

            // CREATE with TRUNCATE_EXISTING replaces any earlier contents instead of appending.
            Files.write(
                Paths.get(outputFile),
                content.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
            );
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * @param uriString The URI string
     * @param accessToken The access token
     * @return The response string
     */
    private static String GetObligations(String uriString, String accessToken) {
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder()
            .url(uriString)
            .get()
            .addHeader("Accept", "application/vnd.hmrc.1.0+json")
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer " + accessToken)
            .addHeader("cache-control", "no-cache")        
            .addHeader("Gov-Client-Connection-Method", "DESKTOP_APP_DIRECT")
            .addHeader("Gov-Client-Device-ID", "")
            .addHeader("Gov-Client-User-IDs", "os=user123")
            .addHeader("Gov-Client-Timezone", GetClientTimeZone())
            .addHeader("Gov-Client-Screens", GetClientScreen())
            .addHeader("Gov-Client-User-Agent", GetClientUserAgent())
            .addHeader("Gov-Vendor-Version", "focus-advanced-publishing-software=8.13");

            if (uriString.indexOf("test-api") > 0) {
                builder = builder.addHeader("Gov-Test-Scenario", "MONTHLY_THREE_MET");
            }

            Request request = builder.build();

        // try-with-resources closes the response; an exception's message is returned in place of
        // the body, so it ends up written to the output file.
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            return (body != null) ? body : "NULL BODY";
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * @return The client user agent
     */
    private static String GetClientUserAgent() {
        String OS = System.getProperty("os.name");
        // For example "Windows 10" is cut to "Windows", while "Linux" has no space and is kept
        // whole, giving values like "Windows/10.0".
        int spaceIndex = OS.indexOf(" ");
        if (spaceIndex > 0) {
            OS = OS.substring(0, spaceIndex);
        }

        String ver = System.getProperty("os.version");
        return String.format("%s/%s", OS, ver);
    }

    /**
     * @return The client screen
     */
    private static String GetClientScreen() {

        // This runs while the headers are built, outside the request's try, so a headless
        // environment's exception goes straight to main's catch.
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // For example a 1920 by 1080 screen gives "width=1920&height=1080".
        return String.format("width=%s&height=%s", screenSize.width, screenSize.height);
    }

    /**
     * @return The client time zone
     */
    private static String GetClientTimeZone() {

        Map<String, String> sortedMap = new LinkedHashMap<String, String>();

        List<String> zoneList = new ArrayList<String>(ZoneId.getAvailableZoneIds());
        // Adding the default zone ID guarantees it is among the map's keys even if it is not a
        // region ID from the available set.
        zoneList.add(ZoneId.systemDefault().getId());
        Map<String, String> allZoneIds = getAllZoneIds(zoneList);

        allZoneIds.entrySet()
                .stream()
                .sorted(Map.Entry.<String, String>comparingByValue().reversed())
                .forEachOrdered(e -> sortedMap.put(e.getKey(), e.getValue()));

        // A one-element array lets the lambda assign the result; it stays null if no key matches.
        final String[] result = new String[1];

        sortedMap.forEach((k, v) -> {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            // Only the entry whose key equals the JVM default zone ID sets the result; that ID is
            // added to the list, so an offset-style zone matches too.
            if (k.equals(tz.toZoneId().toString()))
                result[0]=String.format("UTC%s", v);
        });

        return result[0];
    }

    /*
     * Lookup of all time zones and offsets
     *
     * @return The time zone list
     */
    private static Map<String, String> getAllZoneIds(List<String> zoneList) {

        Map<String, String> result = new HashMap<>();
        // A single local time is used for every zone, so each offset reflects daylight saving in
        // force now.
        LocalDateTime dt = LocalDateTime.now();

        for (String zoneId : zoneList) {
            ZoneId zone = ZoneId.of( zoneId );
            ZonedDateTime zdt = dt.atZone(zone);
            ZoneOffset zos = zdt.getOffset();

            // UTC's offset ID is "Z", which becomes "+00:00", so a UTC default zone yields
            // "UTC+00:00".
            String offset = zos.getId().replaceAll("Z", "+00:00");
            result.put(zone.toString( ), offset);
        }

        return result;
    }
}
