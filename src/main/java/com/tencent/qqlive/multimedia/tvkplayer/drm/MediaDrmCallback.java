/*
 * Carries the DRM request callbacks over HTTP and HTTPS. Provisioning data is decoded as
 * "<url>#<payload>" text, and the payload is posted to that URL. A key request opens a fresh
 * MediaDrm for the UUID and repeatedly reads its provisioning request as "<status>#<rest>". Status
 * 0 stops the loop, status 1 throws with a parsed error code, and any other status posts the rest
 * and feeds the reply back with provideProvisionResponse. Private helpers follow redirects, send
 * HTTPS posts and convert between bytes and hex text.
 */
package com.tencent.qqlive.multimedia.tvkplayer.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.support.annotation.Nullable;

import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.HttpResponse;
import com.tencent.qqlive.multimedia.tvkcommon.utils.HttpUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmRequest;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmRequestCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * A DRM callback whose key and provisioning requests are executed via HTTP.
 */
@TargetApi(18)
public final class MediaDrmCallback implements DrmRequestCallback {

    private static final Map<String, String> defaultHeaders;

    static {
        defaultHeaders = new HashMap<>();
        defaultHeaders.put("Content-Type", "text/xml");
        defaultHeaders.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
    }

    private final String serverUrl;
    private final Map<String, String> requestHeaders;

    /**
     * @param serverUrl               The default license server URL.
     */
    public MediaDrmCallback(String serverUrl) {
        this.serverUrl = serverUrl;
        requestHeaders = new HashMap<>();
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, DrmRequest.ProvisionRequest request) throws Exception
    {
        Logger.debug("[CHDM]MediaDrmCallback","in executeProvisionRequest...");
        // Returned unchanged when the request text is exactly "##".
        byte[] res = {0};

        byte[] data = request.getData();
        long fileLength = data.length;
        // bytesToString drops the final byte, so a request "u#p" plus one trailing byte becomes
        // "u#p".
        String res_res = bytesToString(data,fileLength);

        if (!res_res.equals("##")) {
            // Only the first two fields are used, so for "u#p#q" the URL is "u" and the payload is
            // "p".
            String[] arr = res_res.split("#");
            String url = arr[0];
            // The hex round trip yields the same bytes as arr[1].getBytes(); e.g. "AB" gives 0x41
            // 0x42, then "4142", then 0x41 0x42.
            byte[] send = hexToBytes(bytesToHex(arr[1].getBytes(),true));
            Logger.debug("[CHDM]MediaDrmCallback","url="+url);

            HashMap<String, String> reqPost = new HashMap<String, String>();
            res =  postRequest(url,send,reqPost);
        }
        return res;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, DrmRequest.KeyRequest request, @Nullable String mediaDrmHandler)  throws Exception
    {
        Logger.debug("[CHDM]MediaDrmCallback","in executeKeyRequest...");

        byte[] res = {};

        // The MediaDrm is created here and released in the finally block, whether the loop breaks
        // or throws.
        MediaDrm mediaDrm = new MediaDrm(uuid);
        byte[] data ;
        byte[] send = new byte[1];

        byte flag = 0;
        send[0] = flag;
        try {
            do {
                // The provision request carries "<status>#<payload>".
                byte[] nonce = mediaDrm.getProvisionRequest().getData();
                String str = new String(nonce);

                int location = str.indexOf("#");
                // A '#' at index 0 counts as missing and ends with error -100. A non-numeric
                // status makes Integer.valueOf throw NumberFormatException.
                if(location > 0)
                {
                    int status = Integer.valueOf(str.substring(0, location));
                    if(status == 0)
                    {
                        Logger.debug("[CHDM]MediaDrmCallback","in executeKeyRequest OK");
                        break;
                    }
                    else if (status == 1)
                    {
                        // The text after '#' is the error code, and -200 is used when it does not
                        // parse.
                        int errcode = ParseUtils.parseInt(str.substring(location + 1), -200);
                        Logger.error("[CHDM]MediaDrmCallback","in executeKeyRequest error:" + errcode);
                        throw new KeyRequestException(errcode);
                    }
                    else
                    {
                        data = str.substring(location + 1).getBytes();
                        Logger.debug("[CHDM]MediaDrmCallback","in provideProvisionResponse OK");
                        // After each response the loop asks again, until the provisioning request
                        // reports status 0 or 1.
                        mediaDrm.provideProvisionResponse(postDataToServer(data));
                    }
                }
                else
                {
                    Logger.error("[CHDM]MediaDrmCallback","executeKeyRequest: # not exist.");
                    throw new KeyRequestException(-100);
                }

            }while(true);
        } finally {
            mediaDrm.release();
        }

        Logger.debug("[CHDM]MediaDrmCallback","in executeKeyRequest, ret:" + res.length);
        // res stays zero-length, so the work of this method is the responses given to the
        // MediaDrm.
        return res;
    }

    private static String getLocationHeader(HttpResponse response) {
        Map<String, String> headers = response.headers;
        // Returns null when the response has no header map, which ends the redirect loop in
        // postRequest.
        return (headers != null) ? headers.get("Location") : null;
    }

    private byte[] postRequest(String defaultUrl, byte[] data, Map<String, String> reqProperties) throws IOException {

        Logger.info("[CHDM]MediaDrmCallback","onHttp, server url:"+defaultUrl);
        String url = defaultUrl;
        int redirectCount = 0;
        // The caller's map is modified, so the Content-Type entry stays in it after the call.
        reqProperties.put("Content-Type", "application/octet-stream");
        boolean isLast = true;
        do {
            HttpResponse response = HttpUtils.post(url, reqProperties,
                    null, data, 10 * 1000);
            if(response == null)
            {
                throw new IOException();
            }

            if (response.statusCode == 200)
            {
                // Success.
                return response.body;
            }
            else if ((response.statusCode == 307 || response.statusCode == 308) && redirectCount++ < 5)
            {
                isLast = true;
            }
            else
            {
                isLast = false;
            }

            if (isLast == true)
            {
                // A redirect without a Location header leaves url null, which ends the loop with
                // IOException.
                url = getLocationHeader(response);
            }
            else
            {
                url = null;
            }
        } while (url != null);
        throw new IOException();
    }


    /**
     * 以 POST 方式通过 HTTPS 发送数据
     * @param url 目标地址
     * @param data 请求体
     * @return 响应内容，失败时为空数组
     */
    public byte[] sendHttpsPost(String url, String data, String userid, String contentId,
                                    String licenseUrl)
    {
        // Any exception below is caught and printed, so failures return the empty array rather
        // than throwing. An error status that makes getInputStream throw also yields the empty
        // array.
        URL postUrl;
        HttpsURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder line;
        byte[] res = {};
        AcceptAllHostnameVerifier verifier = new AcceptAllHostnameVerifier();
        try
        {
            postUrl = new URL(url);
            connection = (HttpsURLConnection) postUrl.openConnection();
            connection.setSSLSocketFactory(new TlsSocketFactory(null));
            connection.setHostnameVerifier(verifier);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length",String.valueOf(data.length()));
            connection.setUseCaches(false);
            connection.getOutputStream().write(data.getBytes());
            connection.getOutputStream().flush();

            // ISO-8859-1 maps each byte to one char and back, so the raw response bytes survive
            // the reader and the final getBytes unchanged.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
            line = new StringBuilder("");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            char[] b = new char[2048];
            int count;
            if (bos != null) {
                while (true) {
                    count = reader.read(b);
                    if (count == -1) {
                        break;
                    }
                    bos.write(new String(b, 0, count).getBytes("ISO-8859-1"));
                }
                line = line.append(bos.toString("ISO-8859-1"));
                bos.close();
            }
            res = line.toString().getBytes("ISO-8859-1");
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // The reader is closed and the connection disconnected after both success and failure.
        if (reader != null)
        {
            try
            {
                reader.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (connection != null)
        {
            connection.disconnect();

        }
        return res;
    }

    private byte[] postDataToServer(byte[] request) throws IOException
    {
        // Returned when the request text is exactly "##".
        byte[] res = {0};

        String res_res = bytesToString(request,request.length);
        if (!res_res.equals("##")) {
            String[] arr = res_res.split("#");
            String url = arr[0];
            String data = arr[1];
            byte[] send = hexToBytes(bytesToHex(arr[1].getBytes(),true));

            // HTTPS posts the payload as text through sendHttpsPost, while HTTP posts its bytes
            // through postRequest with redirect handling.
            if(url.substring(0,5).toLowerCase().equals("https"))
            {
                Logger.info("[CHDM]MediaDrmCallback","postDataToToServer: https");
                res = sendHttpsPost(url, data, "", "", "");
            }
            else
            {
                Logger.info("[CHDM]MediaDrmCallback","postDataToToServer: http");
                HashMap<String, String> reqPost = new HashMap<String, String>();
                res =  postRequest(url,send,reqPost);
            }
        }
        return res;
    }

    private static String bytesToString(byte[] b,long len) {
        String stmp="";
        // Stops at len - 1, so the last byte is always skipped and a length of 0 or 1 gives "".
        // Each byte is cast to char with sign extension, so 0x80 becomes U+FF80.
        for(int n=0;n<len-1;n++)
        {
            stmp = stmp + (char)b[n];
        }
        return stmp;
    }

    private static byte[] hexToBytes(String hexString)
    {
        // Returns null for null or empty input, and with an odd length the last character is
        // ignored.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Upper-casing is needed because hexDigitValue only recognises upper-case digits; e.g.
        // "4a" becomes "4A", and (4 << 4) | 10 gives 0x4A.
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] arrayOfChar = hexString.toCharArray();
        byte[] arrayOfByte = new byte[length];
        for (int i = 0; ; i++) {
            if (i >= length) {
                return arrayOfByte;
            }

            int pos = i * 2;
            int high = hexDigitValue(arrayOfChar[pos]) << 4;
            arrayOfByte[i]= (byte) (hexDigitValue(arrayOfChar[(pos + 1)]) | high);
        }
    }

    private static String bytesToHex(byte[] bytes, boolean upperCase)
    {
        StringBuilder stmp = new StringBuilder();
        for (int n = 0; n < bytes.length; n++)
        {
            // Adding 256 forces three hex digits, and substring(1) keeps the last two with a
            // leading zero; e.g. 0x05 gives "105" and then "05", and -1 gives "1ff" and then "ff".
            stmp.append(Integer.toString((bytes[n] & 0xFF) + 256, 16).substring(1));
        }
        return upperCase ? stmp.toString().toUpperCase() : stmp.toString();
    }

    private static byte hexDigitValue(char paramChar)
    {
        // A character outside "0123456789ABCDEF" gives -1.
        return (byte)"0123456789ABCDEF".indexOf(paramChar);
    }

}
