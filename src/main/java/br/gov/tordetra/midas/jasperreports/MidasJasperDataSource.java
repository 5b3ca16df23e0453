/*
 * Declares what the XML data sources in this package offer: next and getFieldValue read rows,
 * dataSource builds a source from the root, and subDataSource builds one nested under the current
 * node.
 */
package br.gov.tordetra.midas.jasperreports;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.w3c.dom.Document;

public interface MidasJasperDataSource  {
	
	public MidasJasperDataSource dataSource(String selectExpr) throws JRException;
	
	public MidasJasperDataSource dataSource() throws JRException;

	public Document subDocument() throws JRException;

	public MidasJasperDataSource subDataSource() throws JRException;

	public MidasJasperDataSource subDataSource(String selectExpr) throws JRException;

	public boolean next() throws JRException;
	
	public String getCurrentNodeName();

	public Object getFieldValue(JRField jrField) throws JRException;
	
}
