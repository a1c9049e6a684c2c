package norvora.util.tools.emx2xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * Tree-based implementation of XMINode wrapping an XMLElement.
 */
final class XMINodeImpl implements XMINode {

  /**
   * The mapping of XMI stereotypes to Norvora constructs which are converted from
   * these stereotypes.
   */
  private final static Map<String, String> kUmlToNorvoraStereotypeNameMap =
      new HashMap<String, String>();

  /**
   * The mapping of XMI features (or options) to Norvora features (or options).
   */
  private static final Map<String, String> kUmlToNorvoraOptionNameMap =
      new HashMap<String, String>();

  /**
   * These are options which are ignored during the conversion - they are
   * specified in the XMI but have no counterpart in Norvora EMX
   */
  private final static List<String> kNorvoraIgnoredOptionNameMap =
      new ArrayList<String>();

  /**
   * Mapping of XMI to Norvora visibilities such that they differ then they can
   * be translated accordingly.
   */
  private static final Map<String, String> kUmlToNorvoraVisibilityMap =
      new HashMap<String, String>();
  static {
    // Keys are the node names of stereotype elements as they appear in the XMI, and values are the
    // Norvora stereotype names that getStereotypeName returns. A stereotype whose node name has no
    // key here makes getStereotypeName throw, so each profile stereotype a model uses needs an
    // entry. The facade and process class stereotypes both become "process".
    final Map<String, String> m = kUmlToNorvoraStereotypeNameMap;

    // stereotypes names which are mapped to blanks will be discarded from the
    // converted model, they can continue to be used in other models from which
    // this model is derived
    m.put("curamprofile:facade__Class", "process");
    m.put("curamprofile:rest__Class", "rest");
    m.put("curamprofile:process__Class", "process");
    // An empty value is returned as "" rather than null, so callers see a known stereotype that
    // carries no Norvora name.
    m.put("curamprofile:aggregation__Association", "");
    m.put("curamprofile:assignable__Association", "assignable");
    m.put("curamprofile:audit_mappings__Attribute", "");
    m.put("curamprofile:audit_mappings__Class", "");
    m.put("curamprofile:batch__Operation", "batch");
    m.put("curamprofile:batchinsert__Operation", "batchinsert");
    m.put("curamprofile:batchmodify__Operation", "batchmodify");
    m.put("curamprofile:blank__Operation", "");
    m.put("curamprofile:dataitem__Attribute", "");
    m.put("curamprofile:default__Attribute", "");
    m.put("curamprofile:default__Operation", "");
    m.put("curamprofile:default__Param", "");
    m.put("curamprofile:details__Attribute", "details");
    m.put("curamprofile:domain_definition__Class", "Domain Definition");
    m.put("curamprofile:entity__Class", "entity");
    m.put("curamprofile:extension__Association", "extension");
    m.put("curamprofile:extension__Class", "extension");
    m.put("curamprofile:foreignkey__Association", "foreignkey");
    m.put("curamprofile:index__Association", "index");
    m.put("curamprofile:insert__Operation", "insert");
    m.put("curamprofile:key__Attribute", "key");
    m.put("curamprofile:listrdo__Class", "listrdo");
    m.put("curamprofile:loader__Class", "loader");
    m.put("curamprofile:modify__Operation", "modify");
    m.put("curamprofile:nkmodify__Operation", "nkmodify");
    m.put("curamprofile:nkread__Operation", "nkread");
    m.put("curamprofile:nkreadmulti__Operation", "nkreadmulti");
    m.put("curamprofile:nkremove__Operation", "nkremove");
    m.put("curamprofile:ns__Operation", "ns");
    m.put("curamprofile:nsinsert__Operation", "nsinsert");
    m.put("curamprofile:nsmodify__Operation", "nsmodify");
    m.put("curamprofile:nsmulti__Operation", "nsmulti");
    m.put("curamprofile:nsread__Operation", "nsread");
    m.put("curamprofile:nsreadmulti__Operation", "nsreadmulti");
    m.put("curamprofile:nsremove__Operation", "nsremove");
    m.put("curamprofile:package__Category", "");
    m.put("curamprofile:qconnector__Operation", "qconnector");
    m.put("curamprofile:rdo__Class", "rdo");
    m.put("curamprofile:read__Operation", "read");
    m.put("curamprofile:readmulti__Operation", "readmulti");
    m.put("curamprofile:remove__Operation", "remove");
    m.put("curamprofile:struct__Class", "struct");
    m.put("curamprofile:uniqueindex__Association", "uniqueindex");
    m.put("curamprofile:wmdpactivity__Operation", "wmdpactivity");
    m.put("curamprofile:wsinbound__Class", "wsinbound");
  }

  static {
    // Keys are attribute names on the stereotype element, and values are the option names
    // getOptions returns. Attributes without a key are dropped from the options.
    final Map<String, String> m = kUmlToNorvoraOptionNameMap;

    m.put("Allow_Nulls", "NULLS_OK");
    m.put("Allow_Optimistic_Locking", "ALLOW_OPTIMISTIC_LOCKING");
    m.put("Audit_BI_Calls", "GENERATE_BI_AUDIT");
    m.put("Audit_Fields", "AUDIT_FIELDS");
    m.put("Auto_ID_Field", "AUTO_ID");
    m.put("Auto_ID_Key", "AUTO_ID_KEY");
    m.put("Business_Date_Field", "BUSINESS_DATE_FIELD");
    m.put("BytesMessage_Encoding_Character_Set", "CHARSETNAME");
    m.put("Code_Package", "CODE_PACKAGE");
    m.put("Code_Table_Root", "IS_CODE_TABLE_ROOT");
    m.put("Code_Table_Name", "CODETABLE_NAME");
    m.put("Compress_Embedded_Spaces", "COMPRESS");
    m.put("Contains_Translatable_Content", "CONTAINS_TRANSLATABLE_CONTENT");
    m.put("Mandatory", "MANDATORY");
    m.put("Convert_to_Uppercase", "UPPER");
    m.put("Custom_Validation_Function_Name", "CUSTOM");
    m.put("Default", "DEFAULT");
    m.put("Display_Name", "DISPLAY_NAME");
    m.put("Document_Type", "DOCUMENT_TYPE");
    m.put("Enable_Table_Level_Auditing", "GENERATE_AUDIT");
    m.put("Enable_Validation", "VALIDATION_EXIT_POINT");
    m.put("Exclude_From_Insert", "EXCLUDE_FROM_INSERT");
    m.put("Exclude_From_Modify", "EXCLUDE_FROM_MODIFY");
    m.put("Generate_Security", "GENERATE_SECURITY");
    m.put("Is_XA_Transactional", "ISXATRANSACTIONAL");
    m.put("Last_Updated_Field", "LAST_UPDATED");
    m.put("Last_Updated_Field", "LAST_UPDATED_FIELD");
    m.put("Loader", "LOADER");
    m.put("Mandatory_Fields", "MANDATORY_FIELDS");
    m.put("Maximum_Value", "MAXIMUM");
    m.put("Message_Type", "MESSAGETYPE");
    m.put("Minimum_Size", "MINCHAR");
    m.put("Minimum_Value", "MINIMUM");
    m.put("Multibyte_Expansion_Factor", "MULTIBYTE_EXPANSION_FACTOR");
    // Both spellings map to the same option, so a stereotype carrying both yields only one NO_SQL
    // value.
    m.put("No_Generated_SQL", "NO_SQL");
    m.put("No_Generated_Sql", "NO_SQL");
    m.put("On_Fail_Operation", "ON_DATA_ACCESS_FAIL");
    m.put("Optimistic_Locking", "OPTIMISTIC_LOCKING");
    m.put("Order_By", "ORDER_BY");
    m.put("Pattern_Match", "PATTERN");
    m.put("Post_Data_Access", "POST_DATA_ACCESS");
    m.put("Pre_Data_Access", "PRE_DATA_ACCESS");
    m.put("Provider_Name", "PROVIDERNAME");
    m.put("Query_On_Assessment", "QUERY_ON_ASSESSMENT");
    m.put("QueueConnectionFactory_JNDI_Name", "QCONNECTIONFACTORYJNDINAME");
    m.put("Readmulti_Informational", "READMULTI_INFORMATIONAL");
    m.put("Readmulti_Max", "READMULTI_LIM");
    m.put("Remove_Leading_Spaces", "LEADING");
    m.put("Remove_Trailing_Spaces", "TRAILING");
    m.put("Replace_Superclass", "REPLACE_SUPERCLASS");
    m.put("Reply_Queue_JNDI_Name", "REPLYQUEUEJNDINAME");
    m.put("Request_Handlers", "REQUESTHANDLERS");
    m.put("Response_Handlers", "RESPONSEHANDLERS");
    m.put("Response_Message_Timeout", "REPLYMESSAGETIMEOUT");
    m.put("SQL", "SQL");
    m.put("Secure_Fields", "SECURE_FIELDS");
    m.put("Service_Name", "SERVICE_NAME");
    m.put("Storage_Type", "STORAGE_TYPE");
    m.put("Transactional", "TRANSACTIONAL");
    m.put("Transmission_Queue_JNDI_Name", "TRANSMITQUEUEJNDINAME");
    m.put("User_Visible", "USER_VISIBLE");
    m.put("Validate_Request", "VALIDATE_REQUEST");
    m.put("Where", "WHERE");
    // This and XML_Document both map to XML_DOCUMENT, so only one of the two values survives in
    // getOptions.
    m.put("WS_Is_XML_Document", "XML_DOCUMENT");
    m.put("WS_Binding_Style", "WS_BINDING_STYLE");
    m.put("XML_Document", "XML_DOCUMENT");
    m.put("XML_Schema", "XML_SCHEMA");
  }

  static {
    // Translates lower-case UML visibilities to the capitalised EMX form. getVisibility passes any
    // other non-empty value through unchanged.
    final Map<String, String> m = kUmlToNorvoraVisibilityMap;

    m.put("public", "Public");
    m.put("private", "Private");
    m.put("protected", "Protected");
    m.put("package", "Package");

  }

  static {
    final List<String> m = kNorvoraIgnoredOptionNameMap;

    m.add("GENERATE_FACADE_BEAN");
    m.add("Private");
  }


  /**
   * A new wrapper is created on every wrap, so the cached fields below belong to this wrapper
   * only, not to the element.
   */
  final private XMLElement domNode;

  /**
   * Set lazily by getID. It stays null, and is recomputed on each call, when the element has
   * neither xmi:id nor a usable href.
   */
  private String id;

  /**
   * Set only inside getID, which isReference calls first so that this is never read as null.
   */
  private Boolean isRef;

  /**
   * Set lazily by getNorvoraBaseID and rescanned on each call while no base_ attribute is found.
   */
  private String baseId;

  /**
   * Set only by the setStereotype methods, and null until one of them is called.
   */
  private XMINode stereotype;

  static XMINodeImpl wrap(Element e) {
    return wrap(new XMLElement(e));
  }

  static XMINodeImpl wrap(XMLElement e) {
    return new XMINodeImpl(e);
  }

  private XMINodeImpl(XMLElement e) {
    this.domNode = e;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getNodeName()
   */
  @Override
  public String getNodeName() {
    return domNode.getTagName();
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isNodeNamed(java.lang.String)
   */
  @Override
  public boolean isNodeNamed(String name) {
    return getNodeName().equals(name);
  }

  @Override
  public Iterable<XMINode> children() {
    return children(null);
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#children(java.lang.String)
   */
  @Override
  public Iterable<XMINode> children(final String childName) {
    // Each call to iterator() asks the DOM node for its children again.
    return new Iterable<XMINode>() {

      @Override
      public Iterator<XMINode> iterator() {
        return new Iterator<XMINode>() {
          private final Iterator<XMLElement> elementIter =
              getDomNode().children(childName).iterator();

          @Override
          public boolean hasNext() {
            return elementIter.hasNext();
          }

          @Override
          public XMINode next() {
            // Every step wraps the element afresh, so a stereotype set on a node from one
            // iteration is not seen on the node from a later iteration.
            return XMINodeImpl.wrap(elementIter.next());
          }

          @Override
          public void remove() {
            elementIter.remove();
          }
        };
      }
    };
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isXMIRoot()
   */
  @Override
  public boolean isXMIRoot() {
    return isNodeNamed("xmi:XMI");
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isUMLPackage()
   */
  @Override
  public boolean isUMLPackage() {
    // Accepts both a packagedElement whose xmi:type is uml:Package and an element named
    // uml:Package.
    return isPackagedElement("uml:Package") || isNodeNamed("uml:Package");
  }

  @Override
  public boolean isUMLModel() {
    return isNodeNamed("uml:Model");
  }

  private boolean isPackagedElement() {
    return isNodeNamed("packagedElement");
  }

  private boolean isPackagedElement(String type) {
    return isPackagedElement() && isType(type);
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isUMLClass()
   */
  @Override
  public boolean isUMLClass() {
    return isPackagedElement("uml:Class");
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isUMLPrimitive()
   */
  @Override
  public boolean isUMLPrimitive() {
    return isPackagedElement("uml:PrimitiveType");
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isUMLAssociation()
   */
  @Override
  public boolean isUMLAssociation() {
    return isPackagedElement("uml:Association");
  }

  /*
   * @see
   * norvora.util.tools.emx2xml.XMINode#isAssignableAssociation
   * ()
   */
  @Override
  public boolean isAssignableAssociation() {
    // Compares against the translated Norvora name, so this throws for an unknown stereotype and is
    // false when no stereotype is set.
    return "assignable".equals(getStereotypeName());
  }

  /*
   * @see
   * norvora.util.tools.emx2xml.XMINode#isForeignKeyAssociation
   * ()
   */
  @Override
  public boolean isForeignKeyAssociation() {
    return "foreignkey".equals(getStereotypeName());
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getID()
   */
  @Override
  public String getID() {
    // An own xmi:id wins over an href. For href "other.emx#_a1?x", the split on '#' or '?' gives
    // ["other.emx", "_a1", "x"], so the id is "_a1" and the node is a reference. For "other.emx#",
    // trailing empty parts are removed, so no id is found.
    if (id == null) {
      isRef = Boolean.FALSE;
      // if it has an id, use it
      String s = getAttribute("xmi:id");
      if (s != null) {
        id = s;
      } else {
        s = getAttribute("href");
        if (s != null) {
          String[] parsedString = s.split("[#\\?]");
          if (parsedString.length > 1) {
            id = parsedString[1];
            isRef = Boolean.TRUE;
          }
        } // if
      } // if
    } // if
    return id;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getIDFileRef()
   */
  @Override
  public String getIDFileRef() {
    // For "other.emx#_a1" this returns "other.emx", and an href with no separator is returned
    // whole. "#" splits to an empty array and gives null.
    String s = getAttribute("href");
    if (s != null) {
      String[] parsedString = s.split("[#\\?]");
      if (parsedString.length > 0) {
        return parsedString[0];
      }
    } // if
    return null;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getType()
   */
  @Override
  public String getType() {
    // if it has a type, use it
    String type = getAttribute("type");
    if (type != null) {
      return type;
    }
    // else look for a child with a type attribute
    for (XMINode child : children("type")) {
      return child.getID();
    }
    // nope no type
    return null;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getName()
   */
  @Override
  public String getName() {
    return getAttribute("name");
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isAbstract()
   */
  @Override
  public boolean isAbstract() {
    // A missing attribute, or anything other than "true" in any case, gives false.
    return Boolean.valueOf(getAttribute("isAbstract"));
  }

  private boolean isType(String type) {
    return type == null ? false : type.equals(getAttribute("xmi:type"));
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isNorvoraStereotype()
   */
  @Override
  public boolean isNorvoraStereotype() {
    return getNodeName().startsWith("curamprofile:");
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isReference()
   */
  @Override
  public boolean isReference() {
    // Called for its side effect of setting isRef before it is unboxed.
    getID();
    return isRef;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isAssociationAttribute()
   */
  @Override
  public boolean isAssociationAttribute() {
    if (!isOwnedAttribute()) {
      return false;
    }
    // The association may be given either as an attribute or as a child element.
    if (getAttribute("association") != null) {
      return true;
    }
    return children("association").iterator().hasNext();
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getInheritID()
   */
  @Override
  public String getInheritID() {
    // A generalization with neither a general attribute nor a general child is skipped in favour
    // of the next one. A general child returns its ID even if that ID is null.
    for (XMINode gen : children("generalization")) {
      String general = gen.getAttribute("general");
      if (general != null) {
        return general;
      }
      for (XMINode gen2 : gen.children("general")) {
        return gen2.getID();
      }
    }
    return null;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isOwnedAttribute()
   */
  @Override
  public boolean isOwnedAttribute() {
    return isNodeNamed("ownedAttribute");
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#isOwnedOperation()
   */
  @Override
  public boolean isOwnedOperation() {
    return isNodeNamed("ownedOperation");
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getNorvoraBaseID()
   */
  @Override
  public String getNorvoraBaseID() {
    // The first attribute whose name starts with "base_" supplies the value, so the result depends
    // on the order of attribute names.
    if (baseId == null) {
      for (String n : domNode.getAttributeNames()) {
        if (n.startsWith("base_")) {
          baseId = domNode.getAttribute(n);
          break;
        }
      }
    }
    return baseId;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#setStereotype(java.util.Map)
   */
  @Override
  public void setStereotype(Map<String, XMINode> stereotypeMap) {
    // Looks up by this node's own ID. When there is no entry, the stereotype becomes null and
    // replaces any earlier one.
    setStereotype(stereotypeMap.get(getID()));
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#setStereotype(norvora.util.tools.emx2xml.XMINode)
   */
  @Override
  public void setStereotype(XMINode stereotype) {
    this.stereotype = stereotype;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getStereotype()
   */
  @Override
  public XMINode getStereotype() {
    return this.stereotype;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getAttribute(java.lang.String)
   */
  @Override
  public String getAttribute(String attrName) {
    return domNode.getAttribute(attrName);
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getStereotypeAttribute(java.lang.String)
   */
  @Override
  public String getStereotypeAttribute(String attrName) {
    return getStereotype() == null ? null
        : getStereotype().getAttribute(attrName);
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getComment()
   */
  @Override
  public String getComment() {
    // the first comment that has a body supplies the text
    for (XMINode comment : children("ownedComment")) {
      // The first body of the first comment that has a body is returned. Comments without a body
      // are passed over.
      for (XMINode body : comment.children("body")) {
        return body.getText();
      }
    }
    return null;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getText()
   */
  @Override
  public String getText() {
    return domNode.getTextContent();
  }

  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Calls getID, so printing a node also fills its cached id and isRef.
    return "id: " + getID() + " " + domNode.toString();
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getStereotypeName()
   */
  @Override
  public String getStereotypeName() {
    XMINode stereo = getStereotype();
    if (stereo == null) {
      return null;
    }
    // The lookup uses the stereotype element's node name, for example "curamprofile:entity__Class"
    // gives "entity".
    String result = kUmlToNorvoraStereotypeNameMap.get(stereo.getNodeName());
    if (result == null) {
      throw new RuntimeException(
          "Unknown stereotype: " + stereo.getNodeName());
    }
    return result;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getVisibility()
   */
  @Override
  public String getVisibility() {
    String vis = getAttribute("visibility");
    // The map is looked up first, so "public" becomes "Public". A missing attribute makes this a
    // lookup of null, which returns null.
    final String visTrans = kUmlToNorvoraVisibilityMap.get(vis);
    if (visTrans != null) {
      return visTrans;
    }
    if (vis == null || vis.length() == 0) {
      // Note EMX default is "Public" not "public"
      return "Public";
    }
    return vis;
  }

  /*
   * @see norvora.util.tools.emx2xml.XMINode#getOptions()
   */
  @Override
  public Map<String, String> getOptions() {
    // A TreeMap keeps the options sorted by Norvora option name. With no stereotype, the result is
    // an empty map, never null.
    Map<String, String> result = new TreeMap<String, String>();
    XMINode stereo = getStereotype();
    if (stereo == null) {
      return result;
    }
    // Assumes the stereotype is an XMINodeImpl, and any other XMINode causes a ClassCastException.
    XMLElement elemStereo = ((XMINodeImpl) stereo).domNode;
    for (String n : elemStereo.getAttributeNames()) {
      final String translation = kUmlToNorvoraOptionNameMap.get(n);
      if (translation != null) {
        result.put(translation, elemStereo.getAttribute(n));
      }
    }
    return result;
  }

  XMLElement getDomNode() {
    return domNode;
  }

}
