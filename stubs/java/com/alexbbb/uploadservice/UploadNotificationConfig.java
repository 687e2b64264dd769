// Stand-in for the upload service's notification settings; this stand-in shows no notification.
package com.alexbbb.uploadservice;

public class UploadNotificationConfig {
}
