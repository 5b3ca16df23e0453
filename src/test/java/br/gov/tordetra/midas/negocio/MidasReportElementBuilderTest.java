/*
 * Tests MidasReportElementBuilder on the example order file. Elements with child elements become
 * non-leaf nodes, and elements holding only text become MidasReportElementLeaf with that text as
 * the value. Each child links back to its parent. The tests cover lookups by name and by name plus
 * value, and the two clone helpers: one keeps the children and sets a new parent, the other copies
 * only the name. They also cover the IllegalArgumentException thrown for a leaf's child, a null
 * name and a nameless lookup.
 */
package br.gov.tordetra.midas.negocio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MidasReportElementBuilderTest {

    private MidasReportElement root;

    @Before
    public void build() throws Exception {
        root = new MidasReportElementBuilder(getClass().getResourceAsStream("/example/pedidos.xml")).build();
    }

    @Test
    public void buildsParentsForElementsAndLeavesForTextOnlyOnes() {
        assertEquals("pedidos", root.getName());
        // loja and the two pedido elements; the whitespace between them is dropped
        assertEquals(3, root.getAll().size());
        MidasReportElement loja = root.get("loja").get(0);
        assertTrue(loja instanceof MidasReportElementLeaf);
        assertEquals("Loja Centro", loja.getValue());
        MidasReportElement pedido = root.get("pedido").get(1);
        assertFalse(pedido instanceof MidasReportElementLeaf);
        // Bruno's order has three child elements.
        assertEquals(3, pedido.getAll().size());
    }

    @Test
    public void looksUpByNameValueAndParent() {
        List<MidasReportElement> pedidos = root.get("pedido");
        assertEquals(2, pedidos.size());
        MidasReportElement ana = pedidos.get(0);
        assertSame(root, ana.parent());
        assertSame(ana, ana.get("cliente").get(0).parent());
        // Both name and value must match, so a client name from the other order gives an empty
        // list.
        assertEquals(1, ana.get("cliente", "Ana").size());
        assertTrue(ana.get("cliente", "Bruno").isEmpty());
        // An absent name gives an empty list rather than null.
        assertTrue(ana.get("nada").isEmpty());
        assertEquals(2, ana.get("item").size());
    }

    @Test
    public void clonesShareChildrenOrCopyOnlyNameAndValue() {
        MidasReportElement ana = root.get("pedido").get(0);
        MidasReportElement copy = MidasReportElementBuilder.cloneNode(ana, root);
        assertEquals("pedido", copy.getName());
        assertSame(root, copy.parent());
        // The copy's children compare equal to the source's children.
        assertEquals(ana.getAll(), copy.getAll());

        // A null parent is accepted here, and the copy comes out with the name only and no
        // children.
        MidasReportElement empty = MidasReportElementBuilder.cloneToEmptyParentNode(ana, null);
        assertEquals("pedido", empty.getName());
        assertTrue(empty.isEmpty());

        MidasReportElement loja = MidasReportElementBuilder.cloneNode(root.get("loja").get(0), null);
        // Cloning a leaf yields a leaf again, with its value kept.
        assertTrue(loja instanceof MidasReportElementLeaf);
        assertEquals("Loja Centro", loja.getValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void leafRefusesChild() {
        // A text-only element cannot take children.
        root.get("loja").get(0).add(new MidasReportElementLeaf("x", "1", null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullNameIsRefused() {
        new MidasReportElementParent(null, null, null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void lookupWithoutNameIsRefused() {
        // A lookup with a null name is refused rather than matching nothing.
        root.get(null);
    }
}
