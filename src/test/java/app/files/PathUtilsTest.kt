/*
 * Checks the Path.listMatching extension: a glob keeps only matching file names, and with no
 * argument both files are listed.
 */
package app.files

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class PathUtilsTest {

    @Test
    fun listsMatchingFiles() {
        val dir = Files.createTempDirectory("paths")
        Files.writeString(dir.resolve("a.ics"), "")
        Files.writeString(dir.resolve("b.txt"), "")
        assertEquals(listOf("a.ics"), dir.listMatching("*.ics").map { it.fileName.toString() })
        assertEquals(2, dir.listMatching().size)
    }
}
