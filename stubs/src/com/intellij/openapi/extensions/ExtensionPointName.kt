// Stand-in for the IDE platform's extension points: reads the <extensions> of every META-INF/plugin.xml
// and builds one instance per extension.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(private val name: String) {
  /**
   * Built once on first use; any order attribute is ignored, while the IDE platform sorts
   * extensions by it.
   */
  val extensionList: List<T> by lazy {
    val loader = javaClass.classLoader
    loader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      val sections = document.getElementsByTagName("extensions")
      (0 until sections.length).map { sections.item(it) as Element }.flatMap { section ->
        val children = section.childNodes
        (0 until children.length).map { children.item(it) }.filterIsInstance<Element>()
          .filter { section.getAttribute("defaultExtensionNs") + "." + it.tagName == name }
      }.map { element ->
        @Suppress("UNCHECKED_CAST")
        loader.loadClass(element.getAttribute("implementation")).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as T
      }
    }
  }

  fun <V : T> findExtension(extensionClass: Class<V>): V? = extensionList.filterIsInstance(extensionClass).firstOrNull()
}
