/*
 * Reads one CLASS element of an XMI model through SAX callbacks and turns it into Java source for
 * an adapter over the generated data-access interface. startElement and endElement gather the
 * class name, attributes (all into the details list, key-stereotyped ones also into the key list),
 * operations with their parameters and options, class options, and deprecation found in
 * documentation text. At the end of CLASS the instance registers itself in a static map shared by
 * all entities. analyseParsedOperations then sorts operations into standard
 * read/insert/modify/remove slots and singleton-read and read-multi lists. generateAdapterCode
 * writes the adapter text from those fields; if analysis has not run, every standard slot is null
 * and each standard method is written with an unimplemented body.
 */
package norvora.util.tools.persistence.generator.adapters;

import norvora.util.tools.persistence.generator.common.OutputFileWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Model entity parsed from the XMI file.
 * 
 */
final class Entity extends DefaultHandler {

  /**
   * Returns all of the Entities parsed.
   * 
   * @return The map of entities.
   */
  static Map<String, Entity> entities() {

    // Hands back the static map itself, not a copy, so callers see and can alter the live registry
    // that endElement fills.
    return stEntities;
  }

  /**
   * Shared by every Entity instance and keyed by the trimmed, upper-cased class name; a later
   * class with the same key replaces the earlier entry, because HashMap.put overwrites.
   */
  private static Map<String, Entity> stEntities = new HashMap<String, Entity>();

  /**
   * Whether optimistic locking is allowed for this entity.
   */
  private boolean allowOptimisticLocking;

  /**
   * Cache for codePackage(); it stays null until that method first runs and is never reset.
   */
  private String codePackage;

  /**
   * Taken from the COMPONENT attribute of the CLASS element, so it is null when the attribute is
   * absent.
   */
  private String component;

  /**
   * The current operation being parsed.
   */
  private ModelOperation currentOperation;

  /**
   * Whether the table is deprecated or not.
   */
  private boolean deprecated;

  /**
   * The string-builder where the current JavaDoc is being placed.
   */
  private StringBuilder documentationStringBuilder;

  /**
   * A list of the details attributes.
   */
  private final List<ModelAttribute> dtlsAttributes = new ArrayList<ModelAttribute>();

  /**
   * The model-attribute object that represents the key, if the key consists
   * of a single attribute.
   */
  private ModelAttribute keyAttribute;

  /**
   * The model-attribute objects that represent the attributes in the key.
   */
  private final List<ModelAttribute> keyAttributes = new ArrayList<ModelAttribute>();

  /**
   * The generated key struct for this entity.
   */
  private Struct keyStruct;

  /**
   * Whether there are multiple keys, which precludes adapter generation.
   */
  private boolean multipleKeys;

  /**
   * Whether there are multiple public standard-insert operations.
   */
  private boolean multipleStandardInsertOperations;

  /**
   * Whether there are multiple public standard-modify operations.
   */
  private boolean multipleStandardModifyOperations;

  /**
   * Whether there are multiple public standard-read operations.
   */
  private boolean multipleStandardReadOperations;

  /**
   * Whether there are multiple public standard-remove operations.
   */
  private boolean multipleStandardRemoveOperations;

  /**
   * The name of the table - i.e. the entity (class) name.
   */
  private String name;

  /**
   * A list of the operations.
   */
  private final List<ModelOperation> operations = new ArrayList<ModelOperation>();

  /**
   * The code package of the generated adapter, which is computed as the impl
   * package of the entity's code package.
   */
  private String outputCodePackage;

  /**
   * The XMI model qualified name (namespace) for this entity/class.
   */
  private String qualifiedName;

  /**
   * A list of all of the read-multi operations for this entity.
   */
  private final List<ModelOperation> readmultis = new ArrayList<ModelOperation>();

  /**
   * A list of all of the single (unique) read operations for this entity.
   */
  private final List<ModelOperation> singletonReads = new ArrayList<ModelOperation>();

  /**
   * The standard-insert operation, if only one exists.
   */
  private ModelOperation standardInsertOperation;

  /**
   * The standard-modify operation, if only one exists.
   */
  private ModelOperation standardModifyOperation;

  /**
   * The standard-read operation, if only one exists.
   */
  private ModelOperation standardReadOperation;

  /**
   * The standard-remove operation, if only one exists.
   */
  private ModelOperation standardRemoveOperation;

  /**
   * Adds a key struct to the model representing this entity, containing the
   * model attributes in its primary key.
   */
  void addGeneratedStructs() {

    // The model code package is trimmed, and a dot is added only when it is non-empty, so an empty
    // package gives no leading dot; e.g. "core.entity" with name "Person" gives
    // "core.entity.PersonKey", while "" gives just "PersonKey".
    final String modelCodePackage = getModelCodePackage().trim();
    final String modelCodePackagePrefix = modelCodePackage.length() > 0 ? modelCodePackage
        + "." : "";
    keyStruct = new Struct(name + "Key", modelCodePackagePrefix + name + "Key",
        qualifiedName);
    // Key attributes are added in the order their CLASS.ATTRIBUTE elements appeared in the
    // document.
    for (final ModelAttribute attribute : keyAttributes) {
      keyStruct.addAttribute(attribute);
    }
  }

  /**
   * Each operation lands in at most one category, because the if-else chain stops at the first
   * label that matches; an operation taken as a standard read is never also tested as a singleton
   * or read-multi. The tests themselves are made by ModelOperation from the label string passed
   * in.
   */
  void analyseParsedOperations() {

    for (final ModelOperation operation : operations) {
      if (operation.isPublicNoModelledArgs("read")) {
        // Only the first match is stored; any later match sets the multiple flag and leaves the
        // stored operation unchanged, and the writer then checks the flag first and emits an
        // unimplemented body.
        if (standardReadOperation == null) {
          standardReadOperation = operation;
        } else {
          multipleStandardReadOperations = true;
        }
      } else if (operation
          .isPublicNoModelledArgs("insert")) {
        if (standardInsertOperation == null) {
          standardInsertOperation = operation;
        } else {
          multipleStandardInsertOperations = true;
        }
      } else if (operation
          .isPublicNoModelledArgs("modify")) {
        if (standardModifyOperation == null) {
          standardModifyOperation = operation;
        } else {
          multipleStandardModifyOperations = true;
        }
      } else if (operation
          .isPublicNoModelledArgs("remove")) {
        if (standardRemoveOperation == null) {
          standardRemoveOperation = operation;
        } else {
          multipleStandardRemoveOperations = true;
        }
      } else if (operation.isPublic("nsread")) {
        // These three labels all go through the same singleton-read check, which filters on return
        // type.
        checkSingletonRead(operation);
      } else if (operation.isPublic("ns")) {
        checkSingletonRead(operation);
      } else if (operation.isPublic("nkread")) {
        checkSingletonRead(operation);
      } else if (operation.isPublic("readmulti")) {
        // These four labels all go through the read-multi check, which accepts more return types
        // than the singleton check.
        checkReadmulti(operation);
      } else if (operation.isPublic("nsreadmulti")) {
        checkReadmulti(operation);
      } else if (operation.isPublic("nsmulti")) {
        checkReadmulti(operation);
      } else if (operation.isPublic("nkreadmulti")) {
        checkReadmulti(operation);
      }
    }
  }

  /**
   * Accumulates text into the current javadoc.
   * 
   * {@inheritDoc}
   */
  @Override
  public void characters(final char[] ch, final int start, final int length)
      throws SAXException {

    // The builder is non-null only between the start and end of a documentation element, so text
    // elsewhere is dropped; appending rather than replacing matters because SAX may deliver one
    // text run in several chunks.
    if (documentationStringBuilder != null) {
      documentationStringBuilder.append(ch, start, length);
    }
  }

  /**
   * Adds the operation as a read-multi operation to the list, if it returns
   * the entity's details struct or has no type.
   * 
   * @param operation The operation.
   */
  private void checkReadmulti(ModelOperation operation) {

    // Accepts an operation whose type is the entity name plus "Dtls" (e.g. "PersonDtls" for
    // Person) or an empty type; getType() is dereferenced directly, so it must not be null here.
    if (operation.getType().equals(name + "Dtls")
        || "".equals(operation.getType())) {
      readmultis.add(operation);
      // Only accepted operations are analysed and listed, and writeReadmulti later runs over
      // exactly this list.
      operation.analyseStructParameters();
    }
  }

  /**
   * Adds the operation as a singleton read operation to the list, if it meets
   * the criteria.
   * 
   * @param operation The operation.
   */
  private void checkSingletonRead(ModelOperation operation) {

    // Stricter than checkReadmulti: an empty type is not accepted, only the details struct name.
    if (operation.getType().equals(name + "Dtls")) {
      singletonReads.add(operation);
      operation.analyseStructParameters();
    }
  }

  /**
   * Returns the code package for this entity, i.e. the value of the code
   * package property that will be specified for this entity in the properties
   * file.
   * 
   * @return The code package.
   */
  String codePackage() {

    // Computed once and cached; the project package and the model code package are joined with no
    // separator added here, so any dot between them has to come from the values themselves.
    if (codePackage == null) {
      final ModelPackage modelPackage = ModelPackage
          .getPackageForQualifiedName(qualifiedName);
      codePackage = AdapterGenerator.getProjectPackage()
          + modelPackage.getCodePackage();
    }
    return codePackage;
  }

  /**
   * E.g. code package "a.b" and name "Person" give "a.b.struct.PersonDtls".
   */
  private String dtlsStructText() {

    return codePackage() + ".struct." + name + "Dtls";
  }

  /**
   * Called when the XML element ends being processed.
   * 
   * {@inheritDoc}
   */
  @Override
  public void endElement(final String uri, final String localName,
      final String qName) throws SAXException {

    // Registration waits until the class element closes so the stored entity holds all of its
    // attributes and operations; name must be set by then because it is trimmed, e.g. " Person "
    // is stored as "PERSON".
    if ("CLASS".equals(localName)) {
      stEntities.put(name.trim().toUpperCase(), this);

      ModelFirstParseContentHandler.clearHandler();
    } else if ("CLASS.OPERATION".equals(localName)) {

      // Set the current operation to null when we reach the end of the element.
      currentOperation = null;
    } else if ("CLASS.DOCUMENTATION".equals(localName)) {
      // A plain substring test over all collected text, so "@deprecated" anywhere in the
      // documentation marks the class; the builder is then nulled so later text is not gathered.
      if (documentationStringBuilder.toString().contains("@deprecated")) {
        setDeprecated();
      }

      documentationStringBuilder = null;
    } else if ("CLASS.OPERATION.DOCUMENTATION".equals(localName)) {
      // Relies on the operation documentation element ending before its CLASS.OPERATION end, since
      // that end sets currentOperation to null.
      if (documentationStringBuilder.toString().contains("@deprecated")) {
        currentOperation.setDeprecated();
      }

      documentationStringBuilder = null;
    }

  }

  /**
   * Generates the entire adapter code for the entity and returns it as a
   * string.
   * 
   * @return The generated code.
   * @throws IOException if writing the code fails.
   */
  public String generateAdapterCode() throws IOException {

    // Must be set before writeEntityAdapter, which uses it for the package line; e.g. "a.b"
    // becomes "a.b.impl".
    outputCodePackage = codePackage() + ".impl";
    final StringWriter writer = new StringWriter();
    // A fixed header comment is always written first, even when the adapter body is later skipped
    // for key problems.
    writer.write("/*\n");
    writer.write(" * Generated by IBM Norvora Generator. \n");
    writer.write(" *\n");
    writer.write(" * Licensed Materials - Property of IBM.\n");
    writer.write(" * Generator Copyright IBM Corporation 1999, 2012. All Rights Reserved.\n");
    writer.write(" *\n");
    writer.write(" * US Government User Restricted Rights - Use, duplication\n");
    writer.write(" * restricted by GSA ADP Schedule Contract with IBM Corp.\n");
    writer.write(" */\n");
    writeEntityAdapter(writer);

    // Closing a StringWriter leaves its buffer intact, so toString still returns the full text.
    writer.close();
    return writer.toString();
  }

  /**
   * Returns the code package from the model.
   * 
   * @return The code package from the model.
   */
  String getModelCodePackage() {

    // Looked up fresh on every call, unlike codePackage(), and without the project package prefix
    // that codePackage() adds.
    return ModelPackage.getPackageForQualifiedName(qualifiedName)
        .getCodePackage();
  }

  /**
   * Returns the name.
   * 
   * @return The name.
   */
  String getName() {

    return name;
  }

  /**
   * Returns the component.
   * 
   * @return The component.
   */
  String getComponent() {

    return component;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void ignorableWhitespace(final char[] ch, final int start,
      final int length) throws SAXException {

    // This override and the similar ones below only delegate to DefaultHandler, so they keep its
    // default behaviour.
    super.ignorableWhitespace(ch, start, length);
  }

  /**
   * Does some null checking before checking if the operation is deprecated.
   * 
   * @param modelOperation the operation, may be null.
   * @return whether the operation is non-null and deprecated.
   */
  private boolean isDeprecated(final ModelOperation modelOperation) {

    // Needed because each standard operation field stays null when analysis found no match.
    if (modelOperation == null) {
      return false;
    } else {
      return modelOperation.isDeprecated();
    }
  }

  private String keyStructText() {

    // Same form as dtlsStructText with a "Key" suffix, e.g. "a.b.struct.PersonKey"; the generated
    // read, modify and remove bodies use it for the key they pass to the wrapped entity.
    return codePackage() + ".struct." + name + "Key";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void notationDecl(final String name, final String publicId,
      final String systemId) throws SAXException {

    super.notationDecl(name, publicId, systemId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void processingInstruction(final String target, final String data)
      throws SAXException {

    super.processingInstruction(target, data);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputSource resolveEntity(final String publicId, final String systemId)
      throws IOException, SAXException {

    return super.resolveEntity(publicId, systemId);
  }

  /**
   * Sets deprecated to true.
   */
  private void setDeprecated() {

    // Only ever set to true; nothing in this class clears it.
    deprecated = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void skippedEntity(final String name) throws SAXException {

    super.skippedEntity(name);
  }

  /**
   * Called when the XML element start being processed.
   * 
   * {@inheritDoc}
   */
  @Override
  public void startElement(final String uri, final String localName,
      final String qName, final Attributes attributes) throws SAXException {

    // Attributes.getValue returns null for any missing attribute, so these fields may be null.
    if ("CLASS".equals(localName)) {
      name = attributes.getValue("NAME");
      component = attributes.getValue("COMPONENT");
      qualifiedName = attributes.getValue("QUALIFIEDNAME");
    } else if ("CLASS.ATTRIBUTE".equals(localName)) {
      // Every attribute goes into the details list, key attributes included, so key columns also
      // get length constants.
      final ModelAttribute modelAttribute = new ModelAttribute(
          attributes.getValue("NAME"), attributes.getValue("TYPE"));
      dtlsAttributes.add(modelAttribute);
      // keyAttribute keeps the first key attribute; a second one sets multipleKeys, which later
      // makes writeEntityAdapter emit only a comment instead of an adapter.
      if ("key".equals(attributes.getValue("STEREOTYPE"))) {
        keyAttributes.add(modelAttribute);
        if (keyAttribute == null) {
          keyAttribute = modelAttribute;
        } else {
          multipleKeys = true;
        }
      }
    } else if ("CLASS.DOCUMENTATION".equals(localName)) {

      // Prepare for documentation
      documentationStringBuilder = new StringBuilder();
    } else if ("CLASS.OPERATION.DOCUMENTATION".equals(localName)) {

      // Prepare for documentation
      documentationStringBuilder = new StringBuilder();
    } else if ("CLASS.OPERATION".equals(localName)) {
      // The new operation becomes current so that nested parameter, option and documentation
      // elements attach to it; operations keeps them in document order.
      currentOperation = new ModelOperation(attributes.getValue("NAME"),
          attributes.getValue("TYPE"), attributes.getValue("STEREOTYPE"),
          attributes.getValue("VISIBILITY"));
      operations.add(currentOperation);
    } else if ("CLASS.OPERATION.PARAMETER".equals(localName)) {
      // Parameters are handed this entity; they attach to currentOperation, so a parameter element
      // outside an operation would find it null.
      final ModelOperationParameter modelOperationParameter = new ModelOperationParameter(
          this, attributes.getValue("TYPE"));
      currentOperation.addOperationParameter(modelOperationParameter);
    } else if ("CLASS.OPERATION.OPTION".equals(localName)) {
      if ("OPTIMISTIC_LOCKING".equals(attributes.getValue("NAME"))) {
        // "yes" in any letter case turns locking on; any other value, or a missing VALUE, turns it
        // off.
        currentOperation.setOptimisticLocking("yes".equalsIgnoreCase(attributes
            .getValue("VALUE")));
      }
    } else if ("CLASS.OPTION".equals(localName)) {
      if ("ALLOW_OPTIMISTIC_LOCKING".equals(attributes.getValue("NAME"))) {
        // Same "yes" rule at class level; this flag controls getVersionNo and
        // modifyWithOptimisticLock in the output.
        allowOptimisticLocking = "yes".equalsIgnoreCase(attributes
            .getValue("VALUE"));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startPrefixMapping(final String prefix, final String uri)
      throws SAXException {

    super.startPrefixMapping(prefix, uri);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unparsedEntityDecl(final String name, final String publicId,
      final String systemId, final String notationName) throws SAXException {

    super.unparsedEntityDecl(name, publicId, systemId, notationName);
  }

  private void writeCatchBlock(final StringWriter writer) throws IOException {

    // The generated text begins with a closing brace, so callers open a "try {" and this block
    // closes it; AppRuntimeException is rethrown unchanged and any other Exception is wrapped,
    // with the specific catch written before the general one so it is matched first.
    writer
        .write("    } catch (final norvora.util.exception.AppRuntimeException e) {\n");
    writer.write("      throw e;\n");
    writer.write("    } catch (final java.lang.Exception e) {\n");
    writer
        .write("      throw new norvora.util.exception.AppRuntimeException(e);\n");
    writer.write("    }\n");
  }

  /**
   * Writes the code-package properties line for this entity/adapter, i.e. the
   * line with the code-package property value. E.g. <tt>Name=Code Package</tt>.
   * 
   * @param writer the writer to write the line to.
   * 
   * @throws IOException if writing the line fails.
   */
  void writeCodePackageProperty(final OutputFileWriter writer)
      throws IOException {

    // Writes one line such as "Person=a.b".
    writer.write(getName() + "=" + codePackage() + "\n");
  }

  /**
   * Writes the adapter code for this entity.
   * 
   * @param writer the writer to write the code to.
   * 
   * @throws IOException this should never happen.
   */
  private void writeEntityAdapter(final StringWriter writer)
      throws IOException {

    // With no key only this comment follows the header, so the returned text holds no class.
    if (keyAttribute == null) {
      writer
          .write("// Entity has no key specified - cannot generate adapter\n");
      return;
    }
    // A key made of more than one attribute cannot map to the single key type parameter, so
    // generation stops here too.
    if (multipleKeys) {
      writer
          .write("// Entity has a multiple-attribute key - cannot generate adapter\n");
      return;
    }
    writer.write("package " + outputCodePackage + ";\n");
    writer.write("\n");
    writer.write("/**\n");
    writer
        .write(" * Adapts the generated DAL code for use with the persistence package. \n");
    writer.write(" *\n");
    writer.write(" * @see " + codePackage() + ".intf." + name + "\n");
    if (deprecated) {
      writer.write(" * @deprecated\n");
    }
    writer.write(" */\n");
    if (deprecated) {
      writer.write("@Deprecated\n");
    }
    writer.write("@SuppressWarnings(\"all\")\n");
    writer.write("@com.google.inject.Singleton\n");
    // The adapter's type parameters are the unwound key attribute type and the fully qualified
    // details struct.
    writer.write("public final class " + name
        + "Adapter implements norvora.util.persistence.EntityAdapter<"
        + keyAttribute.getType().getUnwoundType().getName() + ", "
        + dtlsStructText() + "> {\n");
    writer.write("\n");
    writeMaximumStringLengthConstants(writer);
    writer.write("  /**\n");
    writer
        .write("   * An instance of the underlying generated DAL interface for interacting\n");
    writer.write("   * with the database table.\n");
    writer.write("   */\n");
    // The generated field starts null and is created through the factory on the first
    // getWrappedEntity call, then reused.
    writer.write("  private " + codePackage() + ".intf." + name
        + " _wrappedEntity;\n\n");
    writer.write("  private " + codePackage() + ".intf." + name
        + " getWrappedEntity() {\n");
    writer.write("    if (_wrappedEntity == null) {\n");
    writer.write("      _wrappedEntity = " + codePackage() + ".fact." + name
        + "Factory.newInstance();\n");
    writer.write("    }\n");
    writer.write("    return _wrappedEntity;\n");
    writer.write("  }\n");
    writer.write("\n");

    writeInheritDoc(writer);
    writer.write("  public int getVersionNo(");
    // When class locking is off, the parameter is marked unused and the body throws, because there
    // is no version field to read.
    if (!allowOptimisticLocking) {
      writeUnused(writer);
    }
    writer.write(dtlsStructText() + " dtls) {\n");
    if (allowOptimisticLocking) {
      writer.write("    return dtls.versionNo;\n");
    } else {
      writer
          .write("    //Optimistic locking is not enabled for this database table\n");
      writeUnimplemented(writer);
    }
    writer.write("  }\n");
    writer.write("\n");

    writeInheritDoc(writer);
    writer.write("  public Class<" + dtlsStructText()
        + "> getDtlsClass() {\n");
    writer.write("    return " + dtlsStructText() + ".class;\n");
    writer.write("  }\n");
    writer.write("\n");

    writeInheritDoc(writer);
    writer.write("  public " + keyAttribute.getType().getUnwoundType().getName()
        + " getKey(final " + dtlsStructText() + " dtls) {\n");
    writer.write("    return dtls." + keyAttribute.getName() + ";\n");
    writer.write("  }\n");
    writer.write("\n");

    writeInheritDoc(writer);
    writer.write("  public " + dtlsStructText() + " newDetails() {\n");
    writer.write("    return new " + dtlsStructText() + "();\n");
    writer.write("  }\n");
    writer.write("\n");

    // Call order here sets the member order in the generated class; every standard method is
    // always written, even if only as an unimplemented body.
    writeStandardRead(writer);
    writeStandardInsert(writer);
    writeStandardModifyNoLock(writer);
    writeStandardModifyWithOptimisticLock(writer);
    writeStandardRemove(writer);

    // One method per accepted singleton read, then two overloads per read-multi, in the order they
    // were analysed.
    for (final ModelOperation singletonRead : singletonReads) {
      writeSingletonRead(singletonRead, writer);
    }

    for (final ModelOperation readmulti : readmultis) {
      writeReadmulti(readmulti, writer);
    }

    writer.write("}\n");
  }

  private void writeInheritDoc(final StringWriter writer) throws IOException {

    writer.write("  /**\n");
    writer.write("   * {@inheritDoc}\n");
    writer.write("   */\n");

  }

  /**
   * Only attributes whose type reports a length get a constant, named kMaxLength_ plus the
   * attribute name, e.g. kMaxLength_surname = 30.
   */
  private void writeMaximumStringLengthConstants(final StringWriter writer)
      throws IOException {

    for (final ModelAttribute dtlsAttribute : dtlsAttributes) {
      final Integer length = dtlsAttribute.getType().getLength();
      if (length != null) {
        writer.write("  /**\n");
        writer.write("   * Maximum permitted length of the '"
            + dtlsAttribute.getName() + "' column value.\n");
        writer.write("   */\n");
        writer.write("  public static final int kMaxLength_"
            + dtlsAttribute.getName() + " = " + length + ";\n\n");
      }
    }
  }

  private void writeReadmulti(final ModelOperation readmulti,
      final StringWriter writer) throws IOException {

    // A null key struct means the operation takes no key, so the signature, the key setup and the
    // call arguments are all left out.
    final Struct readmultiKeyStruct = readmulti.getKeyStruct();
    writer.write("  /**\n");
    writer.write("   * @see " + codePackage() + ".intf." + name + "#"
        + readmulti.getName() + "(");
    if (readmultiKeyStruct != null) {
      writer.write(readmultiKeyStruct.getJavaQualifiedName());
    }
    writer.write(")\n");
    writer.write("   *\n");
    if (readmultiKeyStruct != null) {
      readmultiKeyStruct.writeParamJavadoc(writer);
    }
    writer
        .write("   * @return an array of the generated dtls struct for the retrieved record(s), or an empty array if not found.\n");
    if (readmulti.isDeprecated()) {
      writer.write("   * @deprecated\n");
    }
    writer.write("   */\n");
    if (readmulti.isDeprecated()) {
      writer.write("  @Deprecated\n");
    }
    // The first overload returns the rows as an array, taken from the dtls list items of the
    // wrapped call's result.
    writer.write("  public " + dtlsStructText() + "[] "
        + readmulti.getName() + "(");
    if (readmultiKeyStruct != null) {
      readmultiKeyStruct.writeArguments(writer);
    }
    writer.write(") {\n");
    if (readmultiKeyStruct != null) {
      writer.write("    final "
          + readmultiKeyStruct.getJavaQualifiedName() + " key = new "
          + readmultiKeyStruct.getJavaQualifiedName() + "();\n");
    }
    writer.write("\n");
    if (readmultiKeyStruct != null) {
      readmultiKeyStruct.writeKeyMappings(writer);
    }
    writer.write("\n");
    writer.write("    try {\n");
    writer.write("      return getWrappedEntity()." + readmulti.getName()
        + "(");
    if (readmultiKeyStruct != null) {
      writer.write("key");
    }
    writer.write(").dtls.items();\n");

    writeCatchBlock(writer);
    writer.write("  }\n\n");

    // The second overload passes each row to a callback; rmop comes first in the adapter's
    // parameters but last in the wrapped call.
    writer.write("  /**\n");
    writer.write("   * @see " + codePackage() + ".intf." + name + "#"
        + readmulti.getName() + "(");
    if (readmultiKeyStruct != null) {
      writer.write(readmultiKeyStruct.getJavaQualifiedName() + ", ");
    }
    writer.write("norvora.util.dataaccess.ReadmultiOperation)\n");
    writer.write("   *\n");
    if (readmultiKeyStruct != null) {
      readmultiKeyStruct.writeParamJavadoc(writer);
    }
    writer
        .write("   * @param rmop an operation which will process each row retrieved.\n");
    if (readmulti.isDeprecated()) {
      writer.write("   * @deprecated\n");
    }
    writer.write("   */\n");
    if (readmulti.isDeprecated()) {
      writer.write("  @Deprecated\n");
    }
    writer.write("  public void " + readmulti.getName()
        + "(final norvora.util.dataaccess.ReadmultiOperation<"
        + dtlsStructText() + "> rmop");
    if (readmultiKeyStruct != null) {
      writer.write(", ");
      readmultiKeyStruct.writeArguments(writer);
    }
    writer.write(") {\n");
    if (readmultiKeyStruct != null) {
      writer.write("    final "
          + readmultiKeyStruct.getJavaQualifiedName() + " key = new "
          + readmultiKeyStruct.getJavaQualifiedName() + "();\n");
    }
    writer.write("\n");
    if (readmultiKeyStruct != null) {
      readmultiKeyStruct.writeKeyMappings(writer);
    }
    writer.write("\n");
    writer.write("    try {\n");
    writer.write("      getWrappedEntity()." + readmulti.getName() + "(");
    if (readmultiKeyStruct != null) {
      writer.write("key, ");
    }
    writer.write("rmop);\n");

    writeCatchBlock(writer);
    writer.write("  }\n\n");
  }

  private void writeSingletonRead(final ModelOperation singletonRead,
      final StringWriter writer) throws IOException {

    // For example, a stereotype of "ns" gives supportsNotFoundIndicator false, so not-found is
    // signalled by an exception; "nsread" and "nkread" give true.
    final boolean supportsNotFoundIndicator = !"ns".equals(singletonRead
        .getStereotype());
    final Struct readKeyStruct = singletonRead.getKeyStruct();
    writer.write("  /**\n");
    // For example, with an indicator and a key struct this writes
    // "(norvora.util.type.NotFoundIndicator, <key struct name>)". With neither it writes "()".
    writer.write("   * @see " + codePackage() + ".intf." + name + "#"
        + singletonRead.getName() + "("
        + (supportsNotFoundIndicator
            ? "norvora.util.type.NotFoundIndicator"
            : "")
        + ((supportsNotFoundIndicator && readKeyStruct != null)
            ? ", "
            : "")
        + (readKeyStruct != null
            ? readKeyStruct.getJavaQualifiedName()
            : "")
        + ")\n");
    writer.write("   *\n");
    if (readKeyStruct != null) {
      readKeyStruct.writeParamJavadoc(writer);
    }
    writer
        .write("   * @return the generated dtls struct for the retrieved record, or null if not found.\n");
    writer
        .write("   * @throws norvora.util.exception.MultipleRecordException if more than one record found.\n");
    if (singletonRead.isDeprecated()) {
      writer.write("   * @deprecated\n");
    }
    writer.write("   */\n");
    if (singletonRead.isDeprecated()) {
      writer.write("  @Deprecated\n");
    }
    writer.write("  public " + dtlsStructText() + " "
        + singletonRead.getName() + "(");
    if (readKeyStruct != null) {
      readKeyStruct.writeArguments(writer);
    }
    writer
        .write(") throws norvora.util.exception.MultipleRecordException {\n");
    // dtls is declared without a value and assigned inside try; the catch clauses all rethrow, so
    // Java sees dtls as definitely assigned at the return.
    if (supportsNotFoundIndicator) {
      writer
          .write("    final norvora.util.type.NotFoundIndicator notFoundIndicator = new norvora.util.type.NotFoundIndicator();\n");
      writer.write("    final " + dtlsStructText() + " dtls;\n");
    }
    if (readKeyStruct != null) {
      writer.write("    final " + readKeyStruct.getJavaQualifiedName()
          + " key = new " + readKeyStruct.getJavaQualifiedName() + "();\n");
      writer.write("\n");
      readKeyStruct.writeKeyMappings(writer);
      writer.write("\n");
    }

    if (supportsNotFoundIndicator) {
      writer.write("    try {\n");
      writer.write("      dtls = getWrappedEntity()."
          + singletonRead.getName() + "(notFoundIndicator"
          + (readKeyStruct == null
              ? ""
              : ", key")
          + ");\n");
      writeCatchBlock(writer);
      // The indicator, not the returned struct, decides between null and the record.
      writer.write("    return notFoundIndicator.isNotFound() ? null : dtls;\n");
    } else {
      // Without an indicator the wrapped call signals not-found by RecordNotFoundException, which
      // is mapped to null.
      writer.write("    try {\n");
      writer.write("      return getWrappedEntity()."
          + singletonRead.getName() + "("
          + (readKeyStruct == null
              ? ""
              : "key")
          + ");\n");
      // Written before writeCatchBlock so the not-found exception is caught ahead of the general
      // catch; writeCatchBlock's leading brace closes this handler.
      writer.write("    } catch (final norvora.util."
          + "exception.RecordNotFoundException e) {\n");
      writer.write("      return null;\n");
      writeCatchBlock(writer);
    }
    writer.write("  }\n\n");
  }

  private void writeStandardInsert(final StringWriter writer)
      throws IOException {

    writeInheritDoc(writer);
    if (isDeprecated(standardInsertOperation)) {
      writer.write("  @Deprecated\n");
    }
    writer.write("  public void insert(");
    // The parameter is marked unused whenever the body only throws, i.e. on zero or several
    // standard inserts.
    if (multipleStandardInsertOperations || standardInsertOperation == null) {
      writeUnused(writer);
    }
    writer.write("final " + dtlsStructText() + " dtls) {\n");
    if (multipleStandardInsertOperations) {
      writer.write("    // Multiple public standard insert operations found\n");
      writeUnimplemented(writer);
    } else if (standardInsertOperation == null) {
      writer.write("    // No public standard insert operations found\n");
      writeUnimplemented(writer);
    } else {
      writer.write("    try {\n");
      writer.write("      getWrappedEntity()."
          + standardInsertOperation.getName() + "(dtls);\n");
      writeCatchBlock(writer);
    }
    writer.write("  }\n\n");
  }

  private void writeStandardModifyNoLock(final StringWriter writer)
      throws IOException {

    writeInheritDoc(writer);
    if (isDeprecated(standardModifyOperation)) {
      writer.write("  @Deprecated\n");
    }
    writer.write("  public void modifyNoLock(");
    if (multipleStandardModifyOperations || standardModifyOperation == null) {
      writeUnused(writer);
    }
    writer.write("final " + dtlsStructText() + " dtls) {\n");
    if (multipleStandardModifyOperations) {
      writer.write("    // Multiple public standard modify operations found\n");
      writeUnimplemented(writer);
    } else if (standardModifyOperation == null) {
      writer.write("    // No public standard modify operations found\n");
      writeUnimplemented(writer);
    } else {
      // The key struct is built from the details' own key field, because the wrapped modify takes
      // the key and the details separately.
      writer.write("    final " + keyStructText() + " key = new "
          + keyStructText() + "();\n");
      writer.write("    key." + keyAttribute.getName() + " = dtls."
          + keyAttribute.getName() + ";\n");
      writer.write("    try {\n");
      writer.write("      getWrappedEntity()."
          + standardModifyOperation.getName() + "(key, dtls);\n");
      writeCatchBlock(writer);
    }
    writer.write("  }\n\n");
  }

  private void writeStandardModifyWithOptimisticLock(StringWriter writer)
      throws IOException {

    writeInheritDoc(writer);
    if (isDeprecated(standardModifyOperation)) {
      writer.write("  @Deprecated\n");
    }
    writer.write("  public void modifyWithOptimisticLock(");
    // With locking allowed and no standard modify at all, neither condition holds, so the body
    // delegates to modifyNoLock, which then throws as unimplemented.
    if (!allowOptimisticLocking
        || (standardModifyOperation != null
            && !standardModifyOperation.getOptimisticLocking())) {
      writeUnused(writer);
    }
    writer.write("final " + dtlsStructText() + " dtls,");
    if (!allowOptimisticLocking
        || (standardModifyOperation != null
            && !standardModifyOperation.getOptimisticLocking())) {
      writeUnused(writer);
    }
    writer.write("final int versionNo) {\n");
    if (!allowOptimisticLocking) {
      writer
          .write("    //Optimistic locking is not enabled for this database table\n");
      writeUnimplemented(writer);
    } else if (standardModifyOperation != null
        && !standardModifyOperation.getOptimisticLocking()) {
      writer
          .write("    // Optimistic locking not enabled for the single standard modify operation\n");
      writeUnimplemented(writer);
    } else {
      // The caller's version is copied into the details before the plain modify, so the wrapped
      // operation receives it inside the struct.
      writer.write("    dtls.versionNo = versionNo;\n");
      writer.write("    modifyNoLock(dtls);\n");
    }
    writer.write("  }\n\n");
  }

  private void writeStandardRead(final StringWriter writer)
      throws IOException {

    writeInheritDoc(writer);
    if (isDeprecated(standardReadOperation)) {
      writer.write("  @Deprecated\n");
    }
    writer.write("  public " + dtlsStructText() + " read(");
    // Both parameters get the unused marker together, since an unimplemented body reads neither.
    if (multipleStandardReadOperations || standardReadOperation == null) {
      writeUnused(writer);
    }
    writer.write("final " + keyAttribute.getType().getUnwoundType().getName()
        + " id, ");
    if (multipleStandardReadOperations || standardReadOperation == null) {
      writeUnused(writer);
    }
    writer.write("final boolean forUpdate) {\n");
    if (multipleStandardReadOperations) {
      writer.write("    // Multiple public standard read operations found\n");
      writeUnimplemented(writer);
    } else if (standardReadOperation == null) {
      writer.write("    // No public standard read operations found\n");
      writeUnimplemented(writer);
    } else {
      // The key struct's single key field is set from id, e.g. key.personId = id for a key
      // attribute named personId.
      writer.write("    final " + keyStructText() + " key = new "
          + keyStructText() + "();\n");
      writer.write("    key." + keyAttribute.getName() + " = id;\n");
      writer.write("    try {\n");
      writer.write("      return getWrappedEntity()."
          + standardReadOperation.getName() + "(key, forUpdate);\n");
      writeCatchBlock(writer);
    }
    writer.write("  }\n\n");
  }

  private void writeStandardRemove(final StringWriter writer)
      throws IOException {

    writeInheritDoc(writer);
    if (isDeprecated(standardRemoveOperation)) {
      writer.write("  @Deprecated\n");
    }
    writer.write("  public void remove(");
    // The same zero-or-many rule as insert decides between a delegating body and an unimplemented
    // one.
    if (multipleStandardRemoveOperations || standardRemoveOperation == null) {
      writeUnused(writer);
    }
    writer.write("final " + keyAttribute.getType().getUnwoundType().getName()
        + " id) {\n");
    if (multipleStandardRemoveOperations) {
      writer.write("    // Multiple public standard remove operations found\n");
      writeUnimplemented(writer);
    } else if (standardRemoveOperation == null) {
      writer.write("    // No public standard remove operations found\n");
      writeUnimplemented(writer);
    } else {
      writer.write("    final " + keyStructText() + " key = new "
          + keyStructText() + "();\n");
      writer.write("    key." + keyAttribute.getName() + " = id;\n");
      writer.write("    try {\n");
      writer.write("      getWrappedEntity()."
          + standardRemoveOperation.getName() + "(key);\n");
      writeCatchBlock(writer);
    }
    writer.write("  }\n\n");
  }

  /**
   * Emitted as the whole body of every generated method that cannot be backed by a modelled
   * operation.
   */
  private void writeUnimplemented(final StringWriter writer)
      throws IOException {

    writer
        .write("    throw new norvora.util.exception.UnimplementedException();\n");
  }

  /**
   * Written just before a parameter declaration, with a trailing space, so it annotates that
   * parameter only.
   */
  private void writeUnused(final StringWriter writer) throws IOException {

    writer.write("@SuppressWarnings(\"unused\") ");
  }

}
