// Stand-in for the IDE platform's IJent file system types; no IJent file system runs here.
package com.intellij.platform.ijent.community.impl.nio

import java.nio.file.FileSystem
import java.nio.file.Path

abstract class IjentNioPath : Path

abstract class IjentNioFileSystem : FileSystem()
