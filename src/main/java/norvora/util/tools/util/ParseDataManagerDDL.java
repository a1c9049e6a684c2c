package norvora.util.tools.util;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.jdom2.Element;
import org.jdom2.JDOMException;

import norvora.util.resources.XMLParserCache;

/**
 * Reads the XML DDL files that a data manager configuration lists: the
 * <code>&lt;entry type="xml" base=".." name=".."/&gt;</code> entries of its
 * targets. An entry with base <code>sdejscripts</code> names a path under
 * <code>&lt;sdej&gt;/scripts</code>, any other base a path under the base
 * folder; a folder stands for its files ending with <code>xml</code>, and a
 * missing file is skipped, as the data manager skips it.
 */
public class ParseDataManagerDDL {

  /**
   * Returns the children of every section of a name in the DDL files that
   * the configuration lists.
   *
   * @param configFile
   *          the data manager configuration file
   * @param sdejPath
   *          the SDEJ folder
   * @param baseDir
   *          the base folder
   * @param childName
   *          the section's name, for example <code>primarykeys</code>
   * @return the sections' children
   * @throws JDOMException
   *           if a file is not well-formed
   * @throws IOException
   *           if a file cannot be read
   */
  public HashSet<Element> parseDatabaseDDLFiles(final File configFile, final String sdejPath,
    final String baseDir, final String childName) throws JDOMException, IOException {

    final HashSet<Element> children = new HashSet<Element>();
    for (final Element target : XMLParserCache.getSAXBuilderDisallowAllDTD().build(configFile)
      .getRootElement().getChildren("target")) {
      for (final Element entry : target.getChildren("entry")) {
        if (!"xml".equalsIgnoreCase(entry.getAttributeValue("type"))) {
          continue;
        }
        final File file = "sdejscripts".equalsIgnoreCase(entry.getAttributeValue("base"))
          ? new File(sdejPath + File.separator + "scripts", entry.getAttributeValue("name"))
          : new File(baseDir, entry.getAttributeValue("name"));
        final File[] files = file.isDirectory()
          ? file.listFiles((folder, name) -> name.endsWith("xml"))
          : file.isFile() ? new File[] {file} : new File[0];
        for (final File ddlFile : files) {
          for (final Element section : XMLParserCache.getSAXBuilderDisallowAllDTD()
            .build(ddlFile).getRootElement().getChildren(childName)) {
            children.addAll(section.getChildren());
          }
        }
      }
    }
    return children;
  }
}
