package norvora.util.tools.emx2xml;

import java.util.Map;

/**
 * A read-only view of a node of a UML model's XMI file.
 */
interface XMINode {

  /**
   * @return the node's name, such as <code>packagedElement</code>
   */
  String getNodeName();

  /**
   * @param name
   *          a node name
   * @return whether the node has that name
   */
  boolean isNodeNamed(String name);

  /**
   * @return the child nodes
   */
  Iterable<XMINode> children();

  /**
   * @param childName
   *          a node name; null for all
   * @return the child nodes of that name
   */
  Iterable<XMINode> children(String childName);

  /**
   * @return whether this is the XMI root
   */
  boolean isXMIRoot();

  /**
   * @return whether this is a UML package
   */
  boolean isUMLPackage();

  /**
   * @return whether this is the UML model
   */
  boolean isUMLModel();

  /**
   * @return whether this is a UML class
   */
  boolean isUMLClass();

  /**
   * @return whether this is a UML primitive type
   */
  boolean isUMLPrimitive();

  /**
   * @return whether this is a UML association
   */
  boolean isUMLAssociation();

  /**
   * @return whether the stereotype makes this an assignable association
   */
  boolean isAssignableAssociation();

  /**
   * @return whether the stereotype makes this a foreign key association
   */
  boolean isForeignKeyAssociation();

  /**
   * @return the node's id, or the id that its reference names
   */
  String getID();

  /**
   * @return the file that the node's reference names
   */
  String getIDFileRef();

  /**
   * @return the id of the node's type
   */
  String getType();

  /**
   * @return the node's name attribute
   */
  String getName();

  /**
   * @return whether the node is abstract
   */
  boolean isAbstract();

  /**
   * @return whether this is an element of the product's stereotype profile
   */
  boolean isNorvoraStereotype();

  /**
   * @return whether the node refers to another node
   */
  boolean isReference();

  /**
   * @return whether this is an attribute that ends an association
   */
  boolean isAssociationAttribute();

  /**
   * @return the id of the class that this one inherits from
   */
  String getInheritID();

  /**
   * @return whether this is an owned attribute
   */
  boolean isOwnedAttribute();

  /**
   * @return whether this is an owned operation
   */
  boolean isOwnedOperation();

  /**
   * @return the id of the node that this stereotype applies to
   */
  String getNorvoraBaseID();

  /**
   * Sets the stereotype that the map holds for this node's id.
   *
   * @param stereotypeMap
   *          the stereotypes by the id of the node they apply to
   */
  void setStereotype(Map<String, XMINode> stereotypeMap);

  /**
   * @param stereotype
   *          the node's stereotype
   */
  void setStereotype(XMINode stereotype);

  /**
   * @return the node's stereotype; null if none
   */
  XMINode getStereotype();

  /**
   * @param attrName
   *          an attribute name
   * @return its value; null if absent
   */
  String getAttribute(String attrName);

  /**
   * @param attrName
   *          an attribute name
   * @return its value on the stereotype; null if absent
   */
  String getStereotypeAttribute(String attrName);

  /**
   * @return the text of the node's comment
   */
  String getComment();

  /**
   * @return the node's text
   */
  String getText();

  /**
   * @return the product's name of the node's stereotype
   */
  String getStereotypeName();

  /**
   * @return the node's visibility, such as <code>Public</code>
   */
  String getVisibility();

  /**
   * @return the options of the node's stereotype, by the product's names
   */
  Map<String, String> getOptions();
}
