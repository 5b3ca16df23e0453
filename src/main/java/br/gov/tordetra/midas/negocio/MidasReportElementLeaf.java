/*
 * A terminal tree node that keeps the inherited name, value and lookups but reports no children,
 * always counts as empty and refuses add.
 */
package br.gov.tordetra.midas.negocio;

import java.util.Collections;
import java.util.List;

public class MidasReportElementLeaf extends MidasReportElementParent {

	public MidasReportElementLeaf(String name, String value, MidasReportElement parent) {
		super(name, value, parent);
	}

	//Methods returning empty collection
	public List<MidasReportElement> getChildren() {
		return Collections.emptyList();
	}

	public void add(MidasReportElement child) {
		throw new IllegalArgumentException("Midas Report Leaf can't have a child");
	}

	public boolean isEmpty() {
		return true;
	}
	
}
