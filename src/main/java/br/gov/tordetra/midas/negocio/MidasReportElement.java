/*
 * Describes one node of a report tree: a name, an optional text value, a parent link and children
 * that can be looked up by name.
 */
package br.gov.tordetra.midas.negocio;

import java.util.Collection;
import java.util.List;

public interface MidasReportElement {

	public Collection getChildren();

	public List<MidasReportElement> getAll();
	
	public String getValue();

	public void setValue(String value);

	public String getName();

	public void setName(String name);

	public void add(MidasReportElement child);

	public boolean isEmpty();

	/**
	 * Retorna todos os elementos do reportElement com o nome informado.
	 * 
	 * @param name
	 * @return elementos encontrados ou uma lista vazia.
	 */
	public List<MidasReportElement> get(String name);
	
	/**
	 * Narrows the by-name lookup to the matches whose value equals matchValue.
	 */
	public List<MidasReportElement> get(String name, String matchValue);

	public MidasReportElement parent();

}
