// Stand-in for the IDE platform's multi-routing file system: set as the JVM's default provider, it hands
// every call on to the built-in one, and its paths are MultiRoutingFsPaths.
package com.intellij.platform.core.nio.fs

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.*
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.spi.FileSystemProvider

private fun Path.unwrap(): Path = (this as? MultiRoutingFsPath)?.delegate ?: this

/**
 * Each path goes to the built-in provider here, whereas the platform's provider routes a path to
 * the backend file system registered for its root, such as one that reaches into a container.
 */
class MultiRoutingFileSystemProvider(private val builtIn: FileSystemProvider) : FileSystemProvider() {
  val theOnlyFileSystem: MultiRoutingFileSystem = MultiRoutingFileSystem(this, builtIn.getFileSystem(URI("file:///")))

  override fun getScheme(): String = builtIn.scheme
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = throw FileSystemAlreadyExistsException()
  override fun getFileSystem(uri: URI): FileSystem = theOnlyFileSystem
  override fun getPath(uri: URI): Path = theOnlyFileSystem.wrap(builtIn.getPath(uri))
  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel =
    builtIn.newByteChannel(path.unwrap(), options, *attrs)
  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> =
    builtIn.newDirectoryStream(dir.unwrap(), filter)
  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = builtIn.createDirectory(dir.unwrap(), *attrs)
  override fun delete(path: Path) = builtIn.delete(path.unwrap())
  override fun copy(source: Path, target: Path, vararg options: CopyOption) = builtIn.copy(source.unwrap(), target.unwrap(), *options)
  override fun move(source: Path, target: Path, vararg options: CopyOption) = builtIn.move(source.unwrap(), target.unwrap(), *options)
  override fun isSameFile(path: Path, path2: Path): Boolean = builtIn.isSameFile(path.unwrap(), path2.unwrap())
  override fun isHidden(path: Path): Boolean = builtIn.isHidden(path.unwrap())
  override fun getFileStore(path: Path): FileStore = builtIn.getFileStore(path.unwrap())
  override fun checkAccess(path: Path, vararg modes: AccessMode) = builtIn.checkAccess(path.unwrap(), *modes)
  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V? =
    builtIn.getFileAttributeView(path.unwrap(), type, *options)
  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    builtIn.readAttributes(path.unwrap(), type, *options)
  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    builtIn.readAttributes(path.unwrap(), attributes, *options)
  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) =
    builtIn.setAttribute(path.unwrap(), attribute, value, *options)
}

class MultiRoutingFileSystem(private val provider: MultiRoutingFileSystemProvider, private val builtIn: FileSystem) : FileSystem() {
  fun wrap(path: Path): MultiRoutingFsPath =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MultiRoutingFsPath::class.java)) { _, method, args ->
      when (method.name) {
        "getDelegate" -> path
        "getFileSystem" -> this
        "toFile" -> File(path.toString())
        else -> try {
          method.invoke(path, *args.orEmpty().map { if (it is Path) it.unwrap() else it }.toTypedArray()).let { if (it is Path) wrap(it) else it }
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
    } as MultiRoutingFsPath

  /**
   * The file system that serves [path]: here always the built-in one.
   */
  fun getBackend(path: String): FileSystem = builtIn

  override fun provider(): MultiRoutingFileSystemProvider = provider
  override fun close() = throw UnsupportedOperationException()
  override fun isOpen(): Boolean = true
  override fun isReadOnly(): Boolean = false
  override fun getSeparator(): String = builtIn.separator
  override fun getRootDirectories(): Iterable<Path> = builtIn.rootDirectories.map(::wrap)
  override fun getFileStores(): Iterable<FileStore> = builtIn.fileStores
  override fun supportedFileAttributeViews(): Set<String> = builtIn.supportedFileAttributeViews()
  override fun getPath(first: String, vararg more: String): Path = wrap(builtIn.getPath(first, *more))
  override fun getPathMatcher(syntaxAndPattern: String): PathMatcher = builtIn.getPathMatcher(syntaxAndPattern)
  override fun getUserPrincipalLookupService() = builtIn.userPrincipalLookupService
  override fun newWatchService(): WatchService = builtIn.newWatchService()
}

/**
 * A path of the built-in file system, seen through the multi-routing one.
 */
interface MultiRoutingFsPath : Path {
  val delegate: Path
}
