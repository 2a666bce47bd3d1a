/*
 * Wraps an encoder failure as an unchecked exception. Its message joins the texts
 * ITVKMediaRecordError.error gives for the model and for the code, and the code is kept for
 * callers.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKMediaRecordError;

/** An encoder failure, with its ITVKMediaRecordError model and code. */
public class TVKRecordException extends RuntimeException {
    private final int errorCode;

    public TVKRecordException(int errorModel, int errorCode, Throwable cause) {
        super(ITVKMediaRecordError.error(errorModel) + " " + ITVKMediaRecordError.error(errorCode), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
