/*
 * Builds small XMI documents in a temporary folder, parses them with XMLUtil and checks what
 * XMINodeImpl reports for the wrapped nodes. The model test reads the private stereotype name map
 * by reflection to learn the element name of the entity stereotype. It then writes a model whose
 * stereotype element points at class c1 through base_Class, and links the two with setStereotype
 * before checking names, options, inheritance, visibility and a cross-file type. Last, it
 * serializes the parsed document and reads it back with simpleParse to confirm the class is still
 * reachable.
 */
package norvora.util.tools.emx2xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a small XMI model with XMLUtil and views it through XMINodeImpl.
 */
public class XMINodeImplTest {

  /** The test's folder. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Returns the first child node.
   *
   * @param node
   *          a node
   * @return its first child
   */
  private static XMINode first(final XMINode node) {
    // next() is called without hasNext(), so a node with no children makes this throw
    // NoSuchElementException.
    return node.children().iterator().next();
  }

  /**
   * A class with a stereotype and an attribute whose type is in another file;
   * the model is written and read again.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void model() throws Exception {
    // The profile's element name of the entity stereotype.
    final Field names = XMINodeImpl.class.getDeclaredField("kUmlToNorvoraStereotypeNameMap");
    // The map is a private static field, so access is opened and get(null) reads it without an
    // instance.
    names.setAccessible(true);
    String entity = null;
    for (final Map.Entry<?, ?> e : ((Map<?, ?>) names.get(null)).entrySet()) {
      if (e.getValue().equals("entity")) {
        entity = (String) e.getKey();
      }
    }
    final File xmi = new File(folder.getRoot(), "model.emx");
    // The text before the first colon of the stereotype's element name is declared as a namespace
    // prefix so that element parses; the generalization, the href type and the DOCUMENTATION
    // element feed the later checks.
    Files.write(xmi.toPath(), ("<xmi:XMI xmlns:xmi=\"urn:xmi\" xmlns:uml=\"urn:uml\" xmlns:"
      + entity.substring(0, entity.indexOf(':')) + "=\"urn:profile\"><uml:Model xmi:id=\"m1\" name=\"M\">"
      + "<packagedElement xmi:type=\"uml:Package\" xmi:id=\"p1\" name=\"pkg\">"
      + "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Person\" visibility=\"public\">"
      + "<generalization general=\"c0\"/><ownedAttribute xmi:id=\"a1\" name=\"id\">"
      + "<type href=\"other.emx#_t1?x\"/></ownedAttribute></packagedElement></packagedElement>"
      + "<x.DOCUMENTATION>plain doc</x.DOCUMENTATION></uml:Model>"
      + "<" + entity + " xmi:id=\"s1\" base_Class=\"c1\" Allow_Nulls=\"true\""
      + " Last_Updated_Field=\"lu\" Unmapped=\"z\"/></xmi:XMI>").getBytes(StandardCharsets.UTF_8));

    final XMINode root = XMINodeImpl.wrap(XMLUtil.internParse(xmi).getDocumentElement());
    assertTrue(root.isXMIRoot());
    // Root children that are stereotypes are indexed by base ID, so setStereotype can find element
    // s1 for class c1.
    final Map<String, XMINode> stereotypes = new HashMap<String, XMINode>();
    for (final XMINode node : root.children()) {
      if (node.isNorvoraStereotype()) {
        stereotypes.put(node.getNorvoraBaseID(), node);
      }
    }
    final Iterator<XMINode> modelChildren = first(root).children().iterator();
    final XMINode pkg = modelChildren.next();
    assertTrue(pkg.isUMLPackage());
    // The model's second child is the DOCUMENTATION element, whose text comes back unchanged.
    assertEquals("plain doc", modelChildren.next().getText());

    final XMINode person = first(pkg);
    // Stereotype data reaches the class only through this call; the name and options checked next
    // come from element s1.
    person.setStereotype(stereotypes);
    assertTrue(person.isUMLClass());
    assertEquals("entity", person.getStereotypeName());
    // Allow_Nulls and Last_Updated_Field come back as NULLS_OK and LAST_UPDATED_FIELD, and
    // Unmapped is absent.
    assertEquals("{LAST_UPDATED_FIELD=lu, NULLS_OK=true}", person.getOptions().toString());
    assertEquals("c0", person.getInheritID());
    assertEquals("Public", person.getVisibility());

    final XMINode attribute = person.children("ownedAttribute").iterator().next();
    // From href other.emx#_t1?x the type ID is _t1, the text between # and ?, while getIDFileRef
    // on the type child gives other.emx, the part before #.
    assertEquals("_t1", attribute.getType());
    final XMINode type = first(attribute);
    assertTrue(type.isReference());
    assertEquals("other.emx", type.getIDFileRef());

    final File copy = new File(folder.getRoot(), "copy.emx");
    XMLUtil.serializeDoc(XMLUtil.internParse(xmi), copy.getPath());
    final XMINode again = XMINodeImpl.wrap(XMLUtil.simpleParse(copy).getDocumentElement());
    // Three first() steps go root, model, package, class, so Person is still found after the round
    // trip.
    assertEquals("Person", first(first(first(again))).getName());
  }

  /**
   * A documentation element keeps its text around a child element.
   *
   * @throws Exception
   *           on a failure
   */
  @Test
  public void documentationWithAChildElement() throws Exception {
    final File xmi = new File(folder.getRoot(), "doc.emx");
    Files.write(xmi.toPath(), "<m><x.DOCUMENTATION>before <b>bold</b> after</x.DOCUMENTATION></m>"
      .getBytes(StandardCharsets.UTF_8));

    // The nested b element's text is joined with the text around it, giving one string without the
    // tags.
    assertEquals("before bold after",
      first(XMINodeImpl.wrap(XMLUtil.internParse(xmi).getDocumentElement())).getText());
  }
}
