/*
 * Names the kinds of uploaded file; trace files are the only kind defined.
 */
package com.zalberix.nahanni.shared.util;

public enum UploadFileType {
    TRACEFILE
}
