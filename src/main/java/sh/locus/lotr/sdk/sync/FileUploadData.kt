/*
 * Payload of a queued file upload (types 4 and 10): where the file goes on the server and the
 * local file to send.
 */
package sh.locus.lotr.sdk.sync

abstract class FileUploadData(val filenameOnServer: String, val filename: String)

class TaskFileUploadData(
    val clientId: String = "",
    val taskId: String = "",
    filenameOnServer: String = "",
    filename: String = ""
) : FileUploadData(filenameOnServer, filename)

class TourFileUploadData(
    val clientId: String = "",
    val tourId: String = "",
    filenameOnServer: String = "",
    filename: String = ""
) : FileUploadData(filenameOnServer, filename)
