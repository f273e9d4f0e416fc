package io.ionic.liveupdates

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object ZipUtility {
    /**
     * Extracts [zipFile] into the folder beside it named after it without `.zip`, so
     * `<appId>/<snapshotId>.zip` gives `<appId>/<snapshotId>/`.
     *
     * @return the folder holding the extracted files.
     * @throws IOException when the file is not a zip archive or can't be written out.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: File): File {
        val targetDir = File(zipFile.parentFile, zipFile.nameWithoutExtension)
        ZipFile(zipFile).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                val target = File(targetDir, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // An entry may arrive without a directory entry for its folder, so its parent
                    // folders are made before the file is written.
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
        }
        // Made even for an empty archive, so the returned folder always exists.
        targetDir.mkdirs()
        return targetDir
    }
}
