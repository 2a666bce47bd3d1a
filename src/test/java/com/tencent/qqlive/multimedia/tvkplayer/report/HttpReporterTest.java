/*
 * Sends CGI timing and failure reports through HttpReporter after SdkFixture.initSdk, then reads
 * them back from ReportSinkEndpoint under boss_cgi_duration and boss_cgi_exception, each report a
 * map of field names to strings. The sink is cleared first so the indexes checked count only these
 * reports. Later checks count on earlier ones: the long URL is the second duration report, and the
 * unreachable host leaves the count at two.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import static org.junit.Assert.assertEquals;

import com.tencent.odk.player.StatConfig;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.HttpResponse;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;
import localserver.ReportSinkEndpoint;
import testsupport.SdkFixture;

/** The CGI duration and exception reports. */
@RunWith(RobolectricTestRunner.class)
public class HttpReporterTest {
    /**
     * A loopback URL used only as the reported value; nothing requests it.
     */
    private static final String URL = "http://127.0.0.1/getvinfo?vid=v1";

    @Test
    public void cgiTimingsAndFailuresAreReported() throws Exception {
        LocalServer server = SdkFixture.initSdk();
        ReportSinkEndpoint.clear();

        HttpReporter.reportDuration(RuntimeEnvironment.getApplication(), 10014, URL, 30, 120, 1, 200);
        // The arguments map in order to module_id, conn_time, req_duration and retry_times; guid
        // and play_ver come from the SDK the fixture set up.
        Map<String, String> duration = ReportSinkEndpoint.reports("boss_cgi_duration").get(0);
        assertEquals("10014", duration.get("module_id"));
        assertEquals("30", duration.get("conn_time"));
        assertEquals("120", duration.get("req_duration"));
        assertEquals("1", duration.get("retry_times"));
        assertEquals(URL, duration.get("req_url"));
        assertEquals("test-guid", duration.get("guid"));
        assertEquals("7.5.000.1093", duration.get("play_ver"));

        // The code tells the kind of failure: the cause's kind, or the status the server answered.
        HttpReporter.reportException(10013, URL, new SocketTimeoutException("slow"), true, 2);
        // A VolleyError built from a 404 response reports the status as its code and, having no
        // message, the fixed text with two spaces before msg.
        HttpReporter.reportVolleyError(10013, URL, new VolleyError(new HttpResponse(404, Collections.<String, String>emptyMap(), new byte[0])), "ck", 1);
        HttpReporter.reportVolleyError(10013, URL, new VolleyError(new UnknownHostException("cgi")), "ck", 1);
        // A null error sends nothing, which is why four calls give three reports.
        HttpReporter.reportVolleyError(10013, URL, null, "ck", 1);
        List<Map<String, String>> failures = ReportSinkEndpoint.reports("boss_cgi_exception");
        assertEquals(3, failures.size());
        assertEquals("1001", failures.get(0).get("err_code"));
        // For a plain exception the description is its toString, class name then message.
        assertEquals("java.net.SocketTimeoutException: slow", failures.get(0).get("exception_desc"));
        assertEquals("2", failures.get(0).get("retry_times"));
        assertEquals("404", failures.get(1).get("err_code"));
        assertEquals("android exception  msg is null", failures.get(1).get("exception_desc"));
        assertEquals("ck", failures.get(1).get("ckey"));
        assertEquals("1002", failures.get(2).get("err_code"));

        // A URL past 1002 characters is cut to 1000; a report host that cannot be reached never
        // troubles the request.
        StringBuilder longUrl = new StringBuilder(URL);
        // Appending until the length passes 1002 gives a URL over the limit.
        while (longUrl.length() <= 1002) {
            longUrl.append("&k=v");
        }
        HttpReporter.reportDuration(null, 10014, longUrl.toString(), 0, 0, 1, 200);
        // The second duration report holds the URL cut to 1000; the null context is accepted.
        assertEquals(1000, ReportSinkEndpoint.reports("boss_cgi_duration").get(1).get("req_url").length());
        StatConfig.setBossReportHost("http://127.0.0.1:1/btrace");
        // Port 1 on loopback refuses the connection; the call returns without throwing and adds
        // nothing to the sink, and the host is then set back so later reports arrive.
        HttpReporter.reportDuration(null, 10014, URL, 0, 0, 1, 200);
        StatConfig.setBossReportHost(server.url("/btrace"));
        assertEquals(2, ReportSinkEndpoint.reports("boss_cgi_duration").size());
    }
}
