/*
 * Writes a project configuration file as XML into a given folder, using the element and attribute
 * helpers of WriteXML. start() creates the file writer and opens the document and a root element
 * carrying a version attribute. Each other method appends one option element after that, so the
 * order of calls decides the order of elements in the file. Elements opened with true get their
 * attributes through addAttribute calls followed by endAttribute, before any child content.
 */
package com.privitec.idecommon.configuration;

import java.io.FileWriter;

public class WriteConfigFile extends WriteXML {

  public void start(String innerFolder) throws Exception {
    // The file name is fixed, so an existing file of that name in the folder is overwritten.
    this.writer = new FileWriter(new java.io.File(innerFolder, "jalapeno-config.xml"));
    this.startDocument();
    this.startElement("jalapeno-configuration", true);
    this.addAttribute("version", "1");
    this.endAttribute();
  }

  public void writeProjectInfo(String prjName, String[] persistentClasses) throws Exception {
    this.startElement("project", true);
    this.addAttribute("name", prjName);
    this.endAttribute();
    // Opened with false and given no attributes; it only holds the class children.
    this.startElement("persistent-classes",false);

    // A null or empty array still yields an empty persistent-classes element, because its start
    // and end are written outside this check.
    if (persistentClasses != null && persistentClasses.length != 0) {
      for (int i = 0; i < persistentClasses.length; i++) {
        this.writeSimpleElement("class", persistentClasses[i]);
      }
    }
    this.endElement("persistent-classes");
    this.endElement("project");
  }

  public void writeImportOptions(String type, String level, String hdescriptors,
                                 String exclusions) throws Exception {
    this.startElement("import-options", true);
    this.addAttribute("access-type", type);
    this.addAttribute("access-level", level);
    this.addAttribute("use-hibernate-descriptors", hdescriptors);
    this.endAttribute();
    this.writeSimpleElement("exclusions", exclusions);
    this.endElement("import-options");
  }

  /**
   * Same as the four-argument form, with a rebuild-indices attribute written after the other
   * three.
   */
  public void writeImportOptions(String type, String level, String hdescriptors,
                                 String exclusions, String index_rebuild) throws
      Exception {
    this.startElement("import-options", true);
    this.addAttribute("access-type", type);
    this.addAttribute("access-level", level);
    this.addAttribute("use-hibernate-descriptors", hdescriptors);
    this.addAttribute("rebuild-indices", index_rebuild);
    this.endAttribute();
    this.writeSimpleElement("exclusions", exclusions);
    this.endElement("import-options");
  }

  /**
   * This method and the option writers below each emit one element that carries a single attribute
   * and has no children.
   */
  public void writeBuildOptions(String merge) throws Exception {
    this.startElement("build-options", true);
    this.addAttribute("merge-on-build", merge);
    this.endAttribute();
    this.endElement("build-options");
  }
  
	public void writeRefactoringOptions(String pull) throws Exception {
	    this.startElement("refactoring-options", true);
	    this.addAttribute("pull-index-annotation", pull);
	    this.endAttribute();
	    this.endElement("refactoring-options");
	}

	public void writeWarningsOption(String warnings) throws Exception {
    this.startElement("ide-warnings", true);
    this.addAttribute("enabled", warnings);
    this.endAttribute();
    this.endElement("ide-warnings");
  }

	public void writeJPAOption(String value) throws Exception {
    this.startElement("jpa-mode", true);
    this.addAttribute("enabled", value);
    this.endAttribute();
    this.endElement("jpa-mode");
  }

	public void writeSyncOnConnect(String value) throws Exception {
	    this.startElement("sync-on-connect", true);
	    this.addAttribute("enabled", value);
	    this.endAttribute();
	    this.endElement("sync-on-connect");
	}	
}
