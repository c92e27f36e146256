package network.minutes.hardline.hlp

/** Existence, modification time and length of a file at one moment; comparing
 *  two stamps of the same file tells whether it changed. */
data class FileStamp(val exists: Boolean, val modified: Long, val length: Long)
