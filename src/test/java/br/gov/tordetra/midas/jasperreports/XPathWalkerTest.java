/*
 * Tests XPathWalker.nodes on a tree built from the example order file. Each slash-separated step
 * selects children by name. A leading slash names the root itself, and a dot stands for the
 * current element. Positional predicates count from 1, and every selector on a step must hold. The
 * boolean flag decides whether several results come back flat or under a copy of the root.
 */
package br.gov.tordetra.midas.jasperreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import br.gov.tordetra.midas.negocio.MidasReportElement;
import br.gov.tordetra.midas.negocio.MidasReportElementBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class XPathWalkerTest {

    private MidasReportElement root;

    @Before
    public void build() throws Exception {
        root = new MidasReportElementBuilder(getClass().getResourceAsStream("/example/pedidos.xml")).build();
    }

    /**
     * Runs the path and collects the value of the first child named child in each match, so every
     * match must have that child.
     */
    private List<String> values(String path, String child) {
        List<String> values = new ArrayList<String>();
        for (MidasReportElement element : XPathWalker.nodes(root, path)) {
            values.add(element.get(child).get(0).getValue());
        }
        return values;
    }

    @Test
    public void walksStepsDotAndLeadingSlash() {
        // Matches from both orders are gathered in document order.
        assertEquals("[A, B, C]", values("pedido/item", "codigo").toString());
        assertEquals("[Ana, Bruno]", values("/pedidos/pedido", "cliente").toString());
        assertSame(root, XPathWalker.nodes(root, ".").get(0));
        assertEquals("[Ana, Bruno]", values("./pedido", "cliente").toString());
        // A step with no match gives an empty list, not null.
        assertTrue(XPathWalker.nodes(root, "pedido/nada").isEmpty());
    }

    @Test
    public void positionalPredicateCountsFromOne() {
        assertEquals("[Bruno]", values("pedido[2]", "cliente").toString());
        assertEquals("[B]", values("pedido/item[2]", "codigo").toString());
        // A position beyond the last match gives an empty list.
        assertTrue(XPathWalker.nodes(root, "pedido[3]").isEmpty());
    }

    @Test
    public void selectorPredicatesMustAllHold() {
        assertEquals("[Bruno]", values("pedido[id='2']", "cliente").toString());
        assertEquals("[Ana]", values("pedido[id='1'][cliente='Ana']", "cliente").toString());
        // Each selector holds on some order, but no single order satisfies both, so nothing
        // matches.
        assertTrue(XPathWalker.nodes(root, "pedido[id='1'][cliente='Bruno']").isEmpty());
        // A selector on an inner step filters before the next step is taken.
        assertEquals("[C]", values("pedido[cliente='Bruno']/item", "codigo").toString());
    }

    @Test
    public void groupsSeveralResultsUnderACopyOfTheRootUnlessFlat() {
        // With the flag true the two orders come back as two elements.
        assertEquals(2, XPathWalker.nodes(root, "pedido", true).size());
        List<MidasReportElement> grouped = XPathWalker.nodes(root, "pedido", false);
        assertEquals(1, grouped.size());
        assertEquals("pedidos", grouped.get(0).getName());
        assertEquals(2, grouped.get(0).get("pedido").size());
        // A single match is returned as the element itself, not wrapped, so the cliente lookup
        // finds Bruno directly.
        assertEquals(1, XPathWalker.nodes(root, "pedido[2]", false).get(0).get("cliente", "Bruno").size());
    }
}
