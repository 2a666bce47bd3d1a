/*
 * Groups the recorder's error codes so that each code's hundreds digit matches its model (101
 * under 100, 201 to 204 under 200, 301 to 313 under 300, 401 and 402 under 400), and maps any
 * value back to its constant's name by reflection for the logs.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.api;

import java.lang.reflect.Field;

/**
 * The recorder's error codes: a model (100 logic, 200 device, 300 encoder, 400 effects engine) and
 * a code within it, reported as "model.code" by TVKRecordLogReporter.
 */
public interface ITVKMediaRecordError {
    /**
     * The model constants are searched by error as well, so error(200) gives
     * "MEDIA_RECORD_MODEL_DEVICE_ERROR(200)".
     */
    int MEDIA_RECORD_MODEL_JAVA_LOGIC_ERROR = 100;
    int MEDIA_RECORD_MODEL_DEVICE_ERROR = 200;
    int MEDIA_RECORD_MODEL_ENCODER_ERROR = 300;
    int MEDIA_RECORD_MODEL_PROCESS_ERROR = 400;

    int MEDIA_RECORD_LOGIC_PARAMS_ERROR = 101;

    int MEDIA_RECORD_CAMERA_OPEN_ERROR = 201;
    int MEDIA_RECORD_CAMERA_SET_INIT_PARAM_ERROR = 202;
    int MEDIA_RECORD_CAMERA_GET_INIT_PARAM_ERROR = 203;
    int MEDIA_RECORD_CAMERA_START_PREVIEW_ERROR = 204;

    int MEDIA_RECORD_ENCODER_STATE_ERROR = 301;
    int MEDIA_RECORD_ENCODER_PARAMS_ERROR = 302;
    int MEDIA_RECORD_ENCODER_UNKNOWN_ERROR = 303;
    int MEDIA_RECORD_X264_INIT_FAILED_ERROR = 304;
    int MEDIA_RECORD_X264_PREPARE_FAILED_ERROR = 305;
    int MEDIA_RECORD_X264_START_FAILED_ERROR = 306;
    int MEDIA_RECORD_X264_INPUT_FAILED_ERROR = 307;
    int MEDIA_RECORD_X264_ENCODER_FAILED_ERROR = 308;
    int MEDIA_RECORD_X264_STOP_FAILED_ERROR = 309;
    int MEDIA_RECORD_MEDIACODEC_PREPARE_FAILED_ERROR = 310;
    int MEDIA_RECORD_MEDIACODEC_START_FAILED_ERROR = 311;
    int MEDIA_RECORD_MEDIACODEC_ENCODER_FAILED_ERROR = 312;
    int MEDIA_RECORD_MEDIACODEC_STOP_FAILED_ERROR = 313;

    int MEDIA_RECORD_PROCESS_NOT_AVAILABLE = 401;
    int MEDIA_RECORD_PROCESS_PREPARE_ERROR = 402;

    /** The code's name for the logs, e.g. "MEDIA_RECORD_CAMERA_OPEN_ERROR(201)". */
    static String error(int code) {
        // getFields yields the interface's public constants; the first whose value equals code
        // wins, and because every value declared here differs, each code has only one name.
        for (Field field : ITVKMediaRecordError.class.getFields()) {
            try {
                if (field.getInt(null) == code) {
                    return field.getName() + "(" + code + ")";
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read ends the search, so the code falls through to the
                // UNKNOWN form.
                break;
            }
        }
        // A code not declared here, such as 500, gives "UNKNOWN(500)".
        return "UNKNOWN(" + code + ")";
    }
}
