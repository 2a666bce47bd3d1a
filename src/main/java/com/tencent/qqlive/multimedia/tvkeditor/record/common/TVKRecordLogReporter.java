/*
 * Sends a recording error to the remote log through AuthWrapper.reportLog, but only when config
 * enables reporting and this call falls within the configured sample. The code "what.extra" is
 * matched against a comma-separated config list, and upload_log_in_sets decides whether that list
 * says which codes to report or which to skip. The error code, a text label and the encoder type
 * go into an ordered map, in that order.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.common;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;

import java.util.LinkedHashMap;

/**
 * 录制的错误日志上报
 */
public class TVKRecordLogReporter {
    private static final String TAG_NAME = "RecordErrLogReporter[TVKRecordLogReporter.java]";
    private static final String ERROR_CODE_KEY = "errcode";
    private static final String ERROR_INFO_KEY = "error";
    private static final String ENCODER_TYPE_KEY = "encoder";

    public static void logReport(int what, int extra, int encodeType) {
        if (!TVKMediaPlayerConfig.PlayerConfig.report_log_enable.getValue() || !ParseUtils.isInSample(
                TVKMediaPlayerConfig.PlayerConfig.report_log_sample.getValue())) {
            return;
        }
        // For example, what=300 and extra=2 give "300.2", which must equal a list entry exactly
        // apart from letter case.
        final String errCode = String.valueOf(what) + "." + String.valueOf(extra);
        final String encoderType = String.valueOf(encodeType);
        boolean isFind = false;
        String[] errArray = TVKMediaPlayerConfig.PlayerConfig.upload_log_errcode.getValue().split(",");
        for (String errItem : errArray) {
            if (errItem.equalsIgnoreCase(errCode)) {
                isFind = true;
                break;
            }
        }
        // When upload_log_in_sets is true, only listed codes are reported; when false, only codes
        // missing from the list are reported.
        if ((TVKMediaPlayerConfig.PlayerConfig.upload_log_in_sets.getValue() && isFind)
                || (!TVKMediaPlayerConfig.PlayerConfig.upload_log_in_sets.getValue() && !isFind)) {
            Logger.info(TAG_NAME, "report_log:" + String.valueOf(TVKMediaPlayerConfig.PlayerConfig.report_log.getValue()));
            String errorInfo = "RecordError:";
            // Any what other than 100, 200, 300 or 400 leaves the label as the bare "RecordError:"
            // prefix.
            switch (what) {
                case 100:
                    errorInfo += "LogicError";
                    break;
                case 200:
                    errorInfo += "DeviceError";
                    break;
                case 300:
                    errorInfo += "EncodeError";
                    break;
                case 400:
                    errorInfo += "ProcessError";
                    break;
                default:
                    break;
            }
            LinkedHashMap<String, String> mapInfo = new LinkedHashMap<>();
            mapInfo.put(ERROR_CODE_KEY, errCode);
            mapInfo.put(ERROR_INFO_KEY, errorInfo);
            mapInfo.put(ENCODER_TYPE_KEY, encoderType);
            Logger.info(TAG_NAME, "report_log: error :" + errCode + " ,  encoder : " + encoderType);
            // An exception from reportLog is logged and swallowed, so a reporting failure never
            // reaches the caller.
            try {
                AuthWrapper.reportLog(mapInfo);
            } catch (Exception e) {
                Logger.info(TAG_NAME, "LogReport exception : " + e.getMessage());
            }
        }
    }
}
