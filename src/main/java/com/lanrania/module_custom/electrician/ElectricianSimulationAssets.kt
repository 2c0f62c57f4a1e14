/*
 * Extracts two bundled zip archives into a versioned folder under the no-backup directory,
 * verifying each archive's SHA-256 and the resulting image, audio and engine files.
 * ensureInstalled is the entry point, and the image and audio lookups call it first, so any of
 * them may trigger a full install. Installation unpacks into a staging sibling, writes a marker
 * holding the version and both hashes, and then renames staging into place. The object lock
 * serializes installs and guards verifiedRoot.
 */
package com.lanrania.module_custom.electrician

import android.content.Context
import java.io.File
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Unpacks the simulator archives into the no-backup directory and verifies
 * their checksums and expected file counts.
 */
internal object ElectricianSimulationAssets {
    /**
     * Part of both the folder name and the marker text, so raising it installs into a fresh
     * folder.
     */
    private const val VERSION = 2
    const val COMPONENT_ARCHIVE_SHA256 =
        "862abdbae5ba02d3faabf33edee441b28c7e676b4c72ef149504a1e20c1ad8fe"
    const val ENGINE_ARCHIVE_SHA256 =
        "eb569f3f47b699aec95b28380a1400248a16dc48926eea3838907fa5ee5afafd"
    private const val COMPONENT_ARCHIVE = "electrician/simulation/components-and-audio.zip"
    private const val ENGINE_ARCHIVE = "electrician/simulation/engine.zip"
    private const val EXPECTED_IMAGE_COUNT = 288
    private const val EXPECTED_AUDIO_COUNT = 14

    @Volatile
    private var verifiedRoot: File? = null

    fun ensureInstalled(context: Context): File {
        val root = File(context.noBackupFilesDir, "electrician/simulation-v$VERSION")
        val marker = File(root, ".installed")
        synchronized(this) {
            // Even when the cached root matches, the marker and file counts are checked on disk
            // again.
            if (verifiedRoot == root && isComplete(root, marker)) return root
            if (isComplete(root, marker)) {
                verifiedRoot = root
                return root
            }
            val staging = File(root.parentFile, "${root.name}.installing")
            // Leftovers from an interrupted earlier install are cleared before unpacking.
            staging.deleteRecursively()
            staging.mkdirs()
            try {
                unzipAsset(context, COMPONENT_ARCHIVE, staging, COMPONENT_ARCHIVE_SHA256)
                unzipAsset(context, ENGINE_ARCHIVE, File(staging, "engine"), ENGINE_ARCHIVE_SHA256)
                require(hasExpectedFiles(staging)) { "仿真资源数量不完整" }
                // The marker is written only after both checksums and the file counts pass, so
                // isComplete never accepts a partial install.
                File(staging, ".installed").writeText(markerValue())
                // The old root is deleted first so the rename can take its place; a false rename
                // raises IllegalArgumentException through require.
                root.deleteRecursively()
                require(staging.renameTo(root)) { "仿真资源安装失败" }
            } finally {
                // On success, staging was renamed away and nothing is deleted; on any thrown
                // exception it is removed and verifiedRoot is left unchanged.
                staging.takeIf(File::exists)?.deleteRecursively()
            }
            verifiedRoot = root
            return root
        }
    }

    fun audioFile(context: Context, name: String): File? {
        return File(ensureInstalled(context), "static/electronic-raw/$name.ogg")
            .takeIf(File::exists)
    }

    fun componentImage(context: Context, name: String): File? {
        return File(ensureInstalled(context), "static/electronic-img/$name.png")
            .takeIf(File::exists)
    }

    private fun isComplete(root: File, marker: File): Boolean =
        marker.takeIf(File::isFile)?.readText() == markerValue() && hasExpectedFiles(root)

    private fun markerValue(): String =
        "$VERSION:$COMPONENT_ARCHIVE_SHA256:$ENGINE_ARCHIVE_SHA256"

    /**
     * Only direct children are counted, and the counts must equal the constants exactly, ignoring
     * extension case; a missing folder makes listFiles return null and the check false.
     */
    private fun hasExpectedFiles(root: File): Boolean {
        val images = File(root, "static/electronic-img")
        val audio = File(root, "static/electronic-raw")
        val engine = File(root, "engine/index.html")
        return images.listFiles { file -> file.isFile && file.extension.equals("png", true) }
            ?.size == EXPECTED_IMAGE_COUNT &&
            audio.listFiles { file -> file.isFile && file.extension.equals("ogg", true) }
                ?.size == EXPECTED_AUDIO_COUNT &&
            engine.isFile
    }

    private fun unzipAsset(
        context: Context,
        asset: String,
        target: File,
        expectedSha256: String
    ) {
        unzipStream(ElectricianAssetAccess.open(context, asset), target, expectedSha256)
    }

    internal fun unzipStream(input: InputStream, target: File, expectedSha256: String) {
        target.mkdirs()
        // The trailing separator stops a sibling such as target2 from passing the prefix check.
        val canonicalRoot = target.canonicalPath + File.separator
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(input, digest).use { digestInput ->
            ZipInputStream(digestInput).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val outputFile = File(target, entry.name)
                    // An entry named ../x resolves outside target and aborts extraction.
                    require(outputFile.canonicalPath.startsWith(canonicalRoot)) { "仿真资源包路径非法" }
                    if (entry.isDirectory) {
                        outputFile.mkdirs()
                    } else {
                        outputFile.parentFile?.mkdirs()
                        outputFile.outputStream().use { output -> zip.copyTo(output) }
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
                // Drain the remaining bytes so the digest covers the whole archive.
                while (digestInput.read(ByteArray(8192)) != -1) Unit
            }
        }
        // The hash is checked after extraction, so the files of a mismatching archive are already
        // written to target.
        val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        require(actual == expectedSha256) { "仿真资源包校验失败" }
    }
}
