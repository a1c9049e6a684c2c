package norvora.util.tools.persistence.generator.adapters;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A model struct.
 */
class Struct extends DefaultHandler {

  // _______________________________________________________________________
  // Constants

  /**
   * Set of missing structs.
   */
  public static final Set<String> kMissingStructs = new HashSet<>();

  // _______________________________________________________________________
  // Static Data

  /** Mapping of struct names to struct objects. */
  private static Map<String, Struct> stStructs = new HashMap<>();

  // _______________________________________________________________________
  // Instance Data

  /**
   * The struct name.
   */
  private final String name;

  /**
   * List of model attribute for this struct.
   */
  private final List<ModelAttribute> attributes = new ArrayList<>();

  /**
   * The code package qualified struct name.
   */
  private final String modelCodePackageQualifiedName;

  /**
   * The Qualified Model name.
   */
  private final String modelQualifiedName;

  // _______________________________________________________________________
  // Methods

  /**
   * Constructor.
   *
   * @param name
   *          the name of the struct.
   * @param modelCodePackageQualifiedName
   *          The code package qualified name of the struct.
   * @param modelQualifiedName
   *          The fully qualified model name
   */
  public Struct(String name, String modelCodePackageQualifiedName, String modelQualifiedName) {
    this.name = name;
    this.modelCodePackageQualifiedName = modelCodePackageQualifiedName;
    this.modelQualifiedName = modelQualifiedName;

    // Registering in the static map by code-package-qualified name lets find() locate the struct.
    // A later struct with the same name replaces the earlier one.
    Struct.stStructs.put(modelCodePackageQualifiedName, this);
  }

  /**
   * Records the name of a struct that is missing.
   *
   * @param structName
   *          the name of the struct
   */
  public static void addMissingStruct(String structName) {
    // A set, so a name reported many times is recorded once.
    kMissingStructs.add(structName);
  }

  /**
   * Find a struct given a code package qualified type name.
   *
   * @param modelCodePackageQualifiedType
   *          the qualified type name.
   * @return the struct object.
   */
  public static Struct find(final String modelCodePackageQualifiedType) {
    // Returns null when no struct was constructed under that exact name.
    return stStructs.get(modelCodePackageQualifiedType);
  }

  /**
   * Add an attribute to this struct.
   *
   * @param modelAttribute
   *          the attribute object
   */
  public void addAttribute(ModelAttribute modelAttribute) {
    attributes.add(modelAttribute);
  }

  /**
   * End processing the parsed operation.
   *
   * @param uri
   *          the namespace uri
   * @param localName
   *          the local name
   * @param qName
   *          the XML qualified name
   * @throws SAXException
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Only the end of CLASS hands control back to the second-pass handler; all other end tags are
    // ignored.
    if ("CLASS".equals(localName)) {
      ModelSecondParseContentHandler.clearHandler();
    }
  }

  /**
   * Return the Java qualified struct name.
   *
   * @return the struct name.
   */
  public String getJavaQualifiedName() {
    // ex: structs in operations
    return AdapterGenerator.getProjectPackage() 
        + ModelPackage.getPackageForQualifiedName(modelQualifiedName).getCodePackage() 
        + ".struct." + name;
  }

  /**
   * Return the code package qualified struct name.
   *
   * @return the struct name.
   */
  public String getModelCodePackageQualifiedName() {
    return modelCodePackageQualifiedName;
  }

  /**
   * Start processing the parsed operation.
   *
   * @param uri
   *          the namespace uri
   * @param localName
   *          the local name
   * @param qName
   *          the XML qualified name
   * @param attributes
   *          The attributes collection
   * @throws SAXException
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException {

    // Only CLASS.ATTRIBUTE adds attributes, in document order. That order becomes the argument
    // order in every write method.
    if ("CLASS".equals(localName)) {
      // do nothing here... will be handled before we get here.
    } else if ("CLASS.ATTRIBUTE".equals(localName)) {
      addAttribute(new ModelAttribute(attributes.getValue("NAME"),
          attributes.getValue("TYPE")));
    }
  }

  /**
   * Write out the arguments and types.
   *
   * @param writer
   *          the output writer
   * @throws IOException
   *           writer error
   */
  public void writeArguments(StringWriter writer) throws IOException {

    // Separators go between entries only. Example: attributes a and b give "final T1 a, final T2
    // b", and no attributes give an empty string.
    boolean first = true;

    for (ModelAttribute attribute : attributes) {
      if (first) {
        first = false;
      } else {
        writer.write(", ");
      }

      writer.write("final " + attribute.getType().getUnwoundType().getName() + " " + attribute.getName());
    }
  }

  /**
   * Write out the assignments of the arguments to the key.
   *
   * @param writer
   *          the output writer
   * @throws IOException
   *           writer error
   */
  public void writeKeyMappings(StringWriter writer) throws IOException {

    for (ModelAttribute attribute : attributes) {
      // The generated code must declare a variable named key whose field names match the attribute
      // names.
      writer.write("    key." + attribute.getName() + " = " + attribute.getName() + ";\n");

    }
  }

  /**
   * Write the javadoc for the parameters
   *
   * @param writer
   *          the output writer
   * @throws IOException
   *           writer error
   */
  public void writeParamJavadoc(StringWriter writer) throws IOException {

    for (ModelAttribute attribute : attributes) {
      writer.write("   * @param " + attribute.getName() + " query parameter\n");
    }
  }

}
