/*
 * Tests JRXmlDataSource over the example order file, whose root pedidos holds a loja and two
 * pedido elements (Ana's order with items A and B, Bruno's with item C). A source built from the
 * stream alone has the root as its only row. Each field path is resolved from the current row and
 * converted to the field's value class. The tests also cover rewinding, the need for a current row
 * before subDataSource, which settings nested sources carry over, and the two factory entry
 * points.
 */
package br.gov.tordetra.midas.jasperreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Locale;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRAbstractTextDataSource;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.Test;

public class JRXmlDataSourceTest {

    private static InputStream xml() {
        return JRXmlDataSourceTest.class.getResourceAsStream("/example/pedidos.xml");
    }

    /**
     * Builds a design field with the path as both name and description, and with the value class
     * the source must convert the text to.
     */
    private static JRField field(String path, Class<?> valueClass) {
        JRDesignField field = new JRDesignField();
        field.setName(path);
        field.setDescription(path);
        field.setValueClass(valueClass);
        return field;
    }

    /**
     * Drains the source from wherever it stands, concatenating each remaining row's codigo, so
     * rows already consumed by next() are missing from the result.
     */
    private static String codes(MidasJasperDataSource source) throws JRException {
        StringBuilder codes = new StringBuilder();
        while (source.next()) {
            codes.append(source.getFieldValue(field("codigo", String.class)));
        }
        return codes.toString();
    }

    @Test
    public void readsRowsFromStreamWithRootAsSingleRow() throws Exception {
        JRXmlDataSource source = new JRXmlDataSource(xml());
        assertTrue(source.next());
        assertEquals("pedidos", source.getCurrentNodeName());
        assertEquals("Loja Centro", source.getFieldValue(field("loja", String.class)));
        // The path is resolved from the root row, so pedido[2]/cliente reaches the second order's
        // client.
        assertEquals("Bruno", source.getFieldValue(field("pedido[2]/cliente", String.class)));
        // An unknown path yields null rather than an exception.
        assertNull(source.getFieldValue(field("nada", String.class)));
        assertFalse(source.next());
    }

    @Test
    public void convertsFieldsToTheirClassAndRewinds() throws Exception {
        JRXmlDataSource root = new JRXmlDataSource(xml());
        // Selects every item under every order, so the rows are A, B and C in document order.
        JRXmlDataSource items = new JRXmlDataSource(root.getRoot(), "pedido/item");
        assertTrue(items.next());
        // The same text is returned as an Integer or a Double depending on the field's value
        // class.
        assertEquals(Integer.valueOf(12), items.getFieldValue(field("quantidade", Integer.class)));
        assertEquals(Double.valueOf(7.25), items.getFieldValue(field("preco", Double.class)));
        // A was consumed by the next() above, so only B and C remain.
        assertEquals("BC", codes(items));
        items.moveFirst();
        // After moveFirst there is no current row until next() is called again.
        assertNull(items.getCurrentNodeName());
        assertEquals("ABC", codes(items));
    }

    @Test
    public void subDataSourceNeedsACurrentRow() throws Exception {
        JRXmlDataSource pedidos = new JRXmlDataSource(xml()).dataSource("pedido");
        try {
            // Before the first next() there is no row to start from, so subDataSource throws
            // JRException.
            pedidos.subDataSource("item");
            throw new AssertionError("no JRException before next()");
        } catch (JRException expected) {
        }
        pedidos.next();
        pedidos.moveFirst();
        try {
            pedidos.subDataSource("item");
            throw new AssertionError("no JRException after moveFirst()");
        } catch (JRException expected) {
        }
    }

    @Test
    public void nestedSourcesStartFromCurrentRowOrRootAndKeepSettings() throws Exception {
        JRXmlDataSource root = (JRXmlDataSource) JasperDataSourceFactory.createDataSource(xml(), JRXmlDataSource.class);
        JRXmlDataSource pedidos = root.dataSource("pedido");
        assertTrue(pedidos.next());
        assertTrue(pedidos.next());
        // After two next() calls the source stands on Bruno's order, so the relative path item
        // yields only C.
        JRXmlDataSource items = pedidos.subDataSource("item");
        // The factory-created root set this locale and number pattern, and nested sources inherit
        // them.
        assertEquals(new Locale("pt", "BR"), items.getLocale());
        assertEquals("##0,00", items.getNumberPattern());
        assertEquals("C", codes(items));
        // from the root, whatever row the source stands on
        assertEquals("ABC", codes(pedidos.dataSource("pedido/item")));
        // With no path the new source starts again from the root as its single row.
        JRXmlDataSource whole = pedidos.dataSource();
        assertEquals("##0,00", whole.getNumberPattern());
        assertTrue(whole.next());
        assertEquals("pedidos", whole.getCurrentNodeName());
    }

    @Test
    public void factoryCreatesSourceByClassName() throws Exception {
        // The creation path that takes a class name leaves the number pattern null.
        JRAbstractTextDataSource source = JasperDataSourceFactory.creteDataSource(xml(), JRXmlDataSource.class.getName());
        // The selector keeps only the order whose id child is 1, which is Ana's, with items A and
        // B.
        JRXmlDataSource pedidos = ((JRXmlDataSource) source).dataSource("pedido[id='1']");
        assertTrue(pedidos.next());
        assertEquals("AB", codes(pedidos.subDataSource("item")));
        assertNull(source.getNumberPattern());
    }
}
