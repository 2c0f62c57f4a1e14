/*
 * Checks what ElectricianRepository reads from the shipped database and HTML pages under
 * Robolectric: article titles and categories, question cleanup, diagram paths and titles, ampacity
 * rows, and recovery of the database copy. Expected values are tied to the packaged content, so
 * editing that content means updating these tests.
 */
package com.lanrania.module_custom.electrician

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The repository's reading rules, on the shipped database and pages. */
@RunWith(RobolectricTestRunner::class)
class ElectricianRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun articlesTakeTitlesFromBodiesHeadingsCellsAndFileNames() {
        // Ids carry their source as a prefix (knowledge-, legacy-, glossary-), and each source has
        // its own title rule.
        val articles = ElectricianRepository.articles(context).associateBy { it.id }
        assertEquals("什么是电流", articles.getValue("knowledge-1").title)
        assertEquals("欧姆定律的内容是什么", articles.getValue("knowledge-4").title)
        assertFalse("blank knowledge rows are dropped", articles.containsKey("knowledge-5"))
        assertEquals("欧姆定律公式", articles.getValue("legacy-formule-ohm_law_pie").title)
        assertEquals("Arduino Uno 电源引脚", articles.getValue("legacy-arduino-uno_pins").title)
        assertEquals("开发板与引脚", articles.getValue("legacy-arduino-uno_pins").category)
        val usb = articles.getValue("legacy-usb")
        assertEquals("USB 接口与引脚", usb.title)
        assertEquals("electrician/legacy/usb.html", usb.assetHtmlPath)
        // A glossary row with no Chinese meaning gets the placeholder 暂无释义 in its body.
        assertEquals("英文：Ground\n中文释义：暂无释义", articles.getValue("glossary-3").body)
        // An unknown id falls back to the first article.
        assertEquals(ElectricianRepository.articles(context).first(), ElectricianRepository.article(context, "nope"))
    }

    @Test
    fun questionsCleanOptionsMapAnswersAndDropBadOrRepeatedRows() {
        val questions = ElectricianRepository.questions(context).associateBy { it.id }
        val single = questions.getValue("single-2")
        // Options come back as bare text, and the answer is a letter.
        assertEquals(listOf("增大", "减小", "不变"), single.options)
        assertEquals("B", single.answer)
        assertEquals("A", questions.getValue("single-3").answer)
        assertEquals("安全操作", questions.getValue("single-3").category)
        assertEquals("控制与设备", questions.getValue("single-4").category)
        assertEquals("A", questions.getValue("single-8").answer)
        assertFalse("a repeated stem is dropped", questions.containsKey("single-5"))
        // Judge answers are stored as the letters A and B.
        assertEquals("A", questions.getValue("judge-4").answer)
        assertEquals("B", questions.getValue("judge-6").answer)
        assertFalse("an unknown judge answer drops the row", questions.containsKey("judge-5"))
        assertEquals(QuestionType.SHORT_ANSWER, questions.getValue("short-tkjd1-1").type)
        assertFalse("a blank short answer drops the row", questions.containsKey("short-tkjd3-1"))
        // Fill answers keep their units as written, such as kW.
        assertEquals("kW", questions.getValue("fill-tktk3-1").answer)
    }

    @Test
    fun wiringImagesKeepTheirRowIndexAndSymbolsTakeTheirTableTitles() {
        val diagrams = ElectricianRepository.diagrams(context).associateBy { it.id }
        // The image number follows the row index: wiring-rgd-2 points to rgd2.jpg, and there is no
        // wiring-rgd-1.
        assertEquals("electrician/diagrams/wiring/rgd2.jpg", diagrams.getValue("wiring-rgd-2").assetPath)
        assertFalse(diagrams.containsKey("wiring-rgd-1"))
        assertEquals("家庭 220V", diagrams.getValue("wiring-rgd-0").category)
        // Symbol ids join the table name and the file name. The title comes from the table, or
        // else from the file name with underscores turned into spaces.
        assertEquals("电阻器", diagrams.getValue("电路符号-resistor.png").title)
        assertEquals("rj45 t568a", diagrams.getValue("网络接口-rj45_t568a.png").title)
        // Every diagram path must open as an asset, and close() releases each stream.
        diagrams.values.forEach { ElectricianAssetAccess.open(context, it.assetPath).close() }
        val rows = ElectricianRepository.ampacityRows(context, 2)
        // The first two rows come back as strings, with — in the empty cells.
        assertEquals(listOf(listOf("1.5", "1/1.38", "—", "3.3", "19", "—"), listOf("2.5", "1/1.78", "—", "3.9", "26", "20")), rows)
    }

    @Test
    fun aCorruptedDatabaseCopyIsReplacedFromTheAsset() {
        // The first read copies the database out of the assets, and the test then truncates that
        // copy to half its size.
        ElectricianRepository.ampacityRows(context, 1)
        val copy = File(context.noBackupFilesDir, "electrician/superele-v1.dat")
        val good = copy.readBytes()
        copy.writeBytes(good.copyOf(good.size / 2))
        assertNotEquals(good.size.toLong(), copy.length())
        // A read after truncation still returns a row and leaves the copy byte-identical to the
        // original, so the damaged copy was replaced.
        assertEquals(1, ElectricianRepository.ampacityRows(context, 1).size)
        assertTrue(good.contentEquals(copy.readBytes()))
    }
}
