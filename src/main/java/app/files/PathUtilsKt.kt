/*
 * Lists the entries of this directory whose names match a glob, closing the directory stream
 * afterwards.
 */
package app.files

import java.nio.file.Files
import java.nio.file.Path

fun Path.listMatching(glob: String = "*"): List<Path> {
  return Files.newDirectoryStream(this, glob).use { it.toList() }
}
