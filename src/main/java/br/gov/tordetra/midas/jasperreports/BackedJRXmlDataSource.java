/*
 * Serves the rows of a nested data source by walking the nodes that an XPath selects below a given
 * element. It keeps its own node list, cursor and current node in place of the parent's private
 * ones. The parent constructor calls moveFirst, which dispatches here, so the list is filled
 * before this class's field initializers run. nodes and current carry no initializer, so those
 * assignments survive, while currentIndex is set again to the same -1. Field lookups inherited
 * from the parent read the node through the overridden getCurrent.
 */
package br.gov.tordetra.midas.jasperreports;

import br.gov.tordetra.midas.negocio.MidasReportElement;

import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackedJRXmlDataSource extends JRXmlDataSource {

    private static final Logger log = LoggerFactory.getLogger(BackedJRXmlDataSource.class);
    private List<MidasReportElement> nodes;
    private MidasReportElement current;
    private int currentIndex = -1;

    /**
     * Evaluates the selection from the root of rootDS, not from its current node.
     */
    public BackedJRXmlDataSource(JRXmlDataSource rootDS, String xPathSelection, List<MidasReportElement> reportElements) throws JRException {
        super(rootDS.getRoot(), xPathSelection);
    }

    public BackedJRXmlDataSource(MidasReportElement currentNode, String xPathSelection) throws JRException {
        super(currentNode, xPathSelection);
    }

    @Override
    public MidasReportElement getCurrent() {
        return current;
    }

    @Override
    public void moveFirst() throws JRException {
        debug("BackedDS.moveFirst-START");
        // The expression is read through the parent because the parent stored it before its
        // constructor called this method.
        this.nodes = updateNodes(super.getXPathExpression());
        log.debug("Updated nodes: " + this.nodes);
        currentIndex = -1;
        current = null;
        debug("BackedDS.moveFirst-END");
    }

    @Override
    public boolean next() {
        if (log.isDebugEnabled()) {
            log.debug("BackedJRXmlDataSource.Moving next...");
        }
        MidasReportElement currentNode = getCurrent();
        log.debug("CurrentNode: " + currentNode);
        log.debug("CurrentNodeIndex: " + currentIndex);

        int nodeListLength = nodes.size();
        log.debug("NodeListLength: " + nodeListLength);
        int max = nodeListLength - 1;
        log.debug("Max: " + max);
        // An empty list gives max -1, which equals the starting index, so the first call already
        // returns false. With three nodes the index runs 0, 1, 2 and the fourth call returns
        // false.
        if (currentIndex == max) {
            log.debug("Just reached node limit. No more nodes to move next!");
            return false;
        }

        currentIndex++;
        log.debug("CurrentNodeIndex updated: " + currentIndex);
        current = nodes.get(currentIndex);

        debug("next-END");
        return true;
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        debug("GettingFieldValue.start");
        MidasReportElement currentNode = getCurrent();
        if (log.isDebugEnabled()) {
            log.debug("CurrentNode: " + currentNode);
        }
        return getFieldValueConverted(jrField, currentNode);
    }

    @Override
    public List<MidasReportElement> getNodes() {
        return nodes;
    }

    @Override
    public String toString() {
        return "\n{BackedDataSource:\n backed.rootName: " + getRoot() + ", \n xPathExpression: "
                + getXPathExpression() + ", \n current: " + getCurrent() + ","
                + "\n currentIndex: " + currentIndex + "\n nodes: " + getNodes()
                + "\n childNodesLength: " + (getNodes() == null ? 0 : getNodes().size()) + "}";
    }
}
