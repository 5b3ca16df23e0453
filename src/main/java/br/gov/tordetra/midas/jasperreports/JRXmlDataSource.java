/*
 * Feeds JasperReports from an in-memory MidasReportElement tree instead of a DOM document: the
 * library parent is built with a null Document, and XPathWalker does the node selection.
 * Construction stores the root and a selection expression, then calls moveFirst, which turns the
 * expression into a flat node list with the cursor before the first node. next steps through that
 * list, and getFieldValue resolves each field's description as a path from the current node, or
 * from the root when the description contains the root's name. dataSource starts again from the
 * root and subDataSource from the current node; both copy this source's text settings.
 */
package br.gov.tordetra.midas.jasperreports;

import br.gov.tordetra.midas.negocio.MidasReportElement;
import br.gov.tordetra.midas.negocio.MidasReportElementBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class JRXmlDataSource extends net.sf.jasperreports.engine.data.JRXmlDataSource implements MidasJasperDataSource {

    private static final Logger log = LoggerFactory.getLogger(JRXmlDataSource.class);
    private MidasReportElement current;
    private MidasReportElement root;
    /**
     * Starts empty; moveFirst replaces it with a freshly evaluated list each time it runs.
     */
    private List<MidasReportElement> nodes = Collections.emptyList();
    private String xPathExpression;
    /**
     * -1 means the cursor sits before the first node; in this class, once next has returned true,
     * current holds the node at this index.
     */
    int currentIndex = -1;

    public JRXmlDataSource(InputStream in) throws Exception {
        // The "." selection makes the tree's root the single node, so the first next call yields
        // it.
        this(new MidasReportElementBuilder(in).build(), ".");
    }

    public JRXmlDataSource(MidasReportElement reportElement, String selectXPathExpression) throws JRException {
        // No DOM document exists, so the methods that would need one throw
        // UnsupportedOperationException.
        super((Document) null);

        if (log.isDebugEnabled()) {
            log.debug("Creating DataSource for ROOT element: " + reportElement);
            log.debug("Creating DataSource for expression: " + selectXPathExpression);
        }

        this.root = reportElement;
        this.xPathExpression = selectXPathExpression;
        // Runs last because it reads root and xPathExpression; a subclass override also runs here,
        // before the subclass's own field initializers.
        moveFirst();
    }

    /**
     * Atualiza os nós a partir do XPath informado e posiciona o datasource
     * antes do primeiro nó
     */
    public void moveFirst() throws JRException {
        debug("moveFirst-START");

        // Re-evaluating on every rewind makes the list reflect the tree as it is at that moment.
        nodes = updateNodes(xPathExpression);

        currentIndex = -1;
        current = null;

        debug("moveFirst-END");
    }

    /**
     * Obtém o próximo elemento da lista e atualiza o nó atual
     */
    public boolean next() {
        debug("next-INIT");
        if (log.isDebugEnabled()) {
            log.debug("CurrentNode: " + current);
            log.debug("CurrentNodeIndex: " + currentIndex);
        }
        int nodeListLength = nodes.size();
        if (log.isDebugEnabled()) {
            log.debug("NodeListLength: " + nodeListLength);
        }

        int max = nodeListLength - 1;
        if (log.isDebugEnabled()) {
            log.debug("Max: " + max);
        }
        // With an empty list max is -1 and equals the initial index, so next returns false at
        // once.
        if (currentIndex == max) {
            if (log.isDebugEnabled()) {
                log.debug("Just reached node limit. No more nodes to move next!");
            }
            return false;
        }

        currentIndex++;
        if (log.isDebugEnabled()) {
            log.debug("CurrentNodeIndex updated: " + currentIndex);
        }
        current = nodes.get(currentIndex);

        debug("next-END");
        return true;
    }

    protected List<MidasReportElement> updateNodes(String xPathExpression) {
        // flat true keeps every match as its own row instead of grouping several matches under a
        // new parent.
        return XPathWalker.nodes(root, xPathExpression, true);
    }

    /**
     * Para cada campo, obtém o valor, através do xpath definido na descrição em
     * {@link JRField#getDescription()} e retorna com o tipo definido em
     * {@link JRField#getValueClass()}.
     */
    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        debug("GetFieldValue-START: " + jrField);
        MidasReportElement currentNode = getCurrent();
        return getFieldValueConverted(jrField, currentNode);
    }

    protected Object getFieldValueConverted(JRField jrField, MidasReportElement currentNode) {
        Object fieldValueForNode = getFieldValueForNode(jrField, currentNode);
        // A missing or unresolved value stays null rather than being converted.
        if (fieldValueForNode == null) {
            return null;
        }
        Class<?> valueClass = jrField.getValueClass();
        // Text is returned as is when no type is declared or the type is String. Any other type
        // goes through BeanUtils' ConvertUtils, so "42" for an Integer field becomes 42.
        if (valueClass == null || String.class.getName().equals(valueClass.getName())) {
            return fieldValueForNode;
        }

        return ConvertUtils.convert(fieldValueForNode, valueClass);
    }

    /**
     * Obtém o valor textual do campo a partir da expressão XPath contida na
     * descrição do campo
     */
    private Object getFieldValueForNode(JRField jrField, MidasReportElement currentNode) {
        String fieldDescription = jrField.getDescription();

        if (log.isDebugEnabled()) {
            debug("getFieldValue -> " + fieldDescription);
        }

        if (StringUtils.isEmpty(fieldDescription)) {
            return null;
        }

        if (getCurrent() == null) {
            return null;
        }

        MidasReportElement nodeToInspect = getCurrent();
        // A plain substring test: with a root named relatorio, a description such as
        // relatorio/cabecalho/nome is evaluated from the root instead of the current node.
        boolean rootRequest = StringUtils.contains(fieldDescription, getRoot().getName());
        if (rootRequest) {
            nodeToInspect = getRoot();
        }

        List<String> tokens = XPathWalker.getTokensForXPath(fieldDescription);

        // Uses the unflattened walk; only the first match is read below.
        List<MidasReportElement> reportElements = XPathWalker.nodes(nodeToInspect, fieldDescription);

        if (reportElements.isEmpty()) {
            return null;
        }

        //O primeiro elemento encontrado tem que ter o nome do ultimo token da expressao!
        if (reportElements.get(0).getName().equals(tokens.get(tokens.size() - 1))) {
            return reportElements.get(0).getValue();
        }

        return null;
    }

    /**
     * Devolve uma instância de BackedJRXmlDataSource que tem como root o
     * nó atual.
     *
     * @see net.sf.jasperreports.engine.data.JRXmlDataSource#subDataSource()
     */
    public JRXmlDataSource subDataSource(String selectExpr) throws JRException {
        debug("subDataSource");

        if (log.isDebugEnabled()) {
            log.debug("Getting subDataSource for expression: [" + selectExpr + "]");
        }

        // There is no current node before the first next call or after moveFirst, so there is
        // nothing to nest under.
        if (getCurrent() == null) {
            throw new JRException("No node available. Iterate or rewind the data source.");
        }

        MidasReportElement currentNode = getCurrent();
        BackedJRXmlDataSource subDataSource = null;
        try {
            // The nested source takes the current node as its root, so selectExpr is relative to
            // the row being printed.
            subDataSource = new BackedJRXmlDataSource(currentNode, selectExpr);
        } catch (JRException e) {
            log.error(e.toString(), e);
        }
        // Copies this source's locale and format patterns, such as those JasperDataSourceFactory
        // sets, to the nested source.
        subDataSource.setTextAttributes(this);

        return subDataSource;
    }

    @Override
    public JRXmlDataSource subDataSource() {
        // Only the String overload is supported, because there is no DOM node to derive from.
        throw new UnsupportedOperationException();
    }

    @Override
    public Document subDocument() {
        throw new UnsupportedOperationException();
    }

    public String getText(Node node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JRXmlDataSource dataSource() throws JRException {
        // "." yields a source whose single node is the root.
        return dataSource(".");
    }

    @Override
    public JRXmlDataSource dataSource(String selectExpr) throws JRException {
        // Unlike subDataSource, the new source starts from the root, not from the current node.
        JRXmlDataSource subDataSource = new JRXmlDataSource(getRoot(), selectExpr);
        subDataSource.setTextAttributes(this);
        return subDataSource;
    }

    public List<MidasReportElement> getNodes() {
        return nodes;
    }

    public MidasReportElement getCurrent() {
        return current;
    }

    protected void debug(String source) {
        if (log.isDebugEnabled()) {
            // getSimpleName reports the runtime class, so a dump from a BackedJRXmlDataSource is
            // labelled with that name.
            log.debug("INIT - DEBUGING [" + getClass().getSimpleName() + "." + source + "]....");
            log.debug(this.toString());
            log.debug("END - DEBUGING [" + getClass().getSimpleName() + "." + source + "]....");
        }
    }

    @Override
    public String toString() {
        String rootName = "NO_ROOT";
        // Lets the dump work even when root has not been assigned.
        if (root != null) {
            rootName = root.getName();
        }
        return "\n{DataSource:\n rootName: " + rootName + ", \n xPathExpression: "
                + xPathExpression + ", \n current: " + current + ","
                + "\n currentIndex: " + currentIndex + "\n nodes: " + getNodes() + "\n childNodesLength: " + (getNodes() == null ? 0 : getNodes().size()) + "}";
    }

    public MidasReportElement getRoot() {
        return root;
    }

    protected String getXPathExpression() {
        return xPathExpression;
    }

    @Override
    public String getCurrentNodeName() {
        // Null before the first successful next and after moveFirst.
        if (getCurrent() == null) {
            return null;
        }
        return getCurrent().getName();
    }
}
