/*
 * Tests ElectricianSimulationAssets, which unpacks bundled archives into
 * noBackupFilesDir/electrician/simulation-v2 and marks a finished install with a .installed file.
 * One test checks that an install is reused, and repaired after a file is deleted. The other feeds
 * tiny in-memory zips to unzipStream to check its two refusals.
 */
package com.lanrania.module_custom.electrician

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ElectricianSimulationAssetsTest {
    /**
     * TemporaryFolder gives each test an empty directory and deletes it afterwards.
     */
    @get:Rule val temporary = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun archivesInstallOnceAreReusedAndReinstalledWhenAFileIsDeleted() {
        val root = ElectricianSimulationAssets.ensureInstalled(context)
        assertEquals(File(context.noBackupFilesDir, "electrician/simulation-v2"), root)
        // A fixed mtime on the marker shows whether the second call rewrites it.
        val marker = File(root, ".installed").apply { setLastModified(1_000_000L) }
        ElectricianSimulationAssets.ensureInstalled(context)
        assertEquals("a complete install is reused", 1_000_000L, marker.lastModified())
        val image = File(root, "static/electronic-img/comp_cb_0.png")
        // After deleting a file, the lookups still return non-null, so a missing file brings on a
        // reinstall.
        assertTrue(image.delete())
        assertNotNull(ElectricianSimulationAssets.componentImage(context, "comp_cb_0"))
        assertNotNull(ElectricianSimulationAssets.audioFile(context, "comp_onoff_kk"))
        assertTrue(File(root, "engine/index.html").isFile)
    }

    @Test
    fun unzipRejectsAnEntryClimbingOutAndAWrongChecksum() {
        // Builds a zip with a single one-byte entry under the given name.
        fun zip(name: String) = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry(name)); it.write(1); it.closeEntry() }
        }.toByteArray()
        val target = temporary.newFolder("engine")
        val climbing = assertThrows(IllegalArgumentException::class.java) {
            // The ../ entry would land outside the target, and it is refused before the checksum
            // is checked.
            ElectricianSimulationAssets.unzipStream(zip("../outside.txt").inputStream(), target, "0")
        }
        assertEquals("仿真资源包路径非法", climbing.message)
        val wrongSum = assertThrows(IllegalArgumentException::class.java) {
            // A safe name passes the path check but fails against the expected checksum "0".
            ElectricianSimulationAssets.unzipStream(zip("inside.txt").inputStream(), target, "0")
        }
        assertEquals("仿真资源包校验失败", wrongSum.message)
    }
}
